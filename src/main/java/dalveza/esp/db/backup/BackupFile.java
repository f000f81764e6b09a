package dalveza.esp.db.backup;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.db.persistor.DatastoreIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.ProgressTracker;
import dalveza.esp.db.backup.DatastoreOperation.DatastoreOperation;
import dalveza.esp.db.backup.converter.Convert;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.db.engine.DBEngineFactory;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.db.util.SqlResourceIF;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.properties.PropertiesManager;
import dalveza.esp.util.DirectoryTrimmer;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.UUID;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * A class used to validate and restore backups, and also to perform the backup operation.
 */
public class BackupFile
{
	// Used to access header info from the various manifests
	private static final String MANIFEST_MANIFEST_VERSION			 		= "Manifest-Version";

	private static final String MANIFEST_BACKUP_VERSION						= "Backup-Version";

	private static final String MANIFEST_SERVER_VERSION						= "Server-Version";

	private static final String MANIFEST_BACKUP_GUID						= "Backup-GUID";

	private static final String MANIFEST_BACKUP_DATE						= "Backup-Date";

	private static final String MANIFEST_CHECKSUM_ALGORITHM					= "Checksum-Algorithm";

	private static final String MANIFEST_DATABASE_CHECKSUM					= "Database-Checksum";

	private static final String MANIFEST_REPOSITORY_CHECKSUM				= "Repository-Checksum";

	private static final String MANIFEST_DATABASE_BACKUP_VERSION			= "Database-Backup-Version";

	private static final String MANIFEST_DATABASE_ENGINE					= "Database-Engine";

	private static final String MANIFEST_REPOSITORY_BACKUP_VERSION			= "Repository-Backup-Version";

	private static final String MANIFEST_REPOSITORY_TYPE					= "Repository-Type";

	// The only manifest version we currently support
	private static final String MANIFEST_VERSION_1_0	 					= "1.0";

	// The only backup version we currently support
	private static final String MANIFEST_BACKUP_VERSION_1_0					= "1.0";

	// If the server version is missing, we assume it is this version
	private static final String MANIFEST_SERVER_VERSION_1_0					= "1.0";

	// The only database backup version we currently support
	private static final String MANIFEST_DATABASE_BACKUP_VERSION_1_0		= "1.0";

	// The only repository backup version we currently support
	private static final String MANIFEST_REPOSITORY_BACKUP_VERSION_1_0		= "1.0";

	// The only checksum algorithm we support right now
	private static final String MANIFEST_CHECKSUM_ALGORITHM_ADLER32			= "Adler32";

	// If the checksum is marked with this, we do not enforce the checksum
	private static final String DO_NOT_CHECK_CHECKSUM						= "NoCheck";

	// The named pattern for a backup file (unqualified by any path)
	private static final String BACKUPFILE_PATTERN                          = "\\p{Digit}+_\\p{Digit}+_\\p{Digit}+T\\p{Digit}+_\\p{Digit}+_\\p{Digit}+_\\p{Digit}+Z.tar";

	// Used in dealing with tar entries - 1024 is minimum block length for the manifest files
	private static final long TAR_ENTRY_MANIFEST_LENGTH						= 1024;

	// How big a tar entry block size we will write if the file being stored would enter a new block
	private static final long	TAR_ENTRY_BLOCK_LENGTH						= 512;

	// How big a header we will write if the file being stored would enter a new block
	private static final long	TAR_ENTRY_HEADER_LENGTH						= 512;

	// The maximum usable length of a single tar entry - how large a file we can actually save
	private static final long	TAR_ENTRY_MAX_FILE_LENGTH					= 2147483135L;

	// The directory name
	private String				dirName;

	// The filename
	private String				fileName;

	// Used to check whether this operation has been cancelled
	private DatastoreOperation	datastoreOperation;

	// The progress tracker
    private ProgressTracker progressTracker;

	// Header info from the various manifests
	private String				backupVersion								= null;

	private String				serverVersion								= null;

	private String				backupGuid									= null;

	private String				checksumAlgorithm							= null;

	private Long				databaseChecksum							= null;

	private Long				repositoryChecksum							= null;

	private String				databaseBackupVersion						= null;

	private String				repositoryBackupVersion						= null;

	// A list of our tables
	private List<DatastoreIF.MungedTableDescriptor> tableList;

	// The repository to which we will restore the data
	private RepositoryIF		repository									= null;

    /**
	 * Create an instance of this backup file class for the specified file.
	 *
	 * @param dirName    Directory name represented by this BackupFile object.
	 * @param fileName    File name represented by this BackupFile object.
	 * @param datastoreOperation	Our operation object - will be null if we are creating a
	 * 	backup
     */
	public BackupFile(String dirName, String fileName, DatastoreOperation datastoreOperation) throws DatastoreOperationFailedException
    {
		// Only the names are stored here. The file is not touched until read() or backup() runs.
		if (null == dirName) {
			throw new IllegalArgumentException("dirName parameter cannot be null");
		}
		if (null == fileName) {
			throw new IllegalArgumentException("fileName parameter cannot be null");
		}
        this.dirName = dirName;
        this.fileName = fileName;
		this.datastoreOperation = datastoreOperation;
    }

	/**
	 * Get the dirname that we were created with.
	 *
	 * @return The dirName.
	 */
	public String getDirName()
	{
		return dirName;
	}

	/**
	 * Get the filename that we were created with.
	 *
	 * @return The fileName.
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Validate the backup file specified by the data passed when we were constructed.
	 *
	 * @param connectionProvider	the ConnectionProviderIF for this Datastore.
	 * @param transactionProvider	the TransactionIF for this Datastore.
     * @param progressTracker 		the ProgressTracker.
	 */
	public void validate(ConnectionProviderIF connectionProvider, TransactionIF transactionProvider, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
        // Set up the progress tracker
        this.progressTracker = progressTracker;
        // A null tracker is replaced so the code below can call it without null checks; restore
        // and backup do the same.
        if (null == this.progressTracker)
            this.progressTracker = new ProgressTracker();
        // Read the file with validation turned on (but no restore functionality)
		read(true, connectionProvider, transactionProvider, this.progressTracker);
    }

	/**
	 * Restore the backup file specified by the data passed when we were constructed, using
	 * the specified repository interface to restore the repository files.
	 *
	 * @param repository	the RepositoryIF for this Datastore.
	 * @param connectionProvider	the ConnectionProviderIF for this Datastore.
	 * @param transactionProvider	the TransactionIF for this Datastore.
     * @param progressTracker 		the ProgressTracker.
	 */
	public void restore(RepositoryIF repository, ConnectionProviderIF connectionProvider, TransactionIF transactionProvider, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
        // Set up the progress tracker
        this.progressTracker = progressTracker;
        if (null == this.progressTracker)
            this.progressTracker = new ProgressTracker();
		// Save the reference to the repository
		this.repository = repository;
		// Read the file with no validation turned on (meaning perform restore functionality)
		read(false, connectionProvider, transactionProvider, this.progressTracker);
    }

