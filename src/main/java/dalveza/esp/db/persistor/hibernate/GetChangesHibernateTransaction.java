/*
 * Queries a changelog as a HibernateTransaction step. doProcessInput stores the
 * ChangelistTransactionOptions, and doDatabaseTransaction then passes them to ChangesManager and
 * keeps the query result in the inherited returnObject field.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

import org.hibernate.Session;

/**
 * HibernateTransaction for querying a changelog.
 */
public class GetChangesHibernateTransaction
        extends HibernateTransaction
{
    private ChangelistTransactionOptions inputOptions;

    public GetChangesHibernateTransaction(Credentials creds)
    {
        super(creds);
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
    	this.returnObject = ChangesManager.getInstance().query(inputOptions);
    }

}
