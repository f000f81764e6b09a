package dalveza.esp.db;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A helper class to return the database connection string in the proper format
 * for the given type of database. For example, the connection string has a 
 * different format for PointBase vs. PostgreSQL.
 */
public class ConnectionStringFormat {
	/**
	 * Both resource names are resolved relative to this class's package by getResourceAsStream.
	 */
	private static final String CONNECTION_FORMAT_FILE = "connection.properties";
	private static final String CONNECTION_VALIDATION_QUERY_FILE = "connectionValidate.properties";
	private static final Map CONNECTION_MAP;
	private static final Map CONNECTION_VALIDATION_MAP;
	private static Map<String, String> GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP;
	private static final Map<String, String> GENERIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP;
	/**
	 * Tokens are regex patterns for replaceAll, so "$", "{" and "}" are escaped to match the
	 * literal "${host}" text.
	 */
	private static final String HOST_NAME_TOKEN = "\\$\\{host\\}";
	private static final String HOST_PORT_TOKEN = "\\$\\{port\\}";
	private static final String DATA_PATH_TOKEN = "\\$\\{data_path\\}";
	private static final String DB_NAME_TOKEN = "\\$\\{db_name\\}";
	private static final String COUNTRY_CODE_TOKEN = "\\$\\{country_code\\}";
	private static final String LANGUAGE_CODE_TOKEN = "\\$\\{language_code\\}";
	private static final String POINTBASE_LICENSE_TOKEN = "\\$\\{pointbase_lic\\}";
	private static final String ADDITIONAL_SETTINGS_TOKEN = "\\$\\{additional_settings\\}";


	static {
		// Load the property file and set the Map of connection strings. The
		// map is keyed off of the driver name.
		try {
			Properties p = new Properties();
			// These loads run during class initialization; an IOException is rethrown and the
			// class stays unusable for the rest of the run.
			InputStream is = ConnectionStringFormat.class.getResourceAsStream(CONNECTION_FORMAT_FILE);
			p.load(is);
			// Properties keys and values are read as Strings, so later lookups cast their results
			// to String.
			CONNECTION_MAP = Collections.unmodifiableMap(p);
		} catch (IOException ioe) {
			throw new RuntimeException("Could not load connection format file", ioe);
		}

		// Load the property file and set the Map of connection validation queries.
		// The map is keyed off of the driver name.
		try {
			Properties p = new Properties();
			InputStream is = ConnectionStringFormat.class.getResourceAsStream(
					CONNECTION_VALIDATION_QUERY_FILE);
			p.load(is);
			CONNECTION_VALIDATION_MAP = Collections.unmodifiableMap(p);
		} catch (IOException ioe) {
			throw new RuntimeException(
					"Could not load connectionValidation query file", ioe);
		}

		// Build the map that maps the generic driver names to the specific
		// driver names that are used to load the driver.
		Map<String, String> specificDriverMap = new HashMap<String, String>();
		// Keys are the generic names only. isKnownDriver also accepts any key of the connection
		// format file.
		specificDriverMap.put("esp.database.driver.Embedded",
				"com.pointbase.jdbc.jdbcUniversalDriver");
		specificDriverMap
				.put("esp.database.driver.PostgreSQL", "org.postgresql.Driver");
		specificDriverMap.put("esp.database.driver.MySQL",
				"com.mysql.jdbc.Driver");
		specificDriverMap.put("esp.database.driver.SQLServer",
				"net.sourceforge.jtds.jdbc.Driver");
		GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP = Collections
				.unmodifiableMap(specificDriverMap);

		// Build the map that maps the generic driver names to the proper
		// Hibernate Dialect class.
		Map<String, String> dialectMap = new HashMap<String, String>();
		dialectMap
				.put(
						"esp.database.driver.Embedded",
						"dalveza.esp.db.persistor.hibernate.dialect.EspPointbaseDialect");
		dialectMap.put("esp.database.driver.SQLServer",
				"org.hibernate.dialect.SQLServerDialect");
		dialectMap.put("esp.database.driver.PostgreSQL",
				"org.hibernate.dialect.PostgreSQLDialect");
		dialectMap.put("esp.database.driver.MySQL",
				"org.hibernate.dialect.MySQLDialect");
		GENERIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP = Collections
				.unmodifiableMap(dialectMap);
	}

