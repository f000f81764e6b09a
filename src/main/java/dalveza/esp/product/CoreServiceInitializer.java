package dalveza.esp.product;

import dalveza.esp.core.servlet.CoreServiceLifecycleServlet;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.util.DbUtils;
import dalveza.font.manager.FirstRunDelegate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Starts the font product (UTS) on top of Core Services when the lifecycle servlet is initialized.
 */
public class CoreServiceInitializer implements CoreServiceLifecycleServlet.CoreServiceInitializerIF {

    /** JNDI name of the server's data source. */
    private static final String DATASOURCE_JNDI_NAME = "java:/jdbc/tx/EspDB";

    /** A table that every datastore schema holds. */
    private static final String SCHEMA_TABLE_NAME = "domainDef";

    public void initProduct(CoreServiceLifecycleServlet lifecycleServlet) throws Exception {
        // must run before anything builds the Hibernate session factory, which reads the domains
        createDatastoreIfEmpty();

        lifecycleServlet.startChangesManager();
        lifecycleServlet.startDatastoreManagerThread();
        FirstRunDelegate.handleFirstRunAfterInstall();
        lifecycleServlet.startQuartzScheduler();
        lifecycleServlet.startBonjourManager();
        lifecycleServlet.clearTransitionalStartupState();
    }

    /**
     * Creates the schema, the domains and the initial data in a database that holds no schema yet.
     */
    private void createDatastoreIfEmpty() throws Exception {
        InitialContext context = new InitialContext();
        DataSource dataSource;
        try {
            dataSource = (DataSource) context.lookup(DATASOURCE_JNDI_NAME);
        } finally {
            context.close();
        }

        Connection conn = dataSource.getConnection();
        try {
            if (!hasSchema(conn)) {
                CoreServiceLog.info("The database holds no datastore; creating one.");
                // each statement commits on its own, so failing drops do not abort the rest
                conn.setAutoCommit(true);
                DbUtils.deleteAndRecreateSchema(conn, false, true, true);
                CoreServiceLog.info("Datastore created.");
            }
        } finally {
            conn.close();
        }
    }

    private boolean hasSchema(Connection conn) throws SQLException {
        ResultSet tables = conn.getMetaData().getTables(null, null, null, new String[] { "TABLE" });
        try {
            while (tables.next()) {
                if (SCHEMA_TABLE_NAME.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
                    return true;
                }
            }
        } finally {
            tables.close();
        }
        return false;
    }
}
