/*
 * Turns a QueryTerm tree, or a native SQL string supplied by the caller, into a native SQL
 * statement over the entity, attribute and relation tables. It runs that statement through
 * Hibernate and returns entities, guids, primary keys or a count, depending on the mode.
 * setQueryTerm or setQueryString prepares the builder and setSession supplies the session;
 * setOptions and setReturnTemplate then shape paging, sorting, case matching and the hydrated
 * fields before executeQuery runs. walkTerms checks each term against the defs and turns it into a
 * HardWhereClause tree, registering every field with one HardQueryBinder. Nested builders for
 * subqueries share that binder and the session, and toHQL appends the select, from, where and sort
 * parts to one buffer.
 */
package dalveza.esp.db.query.hard;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.QueryBuilderIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.HibernateTransaction;
import dalveza.esp.db.persistor.hibernate.common.HibernateCrud;
import dalveza.esp.db.persistor.hibernate.hard.DomainHelper;
import dalveza.esp.db.persistor.hibernate.hard.HibernateHardSchemaCrud;
import dalveza.esp.db.query.hard.clauses.HardCompoundWhereClause;
import dalveza.esp.db.query.hard.clauses.HardSimpleWhereClause;
import dalveza.esp.db.query.hard.clauses.HardSubqueryWhereClause;
import dalveza.esp.db.query.hard.clauses.HardWhereClause;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.RelationDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.CacheMode;
import org.hibernate.EntityMode;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * Builds a hard query given a QueryTerm or an SQL string.
 */
