/*
 * Opens a single JDBC connection from the stored database preferences and runs parameterized
 * queries over it, returning each row as a map of column name to string value. The constructor
 * builds the connection and loads the driver, executeQuery and checkAdminCreds reuse it, and
 * cleanup closes it.
 */
package dalveza.esp.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbManager {
    /**
     * Shared by every query on this instance; after cleanup closes it, further queries throw
     * SQLException.
     */
    Connection  connection;

	public DbManager() throws ClassNotFoundException, SQLException {
        PreferenceDbProperties preferenceDbProperties = new PreferenceDbProperties();
		DbProperties dbProps = preferenceDbProperties.getDbProperties();
        String driverName = dbProps.getDriverName();
        // Preferences hold the generic name, but the specific JDBC class name is what
        // Class.forName below loads.
        driverName = ConnectionStringFormat.convertGenericDriverNameToSpecificDriverName(driverName);

		// A null data path makes the formatter substitute its default data directory.
		String connectionString = ConnectionStringFormat.getConnectionStringForDriver(
                driverName,
                dbProps.getHostName(),
                dbProps.getHostPort(),
                dbProps.getDbName(),
                dbProps.getAddlSettings(),
                null
        );
        Class.forName(driverName);
        connection = DriverManager.getConnection(connectionString, dbProps.getUserName(), dbProps.getPassword());
	}
	
	public void cleanup() throws SQLException {
		if (connection != null)
			connection.close();
	}
	
	/**
	 * types and values are parallel arrays read from index zero while JDBC parameters count from
	 * one, so values[i] binds to parameter i+1 with SQL type types[i]; types must be at least as
	 * long as values. Two result columns with the same name leave only the later value in the row
	 * map.
	 */
	public List<Map<String,String>> executeQuery(String sql, int[] types, Object[] values) throws SQLException {
		List<Map<String,String>> retVal = new ArrayList<Map<String,String>>(89);
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i+1, values[i], types[i]);
			}
			
			ResultSet resultSet = statement.executeQuery();
			try {
				ResultSetMetaData metadata = resultSet.getMetaData();
				while (resultSet.next()) {
					int columnCount = metadata.getColumnCount();
					Map<String,String> row = new HashMap<String,String>(columnCount);
					for (int i = 0; i < columnCount; i++) {
						row.put(metadata.getColumnName(i+1), resultSet.getString(i+1));
					}
					retVal.add(row);
				}
			} finally {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
		return retVal;
	}
	
	/**
	 * Returns -1 unless the credentials match exactly one authIdentity row, 0 for a match without
	 * a single permission row set to "T", and 1 for a full admin. Exceptions are printed and the
	 * value reached so far returned, so a failure in the second query yields 0.
	 */
	public int checkAdminCreds(String userName, String passwordHash) {
		int retVal = -1; //FAILED
		try {
			List<Map<String,String>> result = this.executeQuery("SELECT * FROM authIdentity WHERE ident=? AND credential=?",
					new int[] {java.sql.Types.VARCHAR, java.sql.Types.VARCHAR}, new String[] {userName, passwordHash});
			
			if (result.size() != 1) {
				return -1;
			}
			
			retVal = 0;	//ACCEPTED BUT NOT ADMIN
			
			List<Map<String,String>> authResult = this.executeQuery("SELECT perm.font_permissions_isfulladmin FROM font__font_permissions perm, font__font_user u WHERE u.esp_user_shortname=? AND perm.rel_esp_permset_user=u.id",
					new int[] {java.sql.Types.VARCHAR}, new String[] {userName});
			if (authResult.size() == 0 || authResult.size() > 1) {
				return 0;
			} else {
				Map<String,String> authRow = authResult.get(0);
				String perm = (String)authRow.get("font_permissions_isfulladmin");
				if ("T".equals(perm)) {
					retVal = 1; //ACCEPTED AND IS ADMIN
				} else {
					retVal = 0; //ACCEPTED BUT NOT ADMIN
 				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		
		return retVal;
	}

}
