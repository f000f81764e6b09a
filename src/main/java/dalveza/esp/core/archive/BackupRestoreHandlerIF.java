package dalveza.esp.core.archive;

import dalveza.esp.core.db.persistor.PersistorIF;

/**
 * Implemented by the product to do its own work around a datastore backup or
 * restore. The instance is looked up through ProductImplLookup (BACKUP_RESTORE_HANDLER).
 */
public interface BackupRestoreHandlerIF {

    /**
     * Called after a successful restore, inside a transaction of the given persistor.
     *
     * @param persistor the persistor of the restored datastore
     */
    void handlePostRestore(PersistorIF persistor);
}
