package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Builds the UPDATE_MAPPING transaction. It prunes entries for vanished LDAP objects, follows
 * renamed DNs, fills in missing uuids and applies default roles.
 */
public class UpdateMappingTransactionBuilder implements DirectorySyncTransactionBuilderIF {

	@Override
	public void buildTransactionData(DirectorySyncTransactionData data,
		DirectorySyncMappingState mappingState)
			throws EspException {
		
		if ( null == mappingState.getWorkgroup() ) {
			
			// nothing to do if no group (don't even need to track unworked bits...)
			return;
		}
		
		// copy of the mapping that gets the changes below
		IdentityMapping mappingUpdate = new IdentityMapping(mappingState.getMapping());
		// Cleared here. executeTransaction sets it back to dirty when deferred work is flagged, so
		// the mapping is picked up again.
		mappingUpdate.setDirty(false);
		
		// remove missing uuids from existing mappings
		Set<String> missingLdapUUIDs = mappingState.getMissingLdapUUIDs();
		if ( null != missingLdapUUIDs && missingLdapUUIDs.size() > 0 ) {
			for ( String missingUUID : missingLdapUUIDs ) {
				mappingUpdate.removeEntryByLdapUUID(missingUUID);
			}
		}
		
		// remove missing DNs from existing mappings
		Set<String> missingLdapDNs = mappingState.getMissingLdapDNs();
		if ( null != missingLdapDNs && missingLdapDNs.size() > 0 ) {
			for ( String missingDN : missingLdapDNs ) {
				mappingUpdate.removeEntryByLdapDN(missingDN);
			}
		}
		
		// update changed DNs from old
		Map<String,String> renamedDNMap = mappingState.getOldToChangedLdapDNs();
		Set<String> oldRenamedDNs = renamedDNMap.keySet();
		if ( oldRenamedDNs.size() > 0 ) { // no point in evaluation this loop if nothing in here..
			Collection<IdentityMappingEntry> mappingEntries = mappingUpdate.getEntries();
			for ( IdentityMappingEntry entry : mappingEntries ) {
				String entryDN = entry.getSourceDN();
				if ( oldRenamedDNs.contains(entryDN) ) {
					entry.setSourceDN(renamedDNMap.get(entryDN));
				}
			}
		}
		
		// now, for each entry, verify the ldapUUID is populated and if not set it		
		Collection<IdentityMappingEntry> mappingEntries = mappingUpdate.getEntries();
		for ( IdentityMappingEntry entry : mappingEntries )  {
			
			// if uuid is missing, find, and set it...
			if ( null == entry.getSourceUUID() || entry.getSourceUUID().isEmpty() ) {
				// This lookup runs after the DN renames above, so it uses the current DN.
				entry.setSourceUUID(mappingState.getLdapUuidByCurrentDN(entry.getSourceDN()));
			}
			
			// entries other than type 4 without a role override get the group default role
			
			if ((entry.getSourceType().intValue() != IdentityMappingEntry.SOURCE_TYPE_USER_EXCLUSION) &&
					(null == entry.getRoleOverrideGuid() || entry.getRoleOverrideGuid().isEmpty())) {
				String defaultRole = mappingState.getGroupDefaultRole();
						CoreServiceLog.debug("Setting role guid for entry "+entry.getSourceDN()+" to "+defaultRole);
				// Type-4 exclusion entries never get a role, and other entries keep any override
				// they already have.
				entry.setRoleOverrideGuid(mappingState.getGroupDefaultRole());
			}
		
		}
		
		data.appendData(this.getTransactionType(), mappingUpdate, -1, this);
		
	}

	@Override
	public DirectorySyncTransactionType getTransactionType() {

		return DirectorySyncTransactionType.UPDATE_MAPPING;
	}

	@Override
	public void executeTransaction(DirectorySyncTransactionData data,
		DirectorySyncDelegate delegate) throws EspException {
		
		IdentityMapping mapping = ( IdentityMapping ) data.getData(this.getTransactionType());
		if ( null != mapping ) {
	        CoreServiceLog.debug("DIRSYNCTA: updateMapping: "+mapping.getUuid());
			// If deferred work was flagged while building or running other transactions, the saved
			// mapping stays dirty.
			if ( data.hasDeferredWork() ) {
				// keep the mapping dirty while work is still pending
				CoreServiceLog.debug("DIRSYNCTA - Leaving mapping marked dirty for deferred work completion.");
				mapping.setDirty(true);
			}
			delegate.getEntityMgr().getPersistor().getCrudIF().updateIdentityMapping(mapping, delegate.getCreds());
		}
	}

}