public class HardQueryBuilder
      implements QueryBuilderIF
   {
   //----------------------------------------------------------------------
   // Private vars
   //----------------------------------------------------------------------

   private QueryBuilderIF.Mode mode = QueryBuilderIF.Mode.ENTITIES_MODE;

   // set of desired attributes for return templates
   private Set<String> desiredAttributes = null;

   // set of desired relations for return templates
   private Set<String> desiredRelations = null;


   /**
    * Every query is created on this session. The root constructor leaves it null, so setSession
    * has to run before executeQuery. Subquery builders receive the parent's session instead.
    */
   private Session session = null;

   /**
    * The statement is built into this buffer. toHQL creates it only when it is null and then
    * appends to it, and executeQuery replaces it on each run. toDebugString reads it, so a
    * statement must have been built before toDebugString is called.
    */
   private StringBuffer sb;
   /**
    * Root of the clause tree built by walkTerms. It is null when no term was set, when the term is
    * all-entities, or after setQueryString.
    */
   private HardWhereClause whereClause;
   /**
    * Native SQL from setQueryString. When it is non-null, executeQuery runs it as written and
    * skips both statement building and parameter binding. setQueryTerm resets it to null.
    */
   private String sqlQuery;
   /**
    * Name of the entity def that the query returns, already mapped to the canonical name when it
    * was given as one of the esp aliases. It selects the root table, the Hibernate entity class
    * and the def used to build results.
    */
   private String entityDefName;
   /**
    * True for builders made for nested terms. Subqueries select whatever fragment their where
    * clause supplies, never add a sort clause, and always use the inline where form.
    */
   private boolean isSubquery;
   /**
    * Holds every registered query field and its values. The same instance is passed down to all
    * nested builders, so a whole statement binds from a single set.
    */
   private HardQueryBinder binder;
   /**
    * Paging, sort and case options from setOptions. Null means no paging, no sorting and
    * case-sensitive matching. executeQuery sets it back to null when it finishes.
    */
   private HardQueryOptions options;

   /**
    * Maps the persistable type that the binder's operator map returns to the alias prefix passed
    * to the binder when a field is registered.
    */
   private static final Map<String, String> PersistableType_Prefix_Map;
   /**
    * Maps each operator name to the attribute value types it accepts. Operators missing from this
    * map accept any type.
    */
   private static final Map<String, List<String>> Operator_ValueType_Map;
   /**
    * Maps alias entity def names to the canonical names from DomainHelper. setQueryTerm and
    * setQueryString apply it.
    */
   private static final Map<String, String> DefaultName_CanonicalName_Map;

   /**
    * Builds the three lookup tables once, when the class loads. The alias table calls DomainHelper
    * at that moment, so DomainHelper must be usable before this class is first touched.
    */
   static
      {
      HashMap<String, String> m = new HashMap<String, String>();
      m.put("PersistableAttribute", "attr");
      m.put("PersistableEntity", "ent");
      m.put("PersistableEntityDef", "entDef");
      m.put("PersistableRelation", "rel");
      PersistableType_Prefix_Map = Collections.unmodifiableMap(m);

      // Map of lists of legal value types for a given attr def operator
      ArrayList<String> allValueTypes = new ArrayList<String>();
      allValueTypes.add("boolean");
      allValueTypes.add("float");
      allValueTypes.add("integer");
      allValueTypes.add("string");
      allValueTypes.add("timestamp");
      // Only string values are allowed for the contains, starts-with and ends-with operators and
      // their negations.
      ArrayList<String> stringOnlyValueTypes = new ArrayList<String>();
      stringOnlyValueTypes.add("string");
      // The ordering operators take every value type except boolean, string included.
      ArrayList<String> gtltValueTypes = new ArrayList<String>();
      gtltValueTypes.add("float");
      gtltValueTypes.add("integer");
      gtltValueTypes.add("timestamp");
      gtltValueTypes.add("string");

      HashMap<String, List<String>> m1 = new HashMap<String, List<String>>();
      m1.put("query.criterion.attribute.non-null-value", allValueTypes);
      m1.put("query.criterion.attribute.null-value", allValueTypes);
      m1.put("query.criterion.attribute.value-contains", stringOnlyValueTypes);
      m1.put("query.criterion.attribute.value-not-contains", stringOnlyValueTypes);
      m1.put("query.criterion.attribute.value-ends-with", stringOnlyValueTypes);
      m1.put("query.criterion.attribute.value-not-ends-with", stringOnlyValueTypes);
      m1.put("query.criterion.attribute.value-starts-with", stringOnlyValueTypes);
      m1.put("query.criterion.attribute.value-not-starts-with", stringOnlyValueTypes);
      m1.put("query.criterion.attribute.value-eq", allValueTypes);
      m1.put("query.criterion.attribute.value-neq", allValueTypes);
      m1.put("query.criterion.attribute.value-ge", gtltValueTypes);
      m1.put("query.criterion.attribute.value-gt", gtltValueTypes);
      m1.put("query.criterion.attribute.value-le", gtltValueTypes);
      m1.put("query.criterion.attribute.value-lt", gtltValueTypes);
      Operator_ValueType_Map = Collections.unmodifiableMap(m1);

      HashMap<String, String> m2 = new HashMap<String, String>();
      m2.put("esp.group", DomainHelper.getInstance().getCanonicalGroupsEntityDef());
      m2.put("esp.permset", DomainHelper.getInstance().getCanonicalPermissionsEntityDef());
      m2.put("esp.role", DomainHelper.getInstance().getCanonicalRolesEntityDef());
      m2.put("esp.user", DomainHelper.getInstance().getCanonicalUsersEntityDef());
      DefaultName_CanonicalName_Map = Collections.unmodifiableMap(m2);
      }

   //----------------------------------------------------------------------
   // ctors and initialization
   //----------------------------------------------------------------------

   /**
    * ctor taking a persistor; builds a root (non-subquery) query.
    */
   public HardQueryBuilder(PersistorIF persistor)
      {
      // A root builder gets its own new binder. Its entity def name and session stay null until
      // setQueryTerm or setQueryString, and then setSession, supply them.
      binder = new HardQueryBinder();
      isSubquery = false;
      }

   /**
    * Constructor for building an HQL query starting with WHERE clause.
    */
   public HardQueryBuilder(String entityDefName, HardWhereClause whereClause, HardQueryBinder binder, Session session, boolean isSubquery)
      {
      // Takes the parent's binder and session and a where clause that is already built, so no term
      // validation happens here.
      this.entityDefName = entityDefName;
      this.binder = binder;
      this.session = session;
      this.whereClause = whereClause;
      this.isSubquery = true;
      }

   /**
    * Constructor for building an HQL query starting with QueryTerm.
    */
   public HardQueryBuilder(String entityDefName, QueryTerm queryTerm, HardQueryBinder binder, Session session, boolean isSubquery)
         throws IllegalQuerySyntaxException
      {
      // The fields are assigned before walkTerms runs because walkTerms reads entityDefName,
      // binder, isSubquery and session while it builds clauses. A null term leaves whereClause
      // null.
      this.entityDefName = entityDefName;
      this.binder = binder;
      this.session = session;
      this.isSubquery = true;
      this.whereClause = walkTerms(queryTerm);
      }

   //----------------------------------------------------------------------
   // Public methods.
   //----------------------------------------------------------------------

   //////////////////// QueryBuilderIF methods ////////////////////
   public void setMode(QueryBuilderIF.Mode mode)
      {
      if (null != mode)
         {
         // The mode must be chosen before executeQuery, because it decides both the select list
         // and how result columns are mapped.
         this.mode = mode;
         }
      else
         {
         throw new IllegalArgumentException("Mode cannot be null");
         }
      }

   public QueryBuilderIF.Mode getMode()
      {
      return this.mode;
      }

   public void setSession(Session session)
      {
      if (null != session)
         {
         this.session = session;
         }
      else
         {
         throw new IllegalArgumentException("Session cannot be null");
         }
      }

   public void setOptions(Attribute[] options) throws IllegalQuerySyntaxException
      {
      // Options are reset first, so passing a null or empty array clears any earlier options.
      this.options = null;
      if (options != null && options.length != 0)
         {
         this.options = new HardQueryOptions(this, options);
         // The where clause receives the raw options only if it already exists. setQueryTerm must
         // therefore come before setOptions for the clause tree to see them; options set earlier
         // reach only this builder.
         if (null != whereClause)
            {
            whereClause.setOptions(options);
            }
         }
      }

   public void setQueryTerm(QueryTerm queryTerm) throws IllegalQuerySyntaxException
      {
      // Earlier registrations are dropped and the native string is cleared, so the next execution
      // builds its SQL from this term.
      binder.clear();
      sqlQuery = null;

      // For example, a term naming esp.user gets the canonical users def name from DomainHelper,
      // and the term itself is rewritten so that nested clauses see the same name. Names not in
      // the table pass through unchanged.
      String canonicalEntityDefName = DefaultName_CanonicalName_Map.get(queryTerm.getEntityDefName());
      if (null != canonicalEntityDefName)
         {
         this.entityDefName = canonicalEntityDefName;
         queryTerm.setEntityDefName(this.entityDefName);
         }
      else
         {
         this.entityDefName = queryTerm.getEntityDefName();
         }

      // whereClause is assigned only if walkTerms succeeds. A def validation error throws
      // IllegalQuerySyntaxException after the binder has already been cleared.
      whereClause = walkTerms(queryTerm);
      }

   public void setQueryString(String sqlQuery, String entityDefName) throws IllegalQuerySyntaxException
      {
      // The string replaces any term. With whereClause null and sqlQuery set, executeQuery runs it
      // as written and binds nothing, so it must carry its own values. It must also yield the
      // column alias the mode expects: rootEntity columns, guid, entityCount or primaryKey.
      binder.clear();
      whereClause = null;
      this.sqlQuery = sqlQuery;
      // The same alias mapping as setQueryTerm. The resulting name picks the Hibernate entity
      // class and the result def in entities mode.
      String canonicalEntityDefName = DefaultName_CanonicalName_Map.get(entityDefName);
      if (null != canonicalEntityDefName)
         {
         this.entityDefName = canonicalEntityDefName;
         }
      else
         {
         this.entityDefName = entityDefName;
         }
      }

   public void setReturnTemplate(Entity returnTemplate)
      {
      // The helper returns attribute names in element 0 and relation names in element 1. They
      // matter only in entities mode, where buildEntityFromMap fills just those fields.
      Set<String>[] sets =
        HibernateCrud.convertReturnTemplateToAttributeAndRelationSets(returnTemplate);
      this.desiredAttributes = sets[0];
      this.desiredRelations = sets[1];
      }

   public Object executeQuery() throws IllegalQuerySyntaxException, EntityDefUndefinedException, PersistenceException
      {
      // The work runs inside a HibernateTransaction. This anonymous subclass builds, runs and
      // reads the query and leaves its result in returnObject.
      HibernateTransaction<Object, Object> tx = new HibernateTransaction<Object, Object>(null, false)
         {
         protected void doDatabaseTransaction(Session session) throws PersistenceException
            {
            ScrollableResults scrollables = null;
            try
               {
               // A native string takes priority over the clause tree.
               if (sqlQuery != null)
                  {
                  // Native SQL execution
                  sb = new StringBuffer(sqlQuery);
                  }
               else
                  {
                  // HQL execution

                  // build the hql statement
                  sb = new StringBuffer(1001);
                  // toHQL appends into the buffer that was just created, so earlier statements do
                  // not leak into this one.
                  toHQL();

                  // optimize only when the DB engine can't optimize subselects itself
                  if (!((dalveza.esp.db.engine.DBEngine)PersistorFactory.getPersistor().getUtilsIF().getDBEngine()).canOptimizeSubselects())
                     {
                     // optimize the hql query
                     HardQueryOptimizer optimizer = new HardQueryOptimizer();
                     try
                        {
                        optimizer.optimizeQuery(sb);
                        }
                     catch (IllegalQuerySyntaxException e)
                        {
                        // log and go on with the statement as it is
                        CoreServiceLog.debug("Exception optimizing query: " + e.getMessage() );
                        }
                     }
                  }

               // Logs the final statement followed by the binder's bindings.
               CoreServiceLog.debug(toDebugString());

               // turn statement into a query
               org.hibernate.SQLQuery query = null;
               // The builder's own session field is used here, not the session argument of this
               // method. Entities mode uses a map-mode session, so rows come back as Maps under
               // the rootEntity alias. The scalar modes declare the guid, entityCount or
               // primaryKey column with its type; these names match what buildSelectClause writes.
               switch(getMode())
                  {
                  case ENTITIES_MODE:
                     query = HardQueryBuilder.this.session.getSession(EntityMode.MAP).createSQLQuery(sb.toString());
                     query.addEntity("rootEntity", DomainHelper.getHibernateClassName(DomainHelper.ClassType.Entity, entityDefName, null));
                     break;

                  case GUIDS_MODE:
                     query = HardQueryBuilder.this.session.createSQLQuery(sb.toString());
                     query.addScalar("guid", Hibernate.STRING);
                     break;

                  case COUNT_MODE:
                     query = HardQueryBuilder.this.session.createSQLQuery(sb.toString());
                     query.addScalar("entityCount", Hibernate.INTEGER);
                     break;

                  case RIDS_MODE:
                     query = HardQueryBuilder.this.session.createSQLQuery(sb.toString());
                     query.addScalar("primaryKey", Hibernate.LONG);
                     break;

                  default:
                  }

               // bind the parms, if we've built the query ourselves
               if (null == sqlQuery)
                  {
                  // Parameters are bound only for statements built here, and only after the query
                  // object exists. Case sensitivity defaults to true when there are no options.
                  binder.doAllBindings
                        (query,
                         null == options ? true : options.getCaseSensitive());
                  }

               // do paging
               doPaging(query);

               if (getMode() == Mode.ENTITIES_MODE)
                  {
                  // Bypasses the second-level cache and scrolls insensitively, reading one row at
                  // a time.
                  scrollables = query.setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.SCROLL_INSENSITIVE);

                  // build entire vector of entities from the query results
                  EntityDef ed = PersistorFactory.getPersistor().getDefsIF().
                                    getEntityDefForName(entityDefName, true, true, creds);
                  List<Entity> entsToReturn = new ArrayList<Entity>();
                  // A row repeated for the same primary key is kept once, at its first position.
                  // listOffset always equals the list size, so each add appends. For example, keys
                  // 7, 3, 7 give the entities for 7 and 3 in that order.
                  Set<Long> foundIds = new HashSet<Long>();
                  int listOffset=0; // offset into entsToReturn
                  while (scrollables.next())
                     {
                     // The cast to Map holds because the query was created on the map-mode
                     // session.
                     Map<String, Object> entityMap = (Map<String, Object>)scrollables.get(0); // rootEntity is element 0
                     Entity e = HibernateHardSchemaCrud.buildEntityFromMap(ed, desiredAttributes, desiredRelations, entityMap);
                     if (foundIds.add(e.getPrimaryKey()))
                        {
                        // first time we've found this id, so add it to the results
                        entsToReturn.add(listOffset++, e);
                        }
                     }

                  returnObject = entsToReturn;
                  }

               else if (getMode() == Mode.GUIDS_MODE)
                  {
                  scrollables = query.setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.SCROLL_INSENSITIVE);

                  List<String> guidsToReturn = new ArrayList<String>();
                  Set<String> foundGuids = new HashSet<String>();
                  int listOffset=0; // offset into guidsToReturn
                  while (scrollables.next())
                     {
                     // This local returnObject shadows the result field only inside the loop; the
                     // assignment after the loop sets the field. A row may arrive as an Object[]
                     // or as the bare value, and in both cases the first value is the guid.
                     Object returnObject = scrollables.get(0); // guid is element 0
                     String guid = null;
                     if (returnObject instanceof Object[])
                        {
                        Object[] returnObjectArray = (Object[])returnObject;
                        guid = (String)returnObjectArray[0];
                        }
                     else
                        {
                        guid = (String)returnObject;
                        }
                     // Duplicate guids are dropped in the same way as entities, keeping first-seen
                     // order.
                     if (foundGuids.add(guid))
                        {
                        // first time we've found this id, so add it to the results
                        guidsToReturn.add(listOffset++, guid);
                        }
                     }

                  returnObject = guidsToReturn;
                  }

               else if (getMode() == Mode.RIDS_MODE)
                  {
                  scrollables = query.setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.SCROLL_INSENSITIVE);

                  List<Long> ridsToReturn = new ArrayList<Long>();
                  Set<Long> foundRids = new HashSet<Long>();
                  int listOffset=0; // offset into ridsToReturn
                  while (scrollables.next())
                     {
                     // A row may be an Object[] or a bare Long, and the first value is the primary
                     // key. Repeated keys are kept once, in first-seen order.
                     Object returnObject = scrollables.get(0); // rid is element 0
                     Long rid = null;
                     if (returnObject instanceof Object[])
                        {
                        Object[] returnObjectArray = (Object[])returnObject;
                        rid = (Long)returnObjectArray[0];
                        }
                     else
                        {
                        rid = (Long)returnObject;
                        }
                     if (foundRids.add(rid))
                        {
                        // first time we've found this id, so add it to the results
                        ridsToReturn.add(listOffset++, rid);
                        }
                     }

                  returnObject = ridsToReturn;
                  }

               else if (getMode() == Mode.COUNT_MODE)
                  {
                  // The COUNT row is a single Integer, mapped by the entityCount scalar, and it is
                  // widened to Long for the caller. Paging was still applied to the query
                  // beforehand.
                  Integer results = (Integer)query.uniqueResult();

                  returnObject = new Long(results.longValue());
                  }
               }
            catch (IllegalQuerySyntaxException e)
               {
               // Syntax and undefined-def errors are rethrown unchanged, after the finally block
               // runs.
               throw e;
               }
            catch (EntityDefUndefinedException e)
               {
               throw e;
               }
            finally
               {
               // free underlying prepared stmt and result set
               if (scrollables != null)
                  {
                  // Closing the scroll releases the prepared statement and result set, even when
                  // reading fails.
                  scrollables.close();
                  }


               // Bindings and options are cleared after every run, successful or not. A later
               // execution on this builder needs setOptions again for paging, sorting and case
               // rules.
               binder.clear();
               options = null;
               }
            }
         };

      // Starts the transaction. Depending on mode, the result built above is a List of Entity, a
      // List of guid Strings, a List of Long keys, or a Long count.
      return tx.doTransaction(null);
      }

   public String toHQL() throws IllegalQuerySyntaxException
      {
      // The buffer is created only when absent, so repeated calls keep appending to whatever it
      // already holds; executeQuery allocates a fresh one first. The four parts are appended in
      // SQL order.
      if (null == sb)
         {
         sb = new StringBuffer(1001);
         }
      buildSelectClause();
      createFromClause();
      createWhereClause();
      createSortClause();
      return sb.toString();
      }

   /**
    * Walks list of query terms, and builds a HardWhereClause tree.
    */
   private HardWhereClause walkTerms(QueryTerm queryTerm) throws IllegalQuerySyntaxException
      {
      HardWhereClause whereClause = null;
      // A null term yields no clause, which leaves the builder without a where part.
      if (null == queryTerm)
         {
         return null;
         }

      // If an entity def name is specified, make sure it names a known entity def.
      String entityDefName = queryTerm.getEntityDefName();
      // Each level of the tree checks that its entity def name exists. Either a lookup failure or
      // an unknown name becomes an IllegalQuerySyntaxException.
      if (entityDefName != null)
         {
         EntityDef ed = null;
         try
            {
            ed = PersistorFactory.getPersistor().getDefsIF().
                                      getEntityDefForName(entityDefName, false, false, null);
            }
         catch (PersistenceException e)
            {
            throw new IllegalQuerySyntaxException("Exception retrieving entity def by name: " + queryTerm.getEntityDefName(), e);
            }

         if (ed == null)
            {
            throw new IllegalQuerySyntaxException("Unknown entity def name: " + entityDefName);
            }
         }

      String op = queryTerm.getOperator();
      // all-entities yields null, so createWhereClause writes no WHERE and a compound parent drops
      // it from its children.
      if (op.equals("query.criterion.entity.all-entities"))
         {
         // no entity def name or criteria - so no need for parenthesized where clause
         return null;
         }

      else if (QueryTerm.isLogicalOperator(op))
         {
         // and-not, and, etc.
         whereClause = buildCompoundWhereClause(queryTerm);
         }
      else if (QueryTerm.isSimpleOperator(op))
         {
         // condition without subquery, e.g. entity.name equals 'foo'
         whereClause = buildSimpleWhereClause(queryTerm);
         }
      else if (QueryTerm.isComplexOperator(op))
         {
         // with-subquery operators
         whereClause = buildSubqueryWhereClause(queryTerm);
         }
      else
         {
         // An operator outside every category raises IllegalArgumentException, not a syntax
         // exception.
         throw new IllegalArgumentException("Operator '" + queryTerm.getOperator() + "' not expected in walkTerms.");
         }

      return whereClause;
      }

   private HardWhereClause buildCompoundWhereClause(QueryTerm queryTerm) throws IllegalQuerySyntaxException
      {
      // link all term's subqueries to overall entity def name
      queryTerm.setEntityDefName(entityDefName);

      // Children are built by recursion, and null results are left out. For example, an AND of
      // all-entities and a name-equals term gets one child clause.
      ArrayList<HardWhereClause> childWhereClauses = new ArrayList<HardWhereClause>();
      QueryTerm childQueryTerms[] = queryTerm.getSubqueries();
      if (null != childQueryTerms)
         {
         // recursive descent to build compound where component clauses
         for (int i=0; i<childQueryTerms.length; i++)
            {
            QueryTerm childQueryTerm = childQueryTerms[i];
            HardWhereClause childTerm = walkTerms(childQueryTerm);
            if (childTerm != null)
               {
               childWhereClauses.add(childTerm);
               }
            }
         }
      // The compound clause carries the builder's entity def name, the shared binder, and the
      // subquery flag of this builder.
      HardCompoundWhereClause whereClause = new HardCompoundWhereClause
            (queryTerm.getOperator(),
             queryTerm.getEntityDefName(),
             binder,
             childWhereClauses.toArray(new HardWhereClause[childWhereClauses.size()]),
             isSubquery,
             session);

      return whereClause;
      }

   private HardWhereClause buildSimpleWhereClause(QueryTerm queryTerm) throws IllegalQuerySyntaxException
      {
      // Validate the definition name named by the criteria
      if (queryTerm.getOperator().equals("query.criterion.relation.sources") ||
          queryTerm.getOperator().equals("query.criterion.relation.targets"))
         {
         // For relation operators the criteria name must be a relation def. The term is then moved
         // to the other end of the relation: sources uses the relation's target entity def, and
         // targets uses its source entity def.
         RelationDef rd = null;
         try
            {
            rd = PersistorFactory.getPersistor().getDefsIF().
                   getRelationDefForName(queryTerm.getCriteriaDefName(), false, null);
            }
         catch (PersistenceException e)
            {
            throw new IllegalQuerySyntaxException("Exception retrieving relation def by name: " + queryTerm.getCriteriaDefName(), e);
            }
         if (null == rd)
            {
            throw new IllegalQuerySyntaxException("Unknown relation def name: " + queryTerm.getCriteriaDefName());
            }

         if (queryTerm.getOperator().equals("query.criterion.relation.sources"))
            {
            queryTerm.setEntityDefName(rd.getTargetEntityDefName());
            }
         else
            {
            // implicitly operator is query.criterion.relation.targets
            queryTerm.setEntityDefName(rd.getSourceEntityDef().getName());
            }
         }
      else if (queryTerm.getOperator().equals("query.criterion.entity.defname") ||
               queryTerm.getOperator().equals("query.criterion.entity.guids"))
         {
         // For defname and guids, a criteria name, when given, must name an entity def. The term
         // stays on this builder's entity def.
         String criteriaDefName = queryTerm.getCriteriaDefName();
         if (null != criteriaDefName)
            {
            EntityDef ed = null;
            try
               {
               ed = PersistorFactory.getPersistor().getDefsIF().
                                    getEntityDefForName(criteriaDefName, false, false, null);
               }
            catch (PersistenceException e)
               {
               throw new IllegalQuerySyntaxException("Exception retrieving entity def by name: " + criteriaDefName, e);
               }
            if (null == ed)
               {
               throw new IllegalQuerySyntaxException("Unknown entity def name: " + criteriaDefName);
               }
            }
         queryTerm.setEntityDefName(entityDefName);
         }


      else
         {
         // other criteria def names must be "guid" or a known attribute def
         // - criteriaDefName may be null
         String criteriaDefName = queryTerm.getCriteriaDefName();
         // The comparison with guid ignores case, so a criteria name of GUID also skips the
         // attribute def lookup. A null criteria name skips it too.
         if ((null != criteriaDefName) && !criteriaDefName.toLowerCase().equals("guid"))
            {
            AttributeDef ad = null;
            try
               {
               ad = PersistorFactory.getPersistor().getDefsIF().
                                       getAttributeDefForName(criteriaDefName, false, null);
               }
            catch (PersistenceException e)
               {
               throw new IllegalQuerySyntaxException("Exception retrieving attribute def by name: " + criteriaDefName, e);
               }

            if (null == ad)
               {
               throw new IllegalQuerySyntaxException("Unknown attribute def name: " + criteriaDefName);
               }
            }

         queryTerm.setEntityDefName(entityDefName);
         }

      // Registration comes after the term's entity def name is settled, because that name is
      // passed to the binder with the field.
      HardQueryField queryField = registerQueryTermWithBinder(queryTerm);
      // A null term gives this builder no where clause. It only carries the term's entity def
      // name, the shared binder and the session into the simple clause.
      HardQueryBuilder newQueryBuilder =
              new HardQueryBuilder(queryTerm.getEntityDefName(), (QueryTerm)null, binder, session, isSubquery);
      return new HardSimpleWhereClause(queryField, queryTerm.getOperator(), entityDefName, binder, newQueryBuilder);
      }

   private HardWhereClause buildSubqueryWhereClause(QueryTerm queryTerm) throws IllegalQuerySyntaxException
      {
      // the entity def name of the subquery is taken from the relation def
      // named by the criteria def name
      if (queryTerm.getOperator().equals("query.criterion.relation.sources.with-subquery"))
         {
         // look up relation to pull out entity def name
         RelationDef rd = null;
         // A PersistenceException here is swallowed, leaving rd null, so it is reported as a
         // nonexistent relation def.
         try 
            {
            rd = PersistorFactory.getPersistor().getDefsIF().
                   getRelationDefForName(queryTerm.getCriteriaDefName(), true, null);
            }
         catch (PersistenceException e) {}

         if (null == rd)
            {
            throw new IllegalQuerySyntaxException("CriteriaDefName refers to a nonexistent relation def: " + queryTerm.getCriteriaDefName());
            }
         // A sources subquery runs over the relation's target entity def.
         queryTerm.setEntityDefName(rd.getTargetEntityDefName());
         }
      else
         {
         // assume operator is operator="query.criterion.relation.targets.with-subquery"
         // look up relation to pull out entity def name
         EntityDef ed = null;
         try 
            {
            // A targets subquery runs over the relation's source entity def. As above, a lookup
            // exception is reported as a nonexistent relation def.
            ed = PersistorFactory.getPersistor().getDefsIF().
                   getSourceEntityDefForRelationDefName(queryTerm.getCriteriaDefName(), true, null);
            }
         catch (PersistenceException e) {}
            
         if (ed == null)
            {
            throw new IllegalQuerySyntaxException("CriteriaDefName refers to a nonexistent relation def: " + queryTerm.getCriteriaDefName());
            }
         queryTerm.setEntityDefName(ed.getName());
         }

      HardQueryField softQueryField = registerQueryTermWithBinder(queryTerm);
      // Only the first nested term is used. The nested builder is a subquery that shares the
      // binder and session, and it validates the nested tree against the entity def set just
      // above.
      HardQueryBuilder newQueryBuilder = new HardQueryBuilder
            (queryTerm.getEntityDefName(), queryTerm.getSubqueries()[0], binder, session, true /* is subquery */);
      // The clause is tied to the nested builder's entity def, not to this builder's.
      return new HardSubqueryWhereClause
            (softQueryField, queryTerm.getOperator(), newQueryBuilder.entityDefName, binder, newQueryBuilder);
      }

   private HardQueryField registerQueryTermWithBinder(QueryTerm queryTerm) throws IllegalQuerySyntaxException
      {
      // mappings from operators to persistable section of DB
      String persistableType = HardQueryBinder.Operation_PersistableType_Map.get(queryTerm.getOperator());
      // An operator that the binder's map does not know raises IllegalArgumentException.
      if (null == persistableType)
         {
         throw new IllegalArgumentException("Operator '" + queryTerm.getOperator() + "' does not map to a persistable type.");
         }
      // For example, PersistableAttribute gives the prefix attr, and PersistableRelation gives
      // rel.
      String prefix = PersistableType_Prefix_Map.get(persistableType);
      if (null == prefix)
         {
         throw new IllegalArgumentException("Persistable type '" + persistableType + "' does not map to a prefix.");
         }

      String values[] = null;
      // special-case - the criteria def name is the value
      if (queryTerm.getOperator().equals("query.criterion.entity.defname"))
         {
         // For defname the criteria def name itself is the single value. A null or empty name
         // leaves values null.
         if (   null != queryTerm.getCriteriaDefName()
             && !queryTerm.getCriteriaDefName().equals(""))
            {
            values = new String[]{ queryTerm.getCriteriaDefName() };
            }
         }
      // usual case
      else
         {
         // Every other operator takes its values straight from the term.
         values = queryTerm.getValues();
         }

      String valueTypeName = null;
      // The criteria name is looked up as an attribute def name even when it names a relation or
      // entity def; with no matching attribute def the type falls back to string. A blob type is
      // rejected with a syntax exception.
      if (queryTerm.getCriteriaDefName() != null)
         {
         valueTypeName = retrieveValueTypeForAttrDefName(queryTerm.getCriteriaDefName());

         // blob attributes can't be queried
         if (valueTypeName.equals("blob"))
            throw new IllegalQuerySyntaxException();
         }

      // make sure value type is valid for the operator
      validateValueTypeForOperator(valueTypeName, queryTerm.getOperator());

      // Registration happens only after the value type has passed validation. The returned field
      // is what the where clauses render.
      return binder.register(persistableType, queryTerm.getEntityDefName(), queryTerm.getCriteriaDefName(), prefix, valueTypeName, values);
      }

   private String retrieveValueTypeForAttrDefName(String attrDefName)
      {
      // Defaults to string. A missing attribute def, or any exception during lookup, keeps the
      // default, and the exception is logged at error level.
      String ret = "string";
      try
         {
         AttributeDef attrDef = PersistorFactory.getPersistor().getDefsIF().getAttributeDefForName(attrDefName, false, null);
         if (null != attrDef)
            {
            ret = attrDef.getValueType();
            }
         }
      catch (Exception e)
         {
         // Problem finding type - go with the default and carry on.
         CoreServiceLog.error("Could not find type for attribute def " + attrDefName, e);
         };
      return ret;
      }

   private void validateValueTypeForOperator(String valueType, String operator) throws IllegalQuerySyntaxException
      {
      // For example, value-contains on an integer attribute finds the list containing only string
      // and throws. A term without a criteria name has a null type, so mapped operators reject it
      // while unmapped ones accept it.
      List<String> validValueTypes = Operator_ValueType_Map.get(operator);

      // If we have no valid types for an operator then the operator accepts
      // all types
      
      if (null != validValueTypes)
         {
         if (!validValueTypes.contains(valueType))
            {
            throw new IllegalQuerySyntaxException("Value type '" + valueType + "' not valid for operator '" + operator + "'.");
            }
         }
      }

   private void buildSelectClause()
      {
      sb.append("SELECT ");
      if (isSubquery)
         {
         // A subquery selects whatever fragment its where clause supplies, instead of any mode
         // column.
         sb.append(whereClause.toSelectFragment());
         sb.append("\n");
         }
      else // main entity
         {

         // The root select depends on the mode, and each alias matches the entity or scalar name
         // that executeQuery declares.
         switch(getMode())
            {
            case ENTITIES_MODE:
               // Tell hibernate to select the entire entity table
               sb.append("{rootEntity.*}\n");
               break;

            case GUIDS_MODE:
               // for guids we don't need to hydrate the entire entity,
               // just its guid
               sb.append("rootEntity.guid AS guid\n");
               break;

            case COUNT_MODE:
               // Tell hibernate to select the count instead of the rows
               sb.append("COUNT(rootEntity.guid) AS entityCount\n");
               break;

            case RIDS_MODE:
               // The primaryKey alias matches the Long scalar read in RIDS_MODE.
               sb.append("rootEntity.primaryKey as primaryKey\n");
               break;


            default:
            // Reached only by a mode value not handled above.
            throw new RuntimeException("Mode null or not recognized");
            }

         }
      }

   private void createFromClause()
      {
      sb.append("FROM ");

      // A subquery prefers the attribute table fragment, then the relation fragment, and otherwise
      // the entity table. With no where clause, only FROM and a newline are written.
      if (isSubquery)
         {
         if (whereClause != null)
            {
            // if we're in a subquery, there may already be a table for the
            // entity def name - if not use the one passed in
            if (whereClause.isAttributeFromNeeded())
               {
               sb.append(whereClause.toAttributeFromFragment());
               }
            else if (whereClause.isRelationFromNeeded())
                {
                sb.append(whereClause.toRelationFromFragment());
                }
            else
                {
                sb.append(DomainHelper.getInstance().getTableNameForEntityDefName(entityDefName));
                }
            }
         sb.append("\n");
         }

      else
         {
         // The root table is aliased rootEntity, the alias that the select list, the Hibernate
         // placeholder and the sort joins refer to.
         sb.append(DomainHelper.getInstance().getTableNameForEntityDefName(entityDefName));
         sb.append(" rootEntity\n");

         // add joins on any attribute tables needed for sorting
         if (binder.needsFromPartForSort())
            {
            // Appends joins on attribute tables when the binder reports that sorting needs them.
            sb.append(binder.buildFromPartForSort());
            }
         }
      }

   /**
    * Append SQL where clause, if one is required.
    */
   private void createWhereClause() throws IllegalQuerySyntaxException
      {
      // make sure there's a need for a where clause
      boolean whereNeeded = false;
      // With no clause, or a clause that needs no WHERE, nothing is appended.
      if (whereClause != null)
         {
         whereNeeded = whereClause.isWhereNeeded();
         }
      if (!whereNeeded)
         {
         return;
         }

      // see if we should build an 'in' clause - only the root can, and only
      // if one is needed
      boolean inClauseNeeded = whereClause.isInClauseNeeded();
      // Subqueries, and roots that need no IN clause, get the inline fragment. A root that needs
      // one gets WHERE, the clause's where fragment, IN, and the subselect in parentheses. An
      // empty fragment or subselect writes no WHERE at all.
      if (isSubquery || !inClauseNeeded)
         {
         // build where clause with hql
         String hqlWhereFragment = whereClause.toHqlFragment(null == options ? true : options.getCaseSensitive());
         if (null != hqlWhereFragment && hqlWhereFragment.trim().length() > 0)
            {
            sb.append("WHERE ");
            sb.append(hqlWhereFragment);
            sb.append("\n");
            }
         }

      // build the sql subselect for the 'in' clause
      else
         {
         String sqlSubselect = whereClause.toSqlString();
         if (null != sqlSubselect && sqlSubselect.trim().length() > 0)
            {
            sb.append("WHERE ");
            sb.append(whereClause.toWhereFragment());
            sb.append(" IN (");
            sb.append(sqlSubselect);
            sb.append(")\n");
            }
         }
      }

   private void createSortClause() throws IllegalQuerySyntaxException
      {
      // Sorting applies only at the root, and only when the options hold sort terms.
      if (!isSubquery && (null != options) && options.anySortOptions())
         {
         sb.append(options.createSortClause());
         }
      }

   private void doPaging(org.hibernate.SQLQuery query)
      {
      // Without options, no paging limits are set.
      if (null != options)
         {
         options.doPaging(query);
         }
      }

   public HardQueryField getQueryFieldForDefName(String attrDefName)
      {
      return binder.getQueryFieldForDefName(attrDefName);
      }

   public void registerSortTerm(String defName)
      {
      // The sort field is registered with prefix attr and no values, under this builder's entity
      // def name. setQueryTerm must therefore run first; the value type falls back to string when
      // no attribute def matches.
      String valueType = retrieveValueTypeForAttrDefName(defName);
      binder.register
         ("SortOnlyPersistableAttribute", this.entityDefName, defName, "attr", valueType, null);
      }

   public boolean isSubquery()
      {
      return isSubquery;
      }

   public HardQueryBinder getQueryBinder()
      {
      return binder;
      }

   public String toDebugString()
      {
      StringBuffer debugSB = new StringBuffer();
      debugSB.append("\n");
      // Needs a built statement, since sb is read directly.
      debugSB.append(sb.toString());
      if (binder != null)
         {
         debugSB.append("\n");
         // Appends the binder's own rendering of its bindings after the statement.
         debugSB.append(binder.toDebugString());
         }
      return debugSB.toString();
      }
   }
