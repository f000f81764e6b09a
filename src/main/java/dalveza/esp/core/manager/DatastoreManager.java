/*
 * A single worker thread runs one datastore operation at a time. The create, backup, restore and
 * move methods each get an operation object from the persistor's datastore interface and pass it
 * to submit. submit stores the operation under the lock and wakes run(), which takes it and runs
 * it outside the lock with a connection provider and the tracker created at submission. Every
 * status field is guarded by one monitor, so other threads can query status, request cancellation
 * and report the final state while the operation runs. The final state comes only from the
 * operation calling setCompleted, setCompletedInError or setCancelled, or from run() catching a
 * throwable.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.DatastoreOperation.DatastoreOperationIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.ProgressTracker;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.state.StateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The thread that runs the datastore operations (create, backup, restore, move
 * repository) one at a time. A request is refused while an operation runs; the
 * operation reports its end through setCompleted, setCompletedInError or setCancelled
 * and polls isCancelled. checkDatastoreOperationStatus returns the status of the
 * running or last operation as the attributes named by the STATUS_ constants.
 */
public class DatastoreManager extends Thread {

    /** The server's access state: normal, or standby (only the administrator is served). */
    public enum ServerState { normal, standby }

    /** The state of the running or last datastore operation. */
    public enum State { STATE_IDLE, STATE_RUNNING, STATE_COMPLETED, STATE_ERROR, STATE_CANCELLED }

    /** The operation: create, backup, restore or move-repository. */
    public static final String STATUS_OPERATION = "esp.datastore.operation";
    /** idle, running, completed, error or cancelled. */
    public static final String STATUS_STATE = "esp.datastore.operation.state";
    /**
     * The running or last operation's tracker percentage as a decimal string; it is reported once
     * any operation has been submitted.
     */
    public static final String STATUS_PERCENT_COMPLETE = "esp.datastore.operation.percent-complete";
    /** The error message of an operation that completed in error. */
    public static final String STATUS_ERROR = "esp.datastore.operation.error";

    /**
     * Created when the class loads; the constructor does not start the thread, so submitted
     * operations wait until start() is called.
     */
    private static final DatastoreManager instance = new DatastoreManager();

    /**
     * Guards every field below, and is the monitor that submit notifies to wake run().
     */
    private final Object lock = new Object();
    private String operationName;
    /**
     * Non-null only between submit and the moment run() takes it; run() clears it so each
     * operation runs once.
     */
    private DatastoreOperationIF pendingOperation;
    /**
     * Replaced on each submit and kept after the operation ends, so the status still reports the
     * last operation's percentage.
     */
    private ProgressTracker progressTracker;
    /**
     * Starts idle; no method sets it back to idle, so after the first submission it holds running
     * or that operation's end state.
     */
    private State operationState = State.STATE_IDLE;
    private String errorMessage;
    /**
     * isCancelled needs both flags, so a request made while cancellation is disallowed takes
     * effect once allowCancellation is called again.
     */
    private boolean cancelRequested;
    private boolean cancellationAllowed;

    private DatastoreManager() {
        // The thread name appears in thread dumps.
        super("DatastoreManager");
    }

    public static DatastoreManager getInstance() {
        return instance;
    }