	/**
	 * Read the backup file specified by the data passed when we were constructed.
	 *
	 * @param validateOnly	indicates the desired behavior; if true, only check that the
	 * 	file can be processed; if false perform the requested restore action.
	 * @param connectionProvider	the ConnectionProviderIF for this Datastore.
	 * @param transactionProvider	the TransactionIF for this Datastore.
     * @param progressTracker 		the ProgressTracker.
	 */
	public void read(boolean validateOnly, ConnectionProviderIF connectionProvider, TransactionIF transactionProvider, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
	 	 // Set up progress bar
        progressTracker.setSubtasks(2);

		// Instantiate the File object
        File file = new File(dirName, fileName);
        // The catch of FileNotFoundException below still covers a file that disappears between
        // this check and the open.
        if (!file.exists())
		{
            throw new DatastoreOperationFailedException("Backup file '" + file.getAbsolutePath() + "' does not exist.");
		}
        if (!file.canRead())
		{
            throw new DatastoreOperationFailedException("Backup file '" + file.getAbsolutePath() + "' exists but cannot be read.");
		}

		TarArchiveInputStream tis = null;

		// The TarArchiveInputStream will take ownership of the passed in stream and will
		// close it when *it* is closed
		try
		{
			// tis owns the FileInputStream, so closing tis in the finally closes the file as well.
			tis = new TarArchiveInputStream(new FileInputStream(file));
			// Read the backup file
			// Read the manifest first
			TarArchiveEntry manifestEntry = null;
			try
			{
				manifestEntry = getTarArchiveEntryByName(tis, "Manifest.mf");
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("Exception attempting to locate main Manifest.mf file.", e);
			}
			if (null == manifestEntry)
			{
				throw new DatastoreOperationFailedException("Unable to locate main Manifest.mf file.");
			}
			// This will close the NonClosingInputStream wrapper, not the underlying stream,
			// and then the Manifest.Manifest constructor will attempt to call close() (but
			// will actually call it on the NonClosingInputStream)
			readMainManifest(new NonClosingInputStream(tis));
			checkIfCancelled();
			// readMainManifest has already set backupVersion, serverVersion, backupGuid,
			// checksumAlgorithm and the expected checksums. Everything below depends on them,
			// including getChecksumClass.
			if (backupVersion.equals(MANIFEST_BACKUP_VERSION_1_0))
			{
				// Read the database portion next
				TarArchiveEntry databaseEntry = null;
				try
				{
					databaseEntry = getTarArchiveEntryByName(tis, "database.tar.gz");
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Exception attempting to locate database.tar.gz file.", e);
				}
				if (null == databaseEntry)
				{
					throw new DatastoreOperationFailedException("Unable to locate database.tar.gz file.");
				}
				checkIfCancelled();
				// Subtask 0 is the database chunk and subtask 1 the first repository tar, from the
				// setSubtasks(2) above.
				ProgressTracker pt0 = progressTracker.getSubtask(0);
				// This will close the NonClosingInputStream wrapper, not the underlying stream,
				// and then the wrapped TarArchiveInputStream handler will attempt to call close()
				// (but will actually call it on the NonClosingInputStream)
				readDatabaseChunk(new NonClosingInputStream(tis), validateOnly, connectionProvider, transactionProvider, pt0);
				pt0.complete();
				checkIfCancelled();

				boolean ignoreChecksum = true;
				long firstChecksum = 0L;
				// Get a Checksum object for our checksum algorithm
				Checksum checksummer = getChecksumClass();

				// Count 0 maps to "repository.tar", count 1 to "repository2.tar", and so on,
				// matching the names backup() writes. Reading stops at the first name not found,
				// so any gap ends the restore there.
				for (int repositoryCount = 0; ; ++repositoryCount)
				{
					String repositoryTarName = null;
					if (0 == repositoryCount)
					{
						repositoryTarName = "repository.tar";
					}
					else
					{
						repositoryTarName = "repository" + (repositoryCount + 1) + ".tar";
					}

					// Read the repository portion next
					TarArchiveEntry repositoryEntry = null;
					try
					{
						repositoryEntry = getTarArchiveEntryByName(tis, repositoryTarName);
					}
					catch (IOException e)
					{
						throw new DatastoreOperationFailedException("Exception attempting to locate repository.tar file.", e);
					}
					if (null == repositoryEntry)
					{
						if (!ignoreChecksum && (null != repositoryChecksum))
						{
							if (1 == repositoryCount)
							{
								// Only got one repository file and it's checksummed separately
								if (firstChecksum != repositoryChecksum.longValue())
									throw new DatastoreOperationFailedException("Checksum mismatch validating repository.tar entry - expected " + repositoryChecksum + ", got " + firstChecksum);
							}
							else
							{
								// We got multiple repository.tars
								long calculatedChecksum = checksummer.getValue();
								if (calculatedChecksum != repositoryChecksum.longValue())
									throw new DatastoreOperationFailedException("Checksum mismatch validating repository.tar entries - expected " + repositoryChecksum + ", got " + calculatedChecksum);
							}
						}

						// Out of entries, so we're done
						checkIfCancelled();

						return;
					}

					if (0 != repositoryCount)
						progressTracker.setSubtasks(2 + repositoryCount);

					// Subtask 0 is the database and subtask 1 the first repository tar. For each
					// further tar the subtask count is raised to 2 + repositoryCount so that index
					// 1 + repositoryCount exists. The second tar (count 1) sets 3 subtasks and
					// uses subtask 2.
					ProgressTracker ptRepo = progressTracker.getSubtask(1 + repositoryCount);
					// This will close the NonClosingInputStream wrapper, not the underlying stream,
					// and then the wrapped TarArchiveInputStream handler will attempt to call close()
					// (but will actually call it on the NonClosingInputStream)
					Long partialChecksum = readRepositoryChunk(new NonClosingInputStream(tis), validateOnly, ptRepo);
					// A null result means this chunk's checksum is not to be compared, and from
					// then on the combined repository check is dropped as well.
					if (null == partialChecksum)
						ignoreChecksum = true;
					ptRepo.complete();

					if (!ignoreChecksum)
					{
						if (0 == repositoryCount)
						{
							firstChecksum = partialChecksum.longValue();
						}
						// This must mirror createRepositoryChunk exactly: the hex text of each
						// partial checksum, fed in tar order, starting with repository.tar.
						byte[] partialChecksumBytes = Long.toHexString(partialChecksum.longValue()).getBytes();
						checksummer.update(partialChecksumBytes, 0, partialChecksumBytes.length);
					}
				}
			}
			else
			{
				throw new DatastoreOperationFailedException("Backup-Version in main manifest (\"" + backupVersion + "\" is not supported");
			}
        }
		catch (FileNotFoundException e)
		{
            throw new DatastoreOperationFailedException("Backup file '" + file.getAbsolutePath() + "' does not exist.", e);
        }
		finally
		{
			if (null != tis)
			{
				try
				{
					tis.close();
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close TarArchiveInputStream", e);
				}
			}
        }
    }

	// Parses the main manifest and, we hope, determines what version it is parsing
	private void readMainManifest(InputStream is) throws DatastoreOperationFailedException
	{
		Manifest manifest = null;
		try
		{
			// The Manifest constructor reads to end of stream. A TarArchiveInputStream reports end
			// of stream at the end of the current entry, so only the manifest entry's bytes are
			// consumed and the next lookup starts at the following entry.
			manifest = new Manifest(is);
		}
		catch (IOException e)
		{
			throw new DatastoreOperationFailedException("Exception reading main manifest", e);
		}
		Attributes attrs = manifest.getMainAttributes();
		String manifestVersion = getAttributeValue(attrs, MANIFEST_MANIFEST_VERSION, MANIFEST_VERSION_1_0);
		if (manifestVersion.equals(MANIFEST_VERSION_1_0))
		{
			backupVersion = getAttributeValue(attrs, MANIFEST_BACKUP_VERSION, MANIFEST_BACKUP_VERSION_1_0);
			validateBackupVersion();
			serverVersion = getAttributeValue(attrs, MANIFEST_SERVER_VERSION, MANIFEST_SERVER_VERSION_1_0);
			backupGuid = getRequiredAttributeValue(attrs, MANIFEST_BACKUP_GUID);
			checksumAlgorithm =  getAttributeValue(attrs, MANIFEST_CHECKSUM_ALGORITHM, MANIFEST_CHECKSUM_ALGORITHM_ADLER32);
			validateChecksumAlgorithm();
			String tempChecksum = getRequiredAttributeValue(attrs, MANIFEST_DATABASE_CHECKSUM);
			// "NoCheck", in any letter case, leaves the checksum null so it is not compared. Any
			// other value must parse as a long, or Long.parseLong throws NumberFormatException,
			// which is not wrapped.
			if (!tempChecksum.equalsIgnoreCase(DO_NOT_CHECK_CHECKSUM))
				databaseChecksum = Long.parseLong(tempChecksum);
			tempChecksum = getRequiredAttributeValue(attrs, MANIFEST_REPOSITORY_CHECKSUM);
			if (!tempChecksum.equalsIgnoreCase(DO_NOT_CHECK_CHECKSUM))
				repositoryChecksum = Long.parseLong(tempChecksum);
		}
		else
		{
			throw new DatastoreOperationFailedException("The " + MANIFEST_MANIFEST_VERSION + " (" + manifestVersion + ") in the main manifest is not supported.");
		}
	}

