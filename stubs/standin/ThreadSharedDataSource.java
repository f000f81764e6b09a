// Stand-in for JBoss's transactional data source (java:/jdbc/tx/EspDB).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Within one thread, the connections it hands out share one physical connection while any of
 * them is open, as JBoss's tx data source shared it within the container's transaction: so a
 * second session or a DAO inside a facade call works in that call's transaction.
 */
public class ThreadSharedDataSource extends DriverManagerDataSource
{
    private static final ThreadLocal<Connection> SHARED = new ThreadLocal<>();
    private static final ThreadLocal<int[]> OPEN = ThreadLocal.withInitial(() -> new int[1]);

    public ThreadSharedDataSource(String url, String user, String password)
    {
        super(url, user, password);
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        if (SHARED.get() == null)
            SHARED.set(super.getConnection());
        Connection physical = SHARED.get();
        int[] open = OPEN.get();
        open[0]++;
        boolean[] closed = {false};
        return (Connection) EjbContainer.proxy(Connection.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "close":
                    if (!closed[0]) {
                        closed[0] = true;
                        if (--open[0] == 0) {
                            SHARED.remove();
                            physical.close();
                        }
                    }
                    return null;
                case "isClosed":
                    return closed[0] || physical.isClosed();
                default:
                    try {
                        return method.invoke(physical, args);
                    }
                    catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        });
    }
}
