/*
 * Builds a DbProperties from the default-preference database keys, using the embedded driver when
 * no driver name is stored.
 */
package dalveza.esp.db;

import dalveza.esp.preferences.PreferencesManager;

public class PreferenceDbProperties {
    PreferencesManager prefMgr;

    public PreferenceDbProperties() {
        prefMgr = new PreferencesManager();
    }

    public DbProperties getDbProperties() {
        String driverName = prefMgr.getDefaultPreference("db.driver.name");
        String hostName = prefMgr.getDefaultPreference("db.host.name");
        String hostPort = prefMgr.getDefaultPreference("db.host.port");
        String dbName = prefMgr.getDefaultPreference("db.db.name");
        String userName = prefMgr.getDefaultPreference("db.user");
        String password = prefMgr.getDefaultPreference("db.password");
        String addlSettings = prefMgr.getDefaultPreference("db.additional.settings");

        // Only null triggers the default; an empty or blank driver name passes through unchanged
        // and won't match the embedded check below.
        if (null == driverName) {
            driverName = "esp.database.driver.Embedded";
        }

        // Must follow the null default so an unset driver also gets these fixed credentials, which
        // replace any stored user and password.
        if (driverName.equals("esp.database.driver.Embedded")) {
            userName = "esp";
            password = "esp";
        }

        return new DbProperties(driverName, hostName, hostPort, dbName, userName, password, addlSettings);
    }
}
