/*
 * Answers permission and authentication lookups for the persistence layer, mostly by running named
 * Hibernate queries or entity queries through the owning persistor. Permission sets are gathered
 * in six fixed levels, from user-specific through group-role. A permset is dropped from a level
 * when an earlier level already holds it. The raw per-level query results are memoised in three
 * static caches shared by every instance. Access-control and identity lookups wrap a named query
 * in an anonymous HibernateTransaction whose doDatabaseTransaction stores its result in
 * returnObject, which doTransaction(null) hands back. Other helpers resolve user and group names
 * to GUIDs, check group membership against a group's relations, and fetch stored credentials.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.AccessControlUndefinedException;
import dalveza.esp.db.exception.IllegalAuthAdminException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.HibernateTransaction;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import org.hibernate.Session;

/**
 * Instances share the static caches below, so a result cached through one persistor is seen
 * through every other.
 */
public class HibernatePermissionsQueries extends HibernateAbstractSubinterface implements PermissionsQueriesIF
{
	
	/**
	 * Keyed by userGuid:permDefname. Each value is a two-element list holding the unfiltered
	 * user-specific and global user-role permset lists, which getPermissions reads back as levels
	 * 0 and 1. A null permDefname is concatenated as the text null, so it gets its own key.
	 */
	private static Cache cachePermissionsByUserGuid =
		CacheManagerFactory.getInstance().get("acl.PermissionsByUserGuid");
	
	/**
	 * Keyed by groupGuid:permDefname. Each value holds the unfiltered group and group-role permset
	 * lists, read back as levels 4 and 5.
	 */
	private static Cache cachePermissionsByGroupGuid =
		CacheManagerFactory.getInstance().get("acl.PermissionsByGroupGuid");
	
	/**
	 * Keyed by userGuid:groupGuid:permDefname. Each value holds the user-in-group context and
	 * context-role lists for levels 2 and 3, with the role list stored as an empty list rather
	 * than null.
	 */
	private static Cache cachePermissionsByUserAndGroupGuid =
		CacheManagerFactory.getInstance().get("acl.PermissionsByUserAndGroupGuid");
	
	
	
	public HibernatePermissionsQueries (PersistorIF p)
	{
		super (p);
	}
	
	/**
	 * For each of the six permission levels from getPermissions, builds a map from each permset
	 * GUID at that level to the access controls whose subject is that GUID. The access controls
	 * for all levels are fetched in a single query. Example: level 0 holds P1 and level 4 holds
	 * P2, and the query returns A (subject P1) and B (subject P2). The result is then [{P1:{A}},
	 * {}, {}, {}, {P2:{B}}, {}]. permDefname is passed as null, so the generic permset type and
	 * its cache keys are used.
	 */
	public List<Map<String,Set<AccessControl>>> getAccessControls(final String userGuid,
																					 final String groupGuid,
																					 final Credentials creds)
		throws PersistenceException
	{
		if ((userGuid==null) || (groupGuid==null) || creds==null)
			throw new IllegalArgumentException();
		List<List<Entity>> permissions=getPermissions(userGuid, groupGuid, null, creds);
		Set<String> permsetGuids=new HashSet<String>();
		
		// Put all the permset guids in a set
		for (List<Entity> permsetList : permissions)
		{
			for (Entity permset : permsetList)
			{
				permsetGuids.add(permset.getGUID());
			}
		}
		
		// Now retrieve the access controls for these permset guids
		Set<AccessControl> accessControlsFromDB=new HashSet<AccessControl>();
		// getAccessControlsForSubjects rejects an empty set, so the query is skipped when no level
		// holds a permset, and every map below stays empty.
		if (permsetGuids.size()!=0)
		{
			accessControlsFromDB=getAccessControlsForSubjects(permsetGuids, creds);
		}
		
		List<Map<String,Set<AccessControl>>> returnList=new ArrayList<Map<String,Set<AccessControl>>>();
		
		// Convert the permissions into a list of Maps that map a permset guid in the
		// corresponding permission list to a set of access controls.
		for (int x=0; x<permissions.size(); x++)
		{
			List<Entity> permsetList=permissions.get(x);
			Map<String,Set<AccessControl>> permsetMap=new HashMap<String,Set<AccessControl>>();
			
			for (Entity permset : permsetList)
			{
				Set<AccessControl> accessControlSet=new HashSet<AccessControl>();
				
				// Find the access controls that apply to this permset
				for (AccessControl ac : accessControlsFromDB)
				{
					
					// Linear scan over every fetched access control for each permset, so the cost
					// grows with permsets times access controls.
					if (permset.getGUID().equals(ac.getSubject()))
						accessControlSet.add(ac);
				}
				permsetMap.put(permset.getGUID(), accessControlSet);
			}
			
			// Put the collection of maps into the list
			returnList.add(x, permsetMap);
		}
		return returnList;
	}
	
