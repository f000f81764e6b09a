package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.UtilsIF;
import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.db.engine.DBEngineFactory;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.IllegalEventCullingDefinitionException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.CredentialsHandler;
import dalveza.esp.db.persistor.hibernate.DeleteChangesHibernateTransaction;
import dalveza.esp.db.persistor.hibernate.GetChangesHibernateTransaction;
import dalveza.esp.db.persistor.hibernate.HibernateTransaction;
import dalveza.esp.db.persistor.hibernate.LoginSessionsQueries;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.preferences.PreferencesManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.cache.CacheException;
import org.hibernate.exception.GenericJDBCException;

/**
 * A placeholder for non-database-type-specific stuff.
 */
public class HibernateUtils extends HibernateAbstractSubinterface implements UtilsIF
{
	/**
	 * List of SQL States (resp. StatusIDs) which when detected, indicate
	 * retryable SQL issues.
	 */
	private static final List<String> RETRYLIST;
	/**
	 * Unmodifiable so the shared static list cannot change after class init.
	 */
	static
	{
		List<String> l = new ArrayList<String>();
		l.add("40001");
		l.add("61000");
		l.add("ZZC06");
		l.add("ZZC01");
		l.add("ZD095");
		RETRYLIST = Collections.unmodifiableList(l);
	}

	/**
	 * Cached dbengine we grab from the jdbc driver.
	 */
    private static DBEngine myDBEngine = null;

    /**
     * A cache and cache key we use to store the server's uuid so we don't need to keep looking it up.
     */
    private static Cache serverUUIDCache = CacheManagerFactory.getInstance().get("db.ServerUUID");
    private static Long serverUUIDCacheKey = new Long(0);

    /**
     * A cache and cache key we use to store the Datastore's uuid so we don't need to keep looking it up.
     */
    private static Cache datastoreUUIDCache = CacheManagerFactory.getInstance().get("db.DatastoreUUID");
    private static Long datastoreUUIDCacheKey = new Long(0);

    /**
     * Prefix for looking up event culling definitions in preferences.
     */
	private static final String CULLING_DEFINITION_PREFERENCE_PREFIX = "event.culling";
	/**
	 * The well-known preference name for the default event culling definition.
	 */
	private static final String CULLING_DEFINITION_DEFAULT_PREFERENCE = CULLING_DEFINITION_PREFERENCE_PREFIX+".default";
	/**
	 * Hard-wired default event culling definition in case it is not set in preferences. 
	 */
	private static final String CULLING_DEFINITION_DEFAULT = "1:30";

	/**
	 * Constructor.
	 * @param persistor the persistor we belong to.
	 */
	public HibernateUtils(PersistorIF persistor)
    {
        super(persistor);
    }

	public int getNumCountableSeats(final String clientType) throws PersistenceException
    {
        Integer result;

        HibernateTransaction<Object, Integer> tx = new HibernateTransaction<Object, Integer>(null, false) {

            @Override
        	protected void doDatabaseTransaction(Session session) throws PersistenceException
            {
                // Only the int value of the query result is kept.
                returnObject = new Integer(
                    LoginSessionsQueries.getNumberOfCountableSeats(HibernateUtils.this.getCurrentSession(), clientType).intValue()
                );
            }

        };
        result = tx.doTransaction(null);
        return result.intValue();
    }

	public String getServerUUID(Credentials creds)
	throws PersistenceException
	{
		String serverUUID = null;
		// The cache is static with a single constant key, so every instance shares one cached
		// value.
		Object o = this.serverUUIDCache.get(this.serverUUIDCacheKey);
		if (o == null)
		{
	    	// Only the first entity the set's iterator yields is used. With several server-id
	    	// entities the choice follows iteration order.
	    	Set<Entity> results = persistor.getCommonQueriesIF().getEntitiesForDefname("esp.server-id", null, creds);
	  		Iterator<Entity> iterator = results.iterator();
	  		if (iterator.hasNext())
	  		{
	  			Entity pe = (Entity)iterator.next();
	  			serverUUID = pe.getGUID();
			}

			// Cache the server UUID even if null is returned (i.e. no server uuid persistent field found in db).
			this.serverUUIDCache.put(this.serverUUIDCacheKey, serverUUID);
		}
		else
		{
			// Get the server UUID from the cache.
			serverUUID = (String)o;
		}

		return serverUUID;
	}

