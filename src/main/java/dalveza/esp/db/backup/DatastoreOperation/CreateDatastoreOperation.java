/*
 * Creates a fresh datastore. The constructor settles the vault directory from the repository spec,
 * or from the server.home preference plus /data/vault, creates it if missing, and reads the
 * stay-in-quiescent option. doOperation puts the server in standby and runs three progress
 * subtasks in order: drop the existing first repository from the catalog, register and empty a new
 * Vault at the chosen location, then empty the database. An inner finally either re-registers the
 * old repository and vault location when a step fails, or empties and deletes the old vault folder
 * after success at a different location. The outer finally restores the earlier server state
 * unless a failure occurred and the option asks to stay in standby.
 */
package dalveza.esp.db.backup.DatastoreOperation;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.util.ProgressTracker;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.dto.fixtures.RepositoryInfoFixtures;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.net.InetAddress;

public class CreateDatastoreOperation extends DatastoreOperation
{
    //*************************************************************************
    // Instance variables
    //*************************************************************************
    String repositoryLocation = null;
    boolean optionStayInQuiescentMode = false;

    
    //*************************************************************************
    // Constructors
    //*************************************************************************
    public CreateDatastoreOperation(PersistorIF persistor,
        Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options)
    {
        super(persistor);
        if (null != repositorySpec)
        {
            // repositorySpec may be null; then the default location below is used.
            repositoryLocation = getAttributeValueByKey(repositorySpec, "esp.repository.directory");        
        }
        if (null == repositoryLocation || 0 == repositoryLocation.length())
        {
            PreferencesManager pm = new PreferencesManager();
            repositoryLocation =
                pm.getDefaultPreference("server.home") + "/data/vault";  
        }
        // The directory is made here at construction time, ahead of doOperation.
        File f = new File(repositoryLocation);
        if (!f.exists())
        {
            f.mkdirs();
        }
        // Null options, a missing key or any value other than "true" (ignoring case) leave the
        // flag false.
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
        boolean error = false;
        this.connectionProvider = connectionProvider;

        // The three subtasks match the three steps below: 0 for catalog removal, 1 for the new
        // repository, 2 for the database.
        progressTracker.setSubtasks(3);

        //
        //  Put the server in standby.  The original state is restored on
        //  completion.
        //
        DatastoreManager.ServerState origServerState = DatastoreManager.getInstance().getServerState();
        if (origServerState != DatastoreManager.ServerState.standby)
        {
            DatastoreManager.getInstance().setServerState(DatastoreManager.ServerState.standby);
        }
        
        try
        {
            //
            //  Get a reference to the repository for subsequent error recovery.
            //  Once the repository is empty, its file system folder will be
            //  deleted.
            //
            RepositoryIF origRepository = null;
            RepositoryInfo origRepositoryInfo = null;
            RepositoryInfo[] repInfo = RepositoryFactoryOutlet.getAllRepositories();
            // With no existing repository both references stay null; subtask 0 then only
            // completes, and the later cleanup skips emptying an old repository.
            if (repInfo.length > 0)
            {
                origRepositoryInfo = repInfo[0];
                origRepository = RepositoryFactoryOutlet.getRepositoryInstance(origRepositoryInfo);
                if (null == origRepository)
                { 
                    DatastoreManager.getInstance().setCompletedInError("Unable to retrieve instance of the repository");
                    error = true;
                    return;
                }
            }
            ProgressTracker pt0 = progressTracker.getSubtask(0);
            //
            //  Remove the repository from the catalog.
            //
            if (null != origRepository)
            {
                // The old repository is only taken out of the catalog here; its contents stay
                // until the new one is in place, so the error path can add it back.
                RepositoryFactoryOutlet.deleteRepositoryInstance(origRepositoryInfo);
            }
            pt0.complete();
            //
            //  Create and empty the new repository, then empty the database.
            //
            String origVaultLocation = null;
            try
            {
                // The previous vault location is saved before switching, because both the recovery
                // and the cleanup in the finally block depend on it.
                origVaultLocation = Vault.getVaultLocation();
                Vault.setVaultLocation(repositoryLocation);
                Vault newVault = new Vault();
                try
                {
                    // The host is the local address with port 8080; any failure looking it up is
                    // swallowed and the vault is registered without this host value.
                    String hostname = InetAddress.getLocalHost().getHostAddress();
                    newVault.setHost(hostname + ":" + "8080");
                }
                catch (Exception e)
                {
                }
                RepositoryIF newRepository = newVault;
                // The new repository is registered under the default vault info from
                // RepositoryInfoFixtures.
                RepositoryInfo newRepositoryInfo = RepositoryInfoFixtures.defaultVault();
                RepositoryFactoryOutlet.addRepositoryInstance(newRepositoryInfo, newRepository);
                ProgressTracker pt1 = progressTracker.getSubtask(1);
                // empty() reports failure by returning false; the return still passes through both
                // finally blocks, so the old repository is re-registered and the server state is
                // handled.
                if (!newRepository.empty())
                {
                    DatastoreManager.getInstance().setCompletedInError("Unable to empty new repository");
                    error = true;
                    return;
                }
                pt1.complete();
                //
                //  Empty the database.
                //
                ProgressTracker pt2 = progressTracker.getSubtask(2);
                // Runs only after the new repository was emptied; an exception here also counts as
                // an error and triggers the catalog recovery.
                emptyDatabase(true);
                pt2.complete();
            }
            catch (Exception e)
            {
                error = true;
                // Setting error before rethrowing lets the inner finally choose recovery; the
                // outer catch then reports the message.
                throw e;
            }
            finally
            {
                // Recovery puts back only the vault location and the old catalog entry; nothing
                // here undoes an emptied database.
                if (error)
                {
                    //
                    //  Try to recover partially by restoring the previous
                    //  repository into the catalog.
                    //
                    Vault.setVaultLocation(origVaultLocation);
                    RepositoryFactoryOutlet.addRepositoryInstance(
                        origRepositoryInfo, origRepository);
                }
                else
                {
                    File origLocation = new File(origVaultLocation);
                    File newLocation = new File(repositoryLocation);
                    // Cleanup runs only when the two path names differ; with the same location the
                    // new vault reuses the folder and nothing is deleted.
                    if (origLocation.compareTo(newLocation) != 0)
                    {
                        //
                        //  Empty the original repository
                        //
                        if (null != origRepository)
                        {
                            origRepository.empty();
                        }
                        //
                        //  Delete the folder
                        //
                        File origVaultRoot = new File(origVaultLocation);
                        // File.delete removes a directory only when it is empty and returns false
                        // otherwise, so the folder goes only if emptying left nothing in it.
                        origVaultRoot.delete();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Some exceptions carry no message, so toString is used to still give a readable
            // reason.
            DatastoreManager.getInstance().setCompletedInError(
                e.getMessage() == null ? e.toString() : e.getMessage());
            error = true;
            return;
        }
        finally
        {
            // Same rule as the backup operation: only a failure with the option set keeps the
            // server in standby.
            if (!error || !optionStayInQuiescentMode)
            {
                DatastoreManager.getInstance().setServerState(origServerState);
            }
        }
    }
}
