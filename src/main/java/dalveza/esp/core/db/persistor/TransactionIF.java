/*
 * Declares begin, commit and rollback of a transaction, plus get and set access to the current
 * Hibernate Transaction object.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;

import org.hibernate.Transaction;

public interface TransactionIF
{
	public void beginTransaction() throws PersistenceException;	
	public void commitTransaction() throws PersistenceException;	
	public void rollbackTransaction() throws PersistenceException;	
	public Transaction getCurrentTransaction();
	public void setCurrentTransaction( Transaction currentTransaction );
}
