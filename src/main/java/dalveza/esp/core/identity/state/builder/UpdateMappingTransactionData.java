/*
 * Makes an UPDATE_MAPPING transaction from the mapping state's identity mapping. The dirty flag is
 * cleared, and every entry whose LDAP uuid is among the esp.ldap-object uuids is removed. When
 * executed, the stored mapping is saved through the persistor's CRUD interface, as long as data
 * for this type was appended.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.exception.EspException;

import java.util.Set;

public class UpdateMappingTransactionData implements
		DirectorySyncTransactionBuilderIF {

	@Override
	public void buildTransactionData(DirectorySyncTransactionData data,
		DirectorySyncMappingState mappingState)
			throws EspException {
		
		// copy of the mapping that gets the changes below
		IdentityMapping mappingUpdate = new IdentityMapping(mappingState.getMapping());
		// Unlike UpdateMappingTransactionBuilder, executeTransaction here never sets the flag back
		// to dirty for deferred work.
		mappingUpdate.setDirty(Boolean.FALSE);
		
		// remove entries for the esp ldap object uuids from the mapping
		Set<String> missingLdapUUIDs = mappingState.getEspLdapObjectLdapUuids();
		if ( null != missingLdapUUIDs && missingLdapUUIDs.size() > 0 ) {
			for ( String missingUUID : missingLdapUUIDs ) {
				mappingUpdate.removeEntryByLdapUUID(missingUUID);
			}
		}
		
		// The mapping is appended even when no entry was removed, so execution always saves it
		// with the cleared dirty flag.
		data.appendData(getTransactionType(), mappingUpdate, -1, this);
		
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
			delegate.getEntityMgr().getPersistor().getCrudIF().updateIdentityMapping(mapping, delegate.getCreds());
		}
	}

}
