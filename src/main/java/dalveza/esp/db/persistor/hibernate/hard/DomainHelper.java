/*
 * Builds lookup maps that translate entity, relation and attribute definition names into database
 * table and column names and back, and offers static helpers that derive Hibernate class,
 * property, set and column names. initInstance builds the single instance from a Hibernate
 * session, and getInstance throws until that has happened. The constructor loads every domain,
 * records which defs play the canonical groups, permissions, roles and users parts, and then maps
 * "esp.core" before the other domains. Within a domain, an entity def is mapped only after the
 * targets of its table-less relations already have tables. The instance maps are plain HashMaps
 * that only the constructor fills; the static name caches are synchronized maps that persist for
 * the life of the class.
 */
package dalveza.esp.db.persistor.hibernate.hard;

import dalveza.esp.core.db.persistor.CanonicalNamesIF;
import dalveza.esp.core.db.persistor.DatastoreIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.db.engine.DBEngineFactory;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationCardinalityViolationException;
import dalveza.esp.db.exception.UniqueAttributeValueAlreadyExistsException;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.util.ProductImplLookup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.hibernate.exception.GenericJDBCException;

/*
 * 
 * Central location for entity/relation/attribute name to table/field name conversions. 
 *
 */
public class DomainHelper
{
	/**
	 * Looked up once when the class loads, and left null if the lookup throws. The constructor
	 * reads it only for a canonical part that no scanned domain supplies.
	 */
	private static CanonicalNamesIF canonicalNames_ = null;
	static
	{
		try
		{
			canonicalNames_ = (CanonicalNamesIF) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.CANONICAL_DEF_NAMES);
		}
		catch (Exception e)
		{
			// leave canonicalNames_ null
		}
	}
	
	/**
	 * The strings become the first segment of generated Hibernate class names, and Relation's
	 * string is the default prefix in getHibernateSetName.
	 */
	public enum ClassType
	{
		// Hibernate entity/relation class name prefixes
		Entity("entity"),
		Relation("relation");
		
		private String classTypeString;
		ClassType(String classTypeString)
		{
			this.classTypeString = classTypeString;
		}
		
		public String classTypeString()
		{
			return classTypeString;
		}
	}
	
	/**
	 * Without UNICODE_CHARACTER_CLASS, \p{Alnum} covers only ASCII letters and digits, so every
	 * other character, including '.', '-', '_' and non-ASCII letters, counts as illegal.
	 */
	private static final String	INVALIDCHAR_REGEX		= "[^\\p{Alnum}]";
	private static final Pattern	INVALIDCHAR_REGEX_PATTERN	= Pattern.compile(INVALIDCHAR_REGEX);
	
	/**
	 * SEPARATOR1 joins name parts, as in "domain__def", and SEPARATOR2 replaces illegal
	 * characters. Because '_' is itself non-alphanumeric, a later replacement turns "__" into "__"
	 * again, so joined names survive it.
	 */
	private static final String	HIBERNATE_SEPARATOR1	= "__";
	private static final String	HIBERNATE_SEPARATOR2	= "_";

	// Caches of computed Hibernate names
	private static Map<String, String> cacheClassName = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Keys are built from every input, nulls included as "null". The caches are never cleared, so
	 * a result stays fixed once it is computed.
	 */
	private static Map<String, String> cachePropertyName = Collections.synchronizedMap(new HashMap<String, String>());
	private static Map<String, String> cacheSetName = Collections.synchronizedMap(new HashMap<String, String>());
	
	// Singleton
	
	private static DomainHelper instance = null;
	
	/**
	 * Each call builds a fresh instance and replaces the previous one. Nothing synchronizes this,
	 * so a concurrent getInstance may see either instance.
	 */
	public static void initInstance(Session session) throws PersistenceException
	{
		instance = new DomainHelper(session);
	}
	
	/**
	 * Throws IllegalStateException until initInstance has succeeded once.
	 */
	public static DomainHelper getInstance() throws IllegalStateException
	{
		if (null == instance)
		{
			throw new IllegalStateException("Factory method called without initially calling initInstance()");
		}
		return instance;
	}
	
	/**
	 * The mapping steps run in a fixed order: canonical scan, fill-in of the missing canonical
	 * names, then per-domain mapping. The mapping depends on abstractToCanonicalDefMap being
	 * complete, because abstract relation ends are renamed through it.
	 */
	private DomainHelper(Session session) throws PersistenceException
	{
		String	espCoreDomainName = "esp.core";		// hard-coded core domain name

		// first, find the canonical entity defs
		dbEngine = DBEngineFactory.getInstance(session.connection());
		// Copying into a HashSet removes duplicate Domain objects, and the passes below iterate
		// over this set.
		Set<Domain>	ds = new HashSet<Domain>(session.getNamedQuery("GetAllDomains").list());
		// This scan runs before the fill-in below, so a def flagged in the data takes precedence
		// over the name supplied by canonicalNames_.
		scanDomainsForCanonicalEntityDefs(ds);

		// fill in the blanks
		if (!abstractToCanonicalDefMap.containsKey(ABSTRACT_DOMAIN_DEF))
			abstractToCanonicalDefMap.put(ABSTRACT_DOMAIN_DEF, canonicalNames_.getCanonicalDomainDefname());
		if (!abstractToCanonicalDefMap.containsKey(ABSTRACT_GROUPS_ENTITY_DEF))
			abstractToCanonicalDefMap.put(ABSTRACT_GROUPS_ENTITY_DEF, canonicalNames_.getCanonicalGroupDefname());
		if (!abstractToCanonicalDefMap.containsKey(ABSTRACT_PERMISSIONS_ENTITY_DEF))
			abstractToCanonicalDefMap.put(ABSTRACT_PERMISSIONS_ENTITY_DEF, canonicalNames_.getCanonicalPermissionsDefname());
		if (!abstractToCanonicalDefMap.containsKey(ABSTRACT_ROLES_ENTITY_DEF))
			abstractToCanonicalDefMap.put(ABSTRACT_ROLES_ENTITY_DEF, canonicalNames_.getCanonicalRoleDefname());
		if (!abstractToCanonicalDefMap.containsKey(ABSTRACT_USERS_ENTITY_DEF))
			abstractToCanonicalDefMap.put(ABSTRACT_USERS_ENTITY_DEF, canonicalNames_.getCanonicalUserDefname());
		
		// now do the real work
		scanDomainPass2(espCoreDomainName, ds);				// process esp.core first

		for (Domain d : ds)
		{
			// The remaining domains follow the HashSet's iteration order.
			if (!d.getName().equals(espCoreDomainName))		// skip it because it was already processed
				scanDomainPass2(d.getName(), ds);
		}
	}
	
	/**
	 * Each canonical flag may be claimed by only one entity def across all domains, and a second
	 * claim throws InternalDatabaseException. One def may carry several flags. The canonical
	 * domain is set to the domain of whichever flagged def was seen last, with no duplicate check.
	 */
	private void scanDomainsForCanonicalEntityDefs(Set<Domain> allDomains) throws PersistenceException
	{
		for (Domain d : allDomains)
		{
			Collection<EntityDef> eds = d.getEntityDefsAsCollection();
			if (eds != null)
			{
				for (EntityDef ed : eds)
				{
					if (ed.isCanonicalGroupsEntity())
					{
						if (abstractToCanonicalDefMap.containsKey(ABSTRACT_GROUPS_ENTITY_DEF))
							throw new InternalDatabaseException("Multiply defined canonical groups EntityDefs (" + abstractToCanonicalDefMap.get(ABSTRACT_GROUPS_ENTITY_DEF) + ", " + ed.getName() + ")");
						abstractToCanonicalDefMap.put(ABSTRACT_GROUPS_ENTITY_DEF, ed.getName());
						abstractToCanonicalDefMap.put(ABSTRACT_DOMAIN_DEF, d.getName());
					}
					
					if (ed.isCanonicalPermissionsEntity())
					{
						if (abstractToCanonicalDefMap.containsKey(ABSTRACT_PERMISSIONS_ENTITY_DEF))
							throw new InternalDatabaseException("Multiply defined canonical permissions EntityDefs (" + abstractToCanonicalDefMap.get(ABSTRACT_PERMISSIONS_ENTITY_DEF) + ", " + ed.getName() + ")");
						abstractToCanonicalDefMap.put(ABSTRACT_PERMISSIONS_ENTITY_DEF, ed.getName());
						abstractToCanonicalDefMap.put(ABSTRACT_DOMAIN_DEF, d.getName());
					}
					
					if (ed.isCanonicalRolesEntity())
					{
						if (abstractToCanonicalDefMap.containsKey(ABSTRACT_ROLES_ENTITY_DEF))
							throw new InternalDatabaseException("Multiply defined canonical roles EntityDefs (" + abstractToCanonicalDefMap.get(ABSTRACT_ROLES_ENTITY_DEF) + ", " + ed.getName() + ")");
						abstractToCanonicalDefMap.put(ABSTRACT_ROLES_ENTITY_DEF, ed.getName());
						abstractToCanonicalDefMap.put(ABSTRACT_DOMAIN_DEF, d.getName());
					}
					
					if (ed.isCanonicalUsersEntity())
					{
						if (abstractToCanonicalDefMap.containsKey(ABSTRACT_USERS_ENTITY_DEF))
							throw new InternalDatabaseException("Multiply defined canonical users EntityDefs (" + abstractToCanonicalDefMap.get(ABSTRACT_USERS_ENTITY_DEF) + ", " + ed.getName() + ")");
						abstractToCanonicalDefMap.put(ABSTRACT_USERS_ENTITY_DEF, ed.getName());
						abstractToCanonicalDefMap.put(ABSTRACT_DOMAIN_DEF, d.getName());
					}
				}
			}
		}
	}
	
	/**
	 * Resolves entity defs in repeated passes. Each pass tries every def still pending and removes
	 * those that succeed. A pass that removes none throws, which stops defs that wait on each
	 * other from looping forever. Example: if A has a table-less relation to B and A comes first
	 * in a pass, A waits; B succeeds, and A succeeds on the next pass.
	 */
	private void scanDomainPass2(String domainName, Set<Domain> allDomains) throws PersistenceException
	{
		// the canonical equivalents are known, now process entitydefs and reldefs

		// look in all domains for a DOMAIN NAMED domainName
		Domain domain = null;
		for (Domain d : allDomains)
		{
			if (d.getName().equals(domainName))
			{
				domain = d;
				break;
			}
		}
		
		// ASSERT: sanity check
		if (null == domain)
		{
			// Reached when no loaded domain carries this name, for example when "esp.core" is
			// absent.
			throw new DomainUndefinedException("Domain '" + domainName + "' does not exist");
		}
		
		Collection<EntityDef> entityDefs = domain.getEntityDefsAsCollection();
		if (entityDefs != null)
		{
			// The copy is needed because iter.remove() below shrinks the pending set without
			// touching the domain's own collection.
			Collection<EntityDef> entityDefsToProcess = new HashSet<EntityDef>(entityDefs);
			
			// keep trying to process all defs until we have no more
			while (entityDefsToProcess.size() != 0)
			{
				Iterator<EntityDef> iter = entityDefsToProcess.iterator();
				boolean progress = false;
				
				// defs whose dependencies are not yet processed stay for the next pass
				while (iter.hasNext())
				{
					EntityDef entityDefToProcess = iter.next();
					
					boolean processed = scanEntityDefInDomain(allDomains, domainName, entityDefToProcess, entityDefToProcess);
					if (processed)
					{
						iter.remove();
						progress = true;
					}
				}
				
				if (!progress)
					throw new InternalDatabaseException("EntityDefs in domain '" + domainName + "' have unresolved dependencies");
			}
		}
	}
			
	/**
	 * edOrig is the def being registered and entityDef is the current def along its parent chain.
	 * Attributes and relations of every ancestor are therefore filed under edOrig's name, so a
	 * child's lookups also cover inherited members. Only the top-level call can return false;
	 * recursive calls always return true.
	 */
	private boolean scanEntityDefInDomain(Set<Domain> allDomains, String domainName, EntityDef edOrig, EntityDef entityDef) throws PersistenceException
	{
		// fill entitydefnametomungedtablemap
		if (edOrig.equals(entityDef))	// only for the original def, not for its parents reached by recursion
		{
			// Nothing has been recorded yet when this returns false, so the def can safely be
			// retried on a later pass.
			if (!processedAllChildren(allDomains, edOrig, entityDef))
				return false;
			
			// Example: in domain "shop", def "shop.order" gives "shop__shop.order", which the
			// engine then converts into a legal identifier.
			String fullTableName = domainName + HIBERNATE_SEPARATOR1 + entityDef.getName();
			String mungedTableName = dbEngine.convertIdentifierName(fullTableName);

			mungedTableNameToFullTableNameMap.put(mungedTableName, fullTableName);
			entityDefNameToMungedTableNameMap.put(entityDef.getName(), mungedTableName);
			mungedTableNameToEntityDefNameMap.put(mungedTableName, entityDef.getName());
			// The list keeps processing order, which getAllTables reproduces. Because of the
			// readiness check above, the target tables of a non-esp.* def's table-less relations
			// come before that def.
			backupEntityTables.add(mungedTableName);
		}
		
		// fill entitydefnametomungedattributemapmap
		Collection<AttributeDef> attributeDefs = entityDef.getAttributeDefsAsCollection();
		if (attributeDefs != null)
		{
			// These maps are reused across the recursive calls, so ancestor attributes are added
			// to the same per-edOrig maps as the def's own.
			Map<String, String> realToMungedAttributeMap = entityDefNameToMungedAttributeMap.get(edOrig.getName());
			if (null == realToMungedAttributeMap)
			{
				realToMungedAttributeMap = new HashMap<String, String>();
				entityDefNameToMungedAttributeMap.put(edOrig.getName(), realToMungedAttributeMap);
			}
			
			Map<String, String> mungedToRealAttributeMap = entityDefNameToFullAttributeMap.get(edOrig.getName());
			if (null == mungedToRealAttributeMap)
			{
				mungedToRealAttributeMap = new HashMap<String, String>();
				entityDefNameToFullAttributeMap.put(edOrig.getName(), mungedToRealAttributeMap);
			}

			for (AttributeDef attributeDef : attributeDefs)
			{
				// field names are kept lowercase
				String mungedAttributeName = dbEngine.convertIdentifierName(attributeDef.getName()).toLowerCase();
				realToMungedAttributeMap.put(attributeDef.getName(), mungedAttributeName);
				mungedToRealAttributeMap.put(mungedAttributeName, attributeDef.getName());
			}
		}
		
		// fill relationdefnametomungedtablenamemap
		Collection<RelationDef> relationDefs = entityDef.getRelationDefsAsCollection();
		if (relationDefs != null)
		{
			for (RelationDef relationDef : relationDefs)
			{
				// Relations for which useRelationTableEx is false get no table entry here.
				if (useRelationTableEx(edOrig.getName(), relationDef))
				{
					// The table is named after edOrig, so a relation inherited by several child
					// defs yields a separate table for each child.
					String fullRelationTableName = domainName + HIBERNATE_SEPARATOR1 + edOrig.getName() + HIBERNATE_SEPARATOR1 + relationDef.getRelationName();
					String mungedRelationTableName = dbEngine.convertIdentifierName(fullRelationTableName);

					String actualSourceEntityDefName = edOrig.getName();
					String actualTargetEntityDefName = relationDef.getTargetEntityDefName();
					
					// neither term is abstract
					if (!isAbstractEntityDefName(actualSourceEntityDefName) && !isAbstractEntityDefName(actualTargetEntityDefName))
					{
						// add it to the real to munged mapping
						addToRealToMungedRelationTableMap(actualSourceEntityDefName, relationDef.getRelationName(), mungedRelationTableName);
						// The target end is registered too, so getTableNameForRelationDefName
						// finds the same table from either side.
						addToRealToMungedRelationTableMap(actualTargetEntityDefName, relationDef.getRelationName(), mungedRelationTableName);
					}
					else
					{
						// one of the terms is abstract, name the table after the canonical domain
						
						String tempDomainName = null;
						// If an end is abstract, the table is named after the canonical domain,
						// and an abstract source is replaced by its canonical def. Example: a
						// source of "esp.user" whose canonical def is "base.person" in domain
						// "base", with relation "owns", gives "base__base.person__owns".
						String tempEntityDefName = null;
						if (isAbstractEntityDefName(actualSourceEntityDefName))
						{
							tempDomainName = getCanonicalDomainDef();
							tempEntityDefName = convertAbstractEntityDefNameToCanonicalEntityDefName(actualSourceEntityDefName);
						}
						else
						{
							tempDomainName = getCanonicalDomainDef();
							tempEntityDefName = actualSourceEntityDefName;
						}
						
						// This replaces the name computed above, so only the canonical form
						// reaches the reverse maps below.
						fullRelationTableName = tempDomainName + HIBERNATE_SEPARATOR1 + tempEntityDefName + HIBERNATE_SEPARATOR1 + relationDef.getRelationName();
						mungedRelationTableName = dbEngine.convertIdentifierName(fullRelationTableName);
						
						if (isAbstractEntityDefName(actualSourceEntityDefName))
						{
							String canonicalSourceEntityDefName = convertAbstractEntityDefNameToCanonicalEntityDefName(actualSourceEntityDefName);
							// Abstract ends are stored under their canonical names, which matches
							// the conversion done by the public lookup methods.
							addToRealToMungedRelationTableMap(canonicalSourceEntityDefName, relationDef.getRelationName(), mungedRelationTableName);
						}
						else
							addToRealToMungedRelationTableMap(actualSourceEntityDefName, relationDef.getRelationName(), mungedRelationTableName);
						
						if (isAbstractEntityDefName(actualTargetEntityDefName))
						{
							String canonicalTargetEntityDefName = convertAbstractEntityDefNameToCanonicalEntityDefName(actualTargetEntityDefName);
							addToRealToMungedRelationTableMap(canonicalTargetEntityDefName, relationDef.getRelationName(), mungedRelationTableName);
						}
						else
							addToRealToMungedRelationTableMap(actualTargetEntityDefName, relationDef.getRelationName(), mungedRelationTableName);
					}
					
					// The munged name is the key, so the last registration wins if two relations
					// convert to the same identifier.
					mungedTableNameToFullTableNameMap.put(mungedRelationTableName, fullRelationTableName);
					mungedTableNameToRelationDefNameMap.put(mungedRelationTableName, relationDef.getRelationName());
				}
			}
		}
	
		// recurse on parent defs
		String parentEntityDefName = entityDef.getParentDef();
		// A null or empty parent name ends the chain.
		if ((null != parentEntityDefName) && (parentEntityDefName.length() != 0))
		{
			EntityDef parentEntityDef = null;

			// look in all domains for the parent entitydef
			for (Domain d : allDomains)
			{
				Collection<EntityDef> eds = d.getEntityDefsAsCollection();
				if (eds != null)
				{
					for (EntityDef ed : eds)
					{
						if (ed.getName().equals(parentEntityDefName))
						{
							// Parent names are searched across all domains, and the first def with
							// a matching name wins.
							parentEntityDef = ed;
							break;
						}
					}
					
					if (null != parentEntityDef)
						break;
				}
			}
			
			// ASSERT: sanity check
			if (null == parentEntityDef)
			{
				throw new EntityDefUndefinedException("Parent EntityDef '" + parentEntityDefName + "' does not exist");
			}

			// The result is ignored because recursive calls never return false: edOrig differs
			// from the parent, so the readiness check is skipped.
			scanEntityDefInDomain(allDomains, domainName, edOrig, parentEntityDef);
			return true;		// recursion complete
		}

		return true;
	}

	/**
	 * Returns false while any table-less relation of entityDef or of its ancestors targets a def
	 * with no registered table, checked after converting abstract names to canonical ones. Defs
	 * whose names start with "esp." are always ready.
	 */
	private boolean processedAllChildren(Set<Domain> allDomains, EntityDef edOrig, EntityDef entityDef) throws EntityDefUndefinedException
	{
		// if a relationdef refers to an entity whose table is not yet processed, leave this def for a later pass
	
		// don't do this for the esp.* entities
		if (!edOrig.getName().startsWith("esp."))
		{
			Collection<RelationDef> rds = entityDef.getRelationDefsAsCollection();
			if (rds != null)
			{
				for (RelationDef rd : rds)
				{
					// A relation to the def itself is excluded, because the def's table cannot
					// exist before the def itself is processed, so it would wait forever.
					if (!useRelationTableEx(entityDef.getName(), rd) && !rd.getTargetEntityDefName().equals(entityDef.getName()))	// relations without a relation table and not to itself
					{
						String canonicalEntityDefName = convertAbstractEntityDefNameToCanonicalEntityDefName(rd.getTargetEntityDefName());
						
						// if we haven't processed this child, we're not done
						if (!mungedTableNameToEntityDefNameMap.containsValue(canonicalEntityDefName))
							return false;
					}
				}
			}

			String parentEntityDefName = entityDef.getParentDef();
			if ((null != parentEntityDefName) && (parentEntityDefName.length() != 0))
			{
				EntityDef parentEntityDef = null;

				// look in all domains for the parent entitydef
				for (Domain d : allDomains)
				{
					Collection<EntityDef> eds = d.getEntityDefsAsCollection();
					if (eds != null)
					{
						for (EntityDef ed : eds)
						{
							if (ed.getName().equals(parentEntityDefName))
							{
								parentEntityDef = ed;
								break;
							}
						}
						
						if (null != parentEntityDef)
							break;
					}
				}
				
				// ASSERT: sanity check
				if (null == parentEntityDef)
				{
					throw new EntityDefUndefinedException("Parent EntityDef '" + parentEntityDefName + "' does not exist");
				}

				// Ancestors' relations must be ready too, because their relations are recorded
				// under edOrig.
				if (!processedAllChildren(allDomains, edOrig, parentEntityDef))
					return false;

				return true;		// recursion complete
			}
		}
		
		return true;
	}
		
	/**
	 * Abstract names are resolved first. The result is null for any def that was not mapped at
	 * construction.
	 */
	public String getTableNameForEntityDefName(String entityDefName)
	{
		if (entityDefName == null || entityDefName.equals(""))
		{
			throw new IllegalArgumentException("entityDefName cannot be null or empty");
		}
		
		// virtualize entitydefs
		entityDefName = convertAbstractEntityDefNameToCanonicalEntityDefName(entityDefName);
		return entityDefNameToMungedTableNameMap.get(entityDefName);
	}
	
	public String getTableNameForRelationDefName(String entityDefName, String relationDefName)
	{
		if (entityDefName == null || entityDefName.equals(""))
		{
			throw new IllegalArgumentException("entityDefName cannot be null or empty");
		}
		
		if (relationDefName == null || relationDefName.equals(""))
		{
			throw new IllegalArgumentException("relationDefName cannot be null or empty");
		}

		// entityDefName may be abstract
		String returnTableName = null;
		// The map is keyed by canonical names, so an abstract name and its canonical def find the
		// same table. The result is null if either name is unknown.
		Map<String, String> realToMungedRelationTableMap = relationDefNameToMungedTableNameMap.get(convertAbstractEntityDefNameToCanonicalEntityDefName(entityDefName));
		if (realToMungedRelationTableMap != null)
			returnTableName = realToMungedRelationTableMap.get(relationDefName);
		return returnTableName;
	}

	public String getSequenceNameForTableName(String tableName)
	{
		// Delegates to the engine chosen at construction.
		return dbEngine.getSequenceName(tableName);
	}
	
	public String getFieldNameForAttributeDefName(String entityDefName, String attributeDefName)
	{
		if (entityDefName == null || entityDefName.equals(""))
		{
			throw new IllegalArgumentException("entityDefName cannot be null or empty");
		}
		
		if (attributeDefName == null || attributeDefName.equals(""))
		{
			throw new IllegalArgumentException("attributeDefName cannot be null or empty");
		}

		// Unlike the table lookups, entityDefName is not converted from abstract to canonical
		// here.
		Map<String, String> attributeMap = entityDefNameToMungedAttributeMap.get(entityDefName);
		if (attributeMap != null)
		{
			// guid always maps to the "guid" field
			if (attributeDefName.toLowerCase().equals("guid"))
				return("guid");
			else
				return attributeMap.get(attributeDefName);
		}
		else
			return null;
	}
	
	public String getEntityDefNameForTableName(String tableName)
	{
		if (tableName == null || tableName.equals(""))
		{
			throw new IllegalArgumentException("tableName cannot be null or empty");
		}
		
		// Expects the munged name exactly as the engine produced it.
		return mungedTableNameToEntityDefNameMap.get(tableName);
	}
	
	public String getRelationDefNameForTableName(String tableName)
	{
		if (tableName == null || tableName.equals(""))
		{
			throw new IllegalArgumentException("tableName cannot be null or empty");
		}
		
		return mungedTableNameToRelationDefNameMap.get(tableName);
	}
	
	public String getAttributeDefNameForFieldName(String entityDefName, String fieldName)
	{
		if (entityDefName == null || entityDefName.equals(""))
		{
			throw new IllegalArgumentException("entityDefName cannot be null or empty");
		}
		
		if (fieldName == null || fieldName.equals(""))
		{
			throw new IllegalArgumentException("fieldName cannot be null or empty");
		}

		// fieldName must be the lowercase munged form stored at construction.
		Map<String, String> attributeMap = entityDefNameToFullAttributeMap.get(entityDefName);
		if (attributeMap != null)
			return attributeMap.get(fieldName);
		else
			return null;
	}
	
	/**
	 * Lists entity tables first, in registration order, and then relation tables in HashMap order,
	 * which is unspecified.
	 */
	public List<DatastoreIF.MungedTableDescriptor> getAllTables() throws PersistenceException
	{
	    List<DatastoreIF.MungedTableDescriptor>tableList = new ArrayList<DatastoreIF.MungedTableDescriptor>();
		
		// Include entity tables in the order they were processed
		for (String mungedTableName : backupEntityTables)
		{
			String entityDefName = mungedTableNameToEntityDefNameMap.get(mungedTableName);
			
			// Abstract defs and the names in BACKUP_SUPPRESSED_ENTITY_DEFS are left out.
			if (!isAbstractEntityDefName(entityDefName) && !isBackupSuppressedForEntityDef(entityDefName))	// abstract and suppressed entity defs are not backed up
			{
				String fullTableName = mungedTableNameToFullTableNameMap.get(mungedTableName);
				EntityDef entityDef = PersistorFactory.getPersistor().getDefsIF().getEntityDefForName(entityDefName, true, true, null);
				
				// find any relation def that is self-referential and not stored in a relation table
				RelationDef selfReferentialRelationDef = null;
				Collection<RelationDef> rds = entityDef.getRelationDefsAsCollection();
				if (null != rds)
				{
					Iterator<RelationDef> rdIterator = rds.iterator();
					while (rdIterator.hasNext())
					{
						RelationDef rd = rdIterator.next();
						if (rd.getTargetEntityDefName().equals(entityDefName) && !useRelationTableEx(entityDefName, rd))
						{
							selfReferentialRelationDef = rd;
							break;
						}
					}
				}
				
				if (null == selfReferentialRelationDef)
					tableList.add(new DatastoreIF.MungedTableDescriptor(fullTableName, mungedTableName));
				else
					tableList.add(new DatastoreIF.MungedTableDescriptor(fullTableName, mungedTableName, getColumnName("rel", selfReferentialRelationDef.getRelationName())));
			}
		}
		
		// Include tables for relations that have their own table
		for (String mungedTableName : mungedTableNameToRelationDefNameMap.keySet())
		{
			// Suppression is checked by relation def name, ignoring case.
			if (!isBackupSuppressedForRelationDef(mungedTableNameToRelationDefNameMap.get(mungedTableName)))
			{
				tableList.add(new DatastoreIF.MungedTableDescriptor(mungedTableNameToFullTableNameMap.get(mungedTableName), mungedTableName));
			}
		}
		
		return tableList;
	}
	
	/**
	 * Matching ignores case and covers whole names only.
	 */
	private static final String[]	BACKUP_SUPPRESSED_ENTITY_DEFS = new String[] { "font.usage-record" };
	private boolean isBackupSuppressedForEntityDef(String entityDefName)
	{
		// entity defs excluded from backup
		for (String suppressed : BACKUP_SUPPRESSED_ENTITY_DEFS)
		{
			if (suppressed.equalsIgnoreCase(entityDefName))
				return true;
		}

		return false;
	}
	
	private static final String[]	BACKUP_SUPPRESSED_RELATION_DEFS = new String[] { "font.face.usage-record" };
	private boolean isBackupSuppressedForRelationDef(String relationDefName)
	{
		// relation defs excluded from backup
		for (String suppressed : BACKUP_SUPPRESSED_RELATION_DEFS)
		{
			if (suppressed.equalsIgnoreCase(relationDefName))
				return true;
		}

		return false;
	}
	
	/**
	 * May be the data-defined domain or the fill-in value from canonicalNames_.
	 */
	public String getCanonicalDomainDef()
	{
		return abstractToCanonicalDefMap.get(ABSTRACT_DOMAIN_DEF);
	}
	
	public String getCanonicalGroupsEntityDef()
	{
		return abstractToCanonicalDefMap.get(ABSTRACT_GROUPS_ENTITY_DEF);
	}
	
	/**
	 * Builds an entity class name for the canonical def, so the result follows the same caching
	 * and character rules as getHibernateClassName.
	 */
	public String getCanonicalGroupsHibernateClassName()
	{
		return getHibernateClassName(ClassType.Entity, getCanonicalGroupsEntityDef(), null);
	}
	
	public String getCanonicalPermissionsEntityDef()
	{
		return abstractToCanonicalDefMap.get(ABSTRACT_PERMISSIONS_ENTITY_DEF);
	}

	public String getCanonicalPermissionsHibernateClassName()
	{
		return getHibernateClassName(ClassType.Entity, getCanonicalPermissionsEntityDef(), null);
	}

	public String getCanonicalRolesEntityDef()
	{
		return abstractToCanonicalDefMap.get(ABSTRACT_ROLES_ENTITY_DEF);
	}
	
	public String getCanonicalRolesHibernateClassName()
	{
		return getHibernateClassName(ClassType.Entity, getCanonicalRolesEntityDef(), null);
	}
	
	public String getCanonicalUsersEntityDef()
	{
		return abstractToCanonicalDefMap.get(ABSTRACT_USERS_ENTITY_DEF);
	}
	
	public String getCanonicalUsersHibernateClassName()
	{
		return getHibernateClassName(ClassType.Entity, getCanonicalUsersEntityDef(), null);
	}
	
	/**
	 * Replaces bracketed entity def names in a query with their table names.
	 */
	public String adjustTableNamesInQuery(String query)
	{
		// Example: in "select * from [shop.order] o", the bracketed name is replaced by its table
		// name. A name that cannot be resolved keeps its brackets. Every '[' needs a later ']',
		// otherwise substring throws StringIndexOutOfBoundsException, and "[]" makes the lookup
		// throw IllegalArgumentException.
		int leftBracket = 0;
		while ((leftBracket = query.indexOf("[", leftBracket)) != -1)
		{
			int rightBracket = query.indexOf("]", leftBracket);
			String entityDefName = query.substring(leftBracket + 1, rightBracket);
			String tableName = getTableNameForEntityDefName(entityDefName);
			if (tableName != null)
			{
				query = query.substring(0, leftBracket) + tableName + query.substring(rightBracket + 1);
				// leftBracket pointed at the replaced '[', so adding the name's length resumes
				// just after the inserted table name.
				leftBracket += tableName.length();
			}
			else	// give up
				leftBracket = rightBracket + 1;
		}
		
		return query;
	}
	
	/**
	 * The keys include the abstract domain "esp" as well as the four abstract entity names.
	 */
	private boolean isAbstractEntityDefName(String entityDefName)
	{
		return abstractToCanonicalDefMap.containsKey(entityDefName);
	}
	
	/**
	 * Any name that is not an abstract key, null included, is returned unchanged.
	 */
	public String convertAbstractEntityDefNameToCanonicalEntityDefName(String entityDefName)
	{
		if (abstractToCanonicalDefMap.containsKey(entityDefName))
			return abstractToCanonicalDefMap.get(entityDefName);
		else
			return entityDefName;
	}

	/**
	 * Creates the inner map on first use. A later put for the same entity and relation overwrites
	 * the earlier table name.
	 */
	private void addToRealToMungedRelationTableMap(String entityDefName, String relationDefName, String mungedRelationTableName)
	{
		Map<String, String> realToMungedRelationTableMap = relationDefNameToMungedTableNameMap.get(entityDefName);
		if (null == realToMungedRelationTableMap)
		{
			realToMungedRelationTableMap = new HashMap<String, String>();
			relationDefNameToMungedTableNameMap.put(entityDefName, realToMungedRelationTableMap);				
		}
		realToMungedRelationTableMap.put(relationDefName, mungedRelationTableName);
	}

	/**
	 * Returns normally unless the engine reports a unique index whose name starts with "ia_",
	 * ignoring case, or the fallback check matches. The fallback ignores index names, so an
	 * exception that matches it makes isRelationCardinalityViolation throw as well.
	 */
	public void isUniqueAttributeViolation(Exception e) throws UniqueAttributeValueAlreadyExistsException
	{
		String violatingIndex = dbEngine.isUniqueConstraintViolation(e);
		if (violatingIndex != null && violatingIndex.toLowerCase().startsWith("ia_"))
			throw new UniqueAttributeValueAlreadyExistsException("Unique attribute violation on index " + violatingIndex);
		
		if (isPostgresDuplicateKeyValueException(e))
			throw new UniqueAttributeValueAlreadyExistsException("duplicate key value", e);
	}

	/**
	 * Same shape as isUniqueAttributeViolation, but keyed on the "ir_" index prefix and throwing
	 * RelationCardinalityViolationException.
	 */
	public void isRelationCardinalityViolation(Exception e) throws RelationCardinalityViolationException
	{
		String violatingIndex = dbEngine.isUniqueConstraintViolation(e);
		if (violatingIndex != null && violatingIndex.toLowerCase().startsWith("ir_"))
			throw new RelationCardinalityViolationException("Relation cardinality violation on index " + violatingIndex);
		
		if (isPostgresDuplicateKeyValueException(e))
			throw new RelationCardinalityViolationException("Relation cardinality (duplicate key value) exception.", e);
	}

	// true if the cause is a JDBC exception whose chained SQL exception reports a duplicate key value
	static boolean isPostgresDuplicateKeyValueException(Exception e)
	{
		// Logs every exception checked, whether or not it matches.
		CoreServiceLog.debug("Exception occurred: " + e.getMessage());
		boolean isDupeKeyValueException = false;
		
		Throwable cause = e.getCause();
		// Compares the exact class name, so a subclass of GenericJDBCException as the cause does
		// not match.
		if (null != cause && cause.getClass().getCanonicalName().equals("org.hibernate.exception.GenericJDBCException"))
		{
			GenericJDBCException jdbcEx = (GenericJDBCException) cause;
			SQLException sqlEx = jdbcEx.getSQLException();
			if (null != sqlEx)
			{
				// Only the next exception in the SQLException chain is examined, not the head and
				// not anything deeper.
				SQLException postgreSqlEx = sqlEx.getNextException();
				if (null != postgreSqlEx && postgreSqlEx.getMessage().contains("duplicate key value"))
					isDupeKeyValueException = true;
			}
		}
		
		return isDupeKeyValueException;
	}

	/**
	 * Set in the constructor before any scanning, because every identifier conversion depends on
	 * it.
	 */
	private DBEngine dbEngine = null;
	
	// Map String EntityDefName to String mungedTableName
	private Map<String, String> entityDefNameToMungedTableNameMap = new HashMap<String, String>();
	
	// Map String mungedTableName to String EntityDefName
	private Map<String, String> mungedTableNameToEntityDefNameMap = new HashMap<String, String>();
	
	// Map String EntityDefName to Map[ String RelationDefName to String mungedTableName ]
	private Map<String, Map<String, String>> relationDefNameToMungedTableNameMap = new HashMap<String, Map<String, String>>();
	
	// Map String mungedTableName to String RelationDefName
	private Map<String, String> mungedTableNameToRelationDefNameMap = new HashMap<String, String>();
	
	// Map String mungedTableName to String fullyqualified EntityDef tablename
	private Map<String, String> mungedTableNameToFullTableNameMap = new HashMap<String, String>();
	
	// Map String EntityDefName to Map[ String AttributeDefName to String mungedFieldName ]
	private Map<String, Map<String, String>> entityDefNameToMungedAttributeMap = new HashMap<String, Map<String, String>>();
	
	// Map String EntityDefName to Map[ String mungedFieldName to String AttributeDefName ]
	private Map<String, Map<String, String>> entityDefNameToFullAttributeMap = new HashMap<String, Map<String, String>>();

	/**
	 * Holds the munged entity table names in processing order, which getAllTables relies on for
	 * the order of its output.
	 */
	private ArrayList<String> backupEntityTables = new ArrayList<String>();
	
	/**
	 * Keys are the five ABSTRACT_* constants; values are the canonical names found in the data or
	 * supplied by canonicalNames_.
	 */
	private Map<String, String> abstractToCanonicalDefMap = new HashMap<String, String>();

	private static final String ABSTRACT_DOMAIN_DEF = "esp";
	private static final String	ABSTRACT_GROUPS_ENTITY_DEF = "esp.group";
	private static final String	ABSTRACT_PERMISSIONS_ENTITY_DEF = "esp.permset";
	private static final String	ABSTRACT_ROLES_ENTITY_DEF = "esp.role";
	private static final String	ABSTRACT_USERS_ENTITY_DEF = "esp.user";

	public static String getHibernateClassName(EntityDef ed)
	{
		return getHibernateClassName(ClassType.Entity, ed.getName(), null);
	}

	public static String getHibernateClassName(EntityDef ed, RelationDef rd)
	{
		return getHibernateClassName(ClassType.Relation, ed.getName(), rd.getRelationName());
	}

	public static String getHibernateClassName(ClassType type, String entityDefName, String relationDefName)
	{
		return getHibernateClassName(type.classTypeString(), entityDefName, relationDefName);
	}
	
	/**
	 * Null parts are skipped together with their separator. Example: ("entity", "shop.order",
	 * null) gives "entity__shop.order", which becomes "dynamic.entity__shop_order".
	 */
	public static String getHibernateClassName(String prefix, String entityDefName, String relationDefName)
	{
		String className = null;
		
		String cacheKey = prefix + ":" + entityDefName + ":" + relationDefName;
		className = cacheClassName.get(cacheKey);
		if (null == className)
		{
			StringBuffer classNameBuffer = new StringBuffer();
			boolean needSeparator = false;
	
			if (prefix != null)
			{
				classNameBuffer.append(prefix);
				needSeparator = true;
			}
	
			if (entityDefName != null)
			{
				if (true == needSeparator)
					classNameBuffer.append(HIBERNATE_SEPARATOR1);
	
				classNameBuffer.append(entityDefName);
				needSeparator = true;
			}
	
			if (relationDefName != null)
			{
				if (true == needSeparator)
					classNameBuffer.append(HIBERNATE_SEPARATOR1);
	
				classNameBuffer.append(relationDefName);
				needSeparator = true;
			}
			
			// "dynamic." is added after the replacement, so its dot is kept.
			className = "dynamic." + replaceIllegalCharacters(classNameBuffer.toString(), HIBERNATE_SEPARATOR2);
			
			cacheClassName.put(cacheKey, className);
		}
		
		return className;
	}

	public static String getHibernatePropertyName(AttributeDef ad)
	{
		return getHibernatePropertyName(ad.getName());
	}

	/**
	 * Example: ".size" becomes "_size" and then "size". "3d-width" becomes "3d_width" and keeps
	 * its leading digit.
	 */
	public static String getHibernatePropertyName(String attrDefName)
	{
		String propertyName = null;
		
		String cacheKey = attrDefName;
		propertyName = cachePropertyName.get(cacheKey);
		if (null == propertyName)
		{
			// Illegal characters are already '_' when the prefix is stripped, so in practice this
			// removes leading underscores. An all-symbol name yields "".
			propertyName = removeNoncharacterPrefix(replaceIllegalCharacters(attrDefName, HIBERNATE_SEPARATOR2));

			cachePropertyName.put(cacheKey, propertyName);
		}
		
		return propertyName;
	}

	public static String getHibernateSetName(String prefix, RelationDef rd)
	{
		return getHibernateSetName(prefix, rd.getRelationName());
	}

	public static String getHibernateSetName(String prefix, String entityOrRelationDefName)
	{
		String setName = null;
		
		// The key is built before the null prefix is defaulted, so a null prefix and "relation"
		// are cached separately but produce the same name.
		String cacheKey = prefix + ":" + entityOrRelationDefName; 		
		setName = cacheSetName.get(cacheKey);
		if (null == setName)
		{
		    if (null == prefix) prefix = ClassType.Relation.classTypeString();
			// Example: a null prefix with "has.parts" gives "relation__has_parts".
			setName = replaceIllegalCharacters(prefix + HIBERNATE_SEPARATOR1 + entityOrRelationDefName, HIBERNATE_SEPARATOR2);
			cacheSetName.put(cacheKey, setName);
		}
		
		return setName;
	}
	
	/**
	 * Not cached. The result is lowercased and uses a single '_', so a null prefix returns just
	 * the cleaned suffix.
	 */
	public static String getColumnName(String prefix, String suffix)
	{
		String setName = null;
		
		if (null == prefix)
			setName = suffix;
		else
			setName = prefix + "_" + suffix;
		
		return replaceIllegalCharacters(setName, HIBERNATE_SEPARATOR2).toLowerCase();
	}
	
	// returns TRUE if a relationtable should be used
	public static boolean useRelationTable(String entityDefName, RelationDef rd)
	{
		return getInstance().useRelationTableEx(entityDefName, rd);
	}
	
	// returns TRUE if a relationtable should be used
	private boolean useRelationTableEx(String entityDefName, RelationDef rd)
	{
		// MANY:1 from a non esp.* source: no table
		if (rd.getTargetDegree().equals("1"))
		{
			String sourceEntityDefName = rd.getSourceEntityDef().getName();
			if (null == sourceEntityDefName)
			{
				// fetch from the persistor
				EntityDef sourceEntityDef = null;
				// The persistor is consulted only when the RelationDef carries no source name, and
				// a PersistenceException leaves the name null.
				try{sourceEntityDef = PersistorFactory.getPersistor().getDefsIF().getSourceEntityDefForRelationDefName(rd.getRelationName(), true, null);} catch (PersistenceException e) {}
				if (sourceEntityDef != null)
					sourceEntityDefName = sourceEntityDef.getName();
			}

			// An abstract source is judged by its canonical name, so "esp.user" mapped to a
			// canonical def outside "esp." counts as non-esp.
			String canonicalSourceEntityDefName = convertAbstractEntityDefNameToCanonicalEntityDefName(sourceEntityDefName);
			
			if (!canonicalSourceEntityDefName.startsWith("esp."))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces every non-alphanumeric character in origString with replacementString.
	 */
	private static String replaceIllegalCharacters(String origString, String replacementString)
	{
		return INVALIDCHAR_REGEX_PATTERN.matcher(origString).replaceAll(replacementString);
	}
	
	// returns the original string if it has no leading non-alphanumeric characters
	private static String removeNoncharacterPrefix(String origString)
	{
		// Stops at the first character that Character.isLetterOrDigit accepts; unlike the regex
		// above, that test also accepts non-ASCII letters.
		int prefixLength;
		for (prefixLength = 0; prefixLength < origString.length(); prefixLength++)
		{
			if (Character.isLetterOrDigit(origString.charAt(prefixLength)))
				break;
		}
		
		if (0 == prefixLength)
			return origString;
		else
			return origString.substring(prefixLength);
	}

}
