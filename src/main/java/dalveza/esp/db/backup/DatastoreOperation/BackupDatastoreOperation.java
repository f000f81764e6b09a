/*
 * Runs a datastore backup as a datastore operation. The constructor works out the target
 * directory, file name and stay-in-quiescent option from attribute arrays, falling back to the
 * preference default directory and a generated file name. doOperation records the current server
 * state and switches to standby. It then hands the first catalogued repository, the connection
 * provider and the persistor's transaction to a BackupFile, and logs the resulting path. Failures
 * and cancellation are reported to the DatastoreManager singleton rather than thrown, and the
 * finally block decides whether the original server state comes back.
 */
package dalveza.esp.db.backup.DatastoreOperation;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.ProgressTracker;
import dalveza.esp.db.backup.BackupFile;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

/**
 * This class is part of the backup datastore utility.  The operation will put
 * the datastore in standby, backup the repository and database data, then
 * restore the original state of the server.
 */
public class BackupDatastoreOperation extends DatastoreOperation
{
    //*************************************************************************
    // Instance variables
    //*************************************************************************
    String backupLocation = null;
    String backupFile = null;
    /**
     * When true, a failed backup leaves the server in standby instead of restoring its earlier
     * state; success and cancellation restore it either way.
     */
    boolean optionStayInQuiescentMode = false;

    
    //*************************************************************************
    // Constructors
    //*************************************************************************
    public BackupDatastoreOperation(PersistorIF persistor, Attribute[] backupSpec, Attribute[] options)
    {
        super(persistor);
        
        // An absent or empty location attribute falls back to the preference default for the
        // backup directory.
        backupLocation = getAttributeValueByKey(backupSpec, "esp.backup.location");
        if (null == backupLocation || 0 == backupLocation.length())
        {
            PreferencesManager pm = new PreferencesManager();
            backupLocation = pm.getDefaultPreference("backup.dir");  
        }

        // A missing or empty file name attribute is replaced by a name generated by BackupFile.
        backupFile = getAttributeValueByKey(backupSpec, "esp.backup.filename");
        if (null == backupFile || 0 == backupFile.length())
        {
            backupFile = BackupFile.buildFileName();
        }

        // Options may be null, and then the flag stays false; a missing key also gives false,
        // since Boolean.parseBoolean returns false for null or any text other than a
        // case-insensitive "true".
        if (null != options)
        {
            optionStayInQuiescentMode =
                Boolean.parseBoolean(
                    getAttributeValueByKey(options, "esp.option.backup.stayinquiescentmode"));
        }
    }

    
    //*************************************************************************
    // Overrides
    //*************************************************************************
    @Override
    protected void doOperation(ConnectionProviderIF connectionProvider, ProgressTracker progressTracker)
    {
        this.connectionProvider = connectionProvider;
        
        AdminLog.logDatastoreBackupStarted();
       
        // The state is captured before any change so the finally block can put it back, even when
        // it was already standby.
        DatastoreManager.ServerState origServerState = DatastoreManager.getInstance().getServerState();

        if (origServerState != DatastoreManager.ServerState.standby)
        {
            DatastoreManager.getInstance().setServerState(DatastoreManager.ServerState.standby);
        }
        
        // error stays false on success and on cancellation, so only a real failure combined with
        // the option can keep the server in standby.
        boolean error = false;
        try
        {
            //
            //  Build the backup file
            //
            BackupFile bf = new BackupFile(backupLocation, backupFile, this);

            //
            //  Get the repository
            //
            RepositoryInfo[] repInfo = RepositoryFactoryOutlet.getAllRepositories();
            // With no repositories the operation ends in error; the return still runs the finally
            // block.
            if (repInfo.length == 0)
            {
                DatastoreManager.getInstance().setCompletedInError("No repositories exist to backup");
                error = true;
                return;
            }
            // Only the first repository returned is backed up; any others are ignored.
            RepositoryIF rep = RepositoryFactoryOutlet.getRepositoryInstance(repInfo[0]); 
            if (null == rep)
            { 
                DatastoreManager.getInstance().setCompletedInError("Unable to retrieve instance of the repository");
                error = true;
                return;
            }
            //
            //  Backup the repository
            //
            bf.backup(rep,
                this.connectionProvider,
                persistor.getTransactionIF(),
                progressTracker);

            // getCanonicalPath can throw IOException, which the general catch turns into a failed
            // operation even though backup has already returned.
            AdminLog.logDatastoreBackup(new File(backupLocation, backupFile).getCanonicalPath());
        }
        catch (DatastoreOperationCancelledException e)
        {
            // Cancellation is reported on its own and leaves error false, so the original state is
            // restored.
            DatastoreManager.getInstance().setCancelled();
            return;
        }
        catch (Exception e)
        {
            DatastoreManager.getInstance().setCompletedInError(e.getMessage());
            error = true;
            return;
        }
        finally
        {
            // Worked cases: on success the left side is true, so the state is restored. On a
            // failure with the option false the right side is true, so it is restored. On a
            // failure with the option true both sides are false, so the server stays in standby.
            if (!error || !optionStayInQuiescentMode)
            {
                DatastoreManager.getInstance().setServerState(origServerState);
            }
        }
    }
}