	/**
	 * Fetches access controls by their own GUIDs in one transaction. With assertAllPresent, a size
	 * mismatch between the result and guids starts a per-GUID search. That search throws
	 * AccessControlUndefinedException for the first GUID, in the set's iteration order, that has
	 * no match. When the sizes agree, no per-GUID check is made.
	 */
	@Override
	public Set<AccessControl> getAccessControlsForGuids (final Set<String> guids, final boolean assertAllPresent, final Credentials creds)
		throws PersistenceException, AccessControlUndefinedException
	{
		if ( (guids==null) || (guids.isEmpty()) || (creds==null) )
			throw new IllegalArgumentException();
		
		HibernateTransaction<Object,Set<AccessControl>> tx=new HibernateTransaction<Object,Set<AccessControl>>(creds) 
			{
				protected void doDatabaseTransaction(Session session)
					throws PersistenceException
				{
					// Copying into a HashSet collapses rows that compare equal as AccessControl
					// objects, before the size comparison below.
					Set<AccessControl> accessControls=new HashSet(session.getNamedQuery("GetAccessControlsForGuids").setParameterList("guids", guids).list());
					if (assertAllPresent)
					{
						if (accessControls.size()!=guids.size())
						{
							// Fail on the first guid that was not found
							for (String guid : guids)
							{
								boolean found=false;
								
								for (AccessControl ac : accessControls)
								{
									if (ac.getGUID().equals(guid))
										found=true;
								}
								if (!found)
									throw new AccessControlUndefinedException("Access Control for guid " + guid + " not found");
							}
							
						}
					}
					// returnObject is the value that doTransaction(null) returns to the caller.
					returnObject=accessControls;
				}
			};
		return tx.doTransaction(null);
	}
	
	/**
	 * Returns the access controls whose subject is one of the given GUIDs; getAccessControls calls
	 * it with permset GUIDs. An empty set is rejected, so callers must check the size first, as
	 * getAccessControls does.
	 */
	public Set<AccessControl> getAccessControlsForSubjects(final Set<String> subjectGuids, final Credentials creds)
		throws PersistenceException
	{
		if ( subjectGuids==null || subjectGuids.size()==0 )
			throw new IllegalArgumentException("permset parameter cannot be null or empty");
		if (creds==null)
			throw new IllegalArgumentException("creds parameter cannot be null");
		HibernateTransaction<Object,Set<AccessControl>> tx=new HibernateTransaction<Object,Set<AccessControl>>(creds)
			{
				protected void doDatabaseTransaction(Session session)
					throws PersistenceException
				{					
					returnObject=new HashSet(session.getNamedQuery("GetAccessControlsForSubjects").setParameterList("subjectGuids", subjectGuids).list());
				}
			};
		return tx.doTransaction(null);
	}
	/**
	 * Same pattern as the subject lookup, matched on access-control targets; null or empty sets
	 * are rejected.
	 */
	public Set<AccessControl> getAccessControlsForTargets(final Set<String> targetGuids, final Credentials creds)
		throws PersistenceException
	{
		if ( targetGuids==null || targetGuids.size()==0 )
			throw new IllegalArgumentException("targetGuids parameter cannot be null or empty");
		if ( creds==null )
			throw new IllegalArgumentException("creds parameter cannot be null");
		
		HibernateTransaction<Object,Set<AccessControl>> tx=new HibernateTransaction<Object,Set<AccessControl>>(creds)
			{
				protected void doDatabaseTransaction(Session session)
					throws PersistenceException
				{					
					returnObject=new HashSet(session.getNamedQuery("GetAccessControlsForTargets").setParameterList("targetGuids", targetGuids).list());
				}
			};
		return tx.doTransaction(null);
	}
	
	/**
	 * The domain is bound with setEntity, so it must be an object Hibernate maps as an entity.
	 */
	public Set<AccessControl> getAccessControlsForTargetDomain(final Domain domain, final Credentials creds)
		throws PersistenceException
	{
		if ( domain==null )
			throw new IllegalArgumentException("domain parameter cannot be null");
		if ( creds==null )
			throw new IllegalArgumentException("creds parameter cannot be null");
		
		HibernateTransaction<Object,Set<AccessControl>> tx=new HibernateTransaction<Object,Set<AccessControl>>(creds)
			{
				protected void doDatabaseTransaction(Session session)
					throws PersistenceException
				{					
					returnObject=new HashSet(session.getNamedQuery("GetAccessControlsForTargetDomain").setEntity("domain", domain).list());
				}
			};
		return tx.doTransaction(null);
	}
	
