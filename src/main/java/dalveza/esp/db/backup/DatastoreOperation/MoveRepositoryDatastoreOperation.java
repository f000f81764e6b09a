/*
 * Moves the file repository to a new directory as a datastore operation. The constructor resolves
 * the target path and a stay-in-quiescent-mode flag from attribute arrays. doOperation puts the
 * server in standby, checks the target against the current vault and detaches the first registered
 * repository. It then registers a new Vault at the target and copies every file across, tracking
 * progress and checking for cancellation. On success the old repository is emptied and its
 * directory removed; on failure the new one is torn down and the original location and repository
 * are restored.
 */
package dalveza.esp.db.backup.DatastoreOperation;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.ProgressTracker;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.dto.fixtures.RepositoryInfoFixtures;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Set;

public class MoveRepositoryDatastoreOperation extends DatastoreOperation {
    String repositoryLocation = null;
    boolean optionStayInQuiescentMode = false;

    public MoveRepositoryDatastoreOperation(PersistorIF persistor,
                                            Attribute[] repositorySpec,
                                            Attribute[] options) {
        super(persistor);

        if (null != repositorySpec) {
            repositoryLocation = getAttributeValueByKey(repositorySpec, "esp.repository.directory");
        }

        // Relative locations are resolved against the server's data directory.
        if (null == repositoryLocation || 0 == repositoryLocation.length()) {
            PreferencesManager pm = new PreferencesManager();
            repositoryLocation = pm.getDefaultPreference("server.home") + "/data/vault";
        } else {
            if (!new File(repositoryLocation).isAbsolute()) {
                PreferencesManager pm = new PreferencesManager();
                repositoryLocation = pm.getDefaultPreference("server.home") + "/data/" +
                        repositoryLocation;
            }
        }

        // parseBoolean treats a missing key (null) and any text other than true, in any case, as
        // false.
        if (null != options) {
            optionStayInQuiescentMode =
                Boolean.parseBoolean(getAttributeValueByKey(options, "esp.option.backup.stayinquiescentmode"));
        }
    }

