/*
 * Runs one SQL script file against the database described by the stored preference settings.
 * execute resolves the script path, checks the file, builds a connection string from the database
 * properties and the default repository directory, and opens a connection through the shared
 * manager. It then hands the connection to runSQLScript and closes it. If the script throws, the
 * finally block closes the connection; otherwise the later close does it, and a failure there
 * becomes a DeployerException.
 */
package dalveza.esp.deployer.sql;

import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.db.DbProperties;
import dalveza.esp.db.PreferenceDbProperties;
import dalveza.esp.db.engine.DBEngineFactory;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.deployer.DeployerException;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;

public class SQLRunner
{
  /**
   * Static and shared by every call, so every connection execute opens comes from this one
   * manager.
   */
  private static ConnectionManagerIF connectionManager = new BasicConnectionManager();

  private static String DB_DIALECT_TOKEN = "{$dbdialect}";

  public static void execute(String sqlFileName)
    throws DeployerException, SQLException
  {
    String connectionString = null;
    Connection conn = null;

    PreferenceDbProperties preferenceDbProperties = new PreferenceDbProperties();
    DbProperties dbProps = preferenceDbProperties.getDbProperties();

    String driverName = dbProps.getDriverName();
    // The token is replaced by the last dot-separated segment of the driver name, taken before the
    // generic-to-specific conversion below; e.g. driver "org.x.Abc" turns "{$dbdialect}/init.sql"
    // into "Abc/init.sql".
    if (sqlFileName.indexOf(DB_DIALECT_TOKEN) != -1)
    {
      String sqlDialect;
      String[] parts = driverName.split("\\.");
      sqlDialect = parts[parts.length - 1];
      sqlFileName = sqlFileName.replace(DB_DIALECT_TOKEN, sqlDialect);
    }

    File sqlFile = new File(sqlFileName);

    if (!sqlFile.exists())
    {
      System.err.println("Cannot find the file: " + sqlFile.getAbsolutePath());
      throw new DeployerException("Cannot find the file: " + sqlFile.getAbsolutePath());
    }
    if (!sqlFile.canRead())
    {
      System.err.println("Cannot read the file: " + sqlFile.getAbsolutePath());
      throw new DeployerException("Cannot read the file: " + sqlFile.getAbsolutePath());
    }

    String embeddedDataPath = null;
    try
    {
      // The canonical repository path, with backslashes turned into forward slashes, is passed as
      // the last argument when the connection string is built.
      embeddedDataPath = Manifest.getDefaultRepositoryDirectory().getCanonicalPath();
      // replace "\" with "/"
      embeddedDataPath = embeddedDataPath.replace("\\", "/");
    }
    catch (IOException ioe)
    {
      throw new DeployerException("Unknown error.");
    }

    driverName = ConnectionStringFormat.convertGenericDriverNameToSpecificDriverName(driverName);
    connectionString = ConnectionStringFormat.getConnectionStringForDriver(driverName,
        dbProps.getHostName(), dbProps.getHostPort(), dbProps.getDbName(),
        dbProps.getAddlSettings(), embeddedDataPath);

    System.out.println(Calendar.getInstance().getTime().toString() + "- Opening database connection. <==========");

    conn = connectionManager.getConnection(driverName, connectionString,
        dbProps.getUserName(), dbProps.getPassword());

    System.out.println(Calendar.getInstance().getTime().toString() + "- Running SQL script.");
    // The flag lets the finally block close the connection only when runSQLScript threw, leaving
    // the success path to close it and report any close failure.
    boolean scriptDone = false;
    try
    {
      runSQLScript(sqlFile, conn);
      scriptDone = true;
    }
    finally
    {
      if (!scriptDone)
      {
        try
        {
          conn.close();
        }
        catch (SQLException closeEx)
        {
          closeEx.printStackTrace();
        }
      }
    }

    try
    {
      System.out.println(Calendar.getInstance().getTime().toString() + "- Closing database connection. <==========");
      conn.close();

      // Debug: verify
      if (conn.isClosed())
      {
        System.out.println(Calendar.getInstance().getTime().toString() + "- Database connection is now closed.");
      }
      else
      {
        System.out.println(Calendar.getInstance().getTime().toString() + "- Warning - conn.isClosed() returns false after close.");
      }
    }
    catch (SQLException sqle)
    {
      System.out.println(Calendar.getInstance().getTime().toString() + "- Exception closing database connection.");
      sqle.printStackTrace();
      // Only the stack trace of the original SQLException is printed; the thrown exception carries
      // a fixed message.
      throw new DeployerException("An error has occurred while closing the SQL connection.");
    }
  }

  private static void runSQLScript(File sqlScript, Connection conn)
    throws DeployerException, SQLException
  {
    // Loads the whole script into memory, then runs it with the engine chosen for this connection;
    // EspException is wrapped in DeployerException, while SQLException passes through unchanged.
    StringBuffer sql = DbUtils.loadSQLScriptFromFile(sqlScript);

    try
    {
      DbUtils.runSQLScript(DBEngineFactory.getInstance(conn),
          conn, sql, true, false);
    }
    catch (EspException e)
    {
      throw new DeployerException("Error running SQL script", e);
    }
  }
}