	/**
	 * Only null is rejected here; an empty collection is passed to setParameterList as it is,
	 * unlike the attribute and relation variants.
	 */
	public Set<AccessControl> getAccessControlsForTargetEntityDefs(final Collection<EntityDef> entDefs, final Credentials creds)
		throws PersistenceException
	{
		if ( entDefs==null )
			throw new IllegalArgumentException("entDefs parameter cannot be null");
		if ( creds==null )
			throw new IllegalArgumentException("creds parameter cannot be null");
		
		HibernateTransaction<Object,Set<AccessControl>> tx=new HibernateTransaction<Object,Set<AccessControl>>(creds)
			{
				protected void doDatabaseTransaction(Session session)
					throws PersistenceException
				{					
					returnObject=new HashSet(session.getNamedQuery("GetAccessControlsForTargetEntityDefs").setParameterList("entDefs", entDefs).list());
				}
			};
		return tx.doTransaction(null);
	}
	
	/**
	 * Null or empty collections are rejected before any transaction starts.
	 */
	public Set<AccessControl> getAccessControlsForTargetAttributeDefs(final Collection<AttributeDef> attrDefs, final Credentials creds)
		throws PersistenceException
	{
		if ( (attrDefs==null) || attrDefs.isEmpty() )
			throw new IllegalArgumentException("domain parameter cannot be null");
		if ( creds==null )
			throw new IllegalArgumentException("creds parameter cannot be null");
		
		HibernateTransaction<Object,Set<AccessControl>> tx=new HibernateTransaction<Object,Set<AccessControl>>(creds)
			{
				protected void doDatabaseTransaction(Session session)
					throws PersistenceException
				{					
					returnObject=new HashSet(session.getNamedQuery("GetAccessControlsForTargetAttributeDefs").setParameterList("attrDefs", attrDefs).list());
				}
			};
		return tx.doTransaction(null);
	}
	
	/**
	 * Null or empty collections are rejected before any transaction starts.
	 */
	public Set<AccessControl> getAccessControlsForTargetRelationDefs(final Collection<RelationDef> relDefs, final Credentials creds)
		throws PersistenceException
	{
		if ( (relDefs==null) || relDefs.isEmpty() )
			throw new IllegalArgumentException("domain parameter cannot be null");
		if ( creds==null )
			throw new IllegalArgumentException("creds parameter cannot be null");
		
		HibernateTransaction<Object,Set<AccessControl>> tx=new HibernateTransaction<Object,Set<AccessControl>>(creds)
			{
				protected void doDatabaseTransaction(Session session)
					throws PersistenceException
				{					
					returnObject=new HashSet(session.getNamedQuery("GetAccessControlsForTargetRelationDefs").setParameterList("relDefs", relDefs).list());
				}
			};
		return tx.doTransaction(null);
	}
	
