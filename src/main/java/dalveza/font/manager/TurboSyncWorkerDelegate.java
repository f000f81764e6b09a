package dalveza.font.manager;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dao.FontDao;
import dalveza.esp.dao.FontFaceKeywordDao;
import dalveza.esp.dao.FontFaceLicenseDao;
import dalveza.esp.dao.FontFaceStyleDao;
import dalveza.esp.dao.FontFaceWorkgroupDao;
import dalveza.esp.dao.FontLicenseDocumentDao;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.db.util.SqlResourceIF;
import dalveza.esp.domain.FontLicenseDocument;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.product.CredentialsValidator;
import dalveza.esp.util.CompressUtils;
import dalveza.esp.util.ISO8601;
import dalveza.font.domain.Font;
import dalveza.font.domain.FontFaceKeyword;
import dalveza.font.domain.FontFaceLicense;
import dalveza.font.domain.FontFaceStyle;
import dalveza.font.domain.FontFaceWorkgroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds a SQLite snapshot of the font data, gzips it into the repository as the asset of a
 * font.dbSnapshot entity, and replaces any older snapshots. Entity-based tables are read through
 * the persistor; FontFace, its link tables and license documents are read through the DAOs.
 */
public class TurboSyncWorkerDelegate
{

	private PersistorIF persistor;

	/** This is the default snapshot creation threshold. If it's exceeded, a snapshot may be created. */
	protected static final long SNAPSHOT_CREATION_THRESHOLD_DEFAULT = 5000L;
	/** This is the current snapshot creation threshold. If it's exceeded, a snapshot may be created. */
	private static long SNAPSHOT_CREATION_THRESHOLD = SNAPSHOT_CREATION_THRESHOLD_DEFAULT;

	private static String TURBOSYNC_SCHEMA_CREATE_SCRIPT_NAME = "TurboSync_schema.sql";
	private static String TURBOSYNC_COMPRESS_SCRIPT_NAME = "TurboSync_compress.sql";

	private FontDao fontDao;
	private FontFaceKeywordDao fontFaceKeywordDao;
	private FontFaceLicenseDao fontFaceLicenseDao;
	private FontFaceStyleDao fontFaceStyleDao;
	private FontFaceWorkgroupDao fontFaceWorkgroupDao;
	private FontLicenseDocumentDao fontLicenseDocumentDao;

	/**
	 * All DAOs are created here. The persistor supplies only the entity-based tables and the
	 * entity changes.
	 */
	public TurboSyncWorkerDelegate(PersistorIF persistor)
	{
		this.persistor = persistor;

		this.fontDao = new FontDao();
		this.fontFaceKeywordDao = new FontFaceKeywordDao();
		this.fontFaceLicenseDao = new FontFaceLicenseDao();
		this.fontFaceStyleDao = new FontFaceStyleDao();
		this.fontFaceWorkgroupDao = new FontFaceWorkgroupDao();
		this.fontLicenseDocumentDao = new FontLicenseDocumentDao();
	}

