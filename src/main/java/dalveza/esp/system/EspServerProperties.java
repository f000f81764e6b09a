/*
 * Resolves server install paths from the default preferences. The JBoss and Jetty home directories
 * are cached in static fields after the first successful lookup. The start and stop script paths
 * are built under the JBoss home and choose the batch or shell variant from the os.name property.
 */
package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

public class EspServerProperties {

    /**
     * A null value means the preference has not yet been read successfully.
     */
    private static String ESP_JBOSS_HOME = null;
    private static String ESP_JETTY_HOME = null;

    /**
     * A missing preference throws and leaves the cache null, so a later call tries the lookup
     * again.
     */
    public static String getJbossHome() throws ConfigException {
        if (null == ESP_JBOSS_HOME) {
            String home = new PreferencesManager().getDefaultPreference("jboss.home");
            if (null == home) {
                throw new ConfigException("No value for jboss.home in preferences.");
            }
            ESP_JBOSS_HOME = home;
        }
        return ESP_JBOSS_HOME;
    }

    public static String getJettyHome() throws ConfigException {
        if (null == ESP_JETTY_HOME) {
            String home = new PreferencesManager().getDefaultPreference("jetty.home");
            if (null == home) {
                throw new ConfigException("No value for jetty.home in preferences.");
            }
            ESP_JETTY_HOME = home;
        }
        return ESP_JETTY_HOME;
    }

    public static String getStartScript() throws ConfigException {
        // Any os.name containing "Win", for example "Windows Server", selects run.bat; "Linux" or
        // "Mac OS X" selects run.sh.
        String script = System.getProperty("os.name").contains("Win") ? "run.bat" : "run.sh";

        return getJbossHome() + File.separator + "bin" + File.separator + script;
    }

    public static String getStopScript() throws ConfigException {
        String script = System.getProperty("os.name").contains("Win") ? "shutdown.bat" : "shutdown.sh";

        return getJbossHome() + File.separator + "bin" + File.separator + script;
    }

    /**
     * This is not cached: server.home is read again on every call, and the path goes under
     * server.home rather than the cached Jetty home.
     */
    public static String getAdminStopScriptForMac() throws ConfigException {
        String serverHome = new PreferencesManager().getDefaultPreference("server.home");
        if (null == serverHome) {
            throw new ConfigException("No value for server.home in preferences.");
        }
        return serverHome + File.separator + "applications" + File.separator + "jetty" + File.separator + "stop-jetty.sh";
    }
}