	/**
	 * Returns six lists indexed by level: 0 user-specific, 1 global user-role, 2 user-in-group
	 * context, 3 user-in-group role context, 4 group, 5 group role. A level whose GUID input is
	 * missing gets an empty list, so the indices never shift. At least one of userGuid and
	 * groupGuid must be set, and levels 2 and 3 need both. creds is only checked for null; the
	 * level queries run through getPermset without credentials.
	 */
	@Override
	public List<List<Entity>> getPermissions (String userGuid,
																				  String groupGuid,
																				  String permDefname,
																				  Credentials creds)
		throws PersistenceException
	{
		if ( ((userGuid==null) && (groupGuid==null)) || (creds==null) )
			throw new IllegalArgumentException();
		
		List<List<Entity>> perms=new ArrayList<List<Entity>>(7);
		
		if (userGuid!=null)
		{
			// Retrieve user-specific and global user-role permissions
			String cacheKey = userGuid + ":" + permDefname;
		
			// On a miss, both user levels are queried and the unfiltered lists are cached. On a
			// hit, the cached lists are filtered again through addPermsets, so removal of permsets
			// held at earlier levels is redone on every call.
			Object o = cachePermissionsByUserGuid.get(cacheKey);
			if (null == o)
			{
				List<Entity> ents0 = getUserSpecificPerms(userGuid, permDefname);
				// addPermsets copies before filtering, so ents0 and ents1 stay unfiltered for the
				// cache entry built below.
				addPermsets (perms, ents0, 0);
				List<Entity> ents1 = getGlobalUserRolePerms(userGuid, permDefname);
				addPermsets (perms, ents1, 1);
				
				List<List<Entity>> cacheValue = new ArrayList<List<Entity>>(2);
				cacheValue.add(0, ents0);
				cacheValue.add(1, ents1);
				cachePermissionsByUserGuid.put(cacheKey, cacheValue);
			}
			else
			{
				// Cached values are two-element lists in the order stored above: user-specific
				// first, global user-role second.
				List<List<Entity>> userPerms = (List<List<Entity>>) o;
				addPermsets(perms, userPerms.get(0), 0);
				addPermsets(perms, userPerms.get(1), 1);
			}
		}
		else
		{
			// add(index, ...) inserts at a position, so levels must be added strictly in order 0
			// to 5 for each list to land at its own index.
			perms.add (0, new ArrayList<Entity>());
			perms.add (1, new ArrayList<Entity>());
		}
		
		if (userGuid!=null && groupGuid!=null)
		{
			// Retrieve the user-in-group-context and user-in-group-context role permissions
			String cacheKey = userGuid + ":" + groupGuid + ":" + permDefname;
		
			// Levels 2 and 3 come from this combined key but are filtered against levels 0 and 1
			// already in perms, which come from a different cache entry.
			Object o = cachePermissionsByUserAndGroupGuid.get(cacheKey);
			if (null == o)
			{
				List<Entity> ugContextPerms=getUserInGroupCxtPerms(userGuid, groupGuid, permDefname);
				addPermsets(perms, ugContextPerms, 2);
				List<Entity> ugRoleContextPerms=getUserInGroupCxtRolePerms(userGuid, groupGuid, permDefname);
				
				// Use an empty list in place of a null result
				if (null == ugRoleContextPerms)
				{
					ugRoleContextPerms = new ArrayList<Entity>();
				}
				
				addPermsets(perms, ugRoleContextPerms, 3);
				
				List<List<Entity>> cacheValue = new ArrayList<List<Entity>>(2);
				cacheValue.add(0,ugContextPerms);
				cacheValue.add(1, ugRoleContextPerms);
				cachePermissionsByUserAndGroupGuid.put(cacheKey, cacheValue);
			}
			else
			{
				List<List<Entity>> userAndGroupPerms = (List<List<Entity>>) o;
				addPermsets (perms, userAndGroupPerms.get(0), 2);
				addPermsets (perms, userAndGroupPerms.get(1), 3);
			}
		}
		else
		{
			perms.add(2, new ArrayList<Entity>());
			perms.add(3, new ArrayList<Entity>());
		}
		
		if (groupGuid!=null)
		{
			// Retrieve group-specific and group-role permissions
			String cacheKey = groupGuid + ":" + permDefname;
	
			// Group levels 4 and 5 are filtered against all four earlier levels, so a permset
			// already granted to the user directly is dropped from the group levels.
			Object o = cachePermissionsByGroupGuid.get(cacheKey);
			if (null == o)
			{
				List<Entity> ents0 = getGroupPerms(groupGuid, permDefname);
				addPermsets(perms, ents0, 4);
				List<Entity> ents1 = getGroupRolePerms(groupGuid, permDefname);
				addPermsets (perms, ents1, 5);
				
				List<List<Entity>> cacheValue = new ArrayList<List<Entity>>(2);
				cacheValue.add(0, ents0);
				cacheValue.add(1, ents1);
				cachePermissionsByGroupGuid.put(cacheKey, cacheValue);
			}
			else
			{
				List<List<Entity>> groupPerms = (List<List<Entity>>) o;
				addPermsets(perms, groupPerms.get(0), 4);
				addPermsets(perms, groupPerms.get(1), 5);
			}
		}
		else
		{
			perms.add(4, new ArrayList<Entity>());
			perms.add(5, new ArrayList<Entity>());
		}
		return perms;
	}
	
