package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.QueryIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.QueryForCountHibernateTransaction;
import dalveza.esp.db.persistor.hibernate.QueryForEntitiesHibernateTransaction;
import dalveza.esp.db.query.QBEConverter;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

import java.util.List;

/**
 * The QueryIF interface lets you query for ESP Core entities.
 */
public class HibernateQuery extends HibernateAbstractSubinterface
  implements QueryIF
{

  /**
   * Constructor.
   */
  public HibernateQuery(PersistorIF persistor) {
    super(persistor);
  }

  /**
   * Queries for entities based on a construct.
   *
   * @param qt A construct that describes the entities you are interested in.
   * @param returnTemplate An Entity that describes the data you want to
   *   be returned.
   * @param options A list of Attributes to return in the result.
   * @param creds Credentials for the current ESP Core user.
   * @return Entities that represent the result.
   * @exception PersistenceException
   */
   public Entity[] queryForEntities(QueryTerm qt, Entity returnTemplate, Attribute[] options, Credentials creds)
     throws PersistenceException
   {
     // Runs the query in its own transaction built from creds. The result of doTransaction is cast
     // to a List and its elements are expected to be Entity objects.
     QueryForEntitiesHibernateTransaction tx = new QueryForEntitiesHibernateTransaction(creds, qt, returnTemplate, options);
     List entities = (List)tx.doTransaction(null);
     // The array is sized to the list, so an empty result gives an empty array, not null. Any
     // element that is not an Entity raises ArrayStoreException here.
     return (Entity[])entities.toArray(new Entity[entities.size()]);
   }
   
   /**
    * Queries for entities based on a SQL query.
    *
    * @param sqlQuery SQL statement to query on.
    * @param sqlQueryEntityDefName the Entity Def name to return.
    * @param returnTemplate An Entity that describes the data you want to
    *   be returned.
    * @param options A list of Attributes to return in the result.
    * @param creds Credentials for the current ESP Core user.
    * @return Entities that represent the result.
    * @exception PersistenceException
    */
     public Entity[] queryForEntities(String sqlQuery, String sqlQueryEntityDefName, Entity returnTemplate, Attribute[] options, Credentials creds)
       throws PersistenceException
     {
       // Same flow as the QueryTerm overload, but the rows come from raw SQL and
       // sqlQueryEntityDefName names the entity def they are returned as.
       QueryForEntitiesHibernateTransaction tx = new QueryForEntitiesHibernateTransaction(creds, sqlQuery, sqlQueryEntityDefName, returnTemplate, options);
       List entities = (List)tx.doTransaction(null);
       return (Entity[])entities.toArray(new Entity[entities.size()]);
     }  
  
   
   /**
    * Queries for the count of entities based on a QueryTerm.
    *
    * @param qt The QueryTerm that describes the entities being queried for count.
    * @param options A list of Attributes to return in the result.
    * @param creds Credentials for the current ESP Core user.
    * @return The number of entities represented by the QueryTerm.
    * @exception PersistenceException
    */
   public Long queryForCount(QueryTerm qt, Attribute[] options, Credentials creds)
     throws PersistenceException
   {
     QueryForCountHibernateTransaction tx = new QueryForCountHibernateTransaction(creds, qt, options);
     // The transaction's result must be a Long or this cast throws ClassCastException.
     return (Long)tx.doTransaction(null);
   }

    /**
     * Queries for entities based on an Query-by-Example Entity.
     *
     * @param matchTemplate An Entity that describes what should be matched.
     * @param returnTemplate An Entity that describes the data you want to
     *   be returned.
     * @param options A list of Attributes to return in the result.
     * @param creds Credentials for the current ESP Core user.
     * @return Entities that represent the result.
     * @exception PersistenceException
     */
     public Entity[] queryByExample(Entity matchTemplate, Entity returnTemplate, Attribute[] options, Credentials creds)
       throws PersistenceException
     {
       // The match template only picks which entities are found. The returnTemplate still decides
       // what data comes back.
       QBEConverter converter = new QBEConverter(matchTemplate);
       QueryTerm qt = converter.toQueryTerm();
       // Once converted, the query runs exactly like the QueryTerm overload, so results follow the
       // same rules.
       QueryForEntitiesHibernateTransaction tx = new QueryForEntitiesHibernateTransaction(creds, qt, returnTemplate, options);
       List entities = (List)tx.doTransaction(null);
       return (Entity[])entities.toArray(new Entity[entities.size()]);
     }

}

/**
 * Local Variables:
 * mode: java
 * c-basic-offset: 2
 * End:
 */
