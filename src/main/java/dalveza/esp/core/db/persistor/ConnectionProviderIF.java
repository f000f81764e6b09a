/*
 * Supplies JDBC connections; threadInit returns an Object and threadCleanup takes one back, and
 * both may throw SQLException.
 */
package dalveza.esp.core.db.persistor;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionProviderIF
{
	public Connection getConnection();
	public Object threadInit()
		throws SQLException;
	public void threadCleanup(Object connectionObject)
		throws SQLException;
}
