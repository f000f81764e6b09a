/*
 * Stores and loads entities through Hibernate's dynamic map mode, where each row is a Map from
 * property name to value: createEntity, updateEntity, deleteEntity and updateEntityBatch each run
 * their work inside a HibernateTransaction, and the lookups funnel through getEntityMapForGuid. A
 * relation is kept one of two ways: as a single target map on the row, paired with a "_guid" key
 * holding the target's GUID, or as separate rows in a relation table, which are saved after the
 * owning row because they need its primary key. A static cache shared by all instances maps GUIDs
 * to primary keys; it is filled on create, on lookup and by buildEntityFromMap, and entries are
 * dropped on delete or when they are found stale. Attribute strings are turned into typed column
 * values by createAppropriateObjectBasedOnAttribute and turned back into strings by
 * buildEntityFromMap.
 */
package dalveza.esp.db.persistor.hibernate.hard;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.Query;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.db.exception.AttributeDefUndefinedException;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.IllegalAttributeValueException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.RelationCardinalityViolationException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.db.persistor.hibernate.HibernateTransaction;
import dalveza.esp.db.persistor.hibernate.common.HibernateCrud;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.Relation;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.UUID;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.lob.SerializableBlob;

public class HibernateHardSchemaCrud
	extends HibernateCrud
	{
	private static final String AddedBy_Column = "addedBy";
	private static final String DateAdded_Column = "dateAdded";
	private static final String Guid_Column = "GUID";
	private static final String Id_Column = "id";
	private static final String LockVersion_Column = "lockVersion";
	private static final String SourceEntity_Column = "sourceEntity";
	private static final String TargetEntity_Column = "targetEntity";
	/**
	 * Hibernate map mode keeps the entity name under the "$type$" key, so it is skipped wherever
	 * properties are treated as attributes.
	 */
	private static final String Type_Column = "$type$";
	private static final String Version_Column = "version";

	/**
	 * Static, so every instance reads and writes the same GUID-to-id entries; an entry can outlive
	 * its row, which is why getEntityMapForGuid checks the GUID of whatever row the id loads.
	 */
	private static Cache entityIdsByGuid =
	CacheManagerFactory.getInstance().get("db.EntityIdsByGuid");
	
	public HibernateHardSchemaCrud(PersistorIF persistor)
		{
		super(persistor);
		}

	@Override
	public Entity createEntity(Entity entity, Credentials creds)
		throws PersistenceException
		{
		// A missing GUID is generated on the caller's own object before the transaction, so the
		// caller sees it even if the save later fails; a null entity is passed through untouched.
		if (entity != null && entity.getGUID() == null)
			{
			entity.setGUID( new UUID().toString() );
			}
		HibernateTransaction<Entity, Entity> tx = new HibernateTransaction<Entity, Entity>(creds)
			{
			@Override
			protected void doDatabaseTransaction(Session session)
				throws PersistenceException
				{
				// Every save in this method goes through this map-mode view; the plain session is
				// still passed to the helpers that look up targets.
				Session dynamicSession = session.getSession(EntityMode.MAP);

				Map<String, Object> entityMap = new HashMap<String, Object>();


				EntityDef entityDef = persistor.getDefsIF().getEntityDefForName(inputObject.getEntityDef(), true, true, creds);

				entityMap.put(Guid_Column, inputObject.getGUID());
				entityMap.put(Version_Column, inputObject.getVersion());

				Collection<Attribute> attrs = inputObject.getAttributesAsCollection();
				if (null != attrs)
					{
					for (Attribute attr : attrs)
						{
						// Attributes with a null value are left out of the map entirely rather
						// than stored as null.
						if (null != attr.getValue())
							{
							Object value = createAppropriateObjectBasedOnAttribute(session, entityDef, attr, creds);
							entityMap.put(DomainHelper.getHibernatePropertyName(attr.getName()), value);
							}
						}
					}
				boolean manyToManyRelations = false;
				Collection<Relation> rels = inputObject.getRelationsAsCollection();
				if (null != rels)
					{
					for (Relation rel : rels)
						{
						RelationDef rd = persistor.getDefsIF().getRelationDefForName(rel.getName(),true, creds);
						// Relation-table relations need the new row's primary key, which exists
						// only after the save below, so they are only flagged here and written by
						// persistManyToManyRelations.
						if (DomainHelper.useRelationTable(entityDef.getName(), rd))
							{
							manyToManyRelations = true;
							continue;
							}

						// assertPresent is true, so a target GUID with no row raises
						// UnknownEntityException and aborts the create.
						Map<String, Object> targetEntityMap =
						getEntityMapForGuid(rd.getTargetEntityDefName(), rel.getTargetEntityGuid(), session, true, creds);

						String setName = DomainHelper.getHibernateSetName(null, rd);

						// A single-target property can hold one target: if the input carries two
						// relations of the same such def, the first fills setName and the second
						// throws here.
						if (entityMap.containsKey(setName) &&
							entityMap.get(setName) != null)
							{
							throw new RelationCardinalityViolationException(
								"Relation cardinality violation on relation def " +
									rd.getRelationName());
							}

						performRelationCardinalityCheck(rd, inputObject.getGUID(),
							(String) targetEntityMap.get(Guid_Column), creds);
						// The target map and its GUID are stored together; buildEntityFromMap
						// reads the relation back from the "_guid" string, not from the nested
						// map.
						entityMap.put(setName, targetEntityMap);
						entityMap.put(setName + "_guid", rel.getTargetEntityGuid());
						}
					}

				try
					{
					hibernateSave(dynamicSession, DomainHelper.getHibernateClassName(entityDef), entityMap);
					}
				catch (HibernateException e)
					{
					// Each check gets a chance to turn the Hibernate failure into a more specific
					// exception; if neither throws, the original is rethrown.
					isUniqueAttributeViolation(e);
					isRelationCardinalityViolation(e);
					throw e;
					}

				// The returned entity is built from the saved map, so its primary key comes from
				// the id the save put into the map. Wildcard sets include every attribute and
				// relation.
				Entity e = buildEntityFromMap(entityDef, WILDCARD_SET, WILDCARD_SET, entityMap);
				// Runs after the entity is built because each relation row uses its primary key as
				// the source.
				if (manyToManyRelations)
					persistManyToManyRelations(inputObject, entityMap, e, session, creds);
				returnObject = e;
				entityIdsByGuid.put(e.getGUID(), e.getPrimaryKey());
				}
			};
		return new Entity(tx.doTransaction(entity));
		}

	/**
	 * e supplies the relations to store and pe is the entity just persisted; each relation-table
	 * relation saved here is also added to pe, so the created entity reports it.
	 */
	private void persistManyToManyRelations(Entity e, Map<String, Object> em, Entity pe, Session session, Credentials creds)
		throws PersistenceException
		{
		Session dynamicSession = null;

		Collection<Relation> rels = e.getRelationsAsCollection();
		if ( null != rels )
			{
			for ( Relation rel : rels )
				{
				RelationDef rd = persistor.getDefsIF().getRelationDefForName(rel.getName(), true, creds);
				// Relations that do not use a relation table were already stored on the entity
				// row, so they are skipped here.
				if (DomainHelper.useRelationTable(pe.getEntityDef(), rd))
					{
					Map<String, Object> targetEntityMap =
					getEntityMapForGuid(rd.getTargetEntityDefName(), rel.getTargetEntityGuid(), session, true, creds);

					// The map-mode session is fetched lazily, only once a relation-table relation
					// is actually found.
					if (dynamicSession == null)
						dynamicSession = session.getSession(EntityMode.MAP);

					Map<String, Object> relationMap = new HashMap<String, Object>();
					// The source key is narrowed from long to int for this column.
					relationMap.put(SourceEntity_Column, new Integer(pe.getPrimaryKey().intValue()));
					relationMap.put(TargetEntity_Column, targetEntityMap);
					relationMap.put(AddedBy_Column, rel.getAddedBy());
					// The added date is parsed from ISO 8601 and cut to whole seconds, matching
					// how timestamp attributes are stored.
					if (rel.getDateAdded() != null)
						relationMap.put(DateAdded_Column, truncateDate(ISO8601.stringToDate(rel.getDateAdded())));

					try
						{
						hibernateSave
							(
							dynamicSession,
							DomainHelper.getHibernateClassName
								(
								DomainHelper.ClassType.Relation,
								pe.getEntityDef(),
								rd.getRelationName()
								),
							relationMap
							);
						}
					catch (HibernateException he)
						{
						isUniqueAttributeViolation(he);
						isRelationCardinalityViolation(he);
						throw he;
						}
					pe.addRelation(rel);
					}
				}
			}
		}

	@Override
	public void deleteEntity(String entityDefName, String guid, Credentials creds)
		throws PersistenceException
		{
		HibernateTransaction<String[], Object> tx = new HibernateTransaction<String[], Object>(creds)
			{
			@Override
			protected void doDatabaseTransaction(Session session)
				throws PersistenceException
				{
				// The row must exist; an unknown GUID raises UnknownEntityException before
				// anything is deleted.
				Map<String, Object> entityMap = getEntityMapForGuid(inputObject[0], inputObject[1], session, true, creds);
				Session dynamicSession = session.getSession(EntityMode.MAP);
				hibernateDelete(dynamicSession, entityMap);
				}
			};
		tx.doTransaction( new String[] { entityDefName, guid } );
		// The cache entry is dropped only after doTransaction returns, so a failed delete leaves
		// it in place.
		entityIdsByGuid.remove(guid);
		}

	@Override
	protected Entity getEntityForGuid(String entityDefName, String guid,
		Session session, Set<String> desiredAttributes, Set<String> desiredRelations,
		boolean assertPresent, Credentials creds)
		throws UnknownEntityException, PersistenceException
		{
		Entity e = null;
		// An abstract def name is mapped to its canonical name first, and the def lookup and the
		// row lookup both use that canonical name.
		String canonicalEntityDefName = DomainHelper.getInstance().convertAbstractEntityDefNameToCanonicalEntityDefName(entityDefName);
		Map<String, Object> entityMap = getEntityMapForGuid(canonicalEntityDefName, guid, session, assertPresent, creds);
		// With assertPresent false a missing row gives a null map, and the method then returns
		// null instead of throwing.
		if (entityMap != null)
			{
			EntityDef entityDef = null;
			try
				{
				entityDef = persistor.getDefsIF().getEntityDefForName(canonicalEntityDefName, true, true, creds);
				}
			catch (EntityDefUndefinedException edue)
				{
				// An undefined def is reported as an unknown entity, the same way
				// getEntityMapForGuid reports it.
				throw new UnknownEntityException(edue);
				}
			e = buildEntityFromMap(entityDef, desiredAttributes, desiredRelations, entityMap);
			}
		return e;
		}

	@Override
	public void updateEntity(Entity entity, boolean updateAttributesAndRelations, Credentials creds)
		throws PersistenceException
		{
		HibernateTransaction<Object[], Entity> tx = new HibernateTransaction<Object[], Entity>(creds)
			{
			@Override
			protected void doDatabaseTransaction(Session session)
				throws PersistenceException
				{
				Session dynamicSession = session.getSession(EntityMode.MAP);

				try
					{
					// inputObject[0] is the entity to write and inputObject[1] is the Boolean flag
					// packed by updateEntity below.
					EntityDef entityDef = persistor.getDefsIF().getEntityDefForName(((Entity) inputObject[0]).getEntityDef(), true, true, creds);
					Map<String, Object> entityMap = getEntityMapForGuid(entityDef.getName(), ((Entity) inputObject[0]).getGUID(), session, true, creds);

					Integer entityMapVersion = (Integer) entityMap.get(Version_Column);
					// The input's version is written whenever it differs from the stored one or
					// nothing is stored; for example, stored 3 and input 4 writes 4. No conflict
					// is raised when they differ.
					if ( null == entityMapVersion ||
						 !entityMapVersion.equals(((Entity) inputObject[0]).getVersion()) )
						{
						entityMap.put(Version_Column, ((Entity) inputObject[0]).getVersion());
						}
					// When the flag is false only the version changes; attributes and relations in
					// the map stay as loaded.
					if (((Boolean) inputObject[1]).booleanValue())
						{
						syncAttributes(session, entityDef, (Entity) inputObject[0], entityMap, creds);
						syncRelations(session, dynamicSession, entityDef, (Entity) inputObject[0], entityMap, creds);
						}

					hibernateSave(dynamicSession, DomainHelper.getHibernateClassName(entityDef), entityMap);
					// Flushing inside the try makes constraint failures from the save surface
					// here, where the checks below can see them.
					persistor.getSessionIF().flushCurrentSession();
					}
				catch (PersistenceException e)
					{
					isUniqueAttributeViolation(e);
					isRelationCardinalityViolation(e);
					throw e;
					}
				catch ( Throwable t )
					{
					CoreServiceLog.debug("Unhandled exception in updateEntity: " + t.getClass().getCanonicalName());
					throw new PersistenceException(t);
					}
				}
			};
		tx.doTransaction( new Object[] { entity, new Boolean(updateAttributesAndRelations) } );
		}

	/**
	 * Makes the loaded row map match the attributes of inEntity, in two passes: existing
	 * properties are updated or cleared, then attributes the map has no key for are added.
	 */
	private void syncAttributes(Session session, EntityDef entityDef, Entity inEntity,
		Map<String, Object> outEntityMap, Credentials creds)
		throws PersistenceException
		{
		// Iterates over a snapshot of the keys, so the writes to the live map below cannot disturb
		// the iteration.
		Map<String, Object> outEntityMapCopy = new HashMap<String, Object>(outEntityMap);
		for (String propertyName : outEntityMapCopy.keySet())
			{
			// Only attribute columns are synced; relation keys and the id, GUID, lock version,
			// type and version keys are left alone.
			if ((!propertyName.startsWith("relation__")) &&
				(!propertyName.equals(Id_Column)) &&
				(!propertyName.equals(Guid_Column)) &&
				(!propertyName.equals(LockVersion_Column)) &&
				(!propertyName.equals(Type_Column)) &&
				(!propertyName.equals(Version_Column)))
				{
				String attrDefName = getAttributeDefNameFromPropertyName(entityDef, propertyName);
				Attribute attr = inEntity.getAttribute(attrDefName);
				// An attribute present in the row but absent from the input is cleared to null.
				if (null == attr)
					{
					outEntityMap.put(propertyName, null);
					continue;
					}
				Object value = createAppropriateObjectBasedOnAttribute(session, entityDef, attr, creds);

				// The value is written only when it changed or converted to null; equal values
				// leave the map entry as it was.
				if (value == null || !value.equals(outEntityMap.get(propertyName)))
					{
					outEntityMap.put(propertyName, value);
					}
				}
			}
		Collection<Attribute> attrs = inEntity.getAttributesAsCollection();
		if (attrs != null)
			{
			for (Attribute attr : attrs)
				{
				String propertyName = getPropertyNameFromAttributeDefName(attr.getName());
				// Covers attributes whose property had no key in the loaded map, which the first
				// pass never visited.
				if (!outEntityMap.keySet().contains(propertyName))
					{
						outEntityMap.put(propertyName, createAppropriateObjectBasedOnAttribute(session, entityDef, attr, creds));
					}
				}
			}
		}

	/**
	 * Makes each relation property of the loaded row match inEntity's relations of that def:
	 * stored targets the input still names are kept, the others are removed, and input targets not
	 * yet stored are added. For example, stored targets {A, B} and input {B, C} deletes A, keeps B
	 * and adds C. Only relation properties already present as keys in the map are visited.
	 */
	private void syncRelations(Session session, Session dynamicSession, EntityDef entityDef, Entity inEntity,
		Map<String, Object> outEntityMap, Credentials creds)
		throws PersistenceException
		{
		Map<String, Object> outEntityMapCopy = new HashMap<String, Object>(outEntityMap);
		for (String propertyName : outEntityMapCopy.keySet())
			{
			// The "_guid" companions are skipped because they are handled together with their
			// single-target property.
			if (propertyName.startsWith("relation__") && !propertyName.endsWith( "_guid" ) )
				{
				Object propertyValue = outEntityMap.get(propertyName);

				String relDefName = getRelationDefNameFromPropertyName(entityDef, propertyName);
				Collection<Relation> newRels = inEntity.getRelationsByDefName(relDefName);
				if (null == newRels)
					newRels = new HashSet<Relation>();

				// A collection means relation-table rows, and each element is one relation row
				// map.
				if (propertyValue instanceof Collection<?>)
					{
					Collection<Map<String, Object>> propertySet = (Collection<Map<String, Object>>) propertyValue;
					Iterator<Map<String, Object>> iterOldRels = propertySet.iterator();
					while (iterOldRels.hasNext())
						{
						Map<String, Object> relMap = iterOldRels.next();
						boolean found = false;
						Map<String, Object> targetEntity = (Map<String, Object>) relMap.get(TargetEntity_Column);
						if (targetEntity != null)
							{
							String targetGuid = (String) targetEntity.get(Guid_Column);
							Iterator<Relation> iterNewRels = newRels.iterator();
							while (iterNewRels.hasNext())
								{
								Relation rel = iterNewRels.next();

								// A match takes the input relation out of newRels, so only targets
								// not yet stored remain to be added afterwards.
								if (rel.getTargetEntityGuid().equals(targetGuid))
									{
									found = true;
									iterNewRels.remove();
									}
								}
							}
						if (!found)
							{
							// A stored row with no matching input relation, or with no target, is
							// deleted, and it is also removed from the set so the map stays
							// consistent.
							hibernateDelete(dynamicSession, relMap);
							iterOldRels.remove();
							}
						}
					}
				else if (propertyValue instanceof Map<?,?>)
					{
					Map<String, Object> relMap = (Map<String, Object>) propertyValue;
					if (relMap != null)
						{
						boolean found = false;
						String targetGuid = (String) relMap.get(Guid_Column);
						Iterator<Relation> iterNewRels = newRels.iterator();
						while (iterNewRels.hasNext())
							{
							Relation rel = iterNewRels.next();

							if (rel.getTargetEntityGuid().equals(targetGuid))
								{
								found = true;
								iterNewRels.remove();
								}
							}
						if (!found)
							{
							outEntityMap.put(propertyName, null);
							outEntityMap.put(propertyName + "_guid", null);
							}
						}
					}
				RelationDef rd =
					persistor.getDefsIF().getRelationDefForName(relDefName, true, creds);
				// newRels now holds only targets that are not stored yet.
				for (Relation rel : newRels)
					{
					Map<String, Object> targetEntityMap =
					getEntityMapForGuid(rd.getTargetEntityDefName(), rel.getTargetEntityGuid(), session, true, creds);

					String setName = DomainHelper.getHibernateSetName(null, rd);

					if (DomainHelper.useRelationTable(entityDef.getName(), rd))
						{
						Map<String, Object> relationMap = new HashMap<String, Object>();
						// The source key is taken from the loaded row's id, which this code reads
						// as a Long and narrows to int.
						relationMap.put(SourceEntity_Column, new Integer(((Long) outEntityMap.get(Id_Column)).intValue()));
						relationMap.put(TargetEntity_Column, targetEntityMap);
						relationMap.put(AddedBy_Column, rel.getAddedBy());
						if (rel.getDateAdded() != null)
							relationMap.put(DateAdded_Column, truncateDate(ISO8601.stringToDate(rel.getDateAdded())));

						try
							{
							hibernateSave
								(
								dynamicSession,
								DomainHelper.getHibernateClassName
									(
									DomainHelper.ClassType.Relation,
									entityDef.getName(),
									rd.getRelationName()
									),
								relationMap
								);
							}
						catch (HibernateException he)
							{
							isUniqueAttributeViolation(he);
							isRelationCardinalityViolation(he);
							throw he;
							}

						// A null collection property gets a new set, so later relations of the
						// same def join the same set.
						if (null == propertyValue)
							{
							propertyValue = new HashSet<Map<String, Object>>();
							outEntityMap.put(propertyName, propertyValue);
							}
						((Collection<Map<String, Object>>) propertyValue).add(relationMap);
						}
					else
						{
						// If the stored single target was kept and the input names another one,
						// the slot is still filled and this throws; for example, stored A and
						// input {A, B} fails on B.
						if (outEntityMap.containsKey(setName) &&
							outEntityMap.get(setName) != null)
							{
							throw new RelationCardinalityViolationException(
								"Relation cardinality violation on relation def " +
									rd.getRelationName());
							}
		
						performRelationCardinalityCheck(rd, inEntity.getGUID(),
							(String) targetEntityMap.get(Guid_Column), creds);
						outEntityMap.put(setName, targetEntityMap);
						outEntityMap.put(setName + "_guid", rel.getTargetEntityGuid());
						}
					}
				}
			}
		}

	/**
	 * Runs one HQL bulk UPDATE over every entity of the def whose GUID is in guids; setClause may
	 * name attributes as {attributeDefName}, and these are rewritten to Hibernate property names
	 * before the query is built.
	 */
	public void updateEntityBatch(String entityDefName, String setClause, Collection<String> guids, Credentials creds)
		throws PersistenceException
		{
		String paramName = "inValues";
		if (null == entityDefName || 0 == entityDefName.length())
			{
			throw new IllegalArgumentException("entityDefName cannot be null or empty");
			}

		if (null == setClause || 0 == setClause.length())
			{
			throw new IllegalArgumentException("setClause cannot be null or empty");
			}

		if (null == guids || guids.isEmpty())
			{
			throw new IllegalArgumentException("At least one guid needs to be supplied");
			}
		
		// replace each {attributeDefName} placeholder with its Hibernate property name
		int replacementIndex = setClause.indexOf("{");
		while (replacementIndex != -1)
			{
			int replacementIndexEnd = setClause.indexOf("}", replacementIndex);
			if (-1 == replacementIndexEnd)
				{
				throw new IllegalQuerySyntaxException("An opening curly bracket does not have a matched closing curly bracket in the SET clause");
				}
			// The text between the braces is trimmed, so "{ price }" and "{price}" name the same
			// attribute.
			String attributeDefName = setClause.substring(replacementIndex + 1, replacementIndexEnd).trim();
			String hibernatePropertyName = DomainHelper.getHibernatePropertyName(attributeDefName);
			// replace swaps every copy of this exact placeholder at once, and the search then
			// restarts from the first "{" left. A "{" with no later "}" throws
			// IllegalQuerySyntaxException.
			setClause = setClause.replace( setClause.substring(replacementIndex, replacementIndexEnd + 1), hibernatePropertyName );
			replacementIndex = setClause.indexOf("{");			
			}

		// The query matches on id only when every GUID has a cached id; a single miss switches the
		// whole batch to matching on GUID.
		boolean queryById = true;
		ArrayList<Long> idValues = new ArrayList<Long>();
		for (String guidValue : guids)
			{
			Object idObject = entityIdsByGuid.get(guidValue);
			if (null == idObject)
				{
				queryById = false;
				break;
				}
			idValues.add( (Long) idObject );
			}

		StringBuffer updateQuery = new StringBuffer();
		updateQuery.append( "UPDATE " );
		updateQuery.append( DomainHelper.getHibernateClassName( DomainHelper.ClassType.Entity, entityDefName, null ) );
		updateQuery.append( " SET " );
		updateQuery.append( setClause );
		updateQuery.append( " WHERE " );
		updateQuery.append( queryById ? Id_Column : Guid_Column );
		// The bound list is either the cached ids or the raw GUIDs, matching the column chosen
		// above.
		updateQuery.append( " IN (:" );
		updateQuery.append( paramName );
		updateQuery.append( ")" );

		HibernateTransaction<Object[], Object> tx = new HibernateTransaction<Object[], Object>(creds)
			{
			@Override
			protected void doDatabaseTransaction(Session session)
				throws PersistenceException
				{
				// A bulk HQL update goes straight to the database and skips the session, so
				// pending changes are flushed first and the first-level cache is cleared so later
				// reads do not return the old values.
				persistor.getSessionIF().flushCurrentSession();
				persistor.getSessionIF().clearFirstLevelCache();
				session.createQuery((String) inputObject[0])
					.setParameterList(paramName, (Collection<?>) inputObject[1])
					.executeUpdate();
				}
			};
		tx.doTransaction(new Object[] { updateQuery.toString(), queryById ? idValues : guids });
		}

	/**
	 * Loads the raw row map for a GUID, using the cached id when there is one and falling back to
	 * a query on the GUID column. A null def name, GUID or session raises
	 * IllegalArgumentException. When assertPresent is true a missing row raises
	 * UnknownEntityException; otherwise null is returned.
	 */
	private Map<String, Object> getEntityMapForGuid(String entityDefName, String guid, Session session, boolean assertPresent, Credentials creds)
		throws UnknownEntityException, PersistenceException
		{
		if (entityDefName == null ||
			guid == null ||
			session == null)
			{
			throw new IllegalArgumentException();
			}
		String canonicalEntityDefName = DomainHelper.getInstance().convertAbstractEntityDefNameToCanonicalEntityDefName(entityDefName);
		EntityDef entityDef = null;
		try
			{
			entityDef = persistor.getDefsIF().getEntityDefForName(canonicalEntityDefName, true, true, creds);
			}
		catch (EntityDefUndefinedException e)
			{
			throw new UnknownEntityException(e);
			}

		Session dynamicSession = session.getSession(EntityMode.MAP);

		Object idObject = entityIdsByGuid.get(guid);

		Map<String, Object> entityMap = null;
		if ( null != idObject )
			{
			entityMap = (Map<String, Object>) dynamicSession.get( DomainHelper.getHibernateClassName(entityDef), (Long) idObject );
			// A cached id may point to a deleted row or to a row with another GUID; either way the
			// entry is dropped and the row is looked up by GUID again.
			if ( null == entityMap ||
				 !guid.equals(entityMap.get(Guid_Column)) )
				{
				entityIdsByGuid.remove(guid);
				// uniqueResult returns null when nothing matches and throws if more than one row
				// has this GUID.
				entityMap = (Map<String, Object>) dynamicSession.createCriteria(DomainHelper.getHibernateClassName(entityDef))
					.add(Restrictions.eq(Guid_Column, guid))
					.uniqueResult();
				if ( null != entityMap )
					entityIdsByGuid.put(guid, (Long) entityMap.get(Id_Column));
				}
			}
		else
			{
			entityMap = (Map<String, Object>) dynamicSession.createCriteria(DomainHelper.getHibernateClassName(entityDef))
				.add(Restrictions.eq(Guid_Column, guid))
				.uniqueResult();
			if ( null != entityMap )
				entityIdsByGuid.put(guid, (Long) entityMap.get(Id_Column));
			}

		if (assertPresent && entityMap == null)
			throw new UnknownEntityException("No entity found for guid: " + guid);
		return entityMap;
		}

	/**
	 * Turns a row map back into an Entity: id, GUID and version become entity fields, and other
	 * properties become relations or string attributes. desiredAttributes and desiredRelations
	 * filter the result, "*" means all, and a null set includes none of that kind. Null-valued
	 * properties are skipped. The entity's GUID and id are put into the shared cache on the way
	 * out.
	 */
	public static Entity buildEntityFromMap(EntityDef entityDef, Set<String> desiredAttributes,
		Set<String> desiredRelations, Map<String, Object> entityMap)
		{
		Entity entity = new Entity();
		entity.setEntityDefObject(entityDef);

		for (String propertyName : entityMap.keySet())
			{
			Object propertyValue = entityMap.get(propertyName);

			if (propertyValue != null)
				{
				// A collection holds relation-table rows; each row adds one relation with its
				// target GUID and, when present, who added it and when.
				if (propertyValue instanceof Collection<?>)
					{
					String relDefName = getRelationDefNameFromPropertyName(entityDef, propertyName);

					if (null != desiredRelations &&
						(desiredRelations.contains("*") || desiredRelations.contains(relDefName)))
						{
						Collection<Map<String, Object>> relationsCollection =
							(Collection<Map<String, Object>>) propertyValue;
						for (Map<String, Object> relationCollection : relationsCollection)
							{
							String targetGuid=null;
							
							try
								{
								targetGuid = (String) ((Map<String, Object>) relationCollection
									.get(TargetEntity_Column)).get(Guid_Column);
								}
							catch (ObjectNotFoundException e)
								{
								targetGuid = null;	
								}
							
							if (targetGuid != null)
								{
								Relation rel = new Relation(relDefName, entity, targetGuid);
								rel.setAddedBy((String) relationCollection.get(AddedBy_Column));
								if (relationCollection.get(DateAdded_Column) != null)
									rel.setDateAdded(ISO8601.dateToString((Date) relationCollection.get(DateAdded_Column)));
								entity.addRelation(rel);
								}
							}
						}
					}
				else if (propertyValue instanceof Map)
					{
					// nested entity maps are skipped
					}
				else if (propertyName.startsWith("relation_"))
					{
					// This string is the "_guid" companion of a single-target property, and
					// getRelationDefNameFromPropertyName strips that suffix to find the def.
					String relDefName = getRelationDefNameFromPropertyName(entityDef, propertyName);
					if (null != desiredRelations &&
						(desiredRelations.contains("*") || desiredRelations.contains(relDefName)))
						entity.addRelation(new Relation(relDefName, entity, (String) propertyValue));
					}
				else if (propertyName.equalsIgnoreCase(Id_Column))
					entity.setPrimaryKey((Long) propertyValue);
				else if (propertyName.equalsIgnoreCase(LockVersion_Column))
					{
					// the lock version is not carried on the entity
					}
				else if (propertyName.equalsIgnoreCase(Guid_Column))
					entity.setGUID((String) propertyValue);
				else if (propertyName.equalsIgnoreCase(Version_Column))
					entity.setVersion( (Integer) propertyValue );
				else if (propertyName.equalsIgnoreCase(Type_Column))
					{
					// skipped
					}
				else
					{
					String attrDefName = getAttributeDefNameFromPropertyName(entityDef,
						propertyName);
					// Properties that map to no attribute def of this entity def give a null name
					// and are dropped.
					if (null != attrDefName &&
						null != desiredAttributes &&
						(desiredAttributes.contains("*") ||
						 desiredAttributes.contains(attrDefName)))
					{
						String valueString = null;
						if (Date.class.isInstance(propertyValue))
							{
							valueString = ISO8601.dateToString( (Date) propertyValue);
							}
						else if (propertyValue.getClass().isArray())
							{
							// The bytes are printed with Arrays.toString and parsed back: {104,
							// 105} becomes "[104, 105]", then the tokens "104" and " 105", which
							// are trimmed and parsed into two bytes. "[]" has length 2 and gives
							// zero bytes, so the value is an empty string. The String is built
							// with the platform default charset.
							String value = Arrays.toString( (byte[]) propertyValue);
							String[] byteValues = value.length() > 2 ? value.substring(1, value.length() - 1).split(",") : new String[0];
							byte[] bytes = new byte[byteValues.length];

							int len = bytes.length;
							for (int i=0; i<len; i++)
								{
								bytes[i] = Byte.valueOf(byteValues[i].trim());
								}
							valueString = new String(bytes);
							}
						else if (SerializableBlob.class.isInstance(propertyValue))
							{
							// An IO or SQL failure while reading the blob is swallowed, so the
							// attribute is still added, with a null value.
							try
								{
								valueString = IOUtils.toString(((SerializableBlob) propertyValue).getBinaryStream(), "UTF-8");
								}
							catch (IOException e)
								{
								}
							catch (SQLException e)
								{
								}
							}
						else
							{
							valueString = propertyValue.toString();
							}
						entity.addAttribute(new Attribute(attrDefName, valueString));
						}
					}
				}
			}

		entityIdsByGuid.put( entity.getGUID(), entity.getPrimaryKey() );
		return entity;
		}

	/**
	 * Linear scan of this def's attribute defs for the one whose Hibernate property name equals
	 * propertyName; returns null when none matches.
	 */
	private static String getAttributeDefNameFromPropertyName(EntityDef entityDef,
		String propertyName)
		{
		Collection<AttributeDef> ads = entityDef.getAttributeDefsAsCollection();
		if (ads != null)
			{
			for (AttributeDef ad : ads)
				{
				if (propertyName.equals(DomainHelper.getHibernatePropertyName(ad)))
					{
					return ad.getName();
					}
				}
			}
		return null;
		}

	/**
	 * Tries an exact match on each relation def's set name first, then, for a name ending in
	 * "_guid", strips that suffix and tries again, so both "X" and "X_guid" resolve to the def
	 * owning set name "X". Returns null otherwise.
	 */
	private static String getRelationDefNameFromPropertyName(EntityDef entityDef,
		String propertyName)
		{
		Collection<RelationDef> rds = entityDef.getRelationDefsAsCollection();
		if (rds != null)
			{
			for (RelationDef rd : rds)
				{
				if (propertyName.equals(DomainHelper.getHibernateSetName(null, rd)))
					{
					return rd.getRelationName();
					}
				}

			String guidPrefix = "_guid";
			if ( propertyName.endsWith( guidPrefix ) )
				{
				String newPropertyName = propertyName.substring( 0, propertyName.length() - guidPrefix.length() );

				for (RelationDef rd : rds)
					{
					if (newPropertyName.equals(DomainHelper.getHibernateSetName(null, rd)))
						{
						return rd.getRelationName();
						}
					}
				}
			}
		return null;
		}

	private static String getPropertyNameFromAttributeDefName(String attributeDefName)
		{
		return DomainHelper.getHibernatePropertyName(attributeDefName);
		}

	/**
	 * Converts an attribute's string value to the Java type its def declares, walking up the
	 * parent def chain when this def does not declare the attribute; no def anywhere in the chain
	 * raises AttributeDefUndefinedException. A value type outside the six handled here gives null.
	 */
	private Object createAppropriateObjectBasedOnAttribute(Session session, EntityDef entityDef,
		Attribute attribute, Credentials creds)
		throws EntityDefUndefinedException, InternalDatabaseException, IllegalAttributeValueException,
			AttributeDefUndefinedException, PersistenceException
		{
		Object value = null;
		AttributeDef attrDef = entityDef.getAttributeDef( attribute.getName() );
		if (attrDef == null)
			{
			if (entityDef.getParentDef() != null)
				{
				EntityDef parent = persistor.getDefsIF().getEntityDefForName(entityDef.getParentDef(),  true,
					true, creds);
				value = createAppropriateObjectBasedOnAttribute(session, parent, attribute, creds);
				}
			else
				{
				throw new AttributeDefUndefinedException("Could not find attributeDef named " + attribute.getName());
				}
			}
		else if (attrDef.getValueType().equals("blob"))
			{
			try
				{
				// A blob is stored as the UTF-8 bytes of the string.
				value = attribute.getValue().getBytes("UTF-8");
				}
			catch (UnsupportedEncodingException e)
				{
				throw new InternalDatabaseException(e);
				}
			}
		else if (attrDef.getValueType().equals("boolean"))
			{
			// Only "true" or "false" in any letter case is accepted, so "TRUE" passes and "yes" or
			// "1" is rejected; the Boolean constructor also ignores case.
			if (!attribute.getValue().toLowerCase().equals(Boolean.TRUE.toString()) &&
				!attribute.getValue().toLowerCase().equals(Boolean.FALSE.toString()))
				{
				throw new IllegalAttributeValueException("Bad boolean value: " + attribute.getValue());
				}
			value = new Boolean(attribute.getValue());
			}
		else if (attrDef.getValueType().equals("float"))
			{
			try
				{
				value = new Float(attribute.getValue());
				}
			catch (NumberFormatException e)
				{
				// Parse failures are rethrown as IllegalAttributeValueException, keeping the
				// cause.
				throw new IllegalAttributeValueException("Bad float value: " + attribute.getValue(), e);
				}
			}
		else if (attrDef.getValueType().equals("integer"))
			{
			try
				{
				value = new Integer(attribute.getValue());
				}
			catch (NumberFormatException e)
				{
				throw new IllegalAttributeValueException("Bad integer value: " + attribute.getValue(), e);
				}
			}
		else if (attrDef.getValueType().equals("string"))
			{
			value = attribute.getValue();
			}
		else if (attrDef.getValueType().equals("timestamp"))
			{
			try
				{
				// A timestamp is parsed from ISO 8601 and cut to whole seconds.
				value = truncateDate( ISO8601.stringToDate(attribute.getValue()) );
				}
			catch (IllegalArgumentException e)
				{
				throw new IllegalAttributeValueException("Bad ISO 8601 date value: " + attribute.getValue(), e);
				}
			}
		return value;
		}

	/**
	 * Drops the milliseconds in place, changing the caller's Date: 1234567 ms becomes 1234000. For
	 * times before 1970 the division rounds toward zero, so -1500 becomes -1000.
	 */
	private static Date truncateDate( Date date )
		{
		long datetime = date.getTime();
		date.setTime( (datetime / 1000) * 1000 );
		return date;
		}

	/**
	 * Runs only when the DB engine reports that nulls cause uniqueness violations and the
	 * relation's source degree is "1". It queries the relation's source entity def with
	 * relationSources on targetGuid, and any matching entity other than sourceGuid itself raises
	 * the violation, so linking the same source again passes.
	 */
	private void performRelationCardinalityCheck(RelationDef rd, String sourceGuid,
		String targetGuid, Credentials creds)
		throws RelationCardinalityViolationException, PersistenceException
		{
		if (((DBEngine) persistor.getUtilsIF().getDBEngine()).nullValuesCauseUniquenessConstraintViolation() &&
			rd.getSourceDegree().equals("1"))
			{
			Query query = new Query(persistor.getDefsIF().getSourceEntityDefForRelationDefName(rd.getRelationName(), true, creds).getName())
				.relationSources(rd.getRelationName(), targetGuid);
			Entity[] violatingEntities = persistor.getQueryIF().queryForEntities(query.toQueryTerm(), null, null, creds);
			if (violatingEntities != null && violatingEntities.length != 0)
				{
				for (Entity violatingEntity : violatingEntities)
					{
					if (!violatingEntity.getGUID().equals(sourceGuid))
						throw new RelationCardinalityViolationException("Relation cardinality violation on relation def " +
							rd.getRelationName());
					}
				}
			}
		}
}