	/**
	 * A new snapshot is made when none exists, or when the distance from the newest snapshot's
	 * change number is strictly greater than the threshold. With a threshold of 5000 and the last
	 * snapshot at 7000, current 12001 gives 5001 and creates one, while current 12000 gives 5000
	 * and skips.
	 */
	public void doWork() throws EspException
	{
		// These credentials are used for every query and entity change in this run, including the
		// snapshot queries in the addData_ methods.
		Credentials creds = Credentials.getAdministratorCreds();
		Attribute cookie = new Attribute("C3E5C2AD-57D2-EA4A-C316-5DDB90323F17", CredentialsValidator.INTERNAL_COOKIE_VALUE);
		creds.addOrReplaceAttribute(cookie);
		Attribute mockLoginID = new Attribute("credentials.esp.loginID", CredentialsValidator.INTERNAL_COOKIE_VALUE);
		creds.addOrReplaceAttribute(mockLoginID);

		// Query for any existing turbosync SQL snapshots:
		Entity returnTemplate = Query.makeReturnTemplate(true, false);
		Set<Entity> snapshots = persistor.getCommonQueriesIF().getEntitiesForDefname("font.dbSnapshot", returnTemplate, creds);

		// Determine the server's current change number:
		long currentChangeNumber = 0;
		// If the result is null or empty, currentChangeNumber stays 0. The loop keeps the maximum,
		// so more than one returned change is also handled.
		List<Change> changes = persistor.getCommonQueriesIF().getLatestChanges(1);
		if (null != changes && changes.size() > 0)
		{
			Iterator<Change> iter = changes.iterator();
			while (iter.hasNext())
			{
				Change change = iter.next();
				if (change.getChangeNumber().intValue() > currentChangeNumber) currentChangeNumber = change.getChangeNumber().intValue();
			}
			CoreServiceLog.debug("currentChangeNumber = " + Long.toString(currentChangeNumber));
		}
		CoreServiceLog.debug("turbosync Snapshot Creation Threshold = " + SNAPSHOT_CREATION_THRESHOLD);

		// Look at the current changelist number from the snapshots (if any) to see if it's time to make a new one.
		// Note, if the database was freshly upgraded, and it's the first time running turbosync, then there won't
		// be any snapshots, and we'll create a new one.  Upgrading a "live" server will still result in the
		// system enforcing one snapshot per SNAPSHOT_CREATION_THRESHOLD changes.  We can handle multiple snapshots
		// if necessary.
		boolean makeNewSnapshot = false;
		if (snapshots.size() == 0)
		{
			makeNewSnapshot = true;
			CoreServiceLog.debug("No current snapshot found.");
		}
		else
		{
			// Snapshots without a changelistNumber are ignored. If none has one, the largest stays
			// 0 and the distance is the current change number itself. A non-numeric value makes
			// Long.parseLong throw NumberFormatException, which leaves doWork.
			long largestSnapshotChangeNumber = 0;
			Iterator<Entity> iter = snapshots.iterator();
			while (iter.hasNext())
			{
				Entity snapshot = iter.next();
				String snapshotChangeNumberStr = snapshot.getAttributeValueString("font.dbSnapshot.changelistNumber");
				if (null != snapshotChangeNumberStr)
				{
					long snapshotChangeNumber = Long.parseLong(snapshotChangeNumberStr);
					if (snapshotChangeNumber > largestSnapshotChangeNumber) largestSnapshotChangeNumber = snapshotChangeNumber;
				}
			}
			CoreServiceLog.debug("largestSnapshotChangeNumber = " + Long.toString(largestSnapshotChangeNumber));
			// Math.abs makes a current number below the snapshot's count as distance too. Current
			// 100 against a snapshot at 6000 gives 5900, which exceeds 5000.
			if (Math.abs(currentChangeNumber - largestSnapshotChangeNumber) > SNAPSHOT_CREATION_THRESHOLD)
			{
				CoreServiceLog.debug("Count of change numbers since last snapshot (" + Long.toString(currentChangeNumber - largestSnapshotChangeNumber) + ") exceeds threshold (" + Long.toString(SNAPSHOT_CREATION_THRESHOLD) + ").");
				makeNewSnapshot = true;
			}
			else
			{
				CoreServiceLog.debug("Count of change numbers since last snapshot (" + Long.toString(currentChangeNumber - largestSnapshotChangeNumber) + ") does not exceed threshold (" + Long.toString(SNAPSHOT_CREATION_THRESHOLD) + ").");
			}
		}
		if (makeNewSnapshot)
		{
			// The info message is built only on the success path. If any step throws, nothing is
			// logged here.
			StringBuilder sb = new StringBuilder();
			long start = System.currentTimeMillis();
			// Build the TurboSync SQLite DB file...
			String snapshotFilename = createSnapshotDB(persistor, creds);
			// The finally block removes the temporary DB file whether storing succeeds or not. If
			// createSnapshotDB threw, this block is never entered.
			try
			{
				// Save the TurboSync file as an esp file (which gzip's it and puts it in the repository),
				// and then create a font.dbSnapshot entity.
				EntityManager entityMgr = new EntityManager(persistor, true);
				// Delete the old snapshots:
				if (snapshots.size() > 0)
				{
					// Every previous snapshot is deleted before the new one is added. If storing
					// or adding fails after this point, the old ones are already gone.
					entityMgr.deleteEntities(snapshots, creds);
				}
				// Add the new snapshot...
				Entity snapshot = new Entity();
				snapshot.setEntityDef("font.dbSnapshot");
				// This records the change number read before the build. Changes made while the
				// build runs count toward the next snapshot.
				snapshot.addAttribute(new Attribute("font.dbSnapshot.changelistNumber", Long.toString(currentChangeNumber)));
				snapshot.addAttribute(new Attribute("font.dbSnapshot.dateTaken", ISO8601.dateToString(new Date())));
				// The entity passed to addEntity is the one returned from putSnapshotInRepository,
				// not the one built above. Its file is already in the repository at that point.
				snapshot = putSnapshotInRepository(entityMgr, snapshot, snapshotFilename, creds);
				snapshot = entityMgr.addEntity(snapshot, creds, true);
				sb.append("turbosync created a snapshot (guid=" + snapshot.getGUID() + ", changelist="+ Long.toString(currentChangeNumber) + ") ");
			}
			finally
			{
				// Delete the temporary file:
				new File(snapshotFilename).delete();
			}
			// The elapsed time covers both building the database and storing it.
			sb.append(" in " + Long.toString(System.currentTimeMillis() - start) + " ms.");
			CoreServiceLog.info(sb.toString());
		}
		else
		{
			CoreServiceLog.info("turbosync skipped snapshot creation.");
		}
	}

