/*
 * Static helpers that look up workgroups, users and identity mappings through the entity manager's
 * persistor. Most methods build a tree of QueryTerm objects, with criterion leaves joined by an
 * AND or OR operator. Each tree is sent with a return template and the caller's credentials to the
 * persistor's query or common-queries interface. The class keeps no state, so methods can be
 * called in any order. Several methods wrap PersistenceException in EspException, and the
 * single-user lookups return null when nothing matches.
 */
package dalveza.esp.core.identity.query;

import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class IdentityServiceLocalQueries {
    /**
     * Returns null, not an empty collection, when the guid set is null or empty, and in that case
     * the persistor is never called. Callers must null-check the result either way.
     */
    static public Collection<Entity> queryForWorkgroupsByGuidsReturningNameAndUsers(EntityManager entityMgr, Credentials creds, 
            Set<String> workgroupGuids) throws EspException {
        
        Collection<Entity> results = null; 
        if (null != workgroupGuids && workgroupGuids.size() > 0) {
            // A new template is built on every call, so the relation added on the next line never
            // leaks into another query's template.
            Entity workgroupReturnTemplate = makeWorkgroupReturnTemplateWithNameAndUsers();
            workgroupReturnTemplate.addRelation(new Relation("font.workgorup.defaultRole", "*"));         
            // Matches only entities of the esp.group definition whose guid is in the set, and the
            // caller's credentials are passed through to the persistor.
            results = entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForGuids("esp.group", workgroupGuids,
                    workgroupReturnTemplate, false, creds);
        }
        return results;
    }
    
    /**
     * Reuses the bulk query by wrapping the single guid in a one-element set, so both lookups
     * share the same template and entity definition.
     */
    static public Entity getWorkgroupByGuidReturningNameAndUsers(EntityManager entityMgr, Credentials creds, String workgroupGuid) throws EspException {
        Entity result = null; 
        Set<String> guidsParam = new HashSet<String>();
        guidsParam.add(workgroupGuid);
        Collection<Entity> results = queryForWorkgroupsByGuidsReturningNameAndUsers(entityMgr, creds, guidsParam);
        // A result is returned only when exactly one entity comes back. For example, two matching
        // entities leave result null rather than picking one, and so does zero.
        if (null != results && results.size() == 1) {
            result = results.iterator().next();
        }
        return result;
    }
	
    /**
     * Asks for the group name attribute plus the user and default-role relations, so the returned
     * groups carry their members without a second query.
     */
    static private Entity makeWorkgroupReturnTemplateWithNameAndUsers() {
        Entity template = new Entity();
        template.setEntityDef("esp.group");
        template.addAttribute(new Attribute("esp.group.name", ""));
        template.addRelation(new Relation("esp.group.user", "*"));
        template.addRelation(new Relation("font.workgroup.defaultRole", "*"));
        return template;
    }
	
	/**
	 * Query for all users from a given identity service uuid in a collection of workgroups
	 * 
	 * @param entityMgr the entity manager
	 * @param creds credentials for use to perform queries 
	 * @param identityServiceUuid identity service uuid the users must belong to
	 * @param workgroupGuids workgroup guids the users must be related to
	 * @return an array of user entities
	 * @throws EspException on ESP DB persistence errors, or on illegal argument
	 */
	static public Entity[] queryForIdentityServiceUsersInGroups(EntityManager entityMgr, Credentials creds, String identityServiceUuid, Collection<String> workgroupGuids)
	throws EspException {
		// All six checks must pass before any query runs. A null or empty argument fails fast with
		// IllegalArgument, which the sibling user queries do not do.
		if (   entityMgr != null
		    && creds != null
		    && identityServiceUuid != null
		    && identityServiceUuid.length() != 0
		    && workgroupGuids != null
		    && workgroupGuids.size() != 0 ) {
			// The value-eq criterion takes its values as an array, so the single uuid is wrapped
			// in a one-element array.
			String[] idsvcUuidArray = new String [] {identityServiceUuid};
			QueryTerm matchIdentityServiceQueryTerm = new QueryTerm("query.criterion.attribute.value-eq",
			                                                        IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF,
			                                                        "esp.user",
			                                                        idsvcUuidArray);
			// Selects users reached through the esp.group.user relation from any of the given
			// workgroup guids. The collection is copied to an array because the term takes an
			// array of values.
			QueryTerm matchGroupRelationsTerm = new QueryTerm("query.criterion.relation.sources",
			                                                  "esp.group.user",
			                                                  "esp.user",
			                                                  workgroupGuids.toArray(new String[0]));
			QueryTerm [] subqueries = new QueryTerm [] {matchIdentityServiceQueryTerm, matchGroupRelationsTerm};
			// Both criteria sit under AND, so a user must meet both. A user who belongs to a
			// listed group but has a different identity-service uuid is left out.
			QueryTerm matchGuidsAndIdSvcQuery = new QueryTerm("query.operator.AND",
			                                                  (String)null,
			                                                  "esp.user",
			                                                  subqueries);
			// The "*" attribute asks for the user's attributes. No relations are requested, so the
			// returned users carry none.
			Entity returnTemplate = new Entity();
			returnTemplate.addAttribute(new Attribute("*", ""));
			// No query options are passed here, unlike the short-name lookups, which pass a
			// case-insensitive option.
			return entityMgr.getPersistor().getQueryIF().queryForEntities(matchGuidsAndIdSvcQuery, returnTemplate, null, creds);
		} else {
			throw new EspException("IllegalArgument");
		}
	}
	
	/**
	 * Does no argument checking. A null userGuids throws NullPointerException at toArray, and the
	 * identity-service uuid is passed to the query as given.
	 */
	static public Entity[] queryForIdentityServiceUsersAmongUserGuids(EntityManager entityMgr, Credentials creds,
	                                                                  String identityServiceUuid, Collection<String> userGuids)
	throws EspException {
		String[] idsvcUuidArray = new String [] {identityServiceUuid};
		QueryTerm matchIdentityServiceQueryTerm = new QueryTerm("query.criterion.attribute.value-eq",
		                                                        IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF,
		                                                        "esp.user",
		                                                        idsvcUuidArray);
		// Restricts the match to the listed user guids. Under the AND below, the result is the
		// intersection: of three guids where two users belong to the service, two entities are
		// returned.
		QueryTerm matchUserGuidQueryTerm = new QueryTerm("query.criterion.entity.guids",
		                                                 "esp.user",
		                                                 "esp.user",
		                                                 userGuids.toArray(new String[0]));
		QueryTerm [] subqueries = new QueryTerm [] {matchUserGuidQueryTerm, matchIdentityServiceQueryTerm};
		QueryTerm matchGuidsAndIdSvcQuery = new QueryTerm("query.operator.AND",
		                                                  (String)null,
		                                                  "esp.user",
		                                                  subqueries);
		Entity returnTemplate = new Entity();
		returnTemplate.addAttribute(new Attribute("*", ""));
		return entityMgr.getPersistor().getQueryIF().queryForEntities(matchGuidsAndIdSvcQuery, returnTemplate, null, creds);
	}
	
	/**
	 * A single criterion needs no AND wrapper. This returns every esp.user whose identity-service
	 * attribute equals the given uuid.
	 */
	static public Entity[] queryForAllIdentityServiceUsers(EntityManager entityMgr, Credentials creds, String identityServiceUuid)
	throws EspException {
		String[] idsvcUuidArray = new String [] {identityServiceUuid};
		QueryTerm matchIdentityServiceQueryTerm = new QueryTerm("query.criterion.attribute.value-eq",
		                                                        IdentityConstants.USER_IDENTSVCUUID_ATTR_DEF,
		                                                        "esp.user",
		                                                        idsvcUuidArray);
		Entity returnTemplate = new Entity();
		returnTemplate.addAttribute(new Attribute("*", ""));
		return entityMgr.getPersistor().getQueryIF().queryForEntities(matchIdentityServiceQueryTerm, returnTemplate, null, creds);
	}
	
	/**
	 * Returns null when no user has this source DN, because UnknownEntityException is treated as
	 * "not found". Any other PersistenceException is rethrown wrapped in EspException.
	 */
	static public Entity queryForUserEntityBySourceDN(EntityManager entityMgr, Credentials creds, String sourceDN)
	throws EspException {
		Entity user = null;
		try {
			Entity returnTemplate = new Entity();
			returnTemplate.addAttribute(new Attribute("*", ""));
			user = entityMgr.getPersistor().getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.user",
			                                                                                        IdentityConstants.USER_LDAPSOURCEDN_ATTR_DEF,
			                                                                                        sourceDN, returnTemplate, null, creds);
		} catch (UnknownEntityException ok) {
			user = null;
		} catch (PersistenceException e) {
			throw new EspException(e);
		}
		return user;
	}
	
	/**
	 * Joins the two criteria with OR, so a user matches on either the LDAP source uuid or the
	 * short name. The result can hold several users, for example one found by uuid and another by
	 * short name.
	 */
	static public Entity[] queryForUserEntitiesByLdapUuidOrShortName(EntityManager entityMgr, Credentials creds,
	                                                                 String sourceUuid, String shortName)
	throws EspException { 
		Entity [] results = null;
		try {
			
			String[] shortNameArray = new String [] {shortName};
			QueryTerm matchShortNameTerm = new QueryTerm("query.criterion.attribute.value-eq",
			                                             "esp.user.shortname",
			                                             "esp.user", shortNameArray);
			
			String[] sourceUuidArray = new String [] {sourceUuid};
			QueryTerm matchSourceUuidTerm = new QueryTerm("query.criterion.attribute.value-eq",
			                                              IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF,
			                                              "esp.user", sourceUuidArray);
			
			QueryTerm [] subqueries = new QueryTerm [] {matchSourceUuidTerm, matchShortNameTerm};
			QueryTerm queryTerm = new QueryTerm("query.operator.OR",
			                                    (String)null, 
			                                    "esp.user",
			                                    subqueries);
			
			// The case-insensitive option applies to the whole query, so it covers both the uuid
			// and the short-name comparisons.
			Attribute [] caseInsensitiveAttr = new Attribute[] {new Attribute("query.option.case-sensitive", "false")};
			results = entityMgr.getPersistor().getQueryIF().queryForEntities(queryTerm, Query.makeReturnTemplate( true, false), caseInsensitiveAttr, creds);
			
		} catch (PersistenceException e) {
			throw new EspException(e);
		}  
		return results;
	}
	
	/**
	 * Runs the same OR query as the plural method but returns only the first result, or null when
	 * there is none. When more than one user matches, it logs a warning and each entity's XML.
	 * Which user comes first depends on the order the persistor returns.
	 */
	@Deprecated
	static public Entity queryForUserEntityByLdapUuidOrShortName(EntityManager entityMgr, Credentials creds, String sourceUuid, String shortName)
	throws EspException { 
		Entity user = null;
		try {
			
			String[] shortNameArray = new String [] {shortName};
			QueryTerm matchShortNameTerm = new QueryTerm("query.criterion.attribute.value-eq",
			                                             "esp.user.shortname",
			                                             "esp.user", shortNameArray);
			
			String[] sourceUuidArray = new String [] {sourceUuid};
			QueryTerm matchSourceUuidTerm = new QueryTerm("query.criterion.attribute.value-eq",
			                                              IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF,
			                                              "esp.user", sourceUuidArray);
			
			QueryTerm [] subqueries = new QueryTerm [] {matchSourceUuidTerm, matchShortNameTerm};
			QueryTerm queryTerm = new QueryTerm("query.operator.OR",
			                                    (String)null, 
			                                    "esp.user",
			                                    subqueries);
			
			Attribute [] caseInsensitiveAttr = new Attribute[] {new Attribute("query.option.case-sensitive", "false")};
			Entity[] results  = entityMgr.getPersistor().getQueryIF().queryForEntities(queryTerm, Query.makeReturnTemplate( true, false), caseInsensitiveAttr, creds);
			if (results != null && results.length > 0 ) {
				user = results[0];
				
				//Check for accidental duplication
				if (results.length > 1) {
					CoreServiceLog.warn("More than one user found by what should be unique short-name/ldap-uuid combination:");
					for (Entity ent : results) {
						CoreServiceLog.warn("\n"+ent.toXML(1));
					}
				}
			}
			
		} catch (PersistenceException e) {
			throw new EspException(e);
		}  
		return user;
	}
	
	/**
	 * Looks up a user by short name with case-insensitive matching, so "Alice" and "alice" find
	 * the same user. It returns null when UnknownEntityException reports no match.
	 */
	static public Entity queryForUserEntityByShortName (EntityManager entityMgr, Credentials creds,
	                                                     String shortName)
	throws EspException {
		Entity user = null;
		try {
			Entity returnFormat = new Entity();
			returnFormat.addAttribute(new Attribute("*",""));
			Attribute [] caseInsensitiveAttr = new Attribute [] {new Attribute("query.option.case-sensitive", "false")};
			user = entityMgr.getPersistor().getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.user",
			                                                                                        "esp.user.shortname",
			                                                                                        shortName,
			                                                                                        returnFormat,
			                                                                                        caseInsensitiveAttr,
			                                                                                        creds);
		} catch (UnknownEntityException e) {
			// ok
		} catch (PersistenceException e) {
			throw new EspException(e);
		}
		return user;
	}

	/**
	 * Returns null when the collection is null or empty, and makes no query in that case.
	 */
	static public Entity[] queryForUserEntitiesByShortNames (EntityManager entityMgr, Credentials creds, Collection<String> shortNames)
	throws EspException {
		Entity[] users = null;
		if (shortNames != null && shortNames.size() != 0) {
			try {
				Entity returnFormat = new Entity();
				returnFormat.addAttribute(new Attribute("*",""));
				// With one name, a single value-eq term is enough. With more, there is one term
				// per name under an OR, so {a, b} becomes OR(eq a, eq b). Both branches pass the
				// case-insensitive option.
				if (shortNames.size() == 1) {
					// Because the collection has exactly one element, toArray fills and returns
					// the one-slot array passed to it.
					String[] shortNameArray = shortNames.toArray(new String[1]);
					QueryTerm qt = new QueryTerm("query.criterion.attribute.value-eq",
					                             "esp.user.shortname",
					                             "esp.user", shortNameArray);
					Attribute [] caseInsensitiveAttr = new Attribute [] {new Attribute("query.option.case-sensitive", "false")};
					users = entityMgr.getPersistor().getQueryIF().queryForEntities(qt, returnFormat, caseInsensitiveAttr, creds);
				} else {
					Collection<QueryTerm> subqueries = new ArrayList<QueryTerm>();
					for (String shortName : shortNames) {
						String[] shortNameArray = new String [] {shortName};
						QueryTerm subquery = new QueryTerm("query.criterion.attribute.value-eq",
						                                   "esp.user.shortname",
						                                   "esp.user", shortNameArray);
						subqueries.add(subquery);
					}
					QueryTerm [] subqueriesArray = subqueries.toArray(new QueryTerm [subqueries.size()]);
					QueryTerm orQuery = new QueryTerm("query.operator.OR", "esp.user",  "esp.user", subqueriesArray);
					
					Attribute [] caseInsensitiveAttr = new Attribute [] {new Attribute("query.option.case-sensitive", "false")};
					users = entityMgr.getPersistor().getQueryIF().queryForEntities(orQuery, returnFormat, caseInsensitiveAttr, creds);
				}
			} catch (PersistenceException e) {
				throw new EspException(e);
			}
		}
		return users;
	}
	
	/**
	 * Mirrors the short-name lookup, but matches on the LDAP source uuid attribute and uses the
	 * template from Query.makeReturnTemplate(true, true). It returns null for a null or empty
	 * collection.
	 */
	static public Entity[] queryForUserEntitiesByLdapUUIDs(EntityManager entityMgr, Credentials creds, Collection<String> ldapUUIDs)
	throws EspException {
		Entity[] users = null;
		if (ldapUUIDs != null && ldapUUIDs.size() != 0) {
			try {
				Entity returnFormat = Query.makeReturnTemplate(true, true);
				if (ldapUUIDs.size() == 1) {
					String[] ldapUuidArray = ldapUUIDs.toArray(new String[1]);
					QueryTerm qt = new QueryTerm("query.criterion.attribute.value-eq",
					                             IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF,
					                             "esp.user", ldapUuidArray);
					// Only this one-uuid branch passes the case-insensitive option. The OR branch
					// below passes null options.
					Attribute [] caseInsensitiveAttr = new Attribute [] {new Attribute("query.option.case-sensitive", "false")};
					users = entityMgr.getPersistor().getQueryIF().queryForEntities(qt, returnFormat, caseInsensitiveAttr, creds);
				} else {
					Collection<QueryTerm> subqueries = new ArrayList<QueryTerm>();
					for (String ldapUUID : ldapUUIDs) {
						String[] ldapUuidArray = new String [] {ldapUUID};
						QueryTerm subquery = new QueryTerm("query.criterion.attribute.value-eq",
						                                   IdentityConstants.USER_LDAPSOURCEUID_ATTR_DEF,
						                                   "esp.user", ldapUuidArray);
						subqueries.add(subquery);
					}
					QueryTerm [] subqueriesArray = subqueries.toArray(new QueryTerm [subqueries.size()]);
					QueryTerm orQuery = new QueryTerm("query.operator.OR", "esp.user",  "esp.user", subqueriesArray);
					users = entityMgr.getPersistor().getQueryIF().queryForEntities(orQuery, returnFormat, null, creds);
				}
			} catch (PersistenceException e) {
				throw new EspException(e);
			}
		}
		return users;
	}
	
	/**
	 * Reads the identity mappings straight from the persistor's CRUD interface for the service
	 * uuid, without building any query terms.
	 */
	static public Collection<IdentityMapping> queryForAllMappingsForService(EntityManager entityMgr, Credentials creds, String serviceUuid)
	throws EspException {
		return entityMgr.getPersistor().getCrudIF().readIdentityMappingsForService(serviceUuid, creds);
	}
	

	/**
	 * The workgroup guid comes first here, before the manager and credentials, unlike the other
	 * methods in this class.
	 */
	static public IdentityMapping queryForWorkgroupMapping(String workgroupGuid, EntityManager entityMgr, Credentials credentials)
	throws EspException {
		return entityMgr.getPersistor().getCrudIF().readIdentityMappingForWorkgroupGuid(workgroupGuid, credentials);
    }
}
