package dalveza.esp.db.engine;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The PostgreSQL engine: identifiers of at most 56 characters (so that "_id_seq" still fits
 * in PostgreSQL's 63), one sequence "&lt;table&gt;_id_seq" per table.
 */
public class PostgreSQLEngine extends DBEngine {

    // SQLState of a unique constraint violation
    private static final String UNIQUE_VIOLATION = "23505";

    private static final String SEQUENCE_SUFFIX = "_id_seq";

    @Override
    protected int getMaxIdentifierLength() {
        return 56;
    }

    @Override
    public String getSequenceName(String tableName) {
        return tableName + SEQUENCE_SUFFIX;
    }

    /**
     * Looks for SQLState 23505 in the exception's causes and their chained exceptions and
     * returns the index named in the message (duplicate key value violates unique constraint "ia_...").
     */
    @Override
    public String isUniqueConstraintViolation(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                for (SQLException se = (SQLException) t; se != null; se = se.getNextException()) {
                    String msg = se.getMessage();
                    if (UNIQUE_VIOLATION.equals(se.getSQLState()) && msg != null) {
                        int start = msg.indexOf('"', msg.indexOf("unique constraint"));
                        int end = msg.indexOf('"', start + 1);
                        if (start >= 0 && end > start) {
                            return msg.substring(start + 1, end);
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void beforeTableRestore(Connection conn, String tableName) throws SQLException {
        // rows are inserted with their ids; PostgreSQL needs no preparation of the table
    }

    /**
     * Sets the table's id sequence past the highest restored id.
     */
    @Override
    public void afterTableRestore(Connection conn, String tableName) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            stmt.execute("SELECT setval('" + getSequenceName(tableName) + "', COALESCE((SELECT MAX(id) FROM "
                    + tableName + "), 0) + 1, false)");
        } finally {
            stmt.close();
        }
    }

    @Override
    public boolean canOptimizeSubselects() {
        return true;
    }

    /**
     * PostgreSQL unique indexes accept any number of null values.
     */
    @Override
    public boolean nullValuesCauseUniquenessConstraintViolation() {
        return false;
    }
}
