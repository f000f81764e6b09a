package dalveza.esp.db;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.preferences.PreferencesManager;

import java.util.Collection;

/**
 * Utility class for checking external database fields against license.
 */
public class ExternalDatabase {

    /**
     * Only this constant is used by name elsewhere in the shown code; PreferenceDbProperties
     * repeats the same driver string as a literal.
     */
    public static final String DB_DRIVER_EMBEDDED = "esp.database.driver.Embedded";
    public static final String DB_DRIVER_MYSQL = "esp.database.driver.MySQL";
    public static final String DB_DRIVER_MSSQL = "esp.database.driver.SQLServer";
    public static final String DB_DRIVER_POSTGRES = "esp.database.driver.PostgreSQL";

    /**
     * Check database license validity
     *
     * @param licenseManager {@link LicenseManagerIF}
     * @return true if currently licensed, false otherwise.
     * @throws SerialNumberException
     */
    public static boolean isLicensed(LicenseManagerIF licenseManager) throws SerialNumberException {
        // Null means no FontServerEnterprise license was found, or no external driver is
        // configured. Both cases count as licensed.
        License currentDbLicense = getCurrentDbLicense(licenseManager.getLicenses());
        // Returns false only when an enterprise license applies to a configured external database
        // and that license fails the version check.
        if (currentDbLicense != null && !licenseManager.isValidVersion(currentDbLicense)) {
            return false;
        }

        return true;
    }

    /**
     * Check database expiration
     *
     * @param licenseManager {@link LicenseManagerIF}
     * @return true if currently expired, false otherwise.
     * @throws SerialNumberException
     */
    public static boolean hasTimeBombed(LicenseManagerIF licenseManager) throws SerialNumberException {
        // True only when an expired FontServerEnterprise license exists and an external driver
        // name is configured. An expired license with no external driver does not count.
        return getCurrentDbLicense(licenseManager.getExpiredLicenses()) != null;
    }

    /**
     * Find current database in a set of licenses
     *
     * @param licenses {@link Collection} of {@link License}
     * @return current {@link License} for the external db. null if defaulted.
     * @throws SerialNumberException
     */
    private static License getCurrentDbLicense(Collection<License> licenses) throws SerialNumberException {
        for (License l : licenses) {
            if (l.getProductId() != ProductId.FontServerEnterprise) {
                continue;
            }

            String currentlyConfiguredExternalDb = new PreferencesManager().getDefaultPreference("db.driver.name");
            // A blank or whitespace-only driver name is treated as not configured.
            if (currentlyConfiguredExternalDb != null && currentlyConfiguredExternalDb.trim().length() > 0) {
                return l; // external database has been configured
            } else {
                // Only the first FontServerEnterprise license decides the result; later ones are
                // never examined.
                break;
            }
        }

        return null;
    }
}
