package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.SessionIF;
import dalveza.esp.db.exception.PersistenceException;

import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.impl.SessionFactoryImpl;

/**
 * The SessionIF interface lets you manage the current hibernate session.
 */

public abstract class HibernateSession extends HibernateAbstractSubinterface
  implements SessionIF
{

  // -------------------------------------------------------------------------
  // +--------------------+
  // | Instance Variables |
  // +--------------------+

  protected ThreadLocal<Session> currentSession;

  // abstract functions
  public abstract SessionFactory getSessionFactory();
  public abstract void clearSecondLevelCache() throws PersistenceException;

  // -------------------------------------------------------------------------
  // +------------------+
  // | Public Functions |
  // +------------------+

  /**
   * Default Constructor.
   */
  public HibernateSession(PersistorIF persistor) {
    super(persistor);
    // Each thread has its own session slot, and get() returns null until that thread calls
    // setCurrentSession.
    currentSession = new ThreadLocal<Session>();
  }

  /**
  * Get the current session.
  */
  public Session getCurrentSession() {
    return currentSession.get();
  }

  /**
  * Set the current session.
  */
  public void setCurrentSession(Session session) {
    currentSession.set(session);
  }

  /**
   * Flushes any changes from the current session to the database.
   * @exception PersistenceException
   */
  public void flushCurrentSession()
    throws PersistenceException
  {
    try {
      // If no session was set on this thread, pojoSession is null and flush() throws
      // NullPointerException.
      Session pojoSession = (Session)currentSession.get();
      pojoSession.flush();
      
      // Flush the dynamic-map session as well.
      Session dynamicSession = pojoSession.getSession(EntityMode.MAP);
      // The MAP-mode session comes from the pojo session, so both are flushed against the same
      // transaction. The pojo session is flushed first.
      dynamicSession.flush();
    }
    catch (HibernateException he) {
      persistor.getUtilsIF().isRetryableException(he);

      persistor.getCrudIF().isUniqueAttributeViolation(he);
      persistor.getCrudIF().isRelationCardinalityViolation(he);

      // re-raise this exception.
      throw he;
    }
  }

  /**
   * Clears both the pojo and dynamic-map sessions, so every loaded object is detached and any
   * unflushed changes are dropped. A session must already be set on this thread.
   */
  public void clearFirstLevelCache()
    throws PersistenceException
  {
    Session pojoSession = (Session)currentSession.get();
    pojoSession.clear();
    
    // Clear the dynamic-map session as in the flush method above.
    Session dynamicSession = pojoSession.getSession(EntityMode.MAP);
    dynamicSession.clear();
  }

  /**
   * Returns the dialect for this database connection.
   * @return The dialect for this database connection.
   */
  public Dialect getDialect() {
    // Works only while getSessionFactory returns a SessionFactoryImpl. Any other factory throws
    // ClassCastException.
    return ((SessionFactoryImpl)getSessionFactory()).getDialect();
  }

}

/**
 * Local Variables:
 * mode: java
 * c-basic-offset: 2
 * End:
 */
