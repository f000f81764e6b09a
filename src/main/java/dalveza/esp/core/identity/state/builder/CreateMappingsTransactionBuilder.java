/*
 * Builds and runs one transaction that gives each promoted user a mapping entry in the other
 * non-standard workgroups they belong to, apart from the workgroup now being mapped and two fixed
 * workgroup GUIDs. buildTransactionData reads the mapping state, finds or creates one
 * IdentityMapping per such workgroup, and appends each user's entry to it. It then stores the
 * create and update lists under CREATE_MAPPINGS. executeTransaction reads those lists back and
 * writes them through the persistor. The per-instance role caches fill during building and last as
 * long as the builder object.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.query.IdentityServiceLocalQueries;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CreateMappingsTransactionBuilder
    implements
	DirectorySyncTransactionBuilderIF {

    /**
     * Relation from an esp.group to its default role; used both in the return template and to read
     * the target.
     */
    private static final String GROUP_DEFAULT_ROLE_RELATION = "esp.group.defaultRole";

    /**
     * Does nothing unless the mapping state has a workgroup; otherwise it always appends a
     * two-slot array, even when both lists are still null.
     */
    @Override
    public void buildTransactionData( DirectorySyncTransactionData data, DirectorySyncMappingState mappingState )
	    throws EspException {
	if (null != mappingState.getWorkgroup()) {
	    // get workgroups for all new users being promoted

	    Collection<IdentityMapping> mappingsToCreate = null;
	    Collection<IdentityMapping> mappingsToUpdate = null;
	    // Keys are workgroup GUIDs, so each workgroup gets one mapping object per run no matter
	    // how many promoted users share it.
	    Map<String, IdentityMapping> mappingsByWorkgroup = new HashMap<String, IdentityMapping>();

	    Set<String> promotedUserGuids = mappingState.getPromotedUserGuids();
	    for (String promotedUserGuid : promotedUserGuids) {
		Entity[] workgroups = mappingState.getEntityMgr().getPersistor().getCommonQueriesIF()
			.getSourceEntitiesForTargetGuidAndRelationName( promotedUserGuid,
				"esp.group.user", Query.makeReturnTemplate( true, false ),
				mappingState.getCredentials() );
		Set<String> workgroupGuids = new HashSet<String>();
		if (null != workgroups) {
		    for (Entity wg : workgroups) {
			// make a set of guid that are only non standard workgroups
			String wgType = wg.getAttributeValueString( "font.workgroup.type" );
			// Only workgroups with a non-empty type attribute other than 2 are kept; a missing or
			// empty type excludes the workgroup.
			if (null != wgType && wgType.length() > 0 && Integer.valueOf( wgType ) != 2) {
			    workgroupGuids.add( wg.getGUID() );
			}
		    }
		}

		// The set is never null here, so this only skips users with no qualifying workgroups.
		if (workgroupGuids != null && workgroupGuids.size() > 0) {
		    for (String workgroupGuid : workgroupGuids) {
			// skip current workgroup we are mapping or
			// global workgroup
			if (!workgroupGuid.equals( mappingState.getWorkgroup().getGUID() ) &&
				!workgroupGuid.equals( "55BD3AC3-CEC6-4635-B799-2B4C176392E1" ) &&
				!workgroupGuid.equals( "05025E77-3D1B-4713-BFC0-DF641148D023" )) {
			    // check to see if there is already a mapping from
			    // this workgroup
			    IdentityMapping mapping = mappingsByWorkgroup.get( workgroupGuid );
			    // Example: users U1 and U2 both belong to W, which has no stored mapping. U1
			    // creates M, adds its entry and queues M for creation. U2 finds M here, adds its
			    // entry, and M is not queued a second time.
			    boolean alreadyQueued = null != mapping;
			    if (!alreadyQueued) {
				mapping = IdentityServiceLocalQueries.queryForWorkgroupMapping( workgroupGuid,
					mappingState.getEntityMgr(), mappingState.getCredentials() );
			    }
			    // A stored mapping found by the query is updated; only a null result leads to a
			    // new mapping with a fresh upper-case random UUID.
			    boolean creatingMapping = false;
			    if (null == mapping) {
				creatingMapping = true;
				mapping = new IdentityMapping();
				mapping.setUuid( UUID.randomUUID().toString().toUpperCase() );
				mapping.setIdentityServiceUuid( mappingState.getLdapConn().getDesc().getUuid() );
				mapping.setTargetGroupGuid( workgroupGuid );
			    }
			    // Recorded before the entry is added, so later users of the same workgroup reuse
			    // this object.
			    mappingsByWorkgroup.put( workgroupGuid, mapping );
			    Entity promotedEntity = mappingState.getPromotedUserEntity( promotedUserGuid );
			    IdentityMappingEntry userEntry = new IdentityMappingEntry();
			    userEntry.setSourceUUID( promotedEntity
				    .getAttributeValueString( IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF ) );
			    userEntry.setSourceDN( promotedEntity
				    .getAttributeValueString( IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF ) );
			    userEntry.setSourceType( IdentityMappingEntry.SOURCE_TYPE_USER );
			    // Null is possible when no user-context, group default or global default role is
			    // found.
			    userEntry.setRoleOverrideGuid(
				    getRoleGuidForUserInWorkgroup( promotedUserGuid, workgroupGuid, mappingState ) );
			    mapping.addEntry( userEntry );
			    if (alreadyQueued) {
				// this run already lists the mapping; the entry was added to it
			    } else if (creatingMapping) {
				if (null == mappingsToCreate) {
				    mappingsToCreate = new ArrayList<IdentityMapping>();
				}
				mappingsToCreate.add( mapping );
			    } else {
				if (null == mappingsToUpdate) {
				    mappingsToUpdate = new ArrayList<IdentityMapping>();
				}
				mappingsToUpdate.add( mapping );
			    }
			}
		    }

		}
	    }

	    // Slot 0 holds the mappings to create and slot 1 the mappings to update;
	    // executeTransaction reads them in that order.
	    Object[] params = { mappingsToCreate, mappingsToUpdate };

	    data.appendData( getTransactionType(), params, -1, this );

	}

    }

    /**
     * Group GUID to default-role GUID; only non-null roles are stored, so groups without a default
     * are queried again on each call.
     */
    private Map<String, String> groupGuidToDefaultRoleGuidMap = new HashMap<String, String>();
    /**
     * Cached global default role GUID; stays null and is looked up again while no role with the
     * default name exists.
     */
    private String globalDefaultRoleGuid = null;

    /**
     * Resolves the role for a user in a group in three steps: the role on an existing
     * user-in-group-role-context, else the group's default role, else the global default role.
     */
    private String getRoleGuidForUserInWorkgroup( String userGuid, String groupGuid,
	    DirectorySyncMappingState mappingState )
		    throws EspException {
	String roleGuid = null;

	// check if the user already has a role
	// query for user-in-group-role-context entities
	QueryTerm matchUserRelation = new QueryTerm( "query.criterion.relation.sources",
		"esp.user-in-group-role-context.user", "esp.user-in-group-role-context", userGuid );

	QueryTerm matchGroupRelation = new QueryTerm( "query.criterion.relation.sources",
		"esp.user-in-group-role-context.group", "esp.user-in-group-role-context", groupGuid );

	QueryTerm[] subqueries = { matchUserRelation, matchGroupRelation };

	QueryTerm query = new QueryTerm( "query.operator.AND", "esp.user-in-group-role-context", subqueries );

	Entity[] contexts = mappingState.getEntityMgr().getPersistor().getQueryIF().queryForEntities( query,
		Query.makeReturnTemplate( true, true ), null,
		mappingState.getCredentials() );

	// An empty or null result falls through to the group default; when more than one context
	// exists, the first one is used after logging.
	if (null != contexts && contexts.length > 0) {
	    if (contexts.length > 1) {
		CoreServiceLog
			.debug( "LOGIC/DATA ERROR: more than one user-in-group-role context for this user and group" );
		CoreServiceLog.debug( contexts.toString() );
	    }
	    // get the role
	    roleGuid = contexts[0]
		    .getSoleRelationTargetGUID( "esp.user-in-group-role-context.role" );

	}

	// otherwise check if the group has a default role
	if (null == roleGuid) {
	    // check the cached map first
	    if (!groupGuidToDefaultRoleGuidMap.containsKey( groupGuid )) {
		// build out a singular return template that wil give the
		// default role without any unwanted relations
		Entity returnTemp = new Entity();
		// The return template asks only for the default-role relation, so the fetched group
		// carries nothing else.
		returnTemp.addRelation( new Relation( GROUP_DEFAULT_ROLE_RELATION, "*" ) );
		Entity groupEnt = mappingState.getEntityMgr().getPersistor().getCommonQueriesIF().getEntityForGuid(
			"esp.group", groupGuid,
			returnTemp, false,
			mappingState.getCredentials() );
		if (null != groupEnt) {
		    roleGuid = groupEnt.getSoleRelationTargetGUID( GROUP_DEFAULT_ROLE_RELATION );
		    if (null != roleGuid) {
			groupGuidToDefaultRoleGuidMap.put( groupGuid, roleGuid );
		    }
		}
	    }
	    // Read from the cache every time, so a group with no default role leaves roleGuid null
	    // here.
	    roleGuid = groupGuidToDefaultRoleGuidMap.get( groupGuid );
	}
	// otherwise get the DEFAULT global role
	if (null == roleGuid) {
	    if (null == globalDefaultRoleGuid) {
		// get all the roles in the system, there should not be that
		// many
		Collection<Entity> roles = mappingState.getAllESPRoles();
		if (null != roles) {
		    // The loop does not stop at a match, so if several roles carry the default name, the
		    // last one wins.
		    for (Entity role : roles) {
			if (role.getAttributeValueString( "esp.role.name" )
				.equals( IdentityConstants.DEFAULT_ROLE_NAME )) {
			    globalDefaultRoleGuid = role.getGUID();
			}
		    }
		}
	    }
	    roleGuid = globalDefaultRoleGuid;
	}

	return roleGuid;
    }

    /**
     * Mappings to create go in one batch call; mappings to update go one call each. Null or empty
     * lists are skipped.
     */
    @Override
    public void executeTransaction( DirectorySyncTransactionData data, DirectorySyncDelegate delegate )
	    throws EspException {
	Object[] params = (Object[]) data.getData( getTransactionType() );
	if (null != params) {
	    Collection<IdentityMapping> mappingsToCreate = (Collection<IdentityMapping>) params[0];
	    Collection<IdentityMapping> mappingsToUpdate = (Collection<IdentityMapping>) params[1];

	    if (null != mappingsToCreate && (mappingsToCreate.size() > 0)) {
		CoreServiceLog.debug( "DIRSYNCTA: createIdentityMappings" );
		delegate.getEntityMgr().getPersistor().getCrudIF().createIdentityMappings(
			mappingsToCreate.toArray( new IdentityMapping[0] ), delegate.getCreds() );
	    }

	    if (null != mappingsToUpdate) {
		for (IdentityMapping mapping : mappingsToUpdate) {
		    CoreServiceLog.debug( "DIRSYNCTA: updateIdentityMapping" );
		    delegate.getEntityMgr().getPersistor().getCrudIF().updateIdentityMapping( mapping,
			    delegate.getCreds() );
		}
	    }

	}

    }

    @Override
    public DirectorySyncTransactionType getTransactionType() {

	return DirectorySyncTransactionType.CREATE_MAPPINGS;
    }

}