	/**
	 * Get the connection string in the proper format for this driver. The
	 * database name is passed in so the caller can override the default if
	 * needed. The driver name is used as the key into the connection map.
	 */
	public static String getConnectionStringForDriver(String driverName,
			String hostName, String hostPort, String dbName, String addlSettings, String dataPath) {
		// The format is then looked up in CONNECTION_MAP by driverName exactly as given.
		if (!isKnownDriver(driverName)) {
			throw new IllegalArgumentException(
					"Unable to determine the proper format for the connection string for the provided driver name.");
		}
		// Get the connection string.
		String connFormat = (String) CONNECTION_MAP.get(driverName);

		// The port and database name may be null.
		connFormat = connFormat.replaceAll(HOST_NAME_TOKEN, hostName);
		// A port gains a leading colon, so "5432" becomes ":5432"; a null port leaves nothing in
		// its place.
		if (null == hostPort) {
			connFormat = connFormat.replaceAll(HOST_PORT_TOKEN, "");
		} else {
			connFormat = connFormat.replaceAll(HOST_PORT_TOKEN, ":" + hostPort);
		}

		if (null == dataPath) {
			connFormat = connFormat.replaceAll(DATA_PATH_TOKEN, "/Dalveza/esp");
		} else {
			// Replacement text passed to replaceAll treats "$" and "\" specially, and this holds
			// for every value substituted here.
			connFormat = connFormat.replaceAll(DATA_PATH_TOKEN, dataPath);
		}
		
		if (null == dbName) {
			connFormat = connFormat.replaceAll(DB_NAME_TOKEN, "esp");
		} else {
			connFormat = connFormat.replaceAll(DB_NAME_TOKEN, dbName);
		}

		// Country code
		String countryCode = System.getProperty("user.country");
		// Locale codes come from JVM system properties and are upper-cased, so "de" becomes "DE";
		// the defaults are US and EN.
		if (null == countryCode) {
			connFormat = connFormat.replaceAll(COUNTRY_CODE_TOKEN, "US");
		} else {
			connFormat = connFormat.replaceAll(COUNTRY_CODE_TOKEN, countryCode
					.toUpperCase());
		}

		// Language code
		String languageCode = System.getProperty("user.language");
		if (null == languageCode) {
			connFormat = connFormat.replaceAll(LANGUAGE_CODE_TOKEN, "EN");
		} else {
			connFormat = connFormat.replaceAll(LANGUAGE_CODE_TOKEN,
					languageCode.toUpperCase());
		}

		// Lookup the location of the pointbase license.
		String pointbaseLicenseLocation = null;

        // Only consulted when the license path below cannot be resolved.
        PreferencesManager prefs = new PreferencesManager();

		// First resolve the pointbase license in the "data" directory.
		try {
            File licenseFile = new File(new File(Manifest.getServerHome(), "data"),
                    "pbembedded.lic");
			// getCanonicalPath resolves the path; the file does not have to exist.
			pointbaseLicenseLocation = licenseFile.getCanonicalPath();
		} catch (IOException ioe) {
			// The path could not be resolved. Fall back to the server home
			// default preference.
			String osName = System.getProperty("os.name");
			if (null == osName) {
				throw new RuntimeException("osName cannot be null.");
			}

            String serverHome = prefs.getDefaultPreference("server.home");
            pointbaseLicenseLocation = serverHome + "/data/pbembedded.lic";
            // On Windows the drive prefix is dropped, so "C:/esp/data/pbembedded.lic" becomes
            // "/esp/data/pbembedded.lic". With no colon, indexOf gives -1 and the whole path is
            // kept.
            if (osName.contains("Win")) {
                pointbaseLicenseLocation = pointbaseLicenseLocation.substring(pointbaseLicenseLocation.indexOf(':')+1);
            }

        }
        // Normalize path separators to "/".
        pointbaseLicenseLocation = pointbaseLicenseLocation.replace("\\", "/");
        connFormat = connFormat.replaceAll(POINTBASE_LICENSE_TOKEN, pointbaseLicenseLocation);

		// Add any additional settings, if there were any.
		if (null == addlSettings) {
			connFormat = connFormat.replaceAll(ADDITIONAL_SETTINGS_TOKEN, "");
		} else {
			connFormat = connFormat.replaceAll(ADDITIONAL_SETTINGS_TOKEN, addlSettings);
		}

		return connFormat;
	}

	/**
	 * Return the connection validation query string for this driver. The
	 * givenDriverName can be either a "generic" driver name or a specific driver
	 * name.
	 */
	public static String getConnectionValidationStringForDriver(
			String givenDriverName) {
		// The result can still be null when the validation file has no entry for the resolved
		// name.
		if (!isKnownDriver(givenDriverName)) {
			throw new IllegalArgumentException(
					"Unable to determine the proper format for the connection string for the provided driver name.");
		}
		// Get the driver name in the format necessary to find it in the
		// connection validation map.
		String driverNameToUse = convertGenericDriverNameToSpecificDriverName(givenDriverName);
		if (null == driverNameToUse) {
			// The value given must have been a specific driver name and not a
			// generic driver name.
			driverNameToUse = givenDriverName;
		}
		// Return the connection validation query string.
		return (String) CONNECTION_VALIDATION_MAP.get(driverNameToUse);
	}

	/**
	 * Based upon the generic driver name, return the specific name.
	 */
	public static String convertGenericDriverNameToSpecificDriverName(
			String genericDriverName) {
		// Returns null for any name other than the four generic ones, including specific driver
		// names.
		return GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP
				.get(genericDriverName);
	}

	/**
	 * Based upon the generic driver name, return the Hibernate Dialect class
	 * that should be used for this driver.
	 */
	public static String getDialectForDriver(String genericDriverName) {
		// Returns null for any name other than the four generic ones.
		return GENERIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP
				.get(genericDriverName);
	}

	/**
	 * Check if this is a driver name that we recognize. This method will work
	 * with both generic and specific driver names.
	 */
	public static boolean isKnownDriver(String driverName) {
		// True for keys of the connection format file or for generic driver names.
		if (CONNECTION_MAP.containsKey(driverName)) {
			return true;
		}
		if (GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP
				.containsKey(driverName)) {
			return true;
		}
		return false;
	}

}