    @Override
    protected void doOperation(ConnectionProviderIF connectionProvider,
                               ProgressTracker progressTracker) {
        boolean error = false;
        // Stored in the inherited field so base-class helpers such as emptyDatabase can reach the
        // connection.
        this.connectionProvider = connectionProvider;

        AdminLog.logMoveRepositoryStarted();

        // Put the server into standby while the repository is being moved.
        DatastoreManager.ServerState origServerState = DatastoreManager.getInstance().getServerState();
        if (origServerState != DatastoreManager.ServerState.standby) {
            DatastoreManager.getInstance().setServerState(DatastoreManager.ServerState.standby);
        }

        try {
            RepositoryIF origRepository = null;
            RepositoryInfo origRepositoryInfo = null;
            String origVaultLocation = null;
            RepositoryInfo[] repInfo = RepositoryFactoryOutlet.getAllRepositories();

            // Validate the new location against the current repository, then detach the current one.
            if (repInfo.length > 0) {
                // Only the first registered repository is moved.
                origRepositoryInfo = repInfo[0];
                origRepository = RepositoryFactoryOutlet.getRepositoryInstance(origRepositoryInfo);
                // Early returns here still pass through the outer finally with error set, so the
                // quiescent option can keep the server in standby even though nothing was moved.
                if (null == origRepository) {
                    DatastoreManager.getInstance().setCompletedInError("Unable to retrieve instance of the repository");
                    error = true;
                    return;
                }

                origVaultLocation = Vault.getVaultLocation();
                File origLocation = new File(origVaultLocation);
                File newLocation = new File(repositoryLocation);

                // File.compareTo compares abstract path names, not resolved directories, so two
                // spellings of one directory are not caught here.
                if (origLocation.compareTo(newLocation) == 0) {
                    DatastoreManager.getInstance().setCompletedInError("New repository" +
                            " location is identical to the old repository location - move operation " +
                            "cancelled");
                    error = true;
                    return;
                }

                // The separator is appended before the prefix test. With an old vault at
                // /srv/vault, a target of /srv/vault/sub is rejected while /srv/vault2 is allowed.
                // Both sides are lowercased, so the test ignores case.
                String prefix = null;
                if (origVaultLocation.endsWith(File.separator)) {
                    prefix = origVaultLocation.toLowerCase();
                } else {
                    prefix = origVaultLocation.toLowerCase() + File.separator;
                }
                if (repositoryLocation.toLowerCase().startsWith(prefix)) {
                    DatastoreManager.getInstance().setCompletedInError("New repository location is a subdirectory of the old repository location - move operation cancelled");
                    error = true;
                    return;
                }

                // Deregistered only after every check passes; the outer finally adds it back if
                // anything below fails.
                RepositoryFactoryOutlet.deleteRepositoryInstance(origRepositoryInfo);
            } else {
                DatastoreManager.getInstance().setCompletedInError("No repository is available to move - move operation cancelled");
                error = true;
                return;
            }

            try {
                // The shared vault location is switched before the new Vault is created; on
                // failure the outer finally sets it back to origVaultLocation.
                Vault.setVaultLocation(repositoryLocation);
                Vault newVault = new Vault();
                try {
                    // If the local address cannot be resolved, the error is ignored, the host is
                    // left unset and the move continues.
                    String hostname = InetAddress.getLocalHost().getHostAddress();
                    newVault.setHost(hostname + ":" + "8080");
                } catch (Exception e) {
                }

                RepositoryIF newRepository = newVault;
                RepositoryInfo newRepositoryInfo = RepositoryInfoFixtures.defaultVault();
                RepositoryFactoryOutlet.addRepositoryInstance(newRepositoryInfo, newRepository);

                try {
                    Set<String> origRepositoryFuids = origRepository.enumerateFuids(false);
                    if (0 != origRepositoryFuids.size()) {
                        // One progress step per file; an empty repository goes straight to
                        // complete.
                        progressTracker.setSteps(origRepositoryFuids.size());
                        for (String fuid : origRepositoryFuids) {
                            InputStream is = origRepository.getFile(fuid);
                            try {
                                newRepository.addFile(fuid, false, is);
                            } finally {
                                is.close();
                            }
                            progressTracker.step();
                            // Checked after each file, so a cancel request takes effect only once
                            // the current file is copied; the exception it throws triggers both
                            // rollback blocks.
                            checkIfCancelled();
                        }
                    }
                    progressTracker.complete();
                } catch (Exception e) {
                    error = true;
                    throw e;
                } finally {
                    // On error the new repository is deregistered and emptied and its root
                    // removed. File.delete removes only an empty directory, so any leftover
                    // content keeps it in place.
                    if (error) {
                        RepositoryFactoryOutlet.deleteRepositoryInstance(newRepositoryInfo);
                        newRepository.empty();
                        File newVaultRoot = new File(repositoryLocation);
                        newVaultRoot.delete();
                    }
                }
            } catch (Exception e) {
                error = true;
                throw e;
            } finally {
                if (error) {
                    Vault.setVaultLocation(origVaultLocation);
                    RepositoryFactoryOutlet.addRepositoryInstance(origRepositoryInfo, origRepository);
                } else {
                    // The old files are discarded only after every copy has finished; a failed
                    // directory delete is logged but does not fail the move.
                    origRepository.empty();
                    File origVaultRoot = new File(origVaultLocation);
                    if (!origVaultRoot.delete()) {
                        CoreServiceLog.error("moveRepository operation failed to cleanup the " +
                                "directory: " + origVaultRoot.getAbsolutePath());
                        AdminLog.logMoveRepositoryCleanupFailed(origVaultRoot.getAbsolutePath());
                    }
                }
            }
        } catch (DatastoreOperationCancelledException e) {
            // Cancellation is reported separately from other failures, which record the exception
            // message as the error.
            DatastoreManager.getInstance().setCancelled();
            error = true;
            return;
        } catch (Exception e) {
            DatastoreManager.getInstance().setCompletedInError(e.getMessage());
            error = true;
            return;
        } finally {
            // Set the server to its original state.
            if (!error || !optionStayInQuiescentMode) {
                DatastoreManager.getInstance().setServerState(origServerState);
            }
        }

        // Reached only when the move succeeded; every failure path returns before this line.
        AdminLog.logMoveRepository(null);
    }
}
