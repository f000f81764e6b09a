package dalveza.esp.deployer.sql;

import dalveza.esp.deployer.DeployerException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens a plain JDBC connection through the DriverManager. Auto-commit is off:
 * the caller commits (SQLRunner runs its script with commit).
 */
public class BasicConnectionManager implements ConnectionManagerIF
{
  public Connection getConnection(String driverName,
      String connectionString, String username, String password)
    throws DeployerException
  {
    try
    {
      Class.forName(driverName);
      Connection conn = DriverManager.getConnection(connectionString, username, password);
      conn.setAutoCommit(false);
      return conn;
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new DeployerException("Cannot load the database driver: " + driverName, cnfe);
    }
    catch (SQLException sqle)
    {
      throw new DeployerException("Cannot connect to the database: " + connectionString, sqle);
    }
  }
}
