/*
 * Exposes the persistor's Hibernate SessionFactory, the current Session with a setter to replace
 * it, the SQL Dialect, and calls that flush the session and clear the first-level and second-level
 * caches.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;

/**
* Provides access to session management for the persistor.
*/
public interface SessionIF
{
	public SessionFactory getSessionFactory() throws PersistenceException;
	public Session getCurrentSession();
	public void setCurrentSession( Session session );
	public void flushCurrentSession() throws PersistenceException;
	public Dialect getDialect();
	public void clearFirstLevelCache() throws PersistenceException;
	public void clearSecondLevelCache() throws PersistenceException;
}