	/**
	 * For the roles mapped to the user's user-in-group context, collects every permset attribute
	 * whose value is true (ignoring case). It returns one Attribute per such name, with value
	 * true. With includeLdapRoleNames, each role's name attribute is added first, in role order.
	 * Returns null instead of an empty list when nothing is found, including when no context
	 * exists. Example: role permsets holding a=true,b=false and a=TRUE,c=true yield a=true and
	 * c=true. Unlike getPermissions, these queries pass the caller's creds.
	 */
	public List<Attribute> getUnionOfLdapRolePermissions (String userGuid,
																												  String groupGuid,
																												  Credentials creds,
																												  boolean includeLdapRoleNames)
		throws PersistenceException
	{
		List<Attribute> results=new ArrayList<Attribute>();
		
		// Set used to store the names of the permission attributes granted.  We can't use
		// a Collection<Attribute> here because we are only interested in the individual attribute
		// names, not their values.
		Set<String> attrDefsGranted=new HashSet<String>();
		
		// Get the user-in-group-context entity.  First construct a query to retrieve the
		// relationships from that entity.
		Query contextQuery=new Query("esp.user-in-group-context").and().
			relationSources("esp.user-in-group-context.group", groupGuid).
			relationSources("esp.user-in-group-context.user", userGuid).end();
		// Only the GUID of the first context found is used from this result.
		Entity[] contexts=persistor.getQueryIF().queryForEntities(contextQuery.toQueryTerm(),
																																  Query.makeReturnTemplate(false, true),
																																  null,
																																  creds);
		Entity context=null;
		if (null!=contexts && contexts.length>0)
		{
			// Extra contexts are only logged; the rest of the method uses the first one.
			if (contexts.length>1)
			{
				CoreServiceLog.debug("Encountered more than one user-in-group context object for user " + userGuid + ", group " + groupGuid);
			}
			// Select the first context; there should be only one
			
			context=contexts[0];
			
			// Now construct a role query from this information
			Query roleQuery=new Query("esp.role").
				relationSources("esp.role.identity-mapped-user-in-group", context.getGUID());
			
			// Now fill a permission collection with the permsets of the resulting roles.
			Entity[] roles=persistor.getQueryIF().queryForEntities(roleQuery.toQueryTerm(),
																														   Query.makeReturnTemplate(true, false),
																															 null,
																															 creds);
			if (null!=roles)
			{	
				// A HashSet, so a permset reached through two roles keeps one entry when the two
				// compare equal. The granted names below go into a set, so the union is the same
				// either way.
				Collection<Entity> perms=new HashSet<Entity>();
				Set<String> roleGuids=new HashSet<String>();
				
				for (Entity role : roles)
				{
					roleGuids.add(role.getGUID());
					
					Query permsQuery=new Query("esp.permset").
						relationSources("esp.permset.role", role.getGUID());
					Entity[] permResults=persistor.getQueryIF().queryForEntities(permsQuery.toQueryTerm(),
																																			 Query.makeReturnTemplate(true, false),
																																			 null,
																																			 creds);
					if (null!=permResults)
					{
						for (Entity permResult : permResults)
						{
							perms.add(permResult);
						}
					}
					
					if (includeLdapRoleNames)
					{
						// Role names go into results ahead of the granted permissions, which are
						// appended after the loop.
						results.add(role.getAttribute("esp.role.name"));
					}
				}
				
				// Now retrieve the names of the permission attributes whose value is "true"
				
				if (null!=perms)
				{
					for (Entity permset : perms)
					{
						Collection<Attribute> permAttrs=permset.getAttributesAsCollection();
						for (Attribute permAttr : permAttrs)
						{
							// Ignore the default permission and the name attributes
							if ( (!(permAttr.getName().equals("esp.permset.default-permission"))) &&
									 (!(permAttr.getName().equals("esp.permset.name"))) &&
									 (!(permAttr.getName().equals("esp.role.name")))
								 )
							{
								// Only pick up the attribute if its value is "true"
								if (permAttr.getValue().equalsIgnoreCase("true"))
								{
									// Only names are kept, so a permission that is true in any
									// permset is granted even if another permset sets it false.
									attrDefsGranted.add(permAttr.getName());
								}
							}
						}
					}
				}
			}
		}
		
		// Add an attribute to the results for each permission in the union of the permsets
		for (String attrDefGranted : attrDefsGranted)
		{
			results.add(new Attribute(attrDefGranted, "true"));
		}
		
		// Callers receive null, not an empty list, when there is nothing to report.
		if (results.size()==0)
		{
			results=null;
		}
		return results;
	}
	
	
	/**
	 * Inserts permsets at position index of perms after removing any permset already present at a
	 * lower level, using List.contains and so Entity equality. Null or empty input becomes an
	 * empty list. The input is copied first, so a list shared with a cache entry is never changed.
	 * Example: levels 0 and 1 hold [A] and [B], so adding [A, B, C] at index 2 stores [C]. index
	 * must equal perms.size() for the list to land at that level.
	 */
	private void addPermsets (List<List<Entity>> perms, List<Entity> permsets, int index)
	{
		if (null==permsets || permsets.isEmpty())
		{
			perms.add(index, new ArrayList<Entity>());
		}
		else
		{	
			permsets=new ArrayList<Entity>(permsets);
			// Remove any permsets already defined
			for (int i=0; i<index && i<perms.size(); i++)
			{
				List<Entity> permsetsAtLevel=perms.get(i);
				if (null!=permsetsAtLevel)
				{
					// Have to do this with an iterator so
					// item can be removed while iterating
					Iterator<Entity> iter=permsets.iterator();
					while (iter.hasNext())
					{
						Entity permset=iter.next();
						if (permsetsAtLevel.contains(permset))
							iter.remove();
					}
				}
			}
			
			perms.add(index, permsets);
		}
	}
	
	/**
	 * A null permDefname selects the generic esp.permset type; otherwise the given name is used as
	 * the entity type itself. Matches permsets linked to the user through esp.permset.user.
	 */
	public List<Entity> getUserSpecificPerms (String userGuid, String permDefname)
		throws PersistenceException
	{
		if (userGuid==null)
    	throw new IllegalArgumentException();
    
    Query query=new Query((null==permDefname) ? "esp.permset" : permDefname).relationSources("esp.permset.user", userGuid);
    List<Entity> returnList=getPermset (query);
    return returnList;
	}
	
