/*
 * Answers failover questions for this server. Replication counts as on when ehcache.xml exists in
 * the config directory, checked once at class load. A runtime flag records whether the server is
 * primary, the license check looks for an enterprise license, and the preferences record the
 * server's original role. isConfiguredForBackup combines the license, replication and role checks.
 */
package dalveza.esp.system;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ProductImplLookup;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class FailoverUtils {

    /**
     * Set through setIsPrimary; it is only consulted when the server is replicated.
     */
    private static AtomicBoolean isPrimaryServer = new AtomicBoolean(false);

    public final static String NOT_LICENSED_ERROR =
        "ERROR: THIS SERVER DOES NOT HAVE AN ENTERPRISE LICENSE, FAILOVER WILL NOT BE ACTIVATED. CONTINUING AS A BASIC SERVER.";

    public final static String EHCACHE_CONFIG_FILE = "ehcache.xml";
    private static final String ROLE_BACKUP = "BACKUP";
    private static final String ROLE_PRIMARY = "PRIMARY";

    /**
     * Fixed at class load, so creating or removing ehcache.xml later has no effect while the class
     * stays loaded.
     */
    private static Boolean isReplicated;

    static {
        File jbossConfig = Manifest.getConfigDirectory();
        File f = new File(jbossConfig, EHCACHE_CONFIG_FILE);
        if (f.exists()) {
            isReplicated = true;
        } else {
            isReplicated = false;
        }
    }

    public static boolean isServerReplicated() {
        return isReplicated;
    }

    public static boolean isPrimaryServer() {
        // A server without replication is always reported as primary, whatever the flag holds.
        return isServerReplicated() ? isPrimaryServer.get() : true;
    }

    public static void setIsPrimary(boolean isPrimary) {
        isPrimaryServer.set(isPrimary);
    }

    /**
     * Any exception from the lookup or the license query, as well as an empty license collection,
     * gives false.
     */
    public static boolean isServerLicensedForFailover() {
        try {
            LicenseManagerIF licenseManagerIF = ProductImplLookup.getLicenseManagerIF();
            Collection<License> licenses = licenseManagerIF.getLicenses();
            for (License license : licenses) {
                if (license.isEnterpriseMode()) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Both the license and the replication must hold. The role comparison ignores case, and a
     * missing preference gives false because equalsIgnoreCase(null) is false.
     */
    public static boolean isConfiguredForBackup() {
        if (isServerLicensedForFailover() && isServerReplicated()) {
            PreferencesManager prefsMgr = new PreferencesManager();
            return ROLE_BACKUP.equalsIgnoreCase(prefsMgr.getDefaultPreference("server.failover.originalrole"));
        }
        return false;
    }


}