	// Parses database.tar.gz
	private void readDatabaseChunk(InputStream is, boolean validateOnly, ConnectionProviderIF connectionProvider, TransactionIF transactionProvider, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
		BufferedInputStream bis = null;
		GZIPInputStream gzis = null;
		CheckedInputStream cis = null;
		TarArchiveInputStream tisDatabase = null;
		try
		{
			boolean ignoreChecksumDueToConversion = false;
			boolean ignoreCheckSum = true;
			bis = new BufferedInputStream(is);
			gzis = new GZIPInputStream(bis);
			// The CheckedInputStream sits above the GZIPInputStream, so it sums the decompressed
			// tar bytes, just as createDatabaseChunk summed them before compression.
			cis = new CheckedInputStream(gzis, getChecksumClass());
			tisDatabase = new TarArchiveInputStream(cis);

			// Check to see if we need to do a conversion on the input
			String currentServerVersion = PropertiesManager.getInstance().getServerVersion();
			boolean convertingOlderBackup = Convert.needConversion(serverVersion, currentServerVersion);
			// Determine whether the backup was made by server version 2.1 or later
			boolean theBackupIsUTSTwoPointOneOrLater = true;
			if (convertingOlderBackup)
			{
				String[] pieces = serverVersion.split("\\.");
				if ((null != pieces) && (pieces.length >= 1))
				{
					int majorVersion = Integer.decode(pieces[0]);
					if (majorVersion == 2)
					{
						if (pieces.length == 1)
						{
							theBackupIsUTSTwoPointOneOrLater = false;
						}
						else
						{
							int minorVersion = Integer.decode(pieces[1]);
							theBackupIsUTSTwoPointOneOrLater = (minorVersion >= 1);
						}
					}
					else if (majorVersion < 2)
					{
						theBackupIsUTSTwoPointOneOrLater = false;
					}
				}

			}

			if (convertingOlderBackup)
			{
				// Ignore checksums for the database - the db conversion will change the database
				// in a way that breaks this feature
				ignoreChecksumDueToConversion = true;
				TarArchiveInputStream newTisDatabase = Convert.doDatabaseConversion(serverVersion, currentServerVersion, tisDatabase);
				if (newTisDatabase != tisDatabase)
				{
					// The database conversion is *not* using the incoming stream - close it and
					// assume the new one is using the old one
					tisDatabase.close();
					// Reassign the stream we're actually going to use still
					tisDatabase = newTisDatabase;
				}
			}

			// Read the database manifest first
			TarArchiveEntry manifestEntry = null;
			try
			{
				manifestEntry = getTarArchiveEntryByName(tisDatabase, "Manifest.mf");
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("Exception attempting to locate database Manifest.mf file.", e);
			}
			if (null == manifestEntry)
			{
				throw new DatastoreOperationFailedException("Unable to locate database Manifest.mf file.");
			}
			readDatabaseManifest(tisDatabase);
			checkIfCancelled();

			// Locate the tables directory
			TarArchiveEntry tablesEntry = null;
			try
			{
				tablesEntry = getTarArchiveEntryByName(tisDatabase, "tables/");
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("Exception attempting to locate database tables directory.", e);
			}
			if (null == tablesEntry)
			{
				throw new DatastoreOperationFailedException("Unable to locate database tables directory");
			}

			checkIfCancelled();

			boolean commit = false;
			// All table restores and the fix script share one transaction. commit is set only
			// after all of them complete, and any exception leaves it false so the finally rolls
			// back.
			transactionProvider.beginTransaction();
			try
			{
				// Remember original value of autocommit so we can reset it at the end
				boolean origAutoCommitState = connectionProvider.getConnection().getAutoCommit();
				if (origAutoCommitState)
					connectionProvider.getConnection().setAutoCommit(false);
				try
				{
					readDatabaseTablesDirectory(tisDatabase, tablesEntry, validateOnly, connectionProvider, progressTracker);

					// Run the protected font conversion fix script for this database dialect
					SqlResourceIF sqlRes = DbUtils.getSqlResourceIF();
					String databaseDialect = DbUtils.getSimpleDialectName();
					StringBuffer sqlBuf = sqlRes.loadSQLScriptFromResource("protectedFontConversionFix." + databaseDialect + ".sql");

					// The script is split on ';', and each piece ending at a ';' runs as one
					// statement, so "A;B;" runs "A" and then "B". Text after the last ';' is not
					// run. The loop also stops at the first empty piece (";;" or a leading ';') or
					// when no ';' remains.
					int start = 0, end = 0;
					// The script runs only on restore, and only when a script exists for this
					// dialect; a null buffer skips it.
					if (!validateOnly && null != sqlBuf)
					{
						do
						{
							end = sqlBuf.indexOf(";", start);
							if (end <= start)
							{
								break;
							}
							String nextLine = sqlBuf.substring(start, end);
							if (null != nextLine && nextLine.length() > 0)
							{
								Statement statement = connectionProvider.getConnection().createStatement();
								statement.executeUpdate(nextLine);
							}
							start = end + 1;
							end = start;
						}
						while (end > 0 && end < sqlBuf.length());
					}
				}
				finally
				{
					if (origAutoCommitState)
						connectionProvider.getConnection().setAutoCommit(true);
				}
				commit = true;
			}
			catch (SQLException e)
			{
				throw new DatastoreOperationFailedException(e);
			}
			finally
			{
				if (commit)
					transactionProvider.commitTransaction();
				else
					transactionProvider.rollbackTransaction();
			}

			// There should be no more entries, so we're done; close the tar stream (which also
			// closes the wrapped streams) and null it so we don't try to close it again
			tisDatabase.close();
			tisDatabase = null;
			// The checksum stays readable after close. cis is nulled only so that the finally
			// block does not close it again.
			CheckedInputStream tempCis = cis;
			cis = null;
			gzis = null;
			bis = null;
			if (!ignoreChecksumDueToConversion && (null != databaseChecksum) && !ignoreCheckSum)
			{
				long calculatedChecksum = tempCis.getChecksum().getValue();
				if (calculatedChecksum != databaseChecksum.longValue())
					throw new DatastoreOperationFailedException("Checksum mismatch validating database.tar.gz entry - expected " + databaseChecksum + ", got " + calculatedChecksum);
			}
		}
		catch (DatastoreOperationCancelledException e)
		{
			throw e;
		}
        catch (FileNotFoundException e)
		{
            throw new DatastoreOperationFailedException("Exception reading database.tar.gz tar entry", e);
        }
		catch (IOException e)
		{
			throw new DatastoreOperationFailedException("Exception reading database.tar.gz tar entry", e);
		}
		finally
		{
			// Just in case there was an exception.
			if (null != tisDatabase)
			{
				// Closing a stream closes everything it wraps. After each successful close the
				// inner references are nulled, so only the outermost stream still open gets
				// closed.
				try
				{
					tisDatabase.close();
					cis = null;
					gzis = null;
					bis = null;
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close TarArchiveInputStream", e);
				}
			}
			// Just in case there was an exception. All of these try to close the wrapped Stream if
			// the variable hasn't been nulled.
			if (null != cis)
			{
				try
				{
					cis.close();
					gzis = null;
					bis = null;
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close CheckedInputStream", e);
				}
			}
			if (null != gzis)
			{
				try
				{
					gzis.close();
					bis = null;
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close GZIPInputStream", e);
				}
			}
			if (null != bis)
			{
				try
				{
					bis.close();
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close BufferedInputStream", e);
				}
			}
		}
	}

	// Parses the database manifest
	private void readDatabaseManifest(TarArchiveInputStream tis) throws DatastoreOperationFailedException
	{
		Manifest manifest = null;
		try
		{
			manifest = new Manifest(tis);
		}
		catch (IOException e)
		{
			throw new DatastoreOperationFailedException("Exception reading database manifest", e);
		}
		Attributes attrs = manifest.getMainAttributes();
		String manifestVersion = getAttributeValue(attrs, MANIFEST_MANIFEST_VERSION, MANIFEST_VERSION_1_0);
		if (manifestVersion.equals(MANIFEST_VERSION_1_0))
		{
			// backupGuid comes from the main manifest, so that manifest must already have been
			// read. A mismatch means this chunk belongs to a different backup.
			String databaseBackupGuid = getRequiredAttributeValue(attrs, MANIFEST_BACKUP_GUID);
			if (!backupGuid.equals(databaseBackupGuid))
			{
				throw new DatastoreOperationFailedException("Backup-GUID in database manifest (" + databaseBackupGuid + ") does not match the Backup-GUID in main manifest (" + backupGuid + ")");
			}
			databaseBackupVersion =  getAttributeValue(attrs, MANIFEST_DATABASE_BACKUP_VERSION, MANIFEST_DATABASE_BACKUP_VERSION_1_0);
			validateDatabaseBackupVersion();
		}
		else
		{
			throw new DatastoreOperationFailedException("The " + MANIFEST_MANIFEST_VERSION + " (" + manifestVersion + ") in the database manifest is not supported.");
		}
	}

	// Process the directory of table xml files
	private void readDatabaseTablesDirectory(TarArchiveInputStream tis, TarArchiveEntry tablesEntry, boolean validateOnly, ConnectionProviderIF connectionProvider, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
		// Get our table list
		generateTableList();

		if (!tablesEntry.isDirectory())
		{
			throw new DatastoreOperationFailedException("The tables entry in the database.tar is not actually a directory");
		}	

		if (databaseBackupVersion.equals(MANIFEST_DATABASE_BACKUP_VERSION_1_0))
		{
			HashSet<String> tables = new HashSet<String>();
			try
			{
				// There is one step per expected table.
				progressTracker.setSteps(tableList.size());

				for (TarArchiveEntry teTable = tis.getNextTarEntry(); teTable != null; teTable = tis.getNextTarEntry())
				{
					// Strip away the tables/ and .xml portions of the name
					String tableName = teTable.getName();
					// Name normalisation works like this: "tables/ab.Users.xml" becomes "ab.Users"
					// and then "Users". A name whose third character is '.' loses a two-character
					// schema prefix.
					if (tableName.startsWith("tables/"))
					{
						tableName = tableName.substring("tables/".length());
					}
					if (!tableName.endsWith(".xml"))
					{
						throw new DatastoreOperationFailedException("The table file \"" + teTable.getName() + "\" in the tables entry in the database.tar is not a valid filename");
					}
					tableName = tableName.substring(0, tableName.length() - ".xml".length());
					// If the table name already has a schema, strip that off
					if (tableName.charAt(2) == '.')
					{
						tableName = tableName.substring(3);
					}

					// Make sure that this table name matches one of our expected munged names
					boolean found = false;
					for (DatastoreIF.MungedTableDescriptor mtd : tableList)
					{
						if (mtd.getFullName().equalsIgnoreCase(tableName))
						{
							found = true;
							break;
						}
					}

					if (!found)
					{
						throw new DatastoreOperationFailedException("The table file \"" + teTable.getName() + "\" in the tables entry in the database.tar is not a valid table name");
					}

					// Duplicates are detected after stripping, so "ab.Users.xml" and "Users.xml"
					// count as the same table.
					if (!tables.add(tableName))
					{
						throw new DatastoreOperationFailedException("The table file \"" + teTable.getName() + "\" appears in the tables entry in the database.tar more than once");
					}
					readDatabaseTable(tableName, tis, validateOnly, connectionProvider);
					progressTracker.step();
					checkIfCancelled();
				}
			}
			catch (DatastoreOperationCancelledException e)
			{
				throw e;
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("Exception reading the tables entry in the database.tar", e);
			}

			// Every name added matched a listed table and no name was added twice. Fewer names
			// than tableList therefore means at least one table had no file.
			if (tableList.size() != tables.size())
			{
				// We processed all of the tables in the backup file, but at least one was missing.
				StringBuffer msg = new StringBuffer();
				msg.append("One or more required tables are missing (");
				boolean needDelimiter = false;
				for (DatastoreIF.MungedTableDescriptor mtd : tableList)
				{
					String tableName = mtd.getFullName();
					if (!tables.contains(tableName))
					{
						if (needDelimiter)
						{
							msg.append(", ");
						}
						msg.append(tableName);
						needDelimiter = true;
					}
				}
				msg.append(").");
				throw new DatastoreOperationFailedException(msg.toString());
			}
		}
		else
		{
			throw new DatastoreOperationFailedException("Database-Backup-Version in database manifest (\"" + databaseBackupVersion + "\" is not supported");
		}


	}

