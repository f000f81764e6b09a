/*
 * Restores the datastore and its file repository from a backup archive. The constructor resolves
 * the backup directory, the file name, the target vault directory and the quiescent option,
 * falling back to preferences where values are missing. doOperation then switches the server to
 * standby, validates the archive, saves the current repository to a temporary archive, and points
 * the vault at the target directory before emptying it and the database and restoring both from
 * the archive. The shared error flag decides what the nested finally blocks do: roll back to the
 * temporary archive on failure, or on success delete it, renew the datastore id and flag identity
 * mappings for resync. Caches are then invalidated, the post-restore hook runs only after success,
 * and the server state is chosen last.
 */
package dalveza.esp.db.backup.DatastoreOperation;

import dalveza.esp.core.archive.BackupRestoreHandlerIF;
import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.DirectorySyncJob;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.ProgressTracker;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.backup.BackupFile;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.dto.fixtures.RepositoryInfoFixtures;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.util.UUID;

import java.io.File;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Set;

public class RestoreDatastoreOperation extends DatastoreOperation
    {
    /**
     * Preference "backup.dir"; it is the fallback for backupLocation and also the directory where
     * doOperation writes the temporary safety archive "Backup.tmp.tar".
     */
    String defaultBackupLocation = null;
    String backupLocation = null;
    String backupFile = null;
    String repositoryLocation = null;
    /**
     * Stays false unless options supply a value that Boolean.parseBoolean reads as true; it
     * matters only when the operation ends with an error, where it keeps the server in standby.
     */
    boolean optionStayInQuiescentMode = false;
    /**
     * Stays null when the lookup throws; doOperation then skips the post-restore hook.
     */
    BackupRestoreHandlerIF backupRestoreHandler;

    /**
     * Only resolves settings; nothing is read or changed until doOperation runs. repositorySpec
     * and options may be null, and then their defaults apply.
     */
    public RestoreDatastoreOperation(PersistorIF persistor, Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options)
        {
        super(persistor);

        PreferencesManager pm = new PreferencesManager();
        defaultBackupLocation = pm.getDefaultPreference("backup.dir");

        backupLocation = this.getAttributeValueByKey(backupSpec, "esp.backup.location");
        // A missing or zero-length location falls back to the "backup.dir" preference.
        if (null == backupLocation || 0 == backupLocation.length())
            backupLocation = defaultBackupLocation;

        backupFile = this.getAttributeValueByKey(backupSpec, "esp.backup.filename");
        // Without an explicit name, BackupFile builds the file name itself.
        if (null == backupFile || 0 == backupFile.length())
            backupFile = BackupFile.buildFileName();

        if (null != repositorySpec)
            {
            repositoryLocation = this.getAttributeValueByKey(repositorySpec, "esp.repository.directory");
            }

        // Fallback chain for the target vault directory: the explicit "esp.repository.directory",
        // then "vault.home", then server.home plus "/data/vault" (server.home "/opt/esp" gives
        // "/opt/esp/data/vault").
        if (null == repositoryLocation || 0 == repositoryLocation.length())
            {
            repositoryLocation = pm.getDefaultPreference("vault.home");
            if (null == repositoryLocation || 0 == repositoryLocation.length())
                {
                repositoryLocation = pm.getDefaultPreference("server.home") + "/data/vault";
                }
            }
        if (null != options)
        	{
        	// parseBoolean ignores case and returns false for null or any text other than "true".
        	optionStayInQuiescentMode = Boolean.parseBoolean(this.getAttributeValueByKey(options, "esp.option.backup.stayinquiescentmode"));
        	}
        try
        	{
        	backupRestoreHandler = (BackupRestoreHandlerIF)ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.BACKUP_RESTORE_HANDLER);
        	}
        catch(Exception e)
        	{
        	}
        }

    /**
     * Reports its outcome through DatastoreManager (setCancelled, setCompletedInError) rather than
     * by throwing. Every early return still passes through the outer finally, which picks the
     * server state. Progress uses subtasks 0-4, extended to 0-6 when a rollback runs.
     */
    protected void doOperation(ConnectionProviderIF connectionProvider, ProgressTracker progressTracker)
        {
        CoreServiceLog.debug("Restoring file: " + backupFile);
        boolean error = false;
        this.connectionProvider = connectionProvider;
        boolean identityServiceRestored = false;
        // Captured before the switch to standby so the outer finally can restore it.
        DatastoreManager.ServerState origServerState = DatastoreManager.getInstance().getServerState();
        try
            {
            if(origServerState != DatastoreManager.ServerState.standby)
            	DatastoreManager.getInstance().setServerState(DatastoreManager.ServerState.standby);

            // Five subtasks: validate, temporary backup, empty the new vault, empty the database,
            // restore.
            progressTracker.setSubtasks(5);
            AdminLog.logDatastoreRestoreStarted();

            // Step 1. Validate the backup file exists and is valid...
            BackupFile bf = null;
            try
                {
                // If the archive cannot be opened, the function returns with error set; the outer
                // finally then skips the post-restore hook and leaves standby only when the
                // quiescent option is set.
                bf = new BackupFile(backupLocation, backupFile, this);
                }
            catch (DatastoreOperationFailedException e)
                {
                DatastoreManager.getInstance().setCompletedInError(e.getMessage());
                error = true;
                return;
                }

            try
                {
                ProgressTracker pt = progressTracker.getSubtask(0);
                // Validation runs before any current data is touched, so a bad archive leaves the
                // datastore and the repository as they were.
                bf.validate(this.connectionProvider, persistor.getTransactionIF(), pt);
                pt.complete();
                }
            catch (DatastoreOperationCancelledException e)
                {
                DatastoreManager.getInstance().setCancelled();
                return;
                }
            catch (DatastoreOperationFailedException e)
                {
                DatastoreManager.getInstance().setCompletedInError("Backup file is not a valid format: " + e.getMessage());
                error = true;
                return;
                }
            catch (Exception e)
                {
                CoreServiceLog.error("Unexpected data store exception:", e);
                DatastoreManager.getInstance().setCompletedInError("Unexpected exception: " + e.getMessage());
                error = true;
                return;
                }

            // Step 2. Back up the current repository to a temporary file
            boolean performedBackup = false;
            RepositoryIF origRepository = null;
            RepositoryInfo origRepositoryInfo = null;
            BackupFile bfTemp = null;
            // Only the first registered repository is saved and replaced; with none registered,
            // origRepository stays null and no temporary backup is made.
            RepositoryInfo[] repInfo = RepositoryFactoryOutlet.getAllRepositories();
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
            ProgressTracker pt1 = progressTracker.getSubtask(1);
            if (null != origRepository)
                {
                // The safety copy always goes to the default backup directory under a fixed name,
                // whatever backupLocation is.
                bfTemp = new BackupFile(defaultBackupLocation, "Backup.tmp.tar", this);
                bfTemp.backup(origRepository, this.connectionProvider, persistor.getTransactionIF(), pt1);
                performedBackup = true;

                // Deregistered so the new vault can take its place; the object is kept in
                // origRepository so it can be re-registered on failure.
                RepositoryFactoryOutlet.deleteRepositoryInstance(origRepositoryInfo);
                }
            pt1.complete();

            // Under general conditions, once we get to this point we will delete bfTemp (success or failure)

            // Step 3. Now we're committed to restoring the old backup
            String origVaultLocation = null;

            try
                {
                // Create a new vault ---------------------------
                origVaultLocation = Vault.getVaultLocation();
                // Set before constructing the Vault so that the global location already names
                // repositoryLocation when the new vault is created.
                Vault.setVaultLocation(repositoryLocation);
                Vault newVault = new Vault();
                try
                	{
                	String hostname = InetAddress.getLocalHost().getHostAddress();
	                newVault.setHost(hostname + ":" + "8080");
                	}
                catch(Exception e)
                	{
                	}
                RepositoryIF newRepository = newVault;
                RepositoryInfo newRepositoryInfo = RepositoryInfoFixtures.defaultVault();
                RepositoryFactoryOutlet.addRepositoryInstance(newRepositoryInfo, newRepository);
                try
                    {
                    // Make sure it's empty
                    ProgressTracker pt2 = progressTracker.getSubtask(2);
                    // A false result from empty() ends the restore as an error, and the finally
                    // blocks below undo the setup.
                    if (!newRepository.empty())
                        {
                        DatastoreManager.getInstance().setCompletedInError("Unable to empty new repository");
                        error = true;
                        return;
                        }
                    pt2.complete();

                    // Empty the existing database
                    ProgressTracker pt3 = progressTracker.getSubtask(3);
                    emptyDatabase(false);
                    pt3.complete();

                    // Restore the database and repository
                    ProgressTracker pt4 = progressTracker.getSubtask(4);
                    // Fills the new vault and the emptied database from the archive validated in
                    // step 1.
                    bf.restore(newRepository, this.connectionProvider, persistor.getTransactionIF(), pt4);
                    pt4.complete();
                    }
                catch (Exception e)
                    {
                    // The flag is set before rethrowing so both enclosing finally blocks take the
                    // failure path.
                    error = true;
                    throw e;
                    }
                finally
                    {
                    // If there was a problem, drop the new vault
                    if (error)
                        {
                        // Deregistered so that the original repository can be registered again in
                        // step 4.
                        RepositoryFactoryOutlet.deleteRepositoryInstance(newRepositoryInfo);
                        }
                    }

                // At this point, assuming no errors, the new repository is in place
                // If it was just moved, we will delete the old location - otherwise we are already done
                }
            catch (Exception e)
                {
                error = true;
                // The rethrown exception reaches the outer catch blocks, which record the failure,
                // unless the finally below returns first.
                throw e;
                }
            // Ensure all activities need to clean up old vault resource are accomplished
            finally
                {
                // Step 4. Error-handling logic - restore to our original state
                if (error)
                    {
                    // Start by restore the old vault object
                    Vault.setVaultLocation(origVaultLocation);
                    // Re-registers the original repository; if none existed, both values are null.
                    RepositoryFactoryOutlet.addRepositoryInstance(origRepositoryInfo, origRepository);

                    // A rollback to the previous contents is possible only when step 2 wrote the
                    // temporary archive.
                    if (performedBackup)
                        {
                        try
                            {
                            // Cancellation is blocked so that the rollback, once started, runs to
                            // completion; the finally re-enables it even if the rollback throws.
                            DatastoreManager.getInstance().disallowCancellation();
                            try
                                {
                                // Raised to seven so the two rollback steps get indices 5 and 6
                                // after the original five.
                                progressTracker.setSubtasks(7);

                                // Now restore the old backup
                                // Empty the datastore
                                ProgressTracker pt5 = progressTracker.getSubtask(5);
                                emptyDatabase(false);
                                pt5.complete();

                                ProgressTracker pt6 = progressTracker.getSubtask(6);
                                bfTemp.restore(origRepository, this.connectionProvider, persistor.getTransactionIF(), pt6);
                                pt6.complete();

                                // Delete the temporary file
                                {
                                // The temporary archive is deleted only after the rollback restore
                                // succeeds; if that restore throws, the file stays on disk.
                                String filePath = bfTemp.getDirName() + File.separator + bfTemp.getFileName();
                                File file = new File(filePath);
                                file.delete();
                                }
                                }
                            finally
                                {
                                DatastoreManager.getInstance().allowCancellation();
                                }
                            }
                        catch (Exception e)
                            {
                            // Because this return sits in a finally, it discards the exception
                            // being propagated, so this message, not the outer catch's, is the
                            // reported failure.
                            DatastoreManager.getInstance().setCompletedInError("CATASTROPHIC ERROR: Unable to restore original contents of repository after error" + e.getMessage());
                            error = true;
                            return;
                            }
                        }
                    }
                // Case 2: We've completed the restore.  Now just clean up and leave.
                else
                    {
                    // Remove the temp file.
                    if (null != bfTemp)
                    {
                    // On success the safety archive is no longer needed.
                    String filePath = bfTemp.getDirName() + File.separator + bfTemp.getFileName();
                    File file = new File(filePath);
                    file.delete();
                    }

                    File origLocation = new File(origVaultLocation);
                    File newLocation = new File(repositoryLocation);
                    // Cleanup happens only when an original repository existed and the restore
                    // went to a different directory; with the same path, the restore has already
                    // replaced its contents.
                    if (null != origRepository && origLocation.compareTo(newLocation) != 0)
                        {
                        // Empty out the files from the old vault location.
                        origRepository.empty();

                        // Delete the root-level directory from the old vault location.
                        File origVaultRoot = new File(origVaultLocation);
                        // File.delete removes only an empty directory and returns false otherwise;
                        // the result is ignored here.
                        origVaultRoot.delete();
                        }

                    // The datastore id and the identity-mapping flags change in one transaction,
                    // committed only if every step finishes.
                    persistor.getTransactionIF().beginTransaction();
                    boolean commit = false;
                    Credentials creds = Credentials.getAdministratorCreds();
                    try
                    	{
                    	// Remove the esp.datastore-id entity from the database.
						Set<Entity> datastoreIdSet = persistor.getCommonQueriesIF().getEntitiesForDefname("esp.datastore-id", null, creds);
						// Only the first id entity is handled: it is deleted and created again
						// under a new UUID, so the restored datastore gets an id different from
						// the one in the archive.
						if(datastoreIdSet.size() != 0)
							{
							Entity datastoreIdEntity = datastoreIdSet.iterator().next();
							persistor.getCrudIF().deleteEntity("esp.datastore-id", datastoreIdEntity.getGUID(), creds);
							// Generate a new esp.datastore-id.
							datastoreIdEntity.setGUID(new UUID().toString());
							persistor.getCrudIF().createEntity(datastoreIdEntity, creds);
							}
						
						// Update the ldap information so the backend knows it needs to sync with the directory.
						IdentityServiceDescription idsvc = persistor.getCrudIF().readIdentityService(creds);
						// An identity service counts as configured only when its hostname is
						// non-null and non-empty.
						if(null != idsvc && null != idsvc.getHostname() && idsvc.getHostname().length() > 0)
				    		{
				    		// Force the server to stay in quiescent mode.
				    		optionStayInQuiescentMode = true;

				    		// Makes the final block hand the original server state to
				    		// DirectorySyncJob instead of restoring it at once.
				    		identityServiceRestored = true;
				    		// Go through all the Identity Mappings and mark them as dirty
				    		Collection<IdentityMapping> mappings = persistor.getCrudIF().readIdentityMappingsForService(idsvc.getUuid(), creds);
				    		for(IdentityMapping mapping : mappings)
				    			{
				    			// Only mappings not yet dirty are written, so already-flagged
				    			// mappings cause no updates.
				    			if(!mapping.isDirty())
				    				{
				    				mapping.setDirty(true);
				    				persistor.getCrudIF().updateIdentityMapping(mapping, creds);
				    				}
				    			}
				    		}
						// Any exception above leaves commit false, so the finally rolls back and
						// the exception continues outward.
						commit = true;
                    	}
                    finally
                    	{
                    	if(commit)
                    		persistor.getTransactionIF().commitTransaction();
                    	else
                    		persistor.getTransactionIF().rollbackTransaction();
                    	}
                    }
					// Runs after both a successful restore and a successful rollback; only the
					// return after a failed rollback skips it.
					persistor.getTransactionIF().beginTransaction();
					{
					boolean commit = false;
					try
						{
		                // Invalidate all the entries in the cache
	                    CacheManagerFactory.getInstance().invalidateAll();
	                    ChangesManager.getInstance().invalidate();
	                    DbUtils.clearSecondLevelCache();

						commit = true;
						}
					finally
						{
						if(commit)
							persistor.getTransactionIF().commitTransaction();
						else
							persistor.getTransactionIF().rollbackTransaction();
						}
					}
                }
            }
        catch (DatastoreOperationCancelledException e)
            {
            error = true;
            DatastoreManager.getInstance().setCancelled();
            return;
            }
        catch (DatastoreOperationFailedException e)
            {
            error = true;
            DatastoreManager.getInstance().setCompletedInError("Error restoring backup" + e.getMessage());
            return;
            }
        catch (Exception e)
            {
            error = true;
            DatastoreManager.getInstance().setCompletedInError(e.getMessage(), e);
            return;
            }
		finally
           	{
           	// The post-restore hook runs only when no step set the error flag.
           	if (!error)
           		{
           		// start of transaction block which wraps the calls to the handlePostRestore method:
           		{
	    		persistor.getTransactionIF();
				boolean commit = false;
					try
		    			{
		    			persistor.getTransactionIF().beginTransaction();
							
						// The hook is skipped when the handler lookup in the constructor failed.
						if (null != backupRestoreHandler)
							backupRestoreHandler.handlePostRestore(persistor);
						
						// If we made it this far without an exception being thrown:
						commit = true;
		    			}
		    		catch (PersistenceException pe)
		    			{
		    			// Transaction failures here are only logged; the restore is not marked as
		    			// failed because of them.
		    			CoreServiceLog.error("Unable to begin transaction for handling the post restore operation.  " + this.getClass().getCanonicalName() + "  " + pe );
		    			}
		    		finally
		    			{
		    			if (commit)
		    				{
		    				try
			    				{
			    				persistor.getTransactionIF().commitTransaction();
			    				}
		    				catch (PersistenceException pe)
			    				{
			    				CoreServiceLog.error("Unable to commit transaction for handling the post restore operation.  " + this.getClass().getCanonicalName() + "  " + pe );
			    				}
		    				}
		    			else
		    				{
		    				try
			    				{
			    				persistor.getTransactionIF().rollbackTransaction();
			    				}
		    				catch (PersistenceException pe)
			    				{
			    				CoreServiceLog.error("Unable to rollback transaction for handling the post restore operation.  " + this.getClass().getCanonicalName() + "  " + pe );
			    				}
		    				}
		    			}
           		// end of transaction block which wraps the calls to the handlePostRestore method:
           		}
           		}
			// The server stays in standby only for a failed restore with the quiescent option set;
			// otherwise the code below decides.
			if(error && optionStayInQuiescentMode)
				{
				// Leave the server in standby mode.
				}
			else
				{
				// Revert back to the server state prior to the start of the restore operation.
		   		if(!identityServiceRestored)
		   			{
		   			DatastoreManager.getInstance().setServerState(origServerState);
		   			}
		   		else
		   			{
		   			CoreServiceLog.info("Leaving server in standby mode for initial directory-service synchronization.");
		   			DirectorySyncJob.setRestoreStateAfterSync(origServerState);
		   			}
				}
           	}
        // Reached only when the try block finishes without returning, which is the successful
        // path; each early return ends the method once the finally completes.
        AdminLog.logDatastoreRestore();
        }
    }
