package dalveza.esp.deployer.sql;

import dalveza.esp.deployer.DeployerException;

import java.sql.Connection;

/**
 * Interface for obtaining a SQL connection.
 * This interface is intended for use by classes that are
 * using the Deployment framework to execute SQL statements.
 */
public interface ConnectionManagerIF
{
  /**
   * Implementations open a connection from these settings; the caller owns and closes it.
   */
  public Connection getConnection(String driverName,
      String connectionString, String username, String password)
    throws DeployerException;
}
