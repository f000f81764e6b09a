/*
 * Base for datastore operations run on a worker thread. run wraps the subclass's doOperation in
 * the connection provider's thread setup and cleanup, and reports the outcome to the
 * DatastoreManager singleton. Subclasses use the persistor given at construction and the
 * connectionProvider field. They may also use the shared helpers to look up attributes, poll for
 * cancellation, wipe the schema, and begin, commit or roll back a transaction.
 */
package dalveza.esp.db.backup.DatastoreOperation;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.manager.DatastoreOperation.DatastoreOperationIF;
import dalveza.esp.core.util.ProgressTracker;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.exception.EspException;

import java.sql.SQLException;

public abstract class DatastoreOperation implements DatastoreOperationIF {
    /**
     * Required: the constructor rejects null, so the transaction helpers dereference it without
     * checks.
     */
    protected PersistorIF persistor;
    /**
     * run does not assign this field, so a subclass must set it before calling emptyDatabase,
     * which reads it.
     */
    protected ConnectionProviderIF connectionProvider;

    protected DatastoreOperation(PersistorIF persistor) {
        if (null == persistor) throw new IllegalArgumentException("persistor input param is null");

        this.persistor = persistor;
    }

    // This is the primary interface implemented by all implementors.
    public void run(ConnectionProviderIF connectionProvider, ProgressTracker progressTracker) {
        // Stays null if threadInit throws, and that null is still passed to threadCleanup in the
        // finally block.
        Object connectionProviderContext = null;
        try {
            try {
                connectionProviderContext = connectionProvider.threadInit();
                doOperation(connectionProvider, progressTracker);
            } catch (Exception e) {
                DatastoreManager.getInstance().setCompletedInError("Unable to begin/commit " +
                        "transaction", e);
                e.printStackTrace();
            }
        } finally {
            try {
                connectionProvider.threadCleanup(connectionProviderContext);
                // setCompleted is called only while the manager still reports STATE_RUNNING; any
                // other state is left as found.
                if (DatastoreManager.getInstance().getOperationState() == DatastoreManager.State.STATE_RUNNING) {
                    DatastoreManager.getInstance().setCompleted();
                }
            } catch (Exception e) {
                DatastoreManager.getInstance().setCompletedInError("Unable to cleanup the thread " +
                        "context", e);
                e.printStackTrace();
            }
        }
    }

    // The following is a template method that implementors must override
    protected abstract void doOperation(ConnectionProviderIF connectionProvider,
                                        ProgressTracker progressTracker);

    // Protected accessors that derivatives can utilize.
    protected String getAttributeValueByKey(Attribute[] attrs, String key) {
        // Returns the value of the first attribute whose name equals key, so for {a=1, b=2, a=3}
        // and key a the result is 1. A null array or no match yields null.
        String returnValue = null;
        if (attrs != null) {
            for (Attribute attr : attrs) {
                if (attr.getName().equals(key)) {
                    returnValue = attr.getValue();
                    break;
                }
            }
        }
        return returnValue;
    }

    public void checkIfCancelled() throws DatastoreOperationCancelledException {
        if (DatastoreManager.getInstance().isCancelled())
            throw new DatastoreOperationCancelledException();
    }

    // This is a common function that other derivatives may use.
    public void emptyDatabase(boolean insertDomains) throws DatastoreOperationFailedException {
        // Set only after the schema call returns normally. The finally block then commits on
        // success and rolls back on any thrown exception, including unchecked ones not caught
        // here.
        boolean commit = false;
        // Wrap everything into a transaction
        beginTransaction();

        try {
            // insertDomains lets callers choose whether the recreated schema is seeded with
            // domains; the other two flags are always false here.
            DbUtils.deleteAndRecreateSchema(connectionProvider.getConnection(),
                    false, insertDomains, false);
            commit = true;
        } catch (SQLException e) {
            throw new DatastoreOperationFailedException("Unable to empty the database", e);
        } catch (PersistenceException e) {
            throw new DatastoreOperationFailedException("Unable to empty the database", e);
        } catch (EspException e) {
            throw new DatastoreOperationFailedException("Unable to empty the database", e);
        } finally {
            if (commit) {
                commitTransaction();
            } else {
                rollbackTransaction();
            }
        }
    }

    // Common transaction-handling functions.
    protected void beginTransaction() throws DatastoreOperationFailedException {
        // Each of the three transaction helpers wraps the persistor's PersistenceException in a
        // DatastoreOperationFailedException whose message names the failed step.
        try {
            persistor.getTransactionIF().beginTransaction();
        } catch (PersistenceException e) {
            throw new DatastoreOperationFailedException("Unable to begin transaction", e);
        }
    }

    protected void commitTransaction() throws DatastoreOperationFailedException {
        try {
            persistor.getTransactionIF().commitTransaction();
        } catch (PersistenceException e) {
            throw new DatastoreOperationFailedException("Unable to commit transaction", e);
        }
    }

    protected void rollbackTransaction() throws DatastoreOperationFailedException {
        try {
            persistor.getTransactionIF().rollbackTransaction();
        } catch (PersistenceException e) {
            throw new DatastoreOperationFailedException("Unable to rollback transaction", e);
        }
    }
}
