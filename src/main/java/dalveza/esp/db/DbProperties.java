/*
 * Immutable holder for the seven database connection settings read from preferences, which
 * DbManager passes on to ConnectionStringFormat and DriverManager.
 */
package dalveza.esp.db;

public class DbProperties {
	final String driverName;
	final String hostName;
	final String hostPort;
	final String dbName;
	final String userName;
	final String password;
    final String addlSettings;
		
	/**
	 * hostPort, dbName and addlSettings may be null; the connection string formatter then omits
	 * the port, uses its default database name, or adds no settings.
	 */
	public DbProperties(String driverName, String hostName, String hostPort,
			String dbName, String userName, String password, String addlSettings) {
		this.driverName = driverName;
		this.hostName = hostName;
		this.hostPort = hostPort;
		this.dbName = dbName;
		this.userName = userName;
		this.password = password;
        this.addlSettings = addlSettings;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getHostName() {
		return hostName;
	}

	public String getHostPort() {
		return hostPort;
	}

	public String getDbName() {
		return dbName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

    public String getAddlSettings() {
        return addlSettings;
    }
}
