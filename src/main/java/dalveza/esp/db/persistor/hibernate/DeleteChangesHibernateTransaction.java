/*
 * Deletes changelog entries as a HibernateTransaction step. doProcessInput must run first to
 * capture the ChangelistTransactionOptions, because doDatabaseTransaction reads that field and
 * passes it to ChangesManager.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

import org.hibernate.Session;

/**
 * HibernateTransaction for deleting changelog entries.
 */
public class DeleteChangesHibernateTransaction extends HibernateTransaction
{
	private ChangelistTransactionOptions inputOptions;

	public DeleteChangesHibernateTransaction(Credentials creds,
			boolean checkCredentials)
	{
		super(creds, checkCredentials);
	}

	protected void doProcessInput(Object inputObject)
			throws PersistenceException
	{
		// An input of the wrong type fails here with ClassCastException. A null passes the cast
		// and is rejected just below as IllegalQuerySyntaxException.
		this.inputOptions = (ChangelistTransactionOptions) inputObject;
		if (this.inputOptions == null)
		{
			throw new IllegalQuerySyntaxException();
		}
	}

	protected void doDatabaseTransaction(Session session)
			throws PersistenceException
	{
		ChangesManager.getInstance().deleteChanges(this.inputOptions);
	}
}
