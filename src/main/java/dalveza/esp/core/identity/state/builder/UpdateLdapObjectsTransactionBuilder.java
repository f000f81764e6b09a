/*
 * Brings stored esp.ldap-object entities in line with the current LDAP directory items. Building
 * first collects every LDAP uuid in scope, both the mapped items and the disabled users. For each
 * uuid that has both an LDAP item and a stored object, it compares the lastModified date and the
 * DN, and makes a partial update entity that carries only the attributes that differ. All such
 * entities go into one UPDATE_LDAP_OBJECTS transaction. On execution the whole batch is sent to
 * the entity manager, unless the deferral timer is in overtime.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.ISO8601;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class UpdateLdapObjectsTransactionBuilder implements DirectorySyncTransactionBuilderIF {

	@Override
	public void buildTransactionData(DirectorySyncTransactionData data,
			DirectorySyncMappingState mappingState) throws EspException {
		
		// for all ldap uuids in scope for mapping, bring the esp.ldap-object entities up to date
		
		Set<String> allLdapUuids = new HashSet<String>();
		// Both source sets are merged into one HashSet, so a uuid that appears in both is checked
		// only once.
		Set<String> ldapUuids = mappingState.getLdapItemUuids();
		if ( null != ldapUuids ) {
			for ( String ldapUuid : ldapUuids ) allLdapUuids.add(ldapUuid);
		}
		
		Set<String> disabledUserUuids = mappingState.getDisabledUserLdapUUIds();
		if ( null != disabledUserUuids ) {
			for ( String disabledUuid : disabledUserUuids )  allLdapUuids.add(disabledUuid);
		}
		
		Collection<Entity> updateEntitiesParam = null;
		for ( String ldapUuid : allLdapUuids ) {
			
			// obtain ldap entry item
			IdentityServiceQueryResultItem ldapItem = mappingState.getLdapItemByUuid(ldapUuid);
			// A uuid that comes only from the disabled-user set is not found among the regular
			// items, so its item is looked up in the disabled users instead.
			if ( null == ldapItem ) {
				ldapItem = mappingState.getDiabledUserItem(ldapUuid);
			}
			
			// get esp ldap obj for uuid
			Entity espLdapObj = mappingState.getEspLdapObjectByLdapUuid(ldapUuid);
			
			// sanity...
			if ( null != ldapItem && null != espLdapObj ) {

				// check whether needs update
				
				Entity updateEntity = null;
				
				// lastModified
				String ldapItemDate8601 = IdentityUtils.getLdapObjectModDateAttrAsISO8601String(ldapItem);
				String espLdapObjDate8601 = espLdapObj.getAttributeValueString("esp.ldap-object.lastModified");
				// If either date is missing, lastModified is not compared and no date change is
				// queued for this object.
				if ( null != ldapItemDate8601 && null != espLdapObjDate8601 ) {
					Date ldapItemDate = ISO8601.stringToDate(ldapItemDate8601);
					Date espLdapObjDate = ISO8601.stringToDate(espLdapObjDate8601);
					// An update is queued only when the LDAP date is strictly later; an equal or
					// older LDAP date leaves the stored value alone.
					if ( ldapItemDate.after(espLdapObjDate) ) {
						// The updater is created only when needed and is shared with the DN check
						// below, so one entity carries both changes and an unchanged object
						// produces none.
						if ( null == updateEntity ) {
							updateEntity = makeLdapObjectUpdaterEntity(espLdapObj);
						}
						updateEntity.addAttribute(new Attribute("esp.ldap-object.lastModified", ldapItemDate8601));
					}
				}
				
				// DN
				String ldapItemDN = ldapItem.getDn();
				String espObjDN = espLdapObj.getAttributeValueString("esp.ldap-object.dn");
				if ( null != ldapItemDN && null != espObjDN) {
					// The DNs are compared by exact string equality, so a change of letter case
					// alone counts as a rename.
					if ( ! ldapItemDN.equals(espObjDN) ){
						if ( null == updateEntity ) {
							updateEntity = makeLdapObjectUpdaterEntity(espLdapObj);
						}
						updateEntity.addAttribute(new Attribute("esp.ldap-object.dn", ldapItemDN));
					}					
				}
				
				
				if ( null != updateEntity ) {
					if ( null == updateEntitiesParam ) updateEntitiesParam = new HashSet<Entity>();
					updateEntitiesParam.add(updateEntity);
				}
			}
		}
		
		// When nothing changed, no data is appended, so executeTransaction later gets null and
		// only logs.
		if ( null != updateEntitiesParam && updateEntitiesParam.size() > 0) {
			CoreServiceLog.debug("Appending esp.ldap-object entities for update transaction:\n"+updateEntitiesParam.toString());
			data.appendData(getTransactionType(), updateEntitiesParam, -1, this );
		}
		else {
			CoreServiceLog.debug("No esp.ldap-object entities are being updated.");
		}
	}
	
	/**
	 * The updater takes only the entity def and GUID of the stored object, with version -1; the
	 * changed attributes are added by the caller.
	 */
	private Entity makeLdapObjectUpdaterEntity ( Entity espLdapObj ) {
		Entity updater = new Entity();
		updater.setEntityDef("esp.ldap-object");
		updater.setGUID(espLdapObj.getGUID());
		updater.setVersion(-1);
		
		return updater;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void executeTransaction(DirectorySyncTransactionData data,
			DirectorySyncDelegate delegate) throws EspException {

		Collection<Entity> updateParam =  (Collection<Entity>) data.getData(this.getTransactionType());
		if ( null != updateParam && updateParam.size() > 0) {
			
			// The timer is checked again at execution time; in overtime the whole batch is skipped
			// and only the deferred-work flag records it.
			if ( data.getWorkDeferralTimer().isInOvertime() ) {
				// mark the work as still pending
				data.setHasDeferredWork();
				// don't do any updates this round...
				return ;
			}
			
			CoreServiceLog.debug("DIRSYNCTA: updateEntities  (esp.ldap-object)");
			delegate.getEntityMgr().updateEntities(updateParam, delegate.getCreds());
		}
		else {
			CoreServiceLog.debug("In update transaction for esp.ldap-object - nothing to do, param was null/empty.");
		}
	}

	@Override
	public DirectorySyncTransactionType getTransactionType() {
		return DirectorySyncTransactionType.UPDATE_LDAP_OBJECTS;
	}

}
