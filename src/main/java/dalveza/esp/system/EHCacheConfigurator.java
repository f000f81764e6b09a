/*
 * Produces the EHCache ehcache.xml in the JBoss conf directory from the ehcache.xml.orig template.
 * It makes two text-substitution passes through JBossConfigFile.replaceInFile: first the RMI host
 * token, then the multicast address, with a temporary file between the passes.
 */
package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

public class EHCacheConfigurator
{
    private static final String CONF_DIR;

    static
    {
        // Resolved once at class load from jboss.home and ends with a separator, so file names can
        // be appended directly.
        CONF_DIR = new PreferencesManager().getDefaultPreference("jboss.home") + File.separator + "server" +
            File.separator + "default" + File.separator + "conf" + File.separator;
    }

    public static void configureEhcache(String hostOrIpAddress, String multicastAddress) throws ConfigException
    {
        String localHostReplaceToken = "localhost";
        // Both tokens go to String.replaceAll, so they are read as regular expressions and every
        // occurrence on every line is replaced.
        String multicastReplaceToken = "230.0.0.1";
        File oldFile = new File(CONF_DIR + "ehcache.xml.orig");
        File tmpFile = new File(CONF_DIR + "ehcache.xml.tmp");
        File newFile = new File(CONF_DIR + "ehcache.xml");
        // replace the rmi host or ip
        JBossConfigFile.replaceInFile(localHostReplaceToken, hostOrIpAddress, oldFile, tmpFile);
        // one more pass through to fix multicast address
        JBossConfigFile.replaceInFile(multicastReplaceToken, multicastAddress, tmpFile, newFile);
        // delete the temp file since we're done
        tmpFile.delete();
    }
}
