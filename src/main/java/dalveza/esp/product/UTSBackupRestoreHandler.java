/*
 * Rebuilds the TurboSync snapshot after a successful database restore by running a
 * TurboSyncWorkerDelegate built on the restore's persistor.
 */
package dalveza.esp.product;

import dalveza.esp.core.archive.BackupRestoreHandlerIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;
import dalveza.font.manager.TurboSyncWorkerDelegate;

public class UTSBackupRestoreHandler implements BackupRestoreHandlerIF {
  public void handlePostRestore(PersistorIF persistor) {

    try {
      // Update Turbo Sync snapshot
      CoreServiceLog.debug("TURBOSYNC: snapshot creation started after a successful database restore.");
      TurboSyncWorkerDelegate worker = new TurboSyncWorkerDelegate(persistor);
      worker.doWork();
    } catch (EspException e) {
      // An EspException is logged as a warning and swallowed, so the method returns normally;
      // unchecked exceptions are not caught and still propagate.
      CoreServiceLog.warn("TURBOSYNC: snapshot creation failed after a successful database restore.  " + this.getClass().getCanonicalName() + "  " + e);
    }

    // Reached on both paths, so this completion message also appears after a caught failure.
    CoreServiceLog.debug("TURBOSYNC: snapshot creation complete after a successful database restore.");
  }
}