	public String getDatastoreUUID(Credentials creds)
	throws PersistenceException
	{
		String datastoreUUID = null;
		Object o = this.datastoreUUIDCache.get(this.serverUUIDCacheKey);
		if (o == null)
		{
	    	Set<Entity> results = persistor.getCommonQueriesIF().getEntitiesForDefname("esp.datastore-id", null, creds);
	  		Iterator<Entity> iterator = results.iterator();
	  		if (iterator.hasNext())
	  		{
	  			Entity pe = (Entity)iterator.next();
	  			datastoreUUID = pe.getGUID();
			}
	  		
			// Cache the datastore UUID even if null is returned (i.e. no datastore uuid persistent field found in db).
			this.datastoreUUIDCache.put(this.serverUUIDCacheKey, datastoreUUID);
		}
		else
		{
			// Get the datastore UUID from the cache.
			datastoreUUID = (String) o;
		}

		return datastoreUUID;
	}

    @Override
	public boolean isA(Entity e, String entityDefName, Credentials creds) 
	throws PersistenceException
	{
		// A null or empty def name or null credentials is rejected. A null entity is not checked
		// and fails on the first dereference.
		if (null == entityDefName || entityDefName.equals("") || creds == null)
		{
			throw new IllegalArgumentException();
		}
		else if (null == e.getEntityDef())
		{
			return false;
		}
		else if (entityDefName.equals(e.getEntityDef()))
		{
			return true;
		}
		else
		{
			// Retrieve all the subclasses of the target entitydef name, and check if we are one of them.
			Set<EntityDef> entityDefs = persistor.getDefsIF().findAllSubclasses(entityDefName, creds); 
	        for (EntityDef entityDef : entityDefs)
	        {
	        	if (e.getEntityDef().equals(entityDef.getName()))
	        	{
	        		return true;
	        	}
	    	}
	        return false;
		}
	}

	public Change[] getChanges(ChangelistTransactionOptions options, Credentials creds) 
	throws PersistenceException
	{
	    GetChangesHibernateTransaction tx = new GetChangesHibernateTransaction(creds);
	    return (Change[]) tx.doTransaction(options);
	}
	
	public void deleteChanges(ChangelistTransactionOptions options, Credentials creds) 
	throws PersistenceException
	{
	    DeleteChangesHibernateTransaction tx = new DeleteChangesHibernateTransaction(creds,true);
	    tx.doTransaction(options);
	}

	public void truncateChangelist(int size)
	throws PersistenceException
	{
	    // Only negative sizes are rejected; zero is passed on.
	    if (size < 0)
	    {
	        throw new IllegalArgumentException("size param must be positive integer");
	    }
	    // No credentials are used, and false is passed where deleteChanges passes true.
	    DeleteChangesHibernateTransaction tx = new DeleteChangesHibernateTransaction(null,false);
        ChangelistTransactionOptions options = new ChangelistTransactionOptions();
        options.setPivotLastNChanges(size);
        tx.doTransaction(options);
	}

	public Integer getLatestChangeNumber(Credentials creds) 
	throws PersistenceException
	{
		HibernateTransaction<Object, Integer> tx = new HibernateTransaction<Object, Integer>(null, false)
		{
			@Override
        	protected void doDatabaseTransaction(Session session)
			throws PersistenceException
			{
				String latestChangeNumQuery = "select max(c.primaryKey) from Change as c";
                Long result = (Long) session.createQuery(latestChangeNumQuery).uniqueResult();
                // With an empty change table max() yields null, and returnObject is then left
                // unset.
                if (null != result)
                {
                	returnObject = result.intValue();
                }
            }
		};
	    return tx.doTransaction(null);
	}

	public Integer getTotalChangeCount(Credentials creds) 
	throws PersistenceException
	{
		HibernateTransaction<Object, Integer> tx = new HibernateTransaction<Object, Integer>(null, false)
		{
			@Override
        	protected void doDatabaseTransaction(Session session)
			throws PersistenceException
			{
				final String numChangesQuery = "select count(*) from Change";
                Object result = session.createQuery(numChangesQuery).uniqueResult();
                if (null != result)
                {
	                this.returnObject = ((Long) result).intValue(); // Number of rows: unlikely to be greater than int max.
                }
            }
		};
	    return tx.doTransaction(null);
	}