    public void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options)
            throws DatastoreOperationFailedException {
        // The operation is built before submit checks the state, so it is built even when submit
        // then refuses it because another operation is running.
        PersistorIF persistor = PersistorFactory.getPersistor();
        submit("create", persistor.getDatastoreIF().createDatastoreOperation(persistor, repositorySpec,
                databaseSpec, options));
    }

    public void backupDatastore(Attribute[] backupSpec, Attribute[] options)
            throws DatastoreOperationFailedException {
        PersistorIF persistor = PersistorFactory.getPersistor();
        submit("backup", persistor.getDatastoreIF().backupDatastoreOperation(persistor, backupSpec, options));
    }

    public void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec,
                                 Attribute[] options) throws DatastoreOperationFailedException {
        PersistorIF persistor = PersistorFactory.getPersistor();
        submit("restore", persistor.getDatastoreIF().restoreDatastoreOperation(persistor, backupSpec,
                repositorySpec, databaseSpec, options));
    }

    public void moveRepository(Attribute[] repositorySpec, Attribute[] options)
            throws DatastoreOperationFailedException {
        PersistorIF persistor = PersistorFactory.getPersistor();
        submit("move-repository", persistor.getDatastoreIF().moveRepositoryDatastoreOperation(persistor,
                repositorySpec, options));
    }

    /**
     * Only a running operation blocks a new one; after completed, error or cancelled, the fields
     * are reset, so an earlier error message is cleared.
     */
    private void submit(String name, DatastoreOperationIF operation) throws DatastoreOperationFailedException {
        synchronized (lock) {
            if (operationState == State.STATE_RUNNING) {
                throw new DatastoreOperationFailedException("A datastore operation (" + operationName
                        + ") is already running");
            }
            operationName = name;
            pendingOperation = operation;
            progressTracker = new ProgressTracker();
            errorMessage = null;
            cancelRequested = false;
            cancellationAllowed = true;
            // Running is set at submission, before run() takes the operation, so a second submit
            // is refused even while the first is still waiting to start.
            operationState = State.STATE_RUNNING;
            // Wakes run() from its wait on the lock.
            lock.notifyAll();
        }
    }

    /**
     * Runs the submitted operations until the thread is interrupted.
     */
    @Override
    public void run() {
        // The interrupt flag is checked only between operations; an interrupt during the wait ends
        // the thread through the return below.
        while (!isInterrupted()) {
            DatastoreOperationIF operation;
            ProgressTracker tracker;
            synchronized (lock) {
                // The loop re-checks after each wakeup, so a spurious wakeup does not run a null
                // operation.
                while (pendingOperation == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // The operation and tracker are copied under the lock and run outside it, so
                // status and cancel calls are not blocked for the whole run.
                operation = pendingOperation;
                tracker = progressTracker;
                pendingOperation = null;
            }
            CoreServiceLog.info("Datastore operation " + operationName + " started.");
            try {
                // The connection provider is fetched again for each operation.
                operation.run(PersistorFactory.getPersistor().getDatastoreIF().getConnectionProvider(), tracker);
            } catch (Throwable t) {
                setCompletedInError(t.toString(), t);
            }
            CoreServiceLog.info("Datastore operation " + operationName + " ended: " + getOperationState());
        }
    }

    /**
     * Before any submission this returns only the state attribute, with the value idle.
     */
    public Attribute[] checkDatastoreOperationStatus() {
        synchronized (lock) {
            List<Attribute> status = new ArrayList<Attribute>();
            if (operationName != null) {
                status.add(new Attribute(STATUS_OPERATION, operationName));
            }
            // The enum name without its prefix, in lower case: STATE_CANCELLED gives "cancelled".
            status.add(new Attribute(STATUS_STATE, operationState.name().substring("STATE_".length()).toLowerCase()));
            if (progressTracker != null) {
                status.add(new Attribute(STATUS_PERCENT_COMPLETE, Integer.toString(progressTracker.getPercentComplete())));
            }
            if (errorMessage != null) {
                status.add(new Attribute(STATUS_ERROR, errorMessage));
            }
            return status.toArray(new Attribute[status.size()]);
        }
    }

    /**
     * Asks the running operation to stop; it stops at its next check of isCancelled
     * at which cancellation is allowed.
     */
    public void cancelDatastoreOperation() throws DatastoreOperationFailedException {
        // Only sets the request flag; the state stays running until the operation calls
        // setCancelled.
        synchronized (lock) {
            if (operationState != State.STATE_RUNNING) {
                throw new DatastoreOperationFailedException("No datastore operation is running");
            }
            cancelRequested = true;
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelRequested && cancellationAllowed;
        }
    }

    public void allowCancellation() {
        synchronized (lock) {
            cancellationAllowed = true;
        }
    }

    public void disallowCancellation() {
        synchronized (lock) {
            cancellationAllowed = false;
        }
    }

    public State getOperationState() {
        synchronized (lock) {
            return operationState;
        }
    }

    /**
     * None of the setters check the current state; the last call wins.
     */
    public void setCompleted() {
        synchronized (lock) {
            operationState = State.STATE_COMPLETED;
        }
    }

    public void setCompletedInError(String message) {
        setCompletedInError(message, null);
    }

    public void setCompletedInError(String message, Throwable cause) {
        // Logged before the lock is taken, and operationName is read without it.
        CoreServiceLog.error("Datastore operation " + operationName + " failed: " + message, cause);
        synchronized (lock) {
            operationState = State.STATE_ERROR;
            errorMessage = message;
        }
    }

    public void setCancelled() {
        synchronized (lock) {
            operationState = State.STATE_CANCELLED;
        }
    }

    /**
     * @return standby if the server's access state is standby, else normal
     */
    public ServerState getServerState() {
        try {
            // An IOException is logged and treated as normal, so a failed read never reports
            // standby.
            String accessState = StateManager.getInstance().getServerAccessState();
            return dalveza.esp.state.State.Standby.toString().equals(accessState)
                    ? ServerState.standby : ServerState.normal;
        } catch (IOException e) {
            CoreServiceLog.error("Unable to read the server access state", e);
            return ServerState.normal;
        }
    }

    public void setServerState(ServerState serverState) {
        // Standby maps to the Standby access state; normal is passed to StateManager as null.
        StateManager.getInstance().setServerAccessState(
                serverState == ServerState.standby ? dalveza.esp.state.State.Standby : null);
    }
}
