package dalveza.esp.db.persistor;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.db.exception.PersistenceException;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Provides JDBC connections and hibernate sessions taken from the persistor's hibernate session factory.
 */
public class ConnectionProvider implements ConnectionProviderIF
{
    /**
     * Fallback session opened once per provider and shared by every caller that finds no current
     * session.
     */
    Session session;

    public ConnectionProvider() throws PersistenceException
    {
    	// Open a session from the current session factory.  It is used
    	// only as a fall back if there is no current session.
    	// Note: this session is never closed here.
    	session = PersistorFactory.getPersistor().getSessionIF().getSessionFactory().openSession();
    }
    
    /**
     * Returns the JDBC connection of the current hibernate session, falling back to
     * this provider's own session if the current session has no connection.
     */
    public java.sql.Connection getConnection()
    {
        // If there is a current hibernate session, use it.
        // Else fall back to our session.
        Session current = PersistorFactory.getPersistor().getSessionIF().getCurrentSession();
        // A missing current session and a current session without a connection both lead to the
        // fallback session's connection.
        java.sql.Connection c = (null==current) ? null : current.connection();
        if (null==c)
        {
                c = this.session.connection();
        }
        return c;
    }

    public Session getSession()
    {
        // Unlike getConnection, only a missing current session triggers the fallback; a current
        // session is returned even if it has no connection.
        Session session = PersistorFactory.getPersistor().getSessionIF().getCurrentSession();
        if (null==session)
        {
            session = this.session;
        }
        return session;
    }
    
    /**
     * Allows the implementing class to instantiate any thread-specific resources
     * that need to be established prior to the connection commands being executed.
     *
     * @return An optional context object that allows the implementing class to return a single
     *         object that represents any thread specific values that have just been
     *         initiliazed.
     */
    public Object threadInit() throws SQLException
    {
        // Each call opens a new session separate from the fallback session. The returned context
        // must be passed to threadCleanup, which is what closes it.
        Object returnObject = null;

        // initialize a new hibernate Session for this thread
		SessionFactory sf = null;
		try
		{
			sf = PersistorFactory.getPersistor().getSessionIF().getSessionFactory();
		}
		catch (Exception e)
		{
			// Wrapping keeps the original cause while the method declares only SQLException.
			SQLException e2 = new SQLException("Unable to initialize hibernate SessionFactory");
			e2.initCause(e);
			throw e2;
		}
		
		// A null factory is reported with the same message as one that failed to load.
		if (sf == null)
		{
			throw new SQLException("Unable to initialize hibernate SessionFactory");
		}
		Session s = null;
		try
		{
			s = sf.openSession();
		}
		catch (Exception e)
		{
			SQLException e2 = new SQLException("Unable to open new hibernate Session");
			e2.initCause(e);
			throw e2;
		}
		
		if (s == null)
		{
			throw new SQLException("Unable to open new hibernate Session");
		}
		
		returnObject = new HibernateContext(s);
		
        return returnObject;
    }

    /**
     * Allows the implementing class to remove any thread-specific resources
     * that were previously established prior to running the connection commands.
     * Closes the hibernate Session held by the given context.
     *
     * @param context The context object returned in a previous invocation of the
     *                {@code threadInit()} method of this interface.
     * @throws SQLException if the hibernate Session could not be closed.
     */
    public void threadCleanup(Object context) throws SQLException
    {
        // A null context, or one not created by threadInit, is ignored without error.
        if (null!=context && context instanceof HibernateContext)
        {
            HibernateContext hc = (HibernateContext)context;
            if (null!=hc.getSession())
            {
                try
                {
                    // Any exception from close, unchecked ones included, surfaces as SQLException
                    // with the cause attached.
                    hc.getSession().close();
                }
                catch (Exception e)
                {
                    SQLException e2 = new SQLException("Unable to close hibernate Session");
                    e2.initCause(e);
                    throw e2;
                }
            }
        }
    }

	/**
	 * Holds the hibernate Session opened for a thread.
	 */
	private class HibernateContext
	{
		/**
		 * Private inner class, so only this provider creates contexts; callers hold them as opaque
		 * objects.
		 */
		private Session session;
		
		HibernateContext(Session target)
		{
			this.session = target;
		}
		
		public Session getSession()
		{
			return this.session;
		}
	}

}