	public void cleanDatabase(final Credentials creds) throws PersistenceException 
    {
        cleanDatabaseEx(creds);
    }

	/**
	 * This overload checks no credentials. insertDomains is passed through to the schema rebuild.
	 */
	public void cleanDatabase(final boolean insertDomains) throws PersistenceException
	{
		try
		{
			Session session = persistor.getSessionIF().getSessionFactory().openSession();
			try
			{
				Connection conn = session.connection();
				try
				{
					DbUtils.deleteAndRecreateSchema(conn, false, insertDomains, false);
				}
				finally
				{
					conn.close();
				}
			}
			finally
			{
				session.close();
			}
		}
		catch (SQLException e)
		{
			throw new InternalDatabaseException("Database was not emptied: " + e.getMessage(), e);
		}
		catch (EspException e)
		{
		    throw new InternalDatabaseException("Database was not emptied: " + e.getMessage(), e);
		}
		catch (HibernateException e)
		{
			throw new InternalDatabaseException("Database was not emptied: " + e.getMessage(), e);
		}
	}

	/**
	 *  Deletes all inactive login sessions created before the given date and
	 *  deactivates the active ones created before it.
	 *  @return the number of deleted inactive login sessions.
	 */
	public int reapSeats(final java.util.Date date)	throws PersistenceException
	{
		HibernateTransaction<Date, Integer> transaction = 
            new HibernateTransaction<Date, Integer>(null, false)
            {
				@Override
                protected void doDatabaseTransaction(Session session)
			        throws PersistenceException 
                {
					// Inactive sessions are deleted before active ones are deactivated, so
					// sessions deactivated in this run survive until a later run. The returned
					// count covers only the deleted ones.
					returnObject = LoginSessionsQueries.deleteInactiveLoginSessionsCreatedBeforeDate(inputObject, session);

					List<LoginSession> loginSessions = 
					    LoginSessionsQueries.getActiveLoginSessionsCreatedBeforeDate(inputObject, session);

		            if (loginSessions != null)
		        	{
		                for(LoginSession ls : loginSessions)
		    			{
		    				ls.setIsActive(false);
		    				// The login time is reset to now on deactivation.
		    				ls.setLoginTimeDate(new java.util.Date());
		    				session.update(ls);
		                }
		    		}
				}
			};

		return transaction.doTransaction( date ).intValue();
	}

    /**
     * Deletes all login seats (active or not).
     */
    public void reapAllSeats(Credentials credentials) throws PersistenceException
    {
        HibernateTransaction<Object, Object> transaction = new HibernateTransaction<Object, Object>(null, false) 
        {
            @Override
            protected void doDatabaseTransaction(Session session)
                    throws PersistenceException 
            {
                LoginSessionsQueries.deleteAllLoginSessions(session);
            }
        };

        transaction.doTransaction( null );
    }

    /**
     * Implement the actual database clean.
     * @param creds the caller's credentials.
     * @throws PersistenceException
     */
    private void cleanDatabaseEx(final Credentials creds) throws PersistenceException
    {
        try
        {
            Session session = persistor.getSessionIF().getSessionFactory().openSession();
            try
            {
            	// Verify the caller's credentials.
            	CredentialsHandler.verifyCredentialsAndLoginID(creds, persistor);

                // Get the JDBC connection from the session.
            	Connection conn = session.connection();
                try
                {
    				DbUtils.deleteAndRecreateSchema(conn, false, true, false);
                }
                finally
                {
                    conn.close();
                }
            }
            finally
            {
            	session.close();
            }
        }
        catch (SQLException e)
        {
            throw new InternalDatabaseException("Database was not emptied: " + e.getMessage(), e);
        }
        catch (HibernateException e)
        {
            throw new InternalDatabaseException("Database was not emptied: " + e.getMessage(), e);
        }
        catch (Throwable t)
        {
            throw new InternalDatabaseException("UNEXPECTED EXCEPTION cleaning database: " + t.getMessage(), t);
        }
    }

    public void verifyCredentialsAndLoginID(Credentials credentials)
    throws InvalidCredentialsException, PersistenceException
    {
        CredentialsHandler.verifyCredentialsAndLoginID(credentials, persistor);
    }