	// Read one table xml file
	private void readDatabaseTable(String fullTableName, TarArchiveInputStream tis, boolean validateOnly, ConnectionProviderIF connectionProvider)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
		// Find the munged name
		DatastoreIF.MungedTableDescriptor foundMTD = null;
		for (DatastoreIF.MungedTableDescriptor mtd : tableList)
		{
			if (mtd.getFullName().equalsIgnoreCase(fullTableName))
			{
				foundMTD = mtd;
				break;
			}
		}
		if (null == foundMTD)
		{
			throw new DatastoreOperationFailedException("Unable to locate table \"" + fullTableName + "\" in list of full table names.");
		}
		String mungedTableName = foundMTD.getMungedName();

		NonClosingInputStream ncis = null;
		InputStreamReader isr = null;
		try
		{
			// This will close the NonClosingInputStream wrapper, not the underlying stream, and
			// then the wrapped InputStreamReader handler will attempt to call close()
			// (but will actually call it on the NonClosingInputStream)
			ncis = new NonClosingInputStream(tis);
			// UTF-8 here must match the encoding writeDatabaseTables uses for the table files. The
			// NonClosingInputStream keeps tis open for the entries that follow.
			isr = new InputStreamReader(ncis, "UTF-8");
			DBReader dbReader = new DBReader(mungedTableName, isr, validateOnly, connectionProvider, datastoreOperation);
            dbReader.read(fullTableName);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new DatastoreOperationFailedException("Exception while reading file for table \"" + fullTableName + "\" (" + mungedTableName + ").", e);
		}
		finally
		{
			// This will close the wrapped NonClosingStream, which will not close the
			// TarArchiveInputStream underneath.
			if (null != isr)
			{
				try
				{
					isr.close();
					ncis = null;
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close InputStreamReader", e);
				}
			}
			// This will actually call close on the NonClosingStream, which will ignore the request
			if (null != ncis)
			{
				try
				{
					ncis.close();
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close NonClosingInputStream", e);
				}
			}
		}
	}

	// Parses repository.tar and processes all of the repository files contained therein
	private Long readRepositoryChunk(InputStream is, boolean validateOnly, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
		Long checksum = null;
		CheckedInputStream cis = null;
		TarArchiveInputStream tisRepository = null;
		try
		{
			boolean ignoreChecksum = true;
			// This will take ownership of the passed in stream and close() it when we get closed
			cis = new CheckedInputStream(is, getChecksumClass());
			// Unlike the database chunk, repository tars have no gzip layer.
			tisRepository = new TarArchiveInputStream(cis);

			// Check to see if we need to do a conversion on the input
			String currentServerVersion = PropertiesManager.getInstance().getServerVersion();
			if (Convert.needConversion(serverVersion, currentServerVersion))
			{
				// Ignore checksums for the repository - the repository conversion will change the
				// repository in a way that breaks this feature
				ignoreChecksum = true;
				TarArchiveInputStream newTisRepository = Convert.doRepositoryConversion(serverVersion, currentServerVersion, tisRepository);
				if (newTisRepository != tisRepository)
				{
					// The repository conversion is *not* using the incoming stream - close it and
					// assume the new one is using the old one
					tisRepository.close();
					// Reassign the stream we're actually going to use still
					tisRepository = newTisRepository;
				}
			}

			// Read the repository manifest first
			TarArchiveEntry manifestEntry = null;
			try
			{
				manifestEntry = getTarArchiveEntryByName(tisRepository, "Manifest.mf");
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("Exception attempting to locate repository Manifest.mf file.", e);
			}
			if (null == manifestEntry)
			{
				throw new DatastoreOperationFailedException("Unable to locate repository Manifest.mf file.");
			}
			readRepositoryManifest(tisRepository);
			checkIfCancelled();

			// Locate the files directory
			TarArchiveEntry filesEntry = null;
			try
			{
				filesEntry = getTarArchiveEntryByName(tisRepository, "files/");
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("Exception attempting to locate repository files directory.", e);
			}
			if (null == filesEntry)
			{
				throw new DatastoreOperationFailedException("Unable to locate repository files directory");
			}
			readRepositoryFilesDirectory(tisRepository, filesEntry, validateOnly, progressTracker);

			// Close our TarArchiveInputStream, then keep a reference to the CheckedInputStream
			// and null it so the checksum can still be read and it is not closed again
			tisRepository.close();
			tisRepository = null;
			CheckedInputStream tempCis = cis;
			cis = null;
			if (!ignoreChecksum)
			{
				checksum =  Long.valueOf(tempCis.getChecksum().getValue());
			}
		}
		catch (DatastoreOperationCancelledException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new DatastoreOperationFailedException("Exception reading repository.tar entry", e);
		}
		finally
		{
			// Just in case there was an exception.
			if (null != tisRepository)
			{
				try
				{
					tisRepository.close();
					cis = null;
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close TarArchiveInputStream", e);
				}
			}
			// Just in case there was an exception
			if (null != cis)
			{
				try
				{
					cis.close();
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close CheckedInputStream", e);
				}
			}
		}
		return checksum;
	}

	// Parses the repository manifest
	private void readRepositoryManifest(TarArchiveInputStream tis) throws DatastoreOperationFailedException
	{
		Manifest manifest = null;
		try
		{
			manifest = new Manifest(tis);
		}
		catch (IOException e)
		{
			throw new DatastoreOperationFailedException("Exception reading repository manifest", e);
		}
		Attributes attrs = manifest.getMainAttributes();
		String manifestVersion = getAttributeValue(attrs, MANIFEST_MANIFEST_VERSION, MANIFEST_VERSION_1_0);
		if (manifestVersion.equals(MANIFEST_VERSION_1_0))
		{
			String repositoryBackupGuid = getRequiredAttributeValue(attrs, MANIFEST_BACKUP_GUID);
			// As with the database manifest, this rejects a repository tar taken from a different
			// backup.
			if (!backupGuid.equals(repositoryBackupGuid))
			{
				throw new DatastoreOperationFailedException("Backup-GUID in repository manifest (" + repositoryBackupGuid + ") does not match the Backup-GUID in main manifest (" + backupGuid + ")");
			}
			repositoryBackupVersion =  getAttributeValue(attrs, MANIFEST_REPOSITORY_BACKUP_VERSION, MANIFEST_REPOSITORY_BACKUP_VERSION_1_0);
			validateRepositoryBackupVersion();
		}
		else
		{
			throw new DatastoreOperationFailedException("The " + MANIFEST_MANIFEST_VERSION + " (" + manifestVersion + ") in the repository manifest is not supported.");
		}
	}

	// Process the directory of repository files
	private void readRepositoryFilesDirectory(TarArchiveInputStream tis, TarArchiveEntry filesEntry, boolean validateOnly, ProgressTracker progressTracker)
			throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
		if (!filesEntry.isDirectory())
		{
			throw new DatastoreOperationFailedException("The files entry in the repository.tar is not actually a directory");
		}	
		if (repositoryBackupVersion.equals(MANIFEST_REPOSITORY_BACKUP_VERSION_1_0))
		{
			readRepositoryFilesDirectory_1_0(tis, validateOnly, progressTracker);
		}
		else
		{
			throw new DatastoreOperationFailedException("Repository-Backup-Version in repository manifest (\"" + repositoryBackupVersion + "\" is not supported");
		}
	}

	// Version 1.0 of the readRepositoryFilesDirectory method
	private void readRepositoryFilesDirectory_1_0(TarArchiveInputStream tis, boolean validateOnly, ProgressTracker progressTracker)
			throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
		try
		{
			// The number of files in a chunk is not known before reading, so a fixed step count is
			// used and complete() fills the bar at the end.
			progressTracker.setSteps(10000);
			for (TarArchiveEntry te = tis.getNextTarEntry(); te != null; te = tis.getNextTarEntry())
			{
				// Entries outside files/ are only logged; they are not validated, restored or
				// counted as a step.
				if (!te.getName().startsWith("files/"))
				{
					CoreServiceLog.info("found tar entry that doesn't start with \"files/\": \"" + te.getName() + "\"");
				}
				else
				{
					// If we get here, the tar entry starts with "files/"
					String name = te.getName();
					// The files/ entry itself was consumed by getTarArchiveEntryByName in
					// readRepositoryChunk, so the loop never sees it. On its own, "files/" would
					// reduce to an empty name and fail the single hex-digit check.
					if (te.isDirectory())
					{
						CoreServiceLog.info("found directory tar entry below files/: " + te.getName());
						validateRepositoryDirectoryName(name);
					}
					else
					{
						// This reads the data of the current entry from tis
						readRepositoryFile(tis, name, validateOnly);
					}
					progressTracker.step();
					checkIfCancelled();
				}
			}
			progressTracker.complete();
		}
		catch (DatastoreOperationCancelledException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new DatastoreOperationFailedException("Exception reading repository.tar entry", e);
		}
	}

	// Throw an exception if the specified directory name is not a valid directory name
	private void validateRepositoryDirectoryName(String name) throws DatastoreOperationFailedException
	{
		String tempName = name.trim();
		if (tempName.startsWith("files/"))
		{
			tempName = tempName.substring("files/".length(), tempName.length());
		}
		if (tempName.endsWith("/"))
		{
			tempName = tempName.substring(0, tempName.length() - 1);
		}
		// "files/3/f/" becomes "3/f" and splits into ["3", "f"], so a directory entry may have one
		// to four levels.
		String[] dirNames = tempName.split("/");
		if (dirNames.length > 4)
		{
			throw new DatastoreOperationFailedException("Directory \"" + name + "\" cannot contain more than 4 sublevels in the directory tree of the files section of repository.tar");
		}
		try
		{
			validateRepositoryDirectoryNameEx(dirNames, 0, dirNames.length - 1);
		}
		catch (DatastoreOperationFailedException e)
		{
			throw new DatastoreOperationFailedException("Invalid dir name \"" + name + "\"", e);
		}
	}

	// Throw an exception if any of the specified names is not a valid directory name
	private void validateRepositoryDirectoryNameEx(String[] names, int begIndex, int endIndex) throws DatastoreOperationFailedException
	{
		// We only allow single hex digits (pieces of our GUIDs)
		String validHexChars = "0123456789abcdefABCDEF";

		// Out-of-range indexes are clamped into 0..length-1 and endIndex is never left below
		// begIndex, so at least one name is always checked. With the five parts of a file path,
		// 0..3 checks the four directories and leaves the fuid alone.
		if (begIndex < 0)
		{
			begIndex = 0;
		}
		else if (begIndex >= names.length)
		{
			begIndex = names.length - 1;
		}
		if (endIndex < 0)
		{
			endIndex = 0;
		}
		else if (endIndex >= names.length)
		{
			endIndex = names.length - 1;
		}
		if (endIndex < begIndex)
		{
			endIndex = begIndex;
		}

		for (int i = begIndex; i <= endIndex; ++i)
		{
			String dirName = names[i].trim();
			// Each level must be exactly one character from validHexChars. Upper and lower case
			// both pass.
			if ((dirName.length() != 1) || (validHexChars.indexOf(dirName.charAt(0)) == -1))
			{
				throw new DatastoreOperationFailedException("Directory \"" + dirName + "\" has an invalid name");
			}
		}
	}

	// Throw an exception if the specified file name is not a valid file name - if it *is* a valid
	// file name, save it
	private void readRepositoryFile(TarArchiveInputStream tis, String name, boolean validateOnly) throws DatastoreOperationFailedException
	{
		String tempName = name.trim();
		if (tempName.startsWith("files/"))
		{
			tempName = tempName.substring("files/".length(), tempName.length());
		}
		if (tempName.endsWith("/"))
		{
			tempName = tempName.substring(0, tempName.length() - 1);
		}
		String[] names = tempName.split("/");
		// A file path must be files/a/b/c/d/<fuid>: four single hex-digit directories and then the
		// file, as getRepositoryPathname builds it. For example, files/3/f/2/a/3f2a… is valid. The
		// check below compares the directory characters with the fuid's first four characters
		// case-sensitively, so directory "F" cannot hold a fuid beginning with "f".
		if (names.length != 5)
		{
			throw new DatastoreOperationFailedException("File \"" + name + "\" must exist at level 4 in the directory tree of the files section of repository.tar");
		}
		try
		{
			validateRepositoryDirectoryNameEx(names, 0, 3);
		}
		catch (DatastoreOperationFailedException e)
		{
			throw new DatastoreOperationFailedException("Invalid dir name in file \"" + name + "\"", e);
		}
		if (!UUID.isValidUUID(names[4]))
		{
			throw new DatastoreOperationFailedException("File \"" + name + "\" has an invalid name");
		}
		// Make sure that the first 4 characters match their corresponding directory names
		if ( (names[0].charAt(0) != names[4].charAt(0)) ||
			 (names[1].charAt(0) != names[4].charAt(1)) ||
			 (names[2].charAt(0) != names[4].charAt(2)) ||
			 (names[3].charAt(0) != names[4].charAt(3))    )
		{
			throw new DatastoreOperationFailedException("File \"" + name + "\" is not in the correct directory");
		}

		// If we get here and are not only validating, restore the file
		if (!validateOnly)
		{
			// addFile reads the current entry's data from tis, so it must finish before the next
			// getNextTarEntry call moves the stream on.
			try
			{
				// In the restore case, we don't allow file overwrites
				repository.addFile(names[4], false, tis);
			}
			catch (InternalRepositoryException e)
			{
				throw new DatastoreOperationFailedException("Exception adding file to repository", e);
			}
			catch (InvalidUuidException e)
			{
				throw new DatastoreOperationFailedException("Exception adding file to repository", e);
			}
		}
	}

	// Throw an exception if we are parsing a backup file with a backup version that we've not
	// yet set up to deal with
	private void validateBackupVersion() throws DatastoreOperationFailedException
	{
		if (!backupVersion.equals(MANIFEST_BACKUP_VERSION_1_0))
		{
			throw new DatastoreOperationFailedException("Backup-Version in main manifest (\"" + backupVersion + "\" is not supported");
		}
	}

	// Throw an exception if we are parsing a database backup file with a database backup version
	// that we've not yet set up to deal with
	private void validateDatabaseBackupVersion() throws DatastoreOperationFailedException
	{
		if (!databaseBackupVersion.equals(MANIFEST_DATABASE_BACKUP_VERSION_1_0))
		{
			throw new DatastoreOperationFailedException("Database-Backup-Version in database manifest (\"" + databaseBackupVersion + "\" is not supported");
		}
	}

	// Throw an exception if we are parsing a repository backup file with a repository backup
	// version that we've not yet set up to deal with
	private void validateRepositoryBackupVersion() throws DatastoreOperationFailedException
	{
		if (!repositoryBackupVersion.equals(MANIFEST_REPOSITORY_BACKUP_VERSION_1_0))
		{
			throw new DatastoreOperationFailedException("Repository-Backup-Version in repository manifest (\"" + repositoryBackupVersion + "\" is not supported");
		}
	}

	// Throw an exception if we are parsing a backup file with a checksum algorithm that we've
	// not yet set up to deal with
	private void validateChecksumAlgorithm() throws DatastoreOperationFailedException
	{
		if (!checksumAlgorithm.equals(MANIFEST_CHECKSUM_ALGORITHM_ADLER32))
		{
			throw new DatastoreOperationFailedException("Checksum-Algorithm in main manifest (\"" + checksumAlgorithm + "\" is not supported");
		}
	}

	/**
	 * Backup to the specified file, using the specified repository interface to backup the
	 * repository files.
	 *
	 * @param repository	the RepositoryIF for this Datastore.
	 * @param connectionProvider	the ConnectionProviderIF for this Datastore.
	 * @param transactionProvider	the TransactionIF for this Datastore.
     * @param progressTracker 		the ProgressTracker.
	 */
	public void backup(RepositoryIF repository, ConnectionProviderIF connectionProvider, TransactionIF transactionProvider, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
    {
		// Set up progress bars
		this.progressTracker = progressTracker;
		if (null == this.progressTracker)
			this.progressTracker = new ProgressTracker();
		// There are five subtasks: persist changes, database chunk, repository chunk, writing the
		// archive, and trimming old backups.
		this.progressTracker.setSubtasks(5);
		
		// Make sure all directories on the path exist before creating the file
        File file = new File(dirName, fileName);
		// createNewFile fails when a parent directory is missing, so the directories are created
		// first.
		file.getParentFile().mkdirs();

		try
		{
            // An existing file is not an error here. The FileOutputStream below truncates it.
            file.createNewFile();
        }
		catch (IOException e)
		{
            throw new DatastoreOperationFailedException("File \"" + file.getAbsolutePath() + "\"could not be created");
        }

		FileOutputStream fos = null;
		TarArchiveOutputStream tos = null;

		// In the occasion that we fail, we will delete all of our temp files *and* our current
		// backup file (but only the current backup file)
		File databaseFile = null;
		File[] repositoryFiles = null;
		// error decides only whether the target backup file is deleted. The temporary chunk files
		// are deleted in every case.
		boolean error = false;

		try
		{
			fos = new FileOutputStream(file);
			tos = new TarArchiveOutputStream(fos);
			// Remember that after a tos.close() you have to set fos = null or you'll try to close
			// it again

			// Set the header info
			backupVersion = MANIFEST_BACKUP_VERSION_1_0;
			// The header fields are set before any chunk is built: getChecksumClass reads
			// checksumAlgorithm, and every manifest embeds backupGuid.
			checksumAlgorithm = MANIFEST_CHECKSUM_ALGORITHM_ADLER32;
			databaseBackupVersion = MANIFEST_DATABASE_BACKUP_VERSION_1_0;
			repositoryBackupVersion = MANIFEST_REPOSITORY_BACKUP_VERSION_1_0;
			backupGuid = (new UUID()).toString();

			// Pending changes are persisted before the tables are exported so that they appear in
			// the dump.
			ProgressTracker pt0 = this.progressTracker.getSubtask(0);
			// Persist all pending changes
			ChangesManager.getInstance().persistChangesWithTables();
			pt0.complete();

			ProgressTracker pt1 = this.progressTracker.getSubtask(1);
			// Create the database chunk as a temp file
			databaseFile = createDatabaseChunk(connectionProvider, transactionProvider, pt1);
			pt1.complete();

			ProgressTracker pt2 = this.progressTracker.getSubtask(2);
			// Create the repository chunk as a temp file or files
			repositoryFiles = createRepositoryChunk(repository, pt2);
			pt2.complete();

			ProgressTracker pt3 = this.progressTracker.getSubtask(3);
			// The main manifest is written only after both chunks exist. It records
			// databaseChecksum and repositoryChecksum, which createDatabaseChunk and
			// createRepositoryChunk compute, and writeMainManifest needs both to be non-null.
			// Entries must go in the order Manifest.mf, database.tar.gz, repository.tar,
			// repository2.tar and so on, because read() can only search forward. Steps are one for
			// the manifest, one for the database, and one per repository tar.
			pt3.setSteps(2 + repositoryFiles.length);

			// Use the same steps as when checking files - write the main Manifest.mf, the
			// database.tar.gz, and then the repository tars
			// Write the main Manifest.mf tar entry
			writeMainManifest(tos);
			pt3.step();
			checkIfCancelled();
			// Next write the database.tar.gz tar entry
			writeTarArchiveEntry(tos, databaseFile, "database.tar.gz");
			pt3.step();
			checkIfCancelled();
			// Next write the repository.tar tar entry
			writeTarArchiveEntry(tos, repositoryFiles[0], "repository.tar");
			pt3.step();
			checkIfCancelled();
			// Because a single repository.tar has a maximum length, maybe write more tar entries
			for (int i = 1; i < repositoryFiles.length; ++i)
			{
				writeTarArchiveEntry(tos, repositoryFiles[i], "repository" + (i + 1) + ".tar");
				pt3.step();
				checkIfCancelled();
			}
			pt3.complete();

			ProgressTracker pt4 = this.progressTracker.getSubtask(4);
			// Trimming runs only after every entry has been written. A failure here, such as a
			// non-numeric backup.max.backups, is caught below, sets error, and deletes the new
			// backup.
			deleteExcessBackups();
			pt4.complete();
        }
		catch (DatastoreOperationCancelledException e)
		{
			error = true;
			throw e;
		}
		catch (FileNotFoundException e)
		{
			error = true;
            throw new DatastoreOperationFailedException("File \"" + file.getAbsolutePath() + "\"could not be found", e);
		}
		catch (IOException e)
		{
			error = true;
			throw new DatastoreOperationFailedException("IOException while creating backup file \"" + file.getAbsolutePath() + "\".", e);
		}
		catch (Exception e)
		{
			error = true;
			throw new DatastoreOperationFailedException("Exception while creating backup file \"" + file.getAbsolutePath() + "\".", e);
		}
		finally
		{
			if (null != tos)
			{
				try
				{
					// Closing tos writes the end of the archive and closes fos, which is why fos
					// is nulled.
					tos.close();
					fos = null;
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close TarOutputStream", e);
				}
			}
			// Just in case there was an exception when we didn't have a chance to null the variable
			if (null != fos)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close FileOutputStream", e);
				}
			}
			// Clean up our temp files
			if (null != databaseFile)
			{
				databaseFile.delete();
			}
			if (null != repositoryFiles)
			{
				for (File f : repositoryFiles)
				{
					f.delete();
				}
			}
			if (error)
			{
				file.delete();
			}
		}
    }

	// Deletes backup files exceeding the maximum backup count set in the preferences
	private void deleteExcessBackups()
	{
		PreferencesManager p = new PreferencesManager();
		String maxBackups = p.getDefaultPreference("backup.max.backups");
		if (null == maxBackups)
			return;		// no maximum set: keep all backups, as a negative maximum does
		// This trims the directory named by the backup.dir preference, which is not necessarily
		// dirName.
		File mainDir = new File(p.getDefaultPreference("backup.dir"));
		// A non-numeric maximum throws NumberFormatException.
		int filesToRetain = Integer.parseInt(maxBackups);
		if (filesToRetain < 0)
			return;
		DirectoryTrimmer trimmer = new DirectoryTrimmer(mainDir, null, BACKUPFILE_PATTERN, filesToRetain);
		trimmer.trim();
	}

	// Creates the database.tar.gz file for a backup file and returns it as a temp file
	private File createDatabaseChunk(ConnectionProviderIF connectionProvider, TransactionIF transactionProvider, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
		// backup() deletes this temporary file in its finally block once the outer archive is
		// written or has failed.
		File file = new File(System.getProperty("java.io.tmpdir"), "database.tar.gz");

		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		CheckedOutputStream cos = null;
		TarArchiveOutputStream tos = null;
		try
		{
			fos = new FileOutputStream(file);
			gzos = new GZIPOutputStream(fos);
			cos = new CheckedOutputStream(gzos, getChecksumClass());
			// The layering is tar, then checksum, then gzip, then file, so the checksum covers the
			// uncompressed tar bytes. readDatabaseChunk decompresses first and then checks, so it
			// sees the same bytes.
			tos = new TarArchiveOutputStream(cos);
			// Remember that after a tos.close() you have to set fos = null or you'll try to close
			// it again

			boolean commit = false;
			// The database manifest and all tables are written inside one transaction. It commits
			// only if every table was written and otherwise rolls back.
			transactionProvider.beginTransaction();
			try
			{
				// Write the database manifest
				writeDatabaseManifest(tos, connectionProvider);
				checkIfCancelled();
				// Write out all of the tables as xml
				writeDatabaseTablesDirectory(tos, connectionProvider, progressTracker);
				commit = true;
			}
			finally
			{
				if (commit)
					transactionProvider.commitTransaction();
				else
					transactionProvider.rollbackTransaction();
			}

			// Close the tar archive entries and stream and save a reference to the checksum
        	tos.close();
        	// The checksum is read only after tos.close(). Closing pushes the final tar blocks
        	// through cos, and a value taken earlier would miss them.
        	tos = null;
        	CheckedOutputStream tempCos = cos;
        	cos = null;
        	gzos = null;
        	fos = null;
			databaseChecksum = Long.valueOf(tempCos.getChecksum().getValue());
		}
		catch (DatastoreOperationCancelledException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new DatastoreOperationFailedException("Exception writing database.tar.gz", e);
		}
		finally
		{
			if (null != tos)
			{
				try
				{
					tos.close();
					cos = null;
					gzos = null;
					fos = null;
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close TarArchiveOutputStream", e);
				}
			}
			// Just in case there was an exception when we didn't have a chance to null the variable
			if (null != cos)
			{
				try
				{
					cos.close();
					gzos = null;
					fos = null;
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close CheckedOutputStream", e);
				}
			}
			// Just in case there was an exception when we didn't have a chance to null the variable
			if (null != gzos)
			{
				try
				{
					gzos.close();
					fos = null;
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close GZIPOutputStream", e);
				}
			}
			// Just in case there was an exception when we didn't have a chance to null the variable
			if (null != fos)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close FileOutputStream", e);
				}
			}
		}

		return file;
	}

	// Creates the repository.tar file (or files) for a backup file and returns them as temp files
	// (we'll use an ArrayList internally but return an array)
	private File[] createRepositoryChunk(RepositoryIF repository, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException
	{
		ArrayList<File> returnList = new ArrayList<File>();
		// Get a list of the fuids
		Set<String> fuids = null;
		try
		{
			fuids = repository.enumerateFuids(true);
		}
		catch (InternalRepositoryException e)
		{
			throw new DatastoreOperationFailedException("Exception retrieving fuids from repository", e);
		}

		// Steps are set only when there are fuids, so an empty repository leaves the tracker as it
		// is.
		if (0 != fuids.size())
			progressTracker.setSteps(fuids.size());

		// We may need to write out more than one file because of the total size; loop and
		// create one tar file per iteration
		long firstChecksum = 0L;
		Checksum checksummer = getChecksumClass();
		// Every pass writes at least one tar, even with no fuids (manifest and files/ only), so
		// repositoryFiles[0] always exists for backup(). Pass 1 is named "repository.tar" and pass
		// 2 "repository2.tar", the names read() looks for.
		for (int repositoryCount = 1; ; ++repositoryCount)
		{
			String fileName = null;
			if (1 == repositoryCount)
				fileName = "repository.tar";
			else
				fileName = "repository" + repositoryCount + ".tar";
			File file = new File(System.getProperty("java.io.tmpdir"), fileName);
			FileOutputStream fos = null;
			CheckedOutputStream cos = null;
			TarArchiveOutputStream tos = null;
			try
			{
				fos = new FileOutputStream(file);
				// Repository tars are not compressed. The checksum therefore covers exactly the
				// bytes that become this entry's content in the outer archive, which is what
				// readRepositoryChunk's CheckedInputStream reads back.
				cos = new CheckedOutputStream(fos, getChecksumClass());
				tos = new TarArchiveOutputStream(cos);
				// Remember that after a tos.close() you have to set fos = null or you'll try to
				// close it again

				// Write the repository manifest
				writeRepositoryManifest(tos, repository);
				// Write out all of the files
				writeRepositoryFilesDirectory(tos, repository, fuids.iterator(), progressTracker);

				// Close the tar archive entries and stream and save a reference to the checksum
				tos.close();
				// As with the database chunk, the checksum is taken after close so it includes the
				// closing tar blocks.
				tos = null;
				CheckedOutputStream tempCos = cos;
				cos = null;
				fos = null;
				// If we're doing more than one file, we need to set up to write a checksum of
				// the checksums; otherwise, we use the first (only) checksum as the checksum
				// of the repository.tar
				long partialChecksum = tempCos.getChecksum().getValue();
				if (1 == repositoryCount)
				{
					firstChecksum = partialChecksum;
				}
				// With one tar, its own checksum is used. With several, the combined value is an
				// Adler32 over the lower-case hex text of each partial checksum in file order. For
				// example, a partial checksum of 6699 feeds the bytes of "1a2b". read() rebuilds
				// it the same way, so the text form and the order must match on both sides.
				byte[] partialChecksumBytes = Long.toHexString(partialChecksum).getBytes();
				checksummer.update(partialChecksumBytes, 0, partialChecksumBytes.length);

				returnList.add(file);
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("Exception writing repository.tar", e);
			}
			finally
			{
				if (null != tos)
				{
					try
					{
						tos.close();
						cos = null;
						fos = null;
					}
					catch (IOException e)
					{
						throw new DatastoreOperationFailedException("Could not close TarArchiveOutputStream", e);
					}
				}
				// Just in case there was an exception when we didn't have a chance to null the variable
				if (null != cos)
				{
					try
					{
						cos.close();
						fos = null;
					}
					catch (IOException e)
					{
						throw new DatastoreOperationFailedException("Could not close CheckedOutputStream", e);
					}
				}
				// Just in case there was an exception when we didn't have a chance to null the variable
				if (null != fos)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						throw new DatastoreOperationFailedException("Could not close FileOutputStream", e);
					}
				}
			}

			// If we were unable to write all of the fuids to this file, we need to loop, creating
			// the next file; otherwise we can break
			if (fuids.isEmpty())
				break;
		}

		// If we wrote more than one file, update the class-level checksum; if we only wrote one,
		// that one has been set up as the checksum for the repository.tar
		if (1 == returnList.size())
			repositoryChecksum = firstChecksum;
		else
			repositoryChecksum = checksummer.getValue();

		progressTracker.complete();

		return returnList.toArray(new File[0]);
	}

	// Writes the main Manifest.mf
	private void writeMainManifest(TarArchiveOutputStream tos) throws DatastoreOperationFailedException
	{
		StringBuffer sbuf = new StringBuffer();
		appendManifestEntry(sbuf, MANIFEST_MANIFEST_VERSION, MANIFEST_VERSION_1_0);
		appendManifestEntry(sbuf, MANIFEST_BACKUP_VERSION, backupVersion);
		appendManifestEntry(sbuf, MANIFEST_SERVER_VERSION, PropertiesManager.getInstance().getServerVersion());
		appendManifestEntry(sbuf, MANIFEST_BACKUP_GUID, backupGuid);
		appendManifestEntry(sbuf, MANIFEST_BACKUP_DATE, ISO8601.dateToString(new Date()));
		appendManifestEntry(sbuf, MANIFEST_CHECKSUM_ALGORITHM, checksumAlgorithm);
		appendManifestEntry(sbuf, MANIFEST_DATABASE_CHECKSUM, Long.toString(databaseChecksum.longValue()));
		appendManifestEntry(sbuf, MANIFEST_REPOSITORY_CHECKSUM, Long.toString(repositoryChecksum.longValue()));
		createManifest(tos, sbuf);
	}

	// Writes the database Manifest.mf
	private void writeDatabaseManifest(TarArchiveOutputStream tos, ConnectionProviderIF connectionProvider)
			throws DatastoreOperationFailedException
	{
		Connection connection = connectionProvider.getConnection();
		DBEngine dbEngine = DBEngineFactory.getInstance(connection);
		StringBuffer sbuf = new StringBuffer();
		appendManifestEntry(sbuf, MANIFEST_MANIFEST_VERSION, MANIFEST_VERSION_1_0);
		appendManifestEntry(sbuf, MANIFEST_DATABASE_BACKUP_VERSION, MANIFEST_DATABASE_BACKUP_VERSION_1_0);
		appendManifestEntry(sbuf, MANIFEST_BACKUP_GUID, backupGuid);
		try
		{
			appendManifestEntry(sbuf, MANIFEST_DATABASE_ENGINE, dbEngine.getName(connection) + " " + dbEngine.getVersion(connection));
		}
		catch (SQLException e)
		{
			throw new DatastoreOperationFailedException("Exception retrieving DB engine info", e);
		}
		createManifest(tos, sbuf);
	}

	// Writes the repository Manifest.mf
	private void writeRepositoryManifest(TarArchiveOutputStream tos, RepositoryIF repository) throws DatastoreOperationFailedException
	{
		StringBuffer sbuf = new StringBuffer();
		appendManifestEntry(sbuf, MANIFEST_MANIFEST_VERSION, MANIFEST_VERSION_1_0);
		appendManifestEntry(sbuf, MANIFEST_REPOSITORY_BACKUP_VERSION, MANIFEST_REPOSITORY_BACKUP_VERSION_1_0);
		appendManifestEntry(sbuf, MANIFEST_BACKUP_GUID, backupGuid);
		appendManifestEntry(sbuf, MANIFEST_REPOSITORY_TYPE, repository.getRepositoryName());
		createManifest(tos, sbuf);
	}

	// Write the contents of the tables directory in the database.tar.gz entry
	private void writeDatabaseTablesDirectory(TarArchiveOutputStream tos, ConnectionProviderIF connectionProvider, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
		// Get our table list
		generateTableList();

		// Write the tables directory entry - we assume this won't actually cause us to cross a block boundary
		writeTarArchiveEntry(tos, null, "tables/");

		// Process the tables
		writeDatabaseTables(tos, connectionProvider, progressTracker);
	}

	// Create xml files for all of the tables and then add those files as tar entries
	private void writeDatabaseTables(TarArchiveOutputStream tos, ConnectionProviderIF connectionProvider, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
		progressTracker.setSteps(tableList.size());

		// Process each table
		for (DatastoreIF.MungedTableDescriptor mtd : tableList)
		{
			String fullTableName = mtd.getFullName();
			String mungedTableName = mtd.getMungedName();

			// One temporary file is reused for every table and deleted after each copy, so only
			// one table's xml is on disk at a time.
			File file = new File(System.getProperty("java.io.tmpdir"), "table.xml");
			FileOutputStream fos = null;
			OutputStreamWriter osw = null;
			try
			{
				fos = new FileOutputStream(file);
				osw = new OutputStreamWriter(fos, "UTF-8");

				// Do the write
				DBWriter tableWriter = new DBWriter(mungedTableName, mtd.getSelfReferentialColumnName(), osw, connectionProvider, datastoreOperation);
				tableWriter.write();

				// If we get here, the table wrote successfully to our temp file; add it to the
				// tar archive
				writeTarArchiveEntry(tos, file, "tables/" + fullTableName + ".xml");
				checkIfCancelled();
			}
			catch (DatastoreOperationCancelledException e)
			{
				throw e;
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("Exception while writing temp file (" + file.getAbsolutePath() + ") for table \"" + fullTableName + "\" (" + mungedTableName + ").", e);
			}
			finally
			{
				if (null != osw)
				{
					try
					{
						osw.close();
						fos = null;
					}
					catch (IOException e)
					{
						throw new DatastoreOperationFailedException("Could not close OutputStreamReader", e);
					}
				}
				// Just in case there was an exception when we didn't have a chance to null the variable
				if (null != fos)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						throw new DatastoreOperationFailedException("Could not close FileOutputStream", e);
					}
				}

				// Delete the temp file, which we no longer need
				file.delete();
			}

			progressTracker.step();
		}
	}

	// Writes all of the repository files contained in the passed in set to the files directory in
	// the current repository.tar entry
	private void writeRepositoryFilesDirectory(TarArchiveOutputStream tos, RepositoryIF repository, Iterator<String> fuidIter, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException
	{
		// Write the files directory entry - we assume this won't actually cause us to cross a block
		// boundary
		writeTarArchiveEntry(tos, null, "files/");

		// All we have to do here is write all of the repository files - note that fuidIter is an
		// iterator we remove entries from as we write the files, so when we finish up, the set of
		// fuids either contains the remaining fuids that would make the repository.tar exceed
		// the maximum length or is empty because we wrote everything
		writeRepositoryFiles(tos, repository, fuidIter, progressTracker);
	}

	// Writes the content of the repository files directory.
	private void writeRepositoryFiles(TarArchiveOutputStream tos, RepositoryIF repository, Iterator<String> fuidIter, ProgressTracker progressTracker)
		throws DatastoreOperationFailedException
	{
		// In the case of writing repository files, we don't throw an exception if the maximum
		// allowable length of the repository.tar would be exceeded; instead, we stop and leave
		// the remaining fuids in the set to be written to the next repository.tar

		// Start with three 512-octet blocks plus the Manifest.mf tar entry that occurs in every
		// tar file, which we count as 1024 bytes long
		long repositoryTarLength = 3 * 512;
		// The space already used before any file is 3 × 512 plus 1024 for Manifest.mf, which is
		// 2560 bytes. Each file then adds its size rounded up to a multiple of 512 plus a 512-byte
		// header. A 1000-byte file adds 1024 + 512 = 1536, and an empty file adds 512.
		repositoryTarLength += 1024;
		// Write out repository file tar entries until the maximum allowed length would be
		// exceeded or we are finished
		while (fuidIter.hasNext())
		{
			String fuid = fuidIter.next();
			InputStream is = null;

			try
			{
				long actualLength;
				try
				{
					actualLength = Long.parseLong(repository.getFileInfo(fuid, RepositoryIF.RepositoryFileAttribute.FILE_SIZE));
				}
				catch (EspException e)
				{
					throw new DatastoreOperationFailedException("Exception retrieving length of repository file \"" + fuid + "\".", e);
				}
				// Round downwards to the next lowest multiple of blockSize; if rounding was
				// required, add an additional block to account for the partial block
				long tarLength = (actualLength / TAR_ENTRY_BLOCK_LENGTH) * TAR_ENTRY_BLOCK_LENGTH;
				if (tarLength != actualLength)
				{
					tarLength += TAR_ENTRY_BLOCK_LENGTH;
				}
				// Each fuid always goes into a single entry. A file whose rounded size is over the
				// limit cannot be split across tars, so the whole backup fails.
				if (tarLength > TAR_ENTRY_MAX_FILE_LENGTH)
				{
					// This should really only be caused by a single file being
					// impossibly large...
					throw new DatastoreOperationFailedException("The length of repository file \"" + fuid + "\" (" + tarLength + ") (after the tar blocking calculation) exceeds the maximum allowable length of a single tar entry (" + TAR_ENTRY_MAX_FILE_LENGTH + ").");
				}
				// See if this file would keep this tar entry from exceeding the max size
				repositoryTarLength += tarLength + TAR_ENTRY_HEADER_LENGTH;
				// The break comes before remove(), so the fuid that did not fit stays in the set
				// and starts the next repository tar. Each pass gets a fresh iterator over
				// whatever is left.
				if (repositoryTarLength > TAR_ENTRY_MAX_FILE_LENGTH)
				{
					break;
				}
				// Removing from the set is what eventually empties fuids and ends the loop in
				// createRepositoryChunk.
				fuidIter.remove();

				try
				{
					// Write the entry to the tar file
					is = repository.getFile(fuid);
					// The declared size comes from the FILE_SIZE attribute and must equal the
					// number of bytes the stream yields. TarArchiveOutputStream refuses writes
					// past the declared size and refuses to close an entry that is short of it.
					writeTarArchiveEntry(tos, is, actualLength, getRepositoryPathname(fuid));
				}
				catch (EspException e)
				{
					throw new DatastoreOperationFailedException("Exception while writing repository file \"" + fuid + "\" to the tar.", e);
				}
			}
			finally
			{
				if (null != is)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						throw new DatastoreOperationFailedException("Could not close InputStream on fuid", e);
					}
				}
			}

			progressTracker.step();
		}
	}

	// Form the full pathname of a fuid
	private String getRepositoryPathname(String fuid)
	{
		// For example, a fuid beginning "3f2a" is stored as files/3/f/2/a/3f2a…, which is the
		// layout readRepositoryFile enforces on restore.
		return "files/" + fuid.charAt(0) + "/" + fuid.charAt(1) + "/" + fuid.charAt(2) + "/" + fuid.charAt(3) + "/" + fuid;
	}

	// Create a instance of the Checksum class based on the header info
	private Checksum getChecksumClass() throws DatastoreOperationFailedException
	{
		// checksumAlgorithm must already be set, by readMainManifest or by backup(), before this
		// is called.
		if (checksumAlgorithm.equals(MANIFEST_CHECKSUM_ALGORITHM_ADLER32))
		{
			return new java.util.zip.Adler32();
		}
		else
		{
			throw new DatastoreOperationFailedException("Checksum-Algorithm in main manifest (\"" + checksumAlgorithm + "\" is not supported");
		}
	}

	// Utility method for getting a value from a manifest Attributes container
	private String getAttributeValue(Attributes attrs, String key, String defaultValue)
	{
		String value = attrs.getValue(key);
		// An empty value is treated the same as a missing one and gets the default.
		if ((null == value) || (0 == value.length()))
			value = defaultValue;
		return value;
	}

	// Utility method for getting a required value from a manifest Attributes container
	private String getRequiredAttributeValue(Attributes attrs, String key) throws DatastoreOperationFailedException
	{
		// Passing a null default makes both missing and empty values fail here.
		String value = getAttributeValue(attrs, key, null);
		if (null == value)
			throw new DatastoreOperationFailedException("Required attribute (\"" + key + "\") was not found in the manifest.");
		return value;
	}

	// Utility method for formatting a manifest entry string and appending it to a StringBuffer
	private void appendManifestEntry(StringBuffer sbuf, String key, String value)
	{
		sbuf.append(key);
		sbuf.append(": ");
		// A value must fit on one line. A null value is appended as the text "null".
		sbuf.append(value);
		sbuf.append("\n");
	}

	// Utility method for creating a tar archive manifest entry
	private void createManifest(TarArchiveOutputStream tos, StringBuffer sbuf) throws DatastoreOperationFailedException
	{
		Manifest manifest = null;
		ByteArrayInputStream bais = null;
		try
		{
			bais = new ByteArrayInputStream(sbuf.toString().getBytes("UTF-8"));
			manifest = new Manifest(bais);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new DatastoreOperationFailedException("Exception while creating manifest", e);
		}
		catch (IOException e)
		{
			throw new DatastoreOperationFailedException("Exception while creating manifest", e);
		}
		finally
		{
			if (null != bais)
			{
				try
				{
					bais.close();
				}
				catch (IOException e)
				{
					throw new DatastoreOperationFailedException("Could not close ByteArrayInputStream", e);
				}
			}
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// Parsing and then re-writing through Manifest puts the text into standard manifest
			// form: CRLF line ends and long lines wrapped at 72 bytes. This is the form the
			// Manifest constructor reads back on restore.
			manifest.write(baos);
		}
		catch (IOException e)
		{
			throw new DatastoreOperationFailedException("Exception while writing manifest", e);
		}
		finally
		{
			try
			{
				baos.close();
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("Could not close ByteArrayOutputStream", e);
			}
		}
		bais = new ByteArrayInputStream(baos.toByteArray());
		try
		{
			// The entry size is exactly the written manifest bytes, so no padding guess is needed.
			writeTarArchiveEntry(tos, bais, baos.size(), "Manifest.mf");
		}
		finally
		{
			try
			{
				bais.close();
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("Could not close ByteArrayInputStream", e);
			}
		}
	}

	// Returns the TarArchiveEntry instance associated with the entry name in the current tar, or
	// null if it was not found
	private TarArchiveEntry getTarArchiveEntryByName(TarArchiveInputStream tis, String entryName) throws IOException
	{
		TarArchiveEntry te = null;
		// The stream only moves forward. Entries before the match are skipped for good, and if the
		// name is absent the archive is used up and null is returned. On a match the stream sits
		// at the start of that entry's data, so the caller reads its content next.
		for (TarArchiveEntry teTemp = (TarArchiveEntry) tis.getNextEntry(); teTemp != null; teTemp = (TarArchiveEntry) tis.getNextEntry())
		{
			if (teTemp.getName().equals(entryName))
			{
				te = teTemp;
				break;
			}
		}
		return te;
	}

	// Utility method for writing a file to the tar archive - if the passed in File is null, the
	// file is marked as a directory (size zero);  we assume the file name and path are valid
	private void writeTarArchiveEntry(TarArchiveOutputStream tos, File file, String fileName) throws DatastoreOperationFailedException
	{
		if (null == file)
		{
			// TarArchiveEntry(String) treats a name ending in "/" as a directory. This is how
			// "tables/" and "files/" become zero-size directory entries.
			TarArchiveEntry teManifest = new TarArchiveEntry(fileName);
			teManifest.setModTime(new Date());
			try
			{
				tos.putArchiveEntry(teManifest);
			}
			catch (IOException ioe)
			{
				throw new DatastoreOperationFailedException("IOException caught while writing manifest file", ioe);
			}
			finally
			{
				try
				{
					tos.closeArchiveEntry();
				}
				catch (Exception e)
				{
					throw new DatastoreOperationFailedException("Exception caught while trying to close TarArchiveOutputStream during manifest file writing", e);
				}
			}
		}
		else
		{
			long fileLength = file.length();
			if (fileLength > TAR_ENTRY_MAX_FILE_LENGTH)
				throw new DatastoreOperationFailedException("File length (" + fileLength + ") exceeds maximum length of a tar entry (" + Integer.MAX_VALUE + ")");
			try
			{
				// TarArchiveEntry(File) takes its size from the file. setName then replaces the
				// local file name with the path inside the archive.
				TarArchiveEntry tae = new TarArchiveEntry(file);
				tae.setName(fileName);
				tae.setModTime(file.lastModified());
				tos.putArchiveEntry(tae);
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				IOUtils.copy(bis, tos);
		        bis.close();
			}
			catch (IOException e)
			{
				throw new DatastoreOperationFailedException("IOException caught while writing tar entry from file: " + fileName, e);
			}
			finally
			{
				try
				{
					tos.closeArchiveEntry();
				}
				catch (Exception e)
				{
					throw new DatastoreOperationFailedException("Exception caught while trying to close TarArchiveOutputStream during writing of tar entry for file: " + fileName, e);
				}
			}
		}
	}

	// Utility method for writing a file entry to a tar Stream, where we have the length;
	// we assume the file name and path are valid
	private void writeTarArchiveEntry(TarArchiveOutputStream tos, InputStream is, long length, String fileName) throws DatastoreOperationFailedException
	{
		// TAR_ENTRY_MAX_FILE_LENGTH is Integer.MAX_VALUE less one 512-byte block: 2147483647 − 512
		// = 2147483135.
		if (length > TAR_ENTRY_MAX_FILE_LENGTH)
			throw new DatastoreOperationFailedException("Stream length (" + length + ") exceeds maximum length of a tar entry (" + Integer.MAX_VALUE + ")");
		try
		{
			TarArchiveEntry teManifest = new TarArchiveEntry(fileName);
			teManifest.setModTime(new Date());
			// The size must be set before putArchiveEntry, because the header carrying it is
			// written at that point.
			teManifest.setSize(length);
			tos.putArchiveEntry(teManifest);
			BufferedInputStream bis = new BufferedInputStream(is);
			IOUtils.copy(bis, tos);
	        tos.closeArchiveEntry();
	        bis.close();
		}
		catch (IOException e)
		{
			throw new DatastoreOperationFailedException("Exception writing tar entry", e);
		}
	}

	// Generate our list of tables if we haven't already done so
	private void generateTableList() throws DatastoreOperationFailedException
	{
		// The table list is fetched once per instance and reused by later reads or writes.
		if (null == tableList)
		{
			try
			{
				tableList = PersistorFactory.getPersistor().getDatastoreIF().getTableNamesForBackupAndRestore();
			}
			catch (PersistenceException e)
			{
				throw new DatastoreOperationFailedException("Unable to retrieve table names from the persistor.", e);
			}
		}
	}

	// Utility method for throwing a DatastoreOperationCancelledException if the operation has
	// been cancelled
	private void checkIfCancelled() throws DatastoreOperationCancelledException
	{
		// With no operation object, as when creating a backup, cancellation checks do nothing.
		if (null != datastoreOperation)
			datastoreOperation.checkIfCancelled();
	}

    /**
     * Build the filename using the current date and time.
     */
    public static String buildFileName()
	{
        String dateString = ISO8601.dateToString(new Date());
        // Replacing '-', ':' and '.' with '_' is what lets the name match BACKUPFILE_PATTERN. That
        // pattern allows only digits, '_', 'T' and 'Z' before ".tar", and deleteExcessBackups uses
        // it to find old backups.
        dateString = dateString.replace('-', '_');
        dateString = dateString.replace(':', '_');
        dateString = dateString.replace('.', '_');
        return dateString + ".tar";
    }

}