	/**
	 * Checks the named attribute across the levels from getPermissions and returns the parsed
	 * value from the first permset that carries it. Lower levels therefore override higher ones:
	 * if level 0 has it false and level 4 true, the answer is false. A PersistenceException, or no
	 * permset carrying the attribute, yields false, and any value other than true (ignoring case)
	 * parses as false. The lookup goes through the factory's persistor, not this instance's.
	 */
	public boolean doesUserHavePermissionInContext(String permission, String permsetName,
																				   String userGuid, String workgroupGuid, Credentials creds) {
		if(permission == null || permsetName == null) {
			throw new IllegalArgumentException("permission and permsetName cannot be null");
		}
		PersistorIF persistor = PersistorFactory.getPersistor();
		PermissionsQueriesIF permQueries = persistor.getPermissionsQueriesIF();
		List<List<Entity>> permLists = null;
		
		try {
			permLists = permQueries.getPermissions(userGuid, workgroupGuid, permsetName, creds);
		} catch (PersistenceException pe) {
			return false;
		}
		
		for(List<Entity> list : permLists) {
			if(!list.isEmpty()) {
				for(Entity perms : list) {
					if(perms != null) {
						Attribute attr = perms.getAttribute(permission);
						if (attr != null) {
							String val = attr.getValue();
							return Boolean.parseBoolean(val);
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Runs the query without credentials, sorts the hits by GUID and drops entries whose GUID
	 * repeats. The result has one entry per GUID in ascending GUID order. When the query returns
	 * no array, an empty list comes back rather than null.
	 */
	private List<Entity> getPermset (Query query)
		throws PersistenceException
	{
    Entity entities[] = persistor.getQueryIF().queryForEntities (query.toQueryTerm(), Query.makeReturnTemplate(true, false), null, null);
    if (entities!=null)
    {
    // Sorting is required by removeDuplicates, which only drops repeats that sit next to each
    // other.
    Arrays.sort (entities, new Comparator<Entity>()
    	{
    		public int compare (Entity entity1, Entity entity2)
    		{
    			return entity1.getGUID().compareTo(entity2.getGUID());
    		}
   		});
    }
    List<Entity> retVal=new ArrayList<Entity>(entities==null ? 0 : entities.length);
    if (entities!=null)
    {
    	retVal.addAll(Arrays.asList(entities));	
    	removeDuplicates(retVal);
    }
		return retVal;
	}

	/**
	 * Matches permsets of roles the user holds through the esp.role.user.global relation.
	 */
	public List<Entity> getGlobalUserRolePerms (String userGuid, String permDefname)
		throws PersistenceException
	{
		if (userGuid==null)
    	throw new IllegalArgumentException();

    Query query=new Query((null==permDefname) ? "esp.permset" : permDefname).
    	relationSourcesWithSubquery("esp.permset.role").
    		relationSources("esp.role.user.global", userGuid).end();

		List<Entity> returnList=getPermset (query);
    return returnList;
	}
	
	/**
	 * Matches permsets targeted by the user-in-group context entity that joins this user and
	 * group.
	 */
	public List<Entity> getUserInGroupCxtPerms (String userGuid, String groupGuid, String permDefname)
		throws PersistenceException
	{		
		if (userGuid==null || groupGuid==null)
    	throw new IllegalArgumentException();
    
    Query query=new Query((null==permDefname) ? "esp.permset" : permDefname).
    	relationTargetsWithSubquery ("esp.user-in-group-context.permset").and().
      	relationSources("esp.user-in-group-context.user", userGuid).
      	relationSources ("esp.user-in-group-context.group", groupGuid).end().end();

    List<Entity> returnList=getPermset (query);
    return returnList;
	}
	
	/**
	 * Returns the raw query array without credentials; it may hold several contexts and, unlike
	 * the permset helpers, is neither sorted nor de-duplicated.
	 */
	public Entity[] getUserInGroupContextEntities (String userGuid, String groupGuid)
		throws PersistenceException
	{
		if (userGuid==null || groupGuid==null)
    	throw new IllegalArgumentException();
    
    Query query=new Query("esp.user-in-group-context").and().
    	relationSources("esp.user-in-group-context.group", groupGuid).
    	relationSources("esp.user-in-group-context.user", userGuid).end();
    
    Entity returnValue[]=persistor.getQueryIF().queryForEntities (query.toQueryTerm(), Query.makeReturnTemplate(true, true), null, null);
    return returnValue;
	}
	
	/**
	 * Two nested subqueries: first the roles targeted by a user-in-group role context for this
	 * user and group, then the permsets linked to those roles.
	 */
	public List<Entity> getUserInGroupCxtRolePerms (String userGuid, String groupGuid, String permDefname)
		throws PersistenceException
	{
		if (userGuid==null || groupGuid==null)
    	throw new IllegalArgumentException();
	
    Query query=new Query((null==permDefname) ? "esp.permset" : permDefname).
    	relationSourcesWithSubquery ("esp.permset.role").
    	  relationTargetsWithSubquery ("esp.user-in-group-role-context.role").and().
    	    relationSources("esp.user-in-group-role-context.user", userGuid).
    	    relationSources("esp.user-in-group-role-context.group", groupGuid).end().end().end();
    
    List<Entity> returnList=getPermset (query);
    return returnList;
	}
	
	/**
	 * Matches permsets linked to the group through esp.permset.group.
	 */
	public List<Entity> getGroupPerms (String groupGuid, String permDefname)
		throws PersistenceException
	{
		if (groupGuid==null)
    	throw new IllegalArgumentException();
    
    Query query=new Query ((null==permDefname) ? "esp.permset" : permDefname).relationSources ("esp.permset.group", groupGuid);
    List<Entity> returnList=getPermset (query);
    return returnList;
	}
	
	/**
	 * Matches permsets of roles linked to the group through esp.role.group.
	 */
	public List<Entity> getGroupRolePerms (String groupGuid, String permDefname)
		throws PersistenceException
	{
		if (groupGuid==null)
    	throw new IllegalArgumentException();
    
    Query query=new Query((null==permDefname) ? "esp.permset" : permDefname).
    	relationSourcesWithSubquery("esp.permset.role").
    		relationSources("esp.role.group", groupGuid).end();
    
    List<Entity> returnList=getPermset (query);
    return returnList;
	}
	
	/**
	 * Looks up the group whose unique name is esp.default.all-users, returning the fields selected
	 * by returnTemplate.
	 */
	public Entity getDefaultGroup (Entity returnTemplate, Credentials creds)
		throws PersistenceException
	{
		return persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute ("esp.group", "esp.group.name", "esp.default.all-users",
  		returnTemplate, null, creds);
	}
	
	public String getGuidForGroupName (String name, Credentials creds)
		throws PersistenceException
	{
		// The name match here uses no query options, unlike the case-insensitive user lookup
		// below. Returns null when no group matches.
		Entity e=persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute ("esp.group", "esp.group.name", name, null, null, creds);
		if (null!=e)
			return e.getGUID();
		return null;
	}
	
	public String getGuidForUserName (String name, Credentials creds)
		throws PersistenceException
	{
		// The extra query option makes the short-name match case-insensitive. Returns null when no
		// user matches.
		Attribute caseInsensitiveAttr[]= { new Attribute ("query.option.case-sensitive", "false") };
		Entity e=persistor.getCommonQueriesIF().
			getUniqueEntityWithUniqueAttribute ("esp.user", "esp.user.shortname", name, null, caseInsensitiveAttr, creds);
		if (null!=e)
			return e.getGUID();
		return null;
	}
	
	/**
	 * Index 0 holds the user GUID and index 1 the group GUID, each null when the corresponding
	 * name from the credentials has no match.
	 */
	public String[] getUserAndGroupGuids (Credentials creds)
		throws PersistenceException
	{
		String[] results=new String[2];
		results[0]=getGuidForUserName(creds.getValueForKey("credentials.esp.user.name"), creds);
		results[1]=getGuidForGroupName(creds.getValueForKey("credentials.esp.group.name"), creds);
		return results;
	}
	
	/**
	 * Requires exactly one group with that name, fetched with its esp.group.user relations so the
	 * second overload can check membership without another query. Each failed check throws
	 * InvalidCredentialsException with the same message, so callers cannot tell which check
	 * failed.
	 */
	@Override
	public void assertUserInGroup (String userName, String groupName, Credentials creds)
		throws PersistenceException, InvalidCredentialsException
	{
		if (userName==null || groupName==null || creds==null)
			throw new IllegalArgumentException();
		
		Query groupQuery=new Query("esp.group").eq("esp.group.name", groupName);
		// Retrieve guids of user members of group
		Entity[] groupEntity=persistor.getQueryIF().queryForEntities (groupQuery.toQueryTerm(),
		Query.makeReturnTemplate (null, new String[] { "esp.group.user" }), null, creds);
		
		if (groupEntity.length!=1)
			throw new InvalidCredentialsException("Credentials invalid");
		
		String userGuid=getGuidForUserName(userName, creds);
		if (userGuid==null)
			throw new InvalidCredentialsException("Credentials invalid");
		assertUserInGroup(userGuid, groupEntity[0], creds);
	}
	
	/**
	 * Passes only if the group carries an esp.group.user relation whose target GUID equals
	 * userGuid; a group with no relations fails.
	 */
	public void assertUserInGroup (String userGuid, Entity group, Credentials creds)
		throws PersistenceException, InvalidCredentialsException
	{
		if (userGuid==null || group==null || creds==null)
			throw new IllegalArgumentException();
		
		// Now see if the guid of the user that we are trying to authenticate matches one of the
		// guids of user members of that group
		
		boolean foundGroupRelation=false;
		Relation relations[]=group.getRelations();
		if (null!=relations)
		{
			for (Relation relation : group.getRelations())
			{
				if ("esp.group.user".equals(relation.getName()) && userGuid.equals(relation.getTargetEntityGuid()))
				{
					foundGroupRelation=true;
					break;
				}
			}
		}
		if (!foundGroupRelation)
			throw new InvalidCredentialsException ("Credentials invalid");
	}
	
	
	/**
	 * Returns the credential stored for the identity, or null when none exists. With
	 * assertPresent, a missing identity raises LoginException once the transaction has finished.
	 */
	public String getCredentialForIdentity (final String identity, final boolean assertPresent, final Credentials creds)
		throws LoginException, PersistenceException
	{
		if (identity==null)
			throw new IllegalArgumentException();
		
		HibernateTransaction<Object, String> tx= new HibernateTransaction<Object,String>(creds)
		{
			protected void doDatabaseTransaction(final Session session)
				throws PersistenceException
			{
				AuthenticationIdentity authIdentity = 
					(AuthenticationIdentity)session.getNamedQuery("GetCredentialForIdentity").setString("identity", identity).uniqueResult();
				if (authIdentity==null)
					returnObject=null;
				else
					returnObject=authIdentity.getCredential();
			}
		};
		
		String ret=tx.doTransaction(null);
		if (assertPresent && null==ret)
			throw new LoginException ("Identity " + identity + " not found");
		return ret;
	}
	
	/**
	 * With assertAllPresent, a count mismatch between found identities and requested names throws
	 * IllegalAuthAdminException listing the names not found. An equal count is accepted without
	 * comparing names.
	 */
	@Override
	public Set<AuthenticationIdentity> getAuthenticationIdentitiesForNames(final Set<String> identities, final boolean assertAllPresent, final Credentials creds)
		throws IllegalAuthAdminException, PersistenceException 
	{
		if (identities==null || identities.isEmpty())
		{
			throw new IllegalArgumentException();
		}
		HibernateTransaction<Object,Set<AuthenticationIdentity>> tx =
			new HibernateTransaction<Object,Set<AuthenticationIdentity>>(creds)
		{
			protected void doDatabaseTransaction(Session session)
				throws PersistenceException
			{
				
					Set authIdentities = new HashSet<AuthenticationIdentity>(session.getNamedQuery("GetAuthenticationIdentitiesForNames").setParameterList("identities", identities).list());
									
					if (assertAllPresent)
					{
						// Compile a list of the identities that were not found
						if(authIdentities.size()!=identities.size())
						{
							Set notFound = new HashSet<String>(identities);
							
							// Get a list of the names of the identities found
							Set authNames = new HashSet<String>();
							Iterator iter = authIdentities.iterator();
							while(iter.hasNext())
							{
								AuthenticationIdentity id = (AuthenticationIdentity)iter.next();
								authNames.add(id.getIdentity());
							}
							
							// Get the difference between identities and the found list
							notFound.removeAll(authNames);
							throw new IllegalAuthAdminException("AuthenticationIdentities " + notFound + " not found");
						}
					}
					returnObject = authIdentities;
			}
		};
		return tx.doTransaction(null);
	}
	
	/**
	 * Loads every authentication identity in one query; creds goes to the transaction without a
	 * null check.
	 */
	public Set<AuthenticationIdentity> getAllAuthenticationIdentities(final Credentials creds)
		throws PersistenceException
	{
		
		HibernateTransaction<Object,Set<AuthenticationIdentity>> tx=
			new HibernateTransaction<Object,Set<AuthenticationIdentity>>(creds) 
		{
			protected void doDatabaseTransaction(Session session)
				throws PersistenceException
			{
				
				returnObject = new HashSet<AuthenticationIdentity>((List<AuthenticationIdentity>)session.getNamedQuery
					("GetAllAuthenticationIdentities").list());
			}
		};
		
		return tx.doTransaction(null);
	}
	
	/**
	 * Removes consecutive entries with the same GUID, keeping the first of each run. The list must
	 * already be sorted by GUID, as getPermset ensures, or repeats that are not adjacent survive.
	 * Example: [A, A, B, A] becomes [A, B, A].
	 */
	private static void removeDuplicates(List<Entity> list)
	{
		String currentGuid="";
		ListIterator<Entity> iter=list.listIterator();
		while (iter.hasNext())
		{
			Entity ent=iter.next();
			if (ent.getGUID().equals(currentGuid))
			{
				iter.remove();
			}
			else
				currentGuid=ent.getGUID();
		}
	}
	
	/**
	 * Returns a GUID only when exactly one role matches the user-in-group role context for this
	 * user and group; zero or several matches give null. The query runs without credentials.
	 */
	public String getRoleGuidForUserAndGroup (String userGuid, String groupGuid)
		throws EspException
	{
		// Find the role through the user-in-group role context
		Query query=new Query("esp.role").
			relationTargetsWithSubquery("esp.user-in-group-role-context.role").and().
				relationSources("esp.user-in-group-role-context.user", userGuid).
				relationSources("esp.user-in-group-role-context.group", groupGuid).
				end().end();
		Entity[] roles=persistor.getQueryIF().
			queryForEntities (query.toQueryTerm(), Query.makeReturnTemplate(false, false), null, null);
		if (roles.length!=1)
			return null;
		else
			return roles[0].getGUID();
	}
}
