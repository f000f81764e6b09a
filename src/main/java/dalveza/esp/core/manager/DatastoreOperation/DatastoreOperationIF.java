/*
 * Defines a single operation that runs against a datastore connection provider and reports to a
 * progress tracker.
 */
package dalveza.esp.core.manager.DatastoreOperation;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.util.ProgressTracker;

public interface DatastoreOperationIF {

    public void run(ConnectionProviderIF cp, ProgressTracker progressTracker);
    
}
