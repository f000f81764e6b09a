// Stand-in for the JBoss naming service (JNDI): the facades' EJB references and the EspDB data source.
package standin;

import dalveza.esp.core.ejb.AdminFacade;
import dalveza.esp.core.ejb.AdminFacadeHome;
import dalveza.esp.core.ejb.DomainFacade;
import dalveza.esp.core.ejb.DomainFacadeHome;
import dalveza.esp.core.ejb.EntityFacade;
import dalveza.esp.core.ejb.EntityFacadeHome;
import dalveza.esp.core.ejb.SystemFacade;
import dalveza.esp.core.ejb.SystemFacadeHome;
import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.db.DbProperties;
import dalveza.esp.db.PreferenceDbProperties;
import dalveza.font.ejb.FontFacade;
import dalveza.font.ejb.FontFacadeHome;
import dalveza.font.ejb.UMAFacade;
import dalveza.font.ejb.UMAFacadeHome;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

/**
 * The InitialContextFactory named by java.naming.factory.initial. Its contexts, from any
 * thread, look up the EJB homes under java:comp/env/ejb/ and the data source
 * java:/jdbc/tx/EspDB; close() has nothing to release.
 */
public class NamingContextFactory implements InitialContextFactory
{
    private static final String DATASOURCE_NAME = "java:/jdbc/tx/EspDB";

    private static final Map<String, Object> HOMES = Map.of(
        "java:comp/env/ejb/DomainFacade", EjbContainer.home(DomainFacadeHome.class, DomainFacade.class),
        "java:comp/env/ejb/EntityFacade", EjbContainer.home(EntityFacadeHome.class, EntityFacade.class),
        "java:comp/env/ejb/SystemFacade", EjbContainer.home(SystemFacadeHome.class, SystemFacade.class),
        "java:comp/env/ejb/AdminFacade", EjbContainer.home(AdminFacadeHome.class, AdminFacade.class),
        "java:comp/env/ejb/FontFacade", EjbContainer.home(FontFacadeHome.class, FontFacade.class),
        "java:comp/env/ejb/UMAFacade", EjbContainer.home(UMAFacadeHome.class, UMAFacade.class));

    public Context getInitialContext(Hashtable<?, ?> environment)
    {
        // Only lookup, getEnvironment and close are handled here; any other Context method, such
        // as bind or list, throws OperationNotSupportedException, unlike the JBoss naming service,
        // which supports them.
        return (Context) EjbContainer.proxy(Context.class, (ctx, method, args) -> {
            switch (method.getName()) {
                case "lookup":
                    return lookup(args[0].toString());
                case "getEnvironment":
                    return environment;
                case "close":
                    return null;
                default:
                    throw new OperationNotSupportedException(method.getName());
            }
        });
    }

    private static Object lookup(String name) throws NameNotFoundException
    {
        // Each lookup builds a new data source from the current db.* preferences, whereas JBoss
        // returns the one data source it bound.
        if (DATASOURCE_NAME.equals(name))
            return dataSource();
        Object home = HOMES.get(name);
        if (home == null)
            throw new NameNotFoundException(name);
        return home;
    }

    /**
     * The data source of the database that the db.* preferences name (as esp-ds.xml held it).
     */
    private static DataSource dataSource()
    {
        DbProperties db = new PreferenceDbProperties().getDbProperties();
        String driver = ConnectionStringFormat.convertGenericDriverNameToSpecificDriverName(db.getDriverName());
        String url = ConnectionStringFormat.getConnectionStringForDriver(driver, db.getHostName(),
            db.getHostPort(), db.getDbName(), db.getAddlSettings(), null);
        return new ThreadSharedDataSource(url, db.getUserName(), db.getPassword());
    }
}
