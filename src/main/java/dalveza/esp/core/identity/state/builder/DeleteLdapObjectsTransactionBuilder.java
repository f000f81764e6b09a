/*
 * Queues deletion of the ESP ldap-object entities whose LDAP UUIDs the mapping state reports as
 * missing, leaving out disabled users. buildTransactionData looks up each missing UUID in the
 * state's UUID-to-entity map and stores minimal delete entities under DELETE_LDAP_OBJECTS, but
 * only when at least one was found. executeTransaction deletes each one by entity definition and
 * GUID and then flushes the session.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeleteLdapObjectsTransactionBuilder
    implements
	DirectorySyncTransactionBuilderIF {

    @Override
    public void buildTransactionData( DirectorySyncTransactionData data, DirectorySyncMappingState mappingState )
	    throws EspException {
	Set<String> missingLdapUUIDs = mappingState.getMissingLdapUUIDs();
	Set<String> disabledUserUuids = mappingState.getDisabledUserLdapUUIds();

	Map<String, Entity> espObjsByLdapUuid = mappingState.getEspLdapObjectsByLdapUuidMap();

	Collection<Entity> param = null;

	// Assumes the disabled-user set is non-null whenever there are missing UUIDs to walk.
	if (null != missingLdapUUIDs && missingLdapUUIDs.size() > 0 && null != espObjsByLdapUuid) {

	    for (String ldapUuid : missingLdapUUIDs) {
		// skip the disabled ones, we delete them on update
		if (disabledUserUuids.contains( ldapUuid )) {
		    continue;
		}

		// A missing UUID with no ESP ldap-object is skipped silently.
		Entity ldapObj = espObjsByLdapUuid.get( ldapUuid );
		if (null != ldapObj) {
		    // delete the esp.ldap-object
		    if (null == param) {
			param = new HashSet<Entity>();
		    }
		    // A new entity carrying only the definition, GUID and version is queued instead of the
		    // fetched object.
		    Entity deleteEnt = new Entity();
		    deleteEnt.setVersion( -1 ); // if versioned don't fail
		    deleteEnt.setEntityDef( ldapObj.getEntityDef() );
		    deleteEnt.setGUID( ldapObj.getGUID() );
		    param.add( deleteEnt );
		}
	    }
	}
	if (null != param && param.size() > 0) {
	    data.appendData( getTransactionType(), param, -1, this );
	}
    }

    @Override
    public void executeTransaction( DirectorySyncTransactionData data, DirectorySyncDelegate delegate )
	    throws EspException {
	Collection<Entity> entities = (Collection<Entity>) data.getData( getTransactionType() );

	if (null != entities && entities.size() > 0) {
	    for (Entity ent : entities) {
		CoreServiceLog.debug( "DIRSYNCTA: deleteEntity (esp.ldap-object)" );
		delegate.getEntityMgr().getPersistor().getCrudIF().deleteEntity( ent.getEntityDef(), ent.getGUID(),
			delegate.getCreds() );
	    }
	    // One flush after all deletes, not one per entity.
	    delegate.getEntityMgr().getPersistor().getSessionIF().flushCurrentSession();
	}

    }

    @Override
    public DirectorySyncTransactionType getTransactionType() {
	return DirectorySyncTransactionType.DELETE_LDAP_OBJECTS;
    }

}