	/** Creates a SQLite DB with design and data from the ESP DB.
	@return The filename of the db.
	*/
	private String createSnapshotDB(PersistorIF persistor, Credentials creds) throws EspException
	{
		String result = null;

		// In memory, the database lives only on this connection. The backup below is what writes
		// it to dbFile, so it must run before the close in the finally block.
		boolean inMemory = true;
		try
		{
			// Invoke the JDBC driver
			Class.forName("org.sqlite.JDBC");

			// Create a unique filename for the new DB...
			File dbFile = File.createTempFile("TurboSync", ".db");

			Connection turboSyncDatabaseConnection = null;

			if (inMemory)
			{
				// Create a db in memory for speed; copy the db to file by backing it up afterwards.
				CoreServiceLog.debug("Building turbosync DB in memory");
				// With no path after "jdbc:sqlite:", the driver opens a private in-memory database
				// that is discarded on close.
				turboSyncDatabaseConnection = DriverManager.getConnection("jdbc:sqlite:");
			}
			else
			{
				// Create the db on disk:
				CoreServiceLog.debug("Building turbosync DB on disk");
				turboSyncDatabaseConnection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getPath());
			}
			// Order: schema, then all data inside one transaction, then commit, then the compress
			// script outside the transaction, then the backup.
			try
			{
				//
				// Begin a transaction...
				//
				turboSyncDatabaseConnection.setAutoCommit(false);

				// Run the create schema script:
				runSQLScript(turboSyncDatabaseConnection, TURBOSYNC_SCHEMA_CREATE_SCRIPT_NAME);

				//
				// Populate database tables with ESP server data
				//
				turboSyncDatabaseConnection.setAutoCommit(false);
				// Tables whose uuids later rows refer to are filled first. For example,
				// FamilyGroup stores foundry_uuid and family_uuid, and FontFace refers to
				// families, foundries, classifications, family groups and files.
				addData(turboSyncDatabaseConnection, persistor, creds);

				// Commit
				turboSyncDatabaseConnection.setAutoCommit(true);

				// Optimize the database...
				runSQLScript(turboSyncDatabaseConnection, TURBOSYNC_COMPRESS_SCRIPT_NAME);

				// Backup the db to the filesystem
				if (inMemory)
				{
					Statement stmt = turboSyncDatabaseConnection.createStatement();
					try
					{
						// Copy the in-memory db into this file
						stmt.executeUpdate("backup to " + dbFile.getPath());
					}
					finally
					{
						stmt.close();
					}
				}

				// The filename is set only after the backup. Any exception means no name is
				// returned.
				result = dbFile.getPath();
			}
			finally
			{
				try
				{
					// An SQLException from close is wrapped and, because it is thrown from
					// finally, replaces any exception from the try block.
					turboSyncDatabaseConnection.close();
				}
				catch (SQLException e)
				{
					throw new EspException("Error closing SQLite DB", e);
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new EspException("Unable to load SQLite JDBC driver", e);
		}
		catch (SQLException e)
		{
			throw new EspException("Error creating SQLite DB", e);
		}
		catch (IOException e)
		{
			throw new EspException("Error creating SQLite DB", e);
		}

		return result;
	}

	private void addData(Connection connection, PersistorIF persistor, Credentials creds) throws SQLException, EspException
	{
		addData_AssetFile(connection, persistor, creds);
		addData_FontClassification(connection, persistor, creds);
		addData_FontFamily(connection, persistor, creds);
		addData_FontFoundry(connection, persistor, creds);
		addData_FontKeyword(connection, persistor, creds);
		addData_FontStyle(connection, persistor, creds);
		addData_FontFamilyGroup(connection, persistor, creds);
		addData_TermsOfUse(connection, persistor, creds);
		addData_FontLicense(connection, persistor, creds);
		addData_FontLicenseDocument(connection);
		addData_FontFace(connection);
		addData_FontFaceKeyword(connection);
		addData_FontFaceLicense(connection);
		addData_FontFaceStyle(connection);
		addData_FontFaceWorkgroup(connection);
	}

	/**
	 * Every addData_ method follows the same pattern. If the query returns nothing, no statement
	 * is prepared and the table stays empty. Otherwise one PreparedStatement is reused for all
	 * rows and closed in finally.
	 */
	private void addData_AssetFile(Connection connection, PersistorIF persistor, Credentials creds) throws SQLException, EspException
	{
		String attributes[] = {
			"esp.asset.fuid",
			"esp.asset.filename",
			"esp.asset.filesize",
			"esp.asset.mime-type",
			};
		String relations[] = null;

		// Note: serverAssignedUuid and serverAssignedVersion are not part of the FileEntry POJO,
		// but we will use these for the turbosync SQL DB:
		String sql = "INSERT INTO AssetFile" +
		" (" +
		"fuid," +
		"file_name," +
		"file_size," +
		"mime_type," +
		"serverAssignedUuid," +
		"serverAssignedVersion" +
		") values (?,?,?,?,?,?)";

		// Get the records from the ESP database:
		Entity returnTemplate = Query.makeReturnTemplate(attributes, relations);
		Set<Entity> entities = persistor.getCommonQueriesIF().getEntitiesForDefname("font.file", returnTemplate, creds);

		if (entities.size() > 0)
		{
			// Populate the SQLite DB table:

			// Note that we don't need to keep the PreparedStatement open, but it helps with performance.
			PreparedStatement stmt = connection.prepareStatement(sql);
			try
			{
				Iterator<Entity> iter = entities.iterator();
				while (iter.hasNext())
				{
					Entity entity = iter.next();
					int i = 0;
					// Required because the setters skip null values. Without clearParameters, a
					// missing value would keep the previous row's value.
					stmt.clearParameters();
					// Each i must match the column order in sql. Inserting a column means shifting
					// every setter after it.
					i ++; setUid(stmt, i, entity, attributes[0]); // fuid
					i ++; setString(stmt, i, entity, attributes[1]); // file_name
					i ++; setInteger(stmt, i, entity, attributes[2]); // file_size
					i ++; setString(stmt, i, entity, attributes[3]); // mime_type
					// setUid upper-cases the GUID, as it does for every uid column in this file.
					i ++; setUid(stmt, i, entity.getGUID()); // serverAssignedUuid
					i ++; setInteger(stmt, i, entity.getVersion().intValue()); // serverAssignedVersion

					stmt.executeUpdate();
				}
			}
			finally
			{
				stmt.close();
			}
		}
	}

	private void addData_FontClassification(Connection connection, PersistorIF persistor, Credentials creds) throws SQLException, EspException
	{
		String attributes[] = {
			"font.classification.name",
			"font.classification.factory-defined", // isLocked
			};
		String relations[] = null;

		String sql = "INSERT INTO FontClassification"
			+ " (value,isLocked,serverAssignedUuid,serverAssignedVersion) values (?,?,?,?)";

		// Get the records from the ESP database:
		Entity returnTemplate = Query.makeReturnTemplate(attributes, relations);
		Set<Entity> entities = persistor.getCommonQueriesIF().getEntitiesForDefname("font.classification", returnTemplate, creds);

		if (entities.size() > 0)
		{
			// Populate the SQLite DB table:

			// Note that we don't need to keep the PreparedStatement open, but it helps with performance.
			PreparedStatement stmt = connection.prepareStatement(sql);
			try
			{
				Iterator<Entity> iter = entities.iterator();
				while (iter.hasNext())
				{
					Entity entity = iter.next();
					int i = 0;
					stmt.clearParameters();
					i ++; setString(stmt, i, entity, attributes[0]); // value
					// Stored as 1 or 0. An absent attribute leaves the parameter unset.
					i ++; setIntegerFromBoolean(stmt, i, entity, attributes[1]); // isLocked
					i ++; setUid(stmt, i, entity.getGUID()); // serverAssignedUuid
					i ++; setInteger(stmt, i, entity.getVersion().intValue()); // serverAssignedVersion

					stmt.executeUpdate();
				}
			}
			finally
			{
				stmt.close();
			}
		}
	}

	private void addData_FontFamily(Connection connection, PersistorIF persistor, Credentials creds) throws SQLException, EspException
	{
		String attributes[] = {
			"font.family.originalName",
			};
		String relations[] = null;

		// Note: serverAssignedUuid and serverAssignedVersion are not part of the FontFamily POJO,
		// but we will use these for the turbosync SQL DB:
		String sql = "INSERT INTO FontFamily (value,serverAssignedUuid,serverAssignedVersion) values (?,?,?)";

		// Get the records from the ESP database:
		Entity returnTemplate = Query.makeReturnTemplate(attributes, relations);
		Set<Entity> entities = persistor.getCommonQueriesIF().getEntitiesForDefname("font.family", returnTemplate, creds);

		if (entities.size() > 0)
		{
			// Populate the SQLite DB table:

			// Note that we don't need to keep the PreparedStatement open, but it helps with performance.
			PreparedStatement stmt = connection.prepareStatement(sql);
			try
			{
				Iterator<Entity> iter = entities.iterator();
				while (iter.hasNext())
				{
					Entity entity = iter.next();
					int i = 0;
					stmt.clearParameters();
					i ++; setString(stmt, i, entity, attributes[0]); // value
					i ++; setUid(stmt, i, entity.getGUID()); // serverAssignedUuid
					i ++; setInteger(stmt, i, entity.getVersion().intValue()); // serverAssignedVersion

					stmt.executeUpdate();
				}
			}
			finally
			{
				stmt.close();
			}
		}
	}

	private void addData_FontFoundry(Connection connection, PersistorIF persistor, Credentials creds) throws SQLException, EspException
	{
		String attributes[] = {
			"font.foundry.name",
			"font.foundry.factory-defined", // isLocked
			};
		String relations[] = null;

		String sql = "INSERT INTO FontFoundry"
			+ " (value,isLocked,serverAssignedUuid,serverAssignedVersion) values (?,?,?,?)";

		// Get the records from the ESP database:
		Entity returnTemplate = Query.makeReturnTemplate(attributes, relations);
		Set<Entity> entities = persistor.getCommonQueriesIF().getEntitiesForDefname("font.foundry", returnTemplate, creds);

		if (entities.size() > 0)
		{
			// Populate the SQLite DB table:

			// Note that we don't need to keep the PreparedStatement open, but it helps with performance.
			PreparedStatement stmt = connection.prepareStatement(sql);
			try
			{
				Iterator<Entity> iter = entities.iterator();
				while (iter.hasNext())
				{
					Entity entity = iter.next();
					int i = 0;
					stmt.clearParameters();
					i ++; setString(stmt, i, entity, attributes[0]); // value
					i ++; setIntegerFromBoolean(stmt, i, entity, attributes[1]); // isLocked
					i ++; setUid(stmt, i, entity.getGUID()); // serverAssignedUuid
					i ++; setInteger(stmt, i, entity.getVersion().intValue()); // serverAssignedVersion

					stmt.executeUpdate();
				}
			}
			finally
			{
				stmt.close();
			}
		}
	}

	private void addData_FontKeyword(Connection connection, PersistorIF persistor, Credentials creds) throws SQLException, EspException
	{
		String attributes[] = {
			"font.keyword.name",
			};
		String relations[] = null;

		// Note: serverAssignedUuid and serverAssignedVersion are not part of the FontKeyword POJO,
		// but we will use these for the turbosync SQL DB:
		String sql = "INSERT INTO FontKeyword (keyword,serverAssignedUuid,serverAssignedVersion) values (?,?,?)";

		// Get the records from the ESP database:
		Entity returnTemplate = Query.makeReturnTemplate(attributes, relations);
		Set<Entity> entities = persistor.getCommonQueriesIF().getEntitiesForDefname("font.keyword", returnTemplate, creds);

		if (entities.size() > 0)
		{
			// Populate the SQLite DB table:

			// Note that we don't need to keep the PreparedStatement open, but it helps with performance.
			PreparedStatement stmt = connection.prepareStatement(sql);
			try
			{
				Iterator<Entity> iter = entities.iterator();
				while (iter.hasNext())
				{
					Entity entity = iter.next();
					int i = 0;
					stmt.clearParameters();
					i ++; setString(stmt, i, entity, attributes[0]); // keyword
					i ++; setUid(stmt, i, entity.getGUID()); // serverAssignedUuid
					i ++; setInteger(stmt, i, entity.getVersion().intValue()); // serverAssignedVersion

					stmt.executeUpdate();
				}
			}
			finally
			{
				stmt.close();
			}
		}
	}

	private void addData_FontStyle(Connection connection, PersistorIF persistor, Credentials creds) throws SQLException, EspException
	{
		String attributes[] = {
			"font.style.name",
			"font.style.factory-defined", // isLocked
			};
		String relations[] = null;

		String sql = "INSERT INTO FontStyle"
			+ " (style,isLocked,serverAssignedUuid,serverAssignedVersion) values (?,?,?,?)";

		// Get the records from the ESP database:
		Entity returnTemplate = Query.makeReturnTemplate(attributes, relations);
		Set<Entity> entities = persistor.getCommonQueriesIF().getEntitiesForDefname("font.style", returnTemplate, creds);

		if (entities.size() > 0)
		{
			// Populate the SQLite DB table:

			// Note that we don't need to keep the PreparedStatement open, but it helps with performance.
			PreparedStatement stmt = connection.prepareStatement(sql);
			try
			{
				Iterator<Entity> iter = entities.iterator();
				while (iter.hasNext())
				{
					Entity entity = iter.next();
					int i = 0;
					stmt.clearParameters();
					i ++; setString(stmt, i, entity, attributes[0]); // style
					i ++; setIntegerFromBoolean(stmt, i, entity, attributes[1]); // isLocked
					i ++; setUid(stmt, i, entity.getGUID()); // serverAssignedUuid
					i ++; setInteger(stmt, i, entity.getVersion().intValue()); // serverAssignedVersion

					stmt.executeUpdate();
				}
			}
			finally
			{
				stmt.close();
			}
		}
	}

	private void addData_FontFamilyGroup(Connection connection, PersistorIF persistor, Credentials creds) throws SQLException, EspException
	{
		String attributes[] = {
			"font.family-group.scannedName",
			"font.family-group.assignedName",
			"font.family-group.fontType",
			};
		String relations[] = {
			"font.family-group.foundry",
			"font.family-group.family",
			};

		// Note: serverAssignedUuid and serverAssignedVersion are not part of the FamilyGroup POJO,
		// but we will use these for the turbosync SQL DB:
		String sql = "INSERT INTO FamilyGroup" +
		" (" +
		"scanned_name," +
		"assigned_name," +
		"font_type," +
		"foundry_uuid," +
		"family_uuid," +
		"serverAssignedUuid," +
		"serverAssignedVersion" +
		") values (?,?,?,?,?,?,?)";

		// Get the records from the ESP database:
		Entity returnTemplate = Query.makeReturnTemplate(attributes, relations);
		Set<Entity> entities = persistor.getCommonQueriesIF().getEntitiesForDefname("font.family-group", returnTemplate, creds);

		if (entities.size() > 0)
		{
			// Populate the SQLite DB table:

			// Note that we don't need to keep the PreparedStatement open, but it helps with performance.
			PreparedStatement stmt = connection.prepareStatement(sql);
			try
			{
				Iterator<Entity> iter = entities.iterator();
				while (iter.hasNext())
				{
					Entity entity = iter.next();
					int i = 0;
					stmt.clearParameters();
					i ++; setString(stmt, i, entity, attributes[0]); // scanned_name
					i ++; setString(stmt, i, entity, attributes[1]); // assigned_name
					i ++; setString(stmt, i, entity, attributes[2]); // font_type
					// Read from the attribute if present, otherwise from the relation targets.
					// More than one target throws SQLException, which aborts the whole snapshot.
					i ++; setUid(stmt, i, entity, relations[0]); // foundry_uuid
					i ++; setUid(stmt, i, entity, relations[1]); // family_uuid
					i ++; setUid(stmt, i, entity.getGUID()); // serverAssignedUuid
					i ++; setInteger(stmt, i, entity.getVersion().intValue()); // serverAssignedVersion

					stmt.executeUpdate();
				}
			}
			finally
			{
				stmt.close();
			}
		}
	}

	private void addData_TermsOfUse(Connection connection, PersistorIF persistor, Credentials creds) throws SQLException, EspException
	{
		String attributes[] = {
			"font.license-restriction.text", // maps to TermsOfUse's "display_name" field
			};
		String relations[] = null;

		// Note: serverAssignedUuid and serverAssignedVersion are not part of the FontLicenseRestriction
		// POJO, but we will use these for the turbosync SQL DB:
		// Also note, this populates the TermsOfUse table (not FontLicenseRestriction).
		String sql = "INSERT INTO TermsOfUse (display_name,serverAssignedUuid,serverAssignedVersion) values (?,?,?)";

		// Get the records from the ESP database:
		Entity returnTemplate = Query.makeReturnTemplate(attributes, relations);
		Set<Entity> entities = persistor.getCommonQueriesIF().getEntitiesForDefname("font.license-restriction", returnTemplate, creds);

		if (entities.size() > 0)
		{
			// Populate the SQLite DB table:

			// Note that we don't need to keep the PreparedStatement open, but it helps with performance.
			PreparedStatement stmt = connection.prepareStatement(sql);
			try
			{
				Iterator<Entity> iter = entities.iterator();
				while (iter.hasNext())
				{
					Entity entity = iter.next();
					int i = 0;
					stmt.clearParameters();
					// The license-restriction text goes into TermsOfUse.display_name.
					i ++; setString(stmt, i, entity, attributes[0]);
					i ++; setUid(stmt, i, entity.getGUID()); // serverAssignedUuid
					i ++; setInteger(stmt, i, entity.getVersion().intValue()); // serverAssignedVersion

					stmt.executeUpdate();
				}
			}
			finally
			{
				stmt.close();
			}
		}
	}

	private void addData_FontLicense(Connection connection, PersistorIF persistor, Credentials creds) throws SQLException, EspException
	{
		String attributes[] = {
			"font.license.name",
			"font.license.numberOfSeats",
			"font.license.enforcementMode",
			"font.license.purchasingAgent",
			};
		String relations[] = {
			"font.license.license-restriction",
			};

		// Each license row is followed by one FontLicenseTermsOfUse row per license-restriction
		// target. A null target collection adds no link rows.
		String sql1 = "INSERT INTO FontLicense (name,seats,enforcement_mode,vendor,serverAssignedUuid,serverAssignedVersion) values (?,?,?,?,?,?)";
		// FontLicenseTermsOfUse table is used to map FontLicense with FontLicenseRestriction
		String sql2 = "INSERT INTO FontLicenseTermsOfUse (FontLicense_uuid,TermsOfUse_uuid) values (?,?)";

		// Get the records from the ESP database:
		Entity returnTemplate = Query.makeReturnTemplate(attributes, relations);
		Set<Entity> entities = persistor.getCommonQueriesIF().getEntitiesForDefname("font.license", returnTemplate, creds);

		if (entities.size() > 0)
		{
			// Populate the SQLite DB table:

			// Note that we don't need to keep the PreparedStatement open, but it helps with performance.
			PreparedStatement stmt1 = connection.prepareStatement(sql1);
			try
			{
				PreparedStatement stmt2 = connection.prepareStatement(sql2);
				try
				{
					Iterator<Entity> iter = entities.iterator();
					while (iter.hasNext())
					{
						Entity entity = iter.next();
						int i = 0;
						stmt1.clearParameters();
						i ++; setString(stmt1, i, entity, attributes[0]);
						// For numberOfSeats and enforcementMode, an absent or empty value leaves
						// the column unset. A non-numeric value throws NumberFormatException,
						// which is not an SQLException and so leaves createSnapshotDB unwrapped.
						i ++; setInteger(stmt1, i, entity, attributes[1]);
						i ++; setInteger(stmt1, i, entity, attributes[2]);
						i ++; setString(stmt1, i, entity, attributes[3]);
						i ++; setUid(stmt1, i, entity.getGUID()); // serverAssignedUuid
						i ++; setInteger(stmt1, i, entity.getVersion().intValue()); // serverAssignedVersion

						stmt1.executeUpdate();

						Collection<String> targetGuids = entity.getRelationTargetGuidsByDefName(relations[0]);
						if (null != targetGuids)
						{
							Iterator<String> iter2 = targetGuids.iterator();
							while (iter2.hasNext())
							{
								// The index is reset because stmt2 has only two parameters.
								i = 0;
								stmt2.clearParameters();
								i ++; setUid(stmt2, i, entity.getGUID());
								i ++; setUid(stmt2, i, iter2.next());
								stmt2.executeUpdate();
							}
						}
					}
				}
				finally
				{
					stmt2.close();
				}
			}
			finally
			{
				stmt1.close();
			}
		}
	}


	/**
	 * Reads through the DAO, so no credentials are applied. Only documents related to licenses are
	 * exported.
	 */
	private void addData_FontLicenseDocument(Connection connection) throws SQLException, EspException {
		String sql = "INSERT INTO FontLicenseEULA (display_name,url,fuid,fontLicense_uuid,serverAssignedUuid,serverAssignedVersion) values (?,?,?,?,?,?)";

		// Get the relevant records from the font manager database:
		Collection<FontLicenseDocument> licenseDocuments = fontLicenseDocumentDao.getAllLicenseDocumentsRelatedToLicenses();

		if (licenseDocuments.size() > 0)
		{
			// Populate the SQLite DB table
			// Note that we don't need to keep the PreparedStatement open, but it helps with performance.
			PreparedStatement stmt = connection.prepareStatement(sql);
			try
			{
				for (FontLicenseDocument document : licenseDocuments)
				{
					int i = 0;
					stmt.clearParameters();
					i ++; setString(stmt, i, document.getDisplayName());
					i ++; setString(stmt, i, document.getUnmanagedUrl());
					i ++; setUid(stmt, i, document.getAssetFuid());
					i ++; setUid(stmt, i, document.getLicenseGuid());
					i ++; setUid(stmt, i, document.getGuid()); // serverAssignedUuid
					i ++; setInteger(stmt, i, document.getVersion()); // serverAssignedVersion

					stmt.executeUpdate();
				}
			}
			finally
			{
				stmt.close();
			}
		}
	}

	/**
	 * The 21 columns, the 21 placeholders and the 21 setters below must stay in the same order.
	 * Adding a column means changing all three.
	 */
	private void addData_FontFace(Connection connection) throws SQLException, EspException {

		String fontFaceSql = "INSERT INTO FontFace" +
		" (" +
		"postscript_name," +
		"display_name," +
		"full_name," +
		"win_full_name," +
		"font_version," +
		"type," +
		"kerning_chk," +
		"fontsense_chk," +
		"legacyFontSense_chk," +
		"platform," +
		"scanned_foundry_uuid," +
		"assigned_foundry_uuid," +
		"scanned_classification_uuid," +
		"assigned_classification_uuid," +
		"family_uuid," +
		"scanned_family_group_uuid," +
		"assigned_family_group_uuid," +
		"suitcase_file_uuid," +
		"printer_file_uuid," +
		"serverAssignedUuid," +
		"serverAssignedVersion" +
		") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		Collection<Font> allFonts = fontDao.getAllFonts();

		if (allFonts.size() > 0)
		{
			PreparedStatement preparedStatement = connection.prepareStatement(fontFaceSql);
			try
			{
				for (Font font : allFonts)
				{

					int i = 0;
					preparedStatement.clearParameters();
					i ++; setString(preparedStatement, i, font.getPostScriptName()); // postscript_name
					i ++; setString(preparedStatement, i, font.getDisplayName()); // display_name
					i ++; setString(preparedStatement, i, font.getFullName()); // full_name
					i ++; setString(preparedStatement, i, font.getWindowsFullName()); // win_full_name
					i ++; setString(preparedStatement, i, font.getFontVersion()); // font_version
					i ++; setString(preparedStatement, i, font.getType()); // type
					i ++; setString(preparedStatement, i, font.getKerningCheck()); // kerning_chk
					i ++; setString(preparedStatement, i, font.getFontSenseId()); // fontsense_chk
					i ++; setString(preparedStatement, i, font.getLegacyFontSenseId()); // legacyFontSense_chk
					i ++; setString(preparedStatement, i, font.getPlatform()); // platform
					i ++; setUid(preparedStatement, i, font.getScannedFoundry()); // scanned_foundry_uuid
					i ++; setUid(preparedStatement, i, font.getAssignedFoundry()); // assigned_foundry_uuid
					i ++; setUid(preparedStatement, i, font.getScannedClassification()); // scanned_classification_uuid
					i ++; setUid(preparedStatement, i, font.getAssignedClassification()); // assigned_classification_uuid
					i ++; setUid(preparedStatement, i, font.getScannedFamily()); // family_uuid
					i ++; setUid(preparedStatement, i, font.getScannedFamilyGroupRelation()); // scanned_family_group_uuid
					i ++; setUid(preparedStatement, i, font.getAssignedFamilyGroupRelation()); // assigned_family_group_uuid
					i ++; setUid(preparedStatement, i, font.getFile()); // suitcase_file_uuid
					i ++; setUid(preparedStatement, i, font.getFile2()); // printer_file_uuid
					i ++; setUid(preparedStatement, i, font.getGuid()); // serverAssignedUuid
					i ++; setInteger(preparedStatement, i, font.getVersion()); // serverAssignedVersion

					preparedStatement.executeUpdate();
				}
			}
			finally
			{
				preparedStatement.close();
			}
		}

	}

	private void addData_FontFaceKeyword(Connection connection) throws SQLException, EspException {

		String fontFaceKeywordSql = "INSERT INTO FontFaceKeyword (" +
				"FontFace_uuid,FontKeyword_uuid" +
				") values (?,?)";

		List<FontFaceKeyword> allKeywords = fontFaceKeywordDao.getAllFontFaceKeywords();

		if (allKeywords.size() > 0)
		{
			PreparedStatement preparedStatement = connection.prepareStatement(fontFaceKeywordSql);
			try
			{
				for (FontFaceKeyword keyword : allKeywords)
				{
					int i = 0;
					preparedStatement.clearParameters();
					i ++; setUid(preparedStatement, i, keyword.getFontFaceGuid()); // FontFace_uuid
					i ++; setUid(preparedStatement, i, keyword.getKeywordGuid()); // FontKeyword_uuid

					preparedStatement.executeUpdate();
				}
			}
			finally
			{
				preparedStatement.close();
			}
		}

	  }

	private void addData_FontFaceLicense(Connection connection) throws SQLException, EspException {

		String fontFaceLicenseSql = "INSERT INTO FontFaceLicense (" +
				"FontFace_uuid,FontLicense_uuid" +
				") values (?,?)";

		Collection<FontFaceLicense> allFontFaceLicenses = fontFaceLicenseDao.getAllFontFaceLicenses();

		if (allFontFaceLicenses.size() > 0)
		{
			PreparedStatement preparedStatement = connection.prepareStatement(fontFaceLicenseSql);
			try
			{
				for (FontFaceLicense fontFaceLicense : allFontFaceLicenses)
				{
					int i = 0;
					preparedStatement.clearParameters();
					i ++; setUid(preparedStatement, i, fontFaceLicense.getFontUuid()); // FontFace_uuid
					i ++; setUid(preparedStatement, i, fontFaceLicense.getLicenseUuid()); // FontLicense_uuid

					preparedStatement.executeUpdate();
				}
			}
			finally
			{
				preparedStatement.close();
			}
		}

	  }

	private void addData_FontFaceStyle(Connection connection) throws SQLException, EspException {

		String styleSql = "INSERT INTO FontFaceStyle (" +
				"FontFace_uuid,FontStyle_uuid,isScanned" +
				") values (?,?,?)";

		Collection<FontFaceStyle> allStyles = fontFaceStyleDao.getAllFontFaceStyles();

		if (allStyles.size() > 0)
		{
			PreparedStatement styleStatement = connection.prepareStatement(styleSql);
			try
			{
				for (FontFaceStyle style : allStyles)
				{
					int i = 0;
					styleStatement.clearParameters();
					i ++; setUid(styleStatement, i, style.getFontUuid()); // FontFace_uuid
					i ++; setUid(styleStatement, i, style.getStyleUuid()); // FontStyle_uuid
					i ++; setInteger(styleStatement, i, style.getScanned()); // isScanned

					styleStatement.executeUpdate();
				}
			}
			finally
			{
				styleStatement.close();
			}
		}

	}

	private void addData_FontFaceWorkgroup(Connection connection) throws SQLException, EspException {

		String workgroupSql = "INSERT INTO FontFaceWorkgroup (" +
				"FontFace_uuid,FontWorkgroup_uuid,date_added,addedBy" +
				") values (?,?,?,?)";

		Collection<FontFaceWorkgroup> allFontFaceWorkgroups = fontFaceWorkgroupDao.getAllFontFaceWorkgroups();

		if (allFontFaceWorkgroups.size() > 0)
		{
			PreparedStatement workgroupStatement = connection.prepareStatement(workgroupSql);
			try
			{
				for (FontFaceWorkgroup fontFaceWorkgroup : allFontFaceWorkgroups)
				{
					int i = 0;
					workgroupStatement.clearParameters();
					i ++; setUid(workgroupStatement, i, fontFaceWorkgroup.getFontUuid()); // FontFace_uuid
					i ++; setUid(workgroupStatement, i, fontFaceWorkgroup.getWorkgroupUuid()); // FontWorkgroup_uuid
					// date_added is written as the string the DAO returns, with no date
					// conversion.
					i ++; setString(workgroupStatement, i, fontFaceWorkgroup.getDateAdded()); // date_added
					i ++; setString(workgroupStatement, i, fontFaceWorkgroup.getAddedBy()); // addedBy

					workgroupStatement.executeUpdate();
				}
			}
			finally {
				workgroupStatement.close();
			}
		}

	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any case. "TRUE" stores 1, while "yes"
	 * or "1" store 0. Returns whether the parameter was set; the callers ignore it.
	 */
	private boolean setIntegerFromBoolean(PreparedStatement stmt, int index, Entity entity, String attrName) throws SQLException
	{
		boolean set = false;
		String value = entity.getAttributeValueString(attrName);
		if (null != value)
		{
			boolean bValue = Boolean.parseBoolean(value);
			int iValue = bValue ? 1 : 0;
			set = setInteger(stmt, index, iValue);
		}
		return set;
	}

	/**
	 * A null or empty value leaves the parameter unset and returns false. Values such as "1.5" or
	 * "12 seats" make Long.parseLong throw NumberFormatException.
	 */
	private boolean setInteger(PreparedStatement stmt, int index, Entity entity, String attrName) throws SQLException
	{
		boolean set = false;
		String value = entity.getAttributeValueString(attrName);
		if (! (null == value || value.isEmpty())) // Note, value is expected to be an integer, but could contain non-numeric characters.
		{
			set = setInteger(stmt, index, Long.parseLong(value));
		}
		return set;
	}

	/**
	 * Always sets the parameter and returns true.
	 */
	private boolean setInteger(PreparedStatement stmt, int index, long value) throws SQLException
	{
		stmt.setLong(index, value);
		return true;
	}

	/**
	 * The attribute takes precedence over the relation. An attribute present with a null value
	 * leaves the parameter unset without checking relations. No targets also leaves it unset, one
	 * target is used, and two or more throw.
	 */
	private void setUid(PreparedStatement stmt, int index, Entity entity, String defName) throws SQLException
	{
		Attribute attr = entity.getAttribute(defName);
		if (null == attr)
		{
			// If the entity is a hollow reference (not retrieved from the database), we'll
			// still need to check for the attribute as a relation.
			Collection<String> targets = entity.getRelationTargetGuidsByDefName(defName);
			if (null != targets)
			{
				if (targets.size() == 1)
				{
					setUid(stmt, index, targets.iterator().next());
				}
				else if (targets.size() > 1)
				{
					throw new SQLException("Entity has more than one target for relation '" + defName + "'");
				}
			}
		}
		else
		{
			String value = attr.getValue();
			if (null != value) setUid(stmt, index, value);
		}
	}

	/**
	 * Every uid column is written in upper case. SQLite's default text comparison is
	 * case-sensitive, so uuids from attributes, relations and DAOs match only when all writers
	 * upper-case them. A null uid leaves the parameter unset.
	 */
	private void setUid(PreparedStatement stmt, int index, String uid) throws SQLException
	{
		if (uid != null) setString(stmt, index, uid.toUpperCase());
	}

	private void setString(PreparedStatement stmt, int index, Entity entity, String attrName) throws SQLException
	{
		String value = entity.getAttributeValueString(attrName);
		setString(stmt, index, value);
	}

	/**
	 * A null string leaves the parameter unset instead of binding it.
	 */
	private void setString(PreparedStatement stmt, int index, String string) throws SQLException
	{
		if (string != null) stmt.setString(index, string);
	}

	/**
	 * Loads the named script through SqlResourceIF and runs it on the given connection. Throws
	 * EspException if no SqlResourceIF is available.
	 */
	private void runSQLScript(Connection connection, String scriptName) throws SQLException, EspException
	{
		SqlResourceIF sqlResources = DbUtils.getSqlResourceIF();
		if (sqlResources == null)
		{
			throw new EspException("sqlResources interface instance is null");
		}
		else
		{
			StringBuffer schemaCreateScript = sqlResources.loadSQLScriptFromResource(scriptName);
			DbUtils.runSQLScript(null, connection, schemaCreateScript, false, false);
		}
	}

	/**
	 * Gzips the DB into a temporary file, stores it under the fuid assigned by prepareToAddAsset,
	 * then sets the asset's file attributes. The gzip file is deleted in every case, and the asset
	 * is returned for addEntity.
	 */
	private Entity putSnapshotInRepository(EntityManager entityMgr, Entity snapshot, String snapshotFilename, Credentials creds) throws EspException
	{
		Entity asset = entityMgr.prepareToAddAsset(snapshot, creds);

		// Get the newly-added asset attributes.
		String fuid = asset.getAttributeValueString("esp.asset.fuid");
		String repuid = asset.getAttributeValueString("esp.asset.rep");
		RepositoryInfo repInfo = new RepositoryInfo();
		try
		{
			// An IllegalQuerySyntaxException here is only logged. The code carries on with repInfo
			// as it stands.
			repInfo.setRuid(repuid);
		}
		catch (IllegalQuerySyntaxException e)
		{
			// As of now shouldn't occur, but setRuid is marked to throw this...
			e.printStackTrace();
			CoreServiceLog.debug("Unexpected exception from setRuid", e);
		}
		RepositoryIF repository = RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
		if (null == repository)
		{
			throw new InternalServerException("Unable to get repository instance");
		}
		try
		{
			File zipFile = File.createTempFile("TurboSync", ".db.gzip");
			try
			{
				File snapshotFile = new File(snapshotFilename);
				CompressUtils.gzipFile(snapshotFile, zipFile);

				// Re-open the file to be added to the repository...
				try
				{
					InputStream in = new FileInputStream(zipFile);
					try
					{
						// The sha1 below is read from the repository, so it can only be requested
						// after this call.
						repository.addFile(fuid, true, in);
					}
					finally
					{
						in.close();
					}
				}
				catch (FileNotFoundException e)
				{
					// The original exception is not attached to this one.
					throw new InternalServerException("Unable to reopen gzipped file");
				}

				// Set the known attributes of the asset:
				asset.setAttribute(new Attribute("esp.asset.filename", "TurboSync.db.gzip"));
				// Filename and mime type are fixed values that describe the gzipped content, not
				// the raw SQLite file.
				asset.setAttribute(new Attribute("esp.asset.mime-type", "gzip"));
				// Set the file size to the gzipped file size (to match the compressed file in the repository)
				asset.setAttribute(new Attribute("esp.asset.filesize", Long.toString(zipFile.length())));
				asset.setAttribute(new Attribute("esp.asset.sha1", repository.getFileInfo(fuid, RepositoryIF.RepositoryFileAttribute.FILE_SHA1)));
			}
			finally
			{
				// Delete the zipFile
				zipFile.delete();
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before IOException because it is a subclass; the
			// reverse order would not compile.
			throw new InternalServerException("Unable to reopen SQLite DB");
		}
		catch (IOException e)
		{
			throw new InternalServerException("Unable to read/write SQLite DB to gzipped file");
		}

		return asset;
	}

	/**
	 * Changes the threshold for all instances from the next doWork on. At 0, any difference of 1
	 * or more creates a snapshot. A negative value makes every run create one, since the absolute
	 * distance is never below 0.
	 */
	protected static void setSnapshotThreshold(long numberOfChanges)
	{
		SNAPSHOT_CREATION_THRESHOLD = numberOfChanges;
	}

}
