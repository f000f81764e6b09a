package dalveza.esp.db.engine;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Returns the {@link DBEngine} for a connection or a JDBC driver name.
 * Only PostgreSQL has an engine; null is returned for other databases.
 */
public class DBEngineFactory {

    private static final DBEngine POSTGRESQL = new PostgreSQLEngine();

    /**
     * @return the engine of the connection's database, or null if it is not supported
     */
    public static DBEngine getInstance(Connection conn) {
        try {
            return getInstance(conn.getMetaData().getDriverName());
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the database metadata", e);
        }
    }

    /**
     * @param driverName the JDBC driver name, as DatabaseMetaData.getDriverName() returns it
     * @return the engine for the driver, or null if it is not supported
     */
    public static DBEngine getInstance(String driverName) {
        if (driverName != null && driverName.contains("PostgreSQL")) {
            return POSTGRESQL;
        }
        return null;
    }
}