	@Override
	public Object getDBEngine()
	{
		// Kept in a static field, so the engine detected from the first caller's current
		// connection is reused by every instance afterwards.
		if (null == myDBEngine)
		{
		    //Get the dbengine for the current connection.
		    myDBEngine = DBEngineFactory.getInstance(persistor.getSessionIF().getCurrentSession().connection());
		}
		
		return (Object)myDBEngine;
	}

	//@TODO: This should not be here!!!!!!!!!!!!
    public String getDBEngineName() throws PersistenceException
    {
		String result = null;

		// Get the type of db from the connection.
		DBEngine engine = (DBEngine)getDBEngine();
		try
		{
			// Any failure, checked or not, is reported as PersistenceException.
			result = engine.getName(persistor.getSessionIF().getCurrentSession().connection());
		}
		catch (Exception e)
		{
			//@TODO: What should we do here?
			throw new PersistenceException(e);
		}
		
		return result;
    }
    
    //@TODO: This needs to be moved out.
	@Override
    public void isRetryableException(Exception exception)
	throws ConcurrencyException, InternalDatabaseException
	{
		// Let's try to identify retryable DB concurrency type issues via DBMS specific vendor codes. 
	 	if (exception instanceof GenericJDBCException)
	 	{
	 		GenericJDBCException jdbce = (GenericJDBCException)exception;

	 		// See if it is a "unique attribute violation" issue. If it is...
	 		// it is NOT retryable!
			try
			{
		 		// Both checks signal a violation by throwing. Any exception therefore means a
		 		// constraint violation, and this method then returns normally, i.e. not retryable.
		 		persistor.getCrudIF().isUniqueAttributeViolation(jdbce);
		 		persistor.getCrudIF().isRelationCardinalityViolation(jdbce);

			 	// Not a constraint violation; check the vendor codes below.
			}
			catch (Exception e)
			{
				return; // A constraint violation: not retryable.
			}

			// Matching is on the exact SQL state string. A null state never matches.
			if (RETRYLIST.contains(jdbce.getSQLState()))
			{
			    throw new ConcurrencyException(jdbce.getClass()+": "+jdbce.getMessage(),jdbce);
			}
			else
			{
				throw new InternalDatabaseException(jdbce.getClass()+": "+jdbce.getMessage(),jdbce);
			}
	 	}
		else if (exception instanceof SQLException)
		{
			SQLException sqle = (SQLException)exception;

			if (RETRYLIST.contains(sqle.getSQLState()))
			{
			    throw new ConcurrencyException(sqle.getClass()+": "+sqle.getMessage(),sqle);
			}
		}
		else if (exception instanceof StaleObjectStateException)
		{
			// Could be an optimistic locking problem.
			StaleObjectStateException sose = (StaleObjectStateException)exception;
			throw new ConcurrencyException(sose.getClass()+": "+sose.getMessage(), sose);
		}
		else if (exception instanceof CacheException)
		{
			CacheException ce = (CacheException)exception;
			throw new ConcurrencyException(ce.getClass()+": "+ce.getMessage(), ce);
		}

		return; // Not a retryable exception.
	}


	//@TODO: This needs to get moved out!!!!!!!!!!!!!
	public void cullEvents() throws PersistenceException 
	{
		// Get preference manager so we can look up the culling definitions.
		PreferencesManager p = new PreferencesManager();
		
		for (Integer category : Event.validCategoryCodeMap.keySet())
		{
			Set<Integer> codes = (Set<Integer>) Event.validCategoryCodeMap.get(category);
			if (null != codes)
			{
				for (Integer code : codes)
				{
					// Lookup order is the per-event key (for example "event.culling.3.7"), then
					// the default preference, then CULLING_DEFINITION_DEFAULT. An exception for
					// one event stops culling of all remaining events.
					String cullingDefinition = p.getDefaultPreference(buildCullingDefinitionPreferenceName(category, code));
					if (null == cullingDefinition)
					{
						cullingDefinition = p.getDefaultPreference(CULLING_DEFINITION_DEFAULT_PREFERENCE);
					}
					// The empty check also covers an empty event-specific value. That case skips
					// the default preference and uses the hard-wired "1:30" directly.
					if (null == cullingDefinition || cullingDefinition.length() == 0)
					{
						cullingDefinition = CULLING_DEFINITION_DEFAULT;
					}

					cullEvent(category, code, cullingDefinition);
				}
			}
		}
	}

