package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.ISO8601;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

	/**
	 * Creates esp.ldap-object entities for directory items and disabled users that have no
	 * esp.ldap-object with the same ldap uuid yet.
	 */
	public class CreateLdapObjectsTransactionBuilder implements DirectorySyncTransactionBuilderIF {

	/* (non-Javadoc)
	 * @see dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF#buildTransactionData(dalveza.esp.core.identity.state.DirectorySyncTransactionData, dalveza.esp.core.identity.state.DirectorySyncMappingState)
	 */
	@Override
	public void buildTransactionData(DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException {

        // look at all ldap objects in the workgroup in ldap.  if they don't match anything in esp,
        // then this is a new object.  add an entity to the ldap item delta entity list.

        Set<String> espLdapObjectLdapUuids = mappingState.getEspLdapObjectLdapUuids();

        Set<String> ldapItemUuids = mappingState.getLdapItemUuids();
        Set<String> disabledUserUuids = mappingState.getDisabledUserLdapUUIds();

        Set<String> candidateLdapUuids = new HashSet<String>();

        // Candidates are the union of directory items and disabled users, and either source may be
        // null.
        if (null != ldapItemUuids) { candidateLdapUuids.addAll(ldapItemUuids); }
        if (null != disabledUserUuids) { candidateLdapUuids.addAll(disabledUserUuids); }

        Set<String> ldapUuidsToAdd = new HashSet<String>();
        for(String candidateLdapUuid : candidateLdapUuids) {
            // For example, directory items {a,b}, disabled users {c} and existing {b} give {a,c}
            // to add. espLdapObjectLdapUuids must not be null.
            if (!espLdapObjectLdapUuids.contains(candidateLdapUuid)) {
                ldapUuidsToAdd.add(candidateLdapUuid);
            }
        }

        if (ldapUuidsToAdd.size() > 0) {

	        String identityServiceUuid = mappingState.getLdapConn().getDesc().getUuid();
	        String activeDirectoryLDAPCurrentTime = null;

	        // On Active Directory the server's current time is fetched once and used as
	        // lastModified for every new object. If the query fails, it stays null and each item's
	        // own timestamp is used instead.
	        if (mappingState.getLdapConn().isActiveDirectory()) {
	            try {
	                activeDirectoryLDAPCurrentTime = mappingState.getLdapConn().queryForActiveDirectoryCurrentTime();
	            }
	            catch (Exception e) {}
	        }

	        Collection<Entity> addEntitiesParam = new ArrayList<Entity>();
	        for(String ldapUuid : ldapUuidsToAdd) {
	            IdentityServiceQueryResultItem item = mappingState.getLdapItemByUuid(ldapUuid);
	            // Candidates that came from the disabled-user set are found here.
	            if (null == item) { item = mappingState.getDiabledUserItem(ldapUuid); }

	            // Items that are not a user, group or OU are skipped.
	            if ((null != item) && (item.isUser() || item.isGroup() || item.isOU())) {

	                Entity espLdapObj =
	                    ldapQueryResultItemToEntity(item, identityServiceUuid, activeDirectoryLDAPCurrentTime);

	                if (null == espLdapObj) { continue; }

	                // The timer is checked after each item is built. When it runs over, the item
	                // just built is dropped, deferred work is flagged, and whatever has been
	                // collected so far is still queued.
	                if (data.getWorkDeferralTimer().isInOvertime()) {
	                    data.setHasDeferredWork();
	                    break;
	                }
	                addEntitiesParam.add(espLdapObj);
	            }
	        }
	        // Nothing is queued when no entity was built, so executeTransaction finds no data.
	        if(addEntitiesParam.size() > 0){
	            data.appendData(DirectorySyncTransactionType.CREATE_LDAP_OBJECTS, addEntitiesParam, -1, this);
	        }
	    }
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF#getTransactionType()
	 */
	@Override
	public DirectorySyncTransactionType getTransactionType() {

		return DirectorySyncTransactionType.CREATE_LDAP_OBJECTS;
	}

	// -- Private Helper Methods --

	private Entity ldapQueryResultItemToEntity(IdentityServiceQueryResultItem item, String identityServiceUuid, String ldapServerCurrentTime) {

		// Returns null when the item has no source uid, or when no server time was given and the
		// item has neither whenChanged nor modifyTimestamp. The caller skips null results.
		// whenChanged takes precedence over modifyTimestamp.
		Entity ent = new Entity();
		ent.setEntityDef("esp.ldap-object");
		String value = item.getSourceUid();
		if (null != value) {
			ent.addAttribute(new Attribute("esp.ldap-object.uuid",value));

            if ((null != ldapServerCurrentTime) && (ldapServerCurrentTime.length()>0)) {

                // on AD, if we have it, use the current time of the Directory as the last updated time
                ldapServerCurrentTime = ISO8601.formatLdapDateIntoISO8601String(ldapServerCurrentTime);
                ent.addAttribute(new Attribute("esp.ldap-object.lastModified",ldapServerCurrentTime));
            }
            else {

                // else use the last modified from what we have acquired from the directory.
                value = item.getAttributeValue("whenChanged");
                if (null == value) { value = item.getAttributeValue("modifyTimestamp"); }
                if (null == value) {
                    // we can't figure out the object's last mod time.
                    // this is an error condition.
                    return null;
                }
                value = ISO8601.formatLdapDateIntoISO8601String(value);
                ent.addAttribute(new Attribute("esp.ldap-object.lastModified",value));
            }

			// some items do not have a DN
			value = item.getDn();
			if (null != value) {
				ent.addAttribute(new Attribute("esp.ldap-object.dn",value));
			}

			// object type codes: 2 group, 3 user, 1 OU
			value = null;
			if (item.isGroup()) {
				value = Integer.toString(IdentityMappingEntry.SOURCE_TYPE_GROUP);
			}
			else if (item.isUser()) {
				value = Integer.toString(IdentityMappingEntry.SOURCE_TYPE_USER);
			}
			else if (item.isOU()) {
				value = Integer.toString(IdentityMappingEntry.SOURCE_TYPE_OU);
			}
			if (null != value) {
				ent.addAttribute(new Attribute("esp.ldap-object.type",value));
			}

			if (null != identityServiceUuid) {
				ent.addAttribute(new Attribute("esp.ldap-object.identityServiceUUID",identityServiceUuid));
			}
		}
		else {
			ent = null;
		}
		return ent;
	}

	/* (non-Javadoc)
	 * @see dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF#executeTransaction(dalveza.esp.core.identity.state.DirectorySyncTransactionData, dalveza.esp.core.identity.DirectorySyncDelegate)
	 */
	@Override
	public void executeTransaction(DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException {

        @SuppressWarnings("unchecked")
		Collection<Entity> addEntitiesParam = (Collection<Entity>)data.getData(getTransactionType());
        if ((null != addEntitiesParam) && (addEntitiesParam.size() > 0)) {
            CoreServiceLog.debug("DIRSYNCTA: addEntities (esp.ldap-object)");
            Collection<Entity> results = delegate.getEntityMgr().addEntities(addEntitiesParam, delegate.getCreds(), false);
            // Results are stored under this transaction type only when at least one entity comes
            // back.
            if ((null != results) && (0 < results.size())) {
                data.appendResults(getTransactionType(), results);
            }
        }
	}
}
