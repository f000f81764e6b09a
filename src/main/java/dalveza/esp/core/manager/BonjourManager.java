/*
 * Advertises this server over multicast DNS with JmDNS, but only when the default preference
 * server.bonjour.advertise is true. A single eagerly created instance builds its ServiceInfo once,
 * while the class initializes, from the preferred service name and the HTTP port. startUp
 * registers that ServiceInfo and shutDown closes the JmDNS object. shutDown does nothing until
 * startUp has created a JmDNS object.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.JBossPortConfigurator;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class BonjourManager
{

   // ~ Static Fields ************************************************************************

    public static String DEFAULT_SERVER_NAME = "Universal Type Server";
    /**
     * These strings are declared above instance so they are already set when the constructor runs
     * the serviceInfo initializer; moving them below instance would leave them null at that point.
     */
    public static String SERVICE_TYPE = "_esp._tcp.local.";
    private static BonjourManager instance = new BonjourManager();
    private JmDNS jmdns;

   // ~ Instance Fields **********************************************************************

    private ServiceInfo serviceInfo = ServiceInfo.create(SERVICE_TYPE,
      getServiceName(), getPort(), DEFAULT_SERVER_NAME);

   // ~ Methods ******************************************************************************

    public static BonjourManager getInstance()
    {
       return instance;
    }

    /**
     * Singleton; use getInstance().
     */
    private BonjourManager()
    {
    }

    public void startUp()
    {
        String advertiseValue =
           new PreferencesManager().getDefaultPreference("server.bonjour.advertise");
        if (advertiseValue == null)
        {
          CoreServiceLog.info("bonjour service not registered due to preferences");
          return;
        }
        // parseBoolean is true only for "true" in any letter case, so values such as "yes" or "1"
        // also skip registration.
        boolean advertise = Boolean.parseBoolean(advertiseValue);
       
        if (!advertise)
        {
          CoreServiceLog.info("bonjour service not registered due to preferences");
          return;
        }
        
        try
        {
            // If create or registerService throws IOException, the error is logged and startUp
            // returns normally.
            jmdns = JmDNS.create();
            jmdns.registerService(serviceInfo);
            CoreServiceLog.info("bonjour service registered");
        }
        catch (IOException ioe)
        {
            CoreServiceLog.error("bonjour registration failed");
            CoreServiceLog.debug(ioe.getMessage(), ioe);
        }
    }

    public void shutDown() throws Exception
    {
       // jmdns is only set when the service was registered
       if (jmdns != null)
       {
          jmdns.close();
       }
    }

    private int getPort()
    {
        try
        {
            int port = JBossPortConfigurator.getHttpPort();
            return port;
        }
        catch (ConfigException e)
        {
            CoreServiceLog.error("BonjourManager error getting port: " + e);
            // Returning -1 rather than throwing lets the class finish initializing; the
            // ServiceInfo is then created with port -1.
            return -1;
        }
    }

    private String getServiceName()
    {
        String name =
           new PreferencesManager().getDefaultPreference("server.bonjour.advertise.name");
        if (name == null)
        {
           name = DEFAULT_SERVER_NAME;
        }
        return name;
    }
}