	/**
	 * Culls a single event by parameterization.
	 * @param category the event category.
	 * @param code the event code.
	 * @param cullingDefinition the event culling definition from the preferences in the form of "action(:parameter)"
	 * @throws PersistenceException 
	 */
	private void cullEvent(final Integer category, final Integer code, final String cullingDefinition) throws PersistenceException
	{
		/*
		 * Interpret the culling definition. It must be of the form of "action(:parameter)" where
		 * "action" must be one of the supported actions and "parameter" is any parameter that goes
		 * along with the selected action.
		 */
		String actionStr = null;
		String parameter = null;

		int colonDelimiterIndex = cullingDefinition.indexOf(':');
		if (-1 == colonDelimiterIndex)
		{
			// We got action without parameter.
			actionStr = cullingDefinition;
		}
		else
		{
			// We got both notion of action and parameter.
			actionStr = cullingDefinition.substring(0,colonDelimiterIndex);
			// Only the first colon splits. "1:30" gives action "1" and parameter "30", "2" leaves
			// the parameter null, and "1:30:5" yields parameter "30:5".
			parameter = cullingDefinition.substring(colonDelimiterIndex+1);
		}

		// Parse the action.
		int action = -1;

		try
		{
			action = Integer.parseInt(actionStr);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalEventCullingDefinitionException("Could not parse culling action from: '"+cullingDefinition+"'", e);
		}

		// See if we are good to go, or if we are supposed to skip.
		switch (action)
		{
		case 0:
			// 0 == noop
			CoreServiceLog.debug("Cull Event_"+category+"_"+code+": action 0 - skipping");
			break;

		case 1:
			// 1 == retention by number of days
			cullEventAction1(category, code, parameter);
			break;

		case 2:
			// 2 == retention by number of events
			cullEventAction2(category, code, parameter);
			break;

		default:
			// Any action other than 0, 1 or 2 is rejected. The whole definition string is quoted
			// so the bad preference can be found.
			throw new IllegalEventCullingDefinitionException("Invalid culling action in: '"+cullingDefinition+"'");
		}
	}

	/**
	 * Cull action 1: validates the number of days of the event class to retain; no events are deleted.
	 * @param category the category of the event.
	 * @param code the event code.
	 * @param parameter the parameter string.
	 * @throws PersistenceException 
	 */
	private void cullEventAction1(final Integer category, final Integer code, final String parameter) throws PersistenceException
	{
		// Parse the parameter.
		int numberOfDays = 0;
		try
		{
			numberOfDays = Integer.parseInt(parameter);
		}
		catch (NumberFormatException e)
		{
			// parseInt also rejects a null parameter, so "1" with no colon fails here rather than
			// at the query.
			throw new IllegalEventCullingDefinitionException("Invalid parameter for culling action 1: '"+parameter+"'");
		}

		// Event times are in seconds (SystemManager.addEvents).
		final long oldestTimeToRetain = new Date().getTime() / 1000 - numberOfDays * 24L * 60 * 60;
		HibernateTransaction<Object, Integer> tx = new HibernateTransaction<Object, Integer>(null, false) {
			@Override
			protected void doDatabaseTransaction(Session session) throws PersistenceException
			{
				returnObject = session.createQuery("delete from " + HibernateCrud.buildEventTableName(category, code) + " where time < :oldest")
					.setLong("oldest", oldestTimeToRetain).executeUpdate();
			}
		};
		// The logged count is the row count returned by the HQL delete.
		CoreServiceLog.debug("Cull Event_"+category+"_"+code+": removed "+tx.doTransaction(null)+" events older than "+numberOfDays+" days");
	}

	/**
	 * Cull action 2: does nothing.
	 * @param category the category of the event.
	 * @param code the event code.
	 * @param parameter the parameter string.
	 * @throws PersistenceException 
	 */
	private void cullEventAction2(final Integer category, final Integer code, final String parameter) throws PersistenceException
	{
	}

	/**
	 * Helper method to get the name of a specific culling definition preference based on the concrete event in question.
	 * @param category the event's category code.
	 * @param code the event's code.
	 * @return a named preference key.
	 */
	private static String buildCullingDefinitionPreferenceName(final Integer category, final Integer code)
	{
		// For example, category 3 and code 7 give "event.culling.3.7".
		return CULLING_DEFINITION_PREFERENCE_PREFIX+"."+category+"."+code;
	}
}
