package dalveza.esp.db.engine;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Vendor specific behaviour of the database engine behind a connection: identifier munging,
 * sequence names, constraint violation detection and backup/restore hooks.
 * Instances are obtained through {@link DBEngineFactory}.
 */
public abstract class DBEngine {

    /**
     * @return the maximum length of a table or column name this engine produces
     */
    protected abstract int getMaxIdentifierLength();

    /**
     * @return the name of the sequence that generates the ids of the given table
     */
    public abstract String getSequenceName(String tableName);

    /**
     * @return the name of the violated unique index if the exception (or one of its causes)
     *         reports a unique constraint violation, null otherwise
     */
    public abstract String isUniqueConstraintViolation(Exception e);

    /**
     * Prepares a table before the rows of a backup are inserted into it.
     */
    public abstract void beforeTableRestore(Connection conn, String tableName) throws SQLException;

    /**
     * Brings the table's state (e.g. its id sequence) up to date after the rows of a backup were inserted.
     */
    public abstract void afterTableRestore(Connection conn, String tableName) throws SQLException;

    /**
     * @return true if the engine executes subselects efficiently itself, false if
     *         queries should be rewritten into joins before they are run
     */
    public abstract boolean canOptimizeSubselects();

    /**
     * @return true if several null values in a unique index violate the index
     */
    public abstract boolean nullValuesCauseUniquenessConstraintViolation();

    /**
     * Converts a name (e.g. "font__font.face") into the identifier used in the database.
     */
    public String convertIdentifierName(String identifier) {
        return convertIdentifierName(identifier, true);
    }

    /**
     * Converts a name into a database identifier: every character that is not a letter or
     * a digit becomes '_'; a name longer than the engine's maximum is cut to the maximum
     * less 8 characters, followed by the hex hash code of the part cut off.
     *
     * @param toLowerCase false keeps the case of the name (as in the column names of a backup)
     */
    public String convertIdentifierName(String identifier, boolean toLowerCase) {
        String name = identifier.replaceAll("[^A-Za-z0-9]", "_");
        if (toLowerCase) {
            name = name.toLowerCase();
        }
        int max = getMaxIdentifierLength();
        if (name.length() > max) {
            String cutTail = name.substring(max - 8);
            // the hash ignores case, so that a name kept in case matches its lower-case column
            name = name.substring(0, max - 8) + String.format("%08x", cutTail.toLowerCase().hashCode());
        }
        return name;
    }

    /**
     * @return the columns of the table, each as {name, String.valueOf(java.sql.Types value)}
     */
    public String[][] getColumnNamesAndTypes(DatabaseMetaData metaData, String tableName) throws SQLException {
        List<String[]> columns = new ArrayList<String[]>();
        ResultSet rs = metaData.getColumns(null, null, convertIdentifierName(tableName), null);
        try {
            while (rs.next()) {
                columns.add(new String[] { rs.getString("COLUMN_NAME"), String.valueOf(rs.getInt("DATA_TYPE")) });
            }
        } finally {
            rs.close();
        }
        return columns.toArray(new String[columns.size()][]);
    }

    /**
     * @return the product name of the database engine
     */
    public String getName(Connection conn) throws SQLException {
        return conn.getMetaData().getDatabaseProductName();
    }

    /**
     * @return the product version of the database engine
     */
    public String getVersion(Connection conn) throws SQLException {
        return conn.getMetaData().getDatabaseProductVersion();
    }
}
