/*
 * Holds the string keys under which server settings are stored in the product preferences node
 * that PreferencesManager reads and writes. Callers pass these constants to getDefaultPreference,
 * addDefaultPreference and removeDefaultPreference instead of spelling keys inline. StateManager,
 * for instance, reads the home directory, transitional state, current HTTP port and jboss home
 * keys.
 */
package dalveza.esp.preferences;

/**
 * The preferences store matches keys exactly, so changing any value here means entries already
 * stored under the old string are no longer found.
 */
public interface EspPreferenceKeys {

    public static final String serverStatePreferenceKey = "server.state";
    /**
     * StateManager resolves its .standby_state and .normal_state marker files against this
     * directory; when it is unset, File(null, name) resolves them relative to the working
     * directory.
     */
    public static final String applicationHomePreferenceKey = "server.home";
    public static final String serverNameKey = "server.bonjour.advertise.name";
    public static final String serverBonjourAdvertiseKey = "server.bonjour.advertise";
    public static final String backupDirectoryPreferenceKey = "backup.dir";
    public static final String backupSchedulePreferenceKey = "backup.schedule";
    public static final String maxBackupsPreferenceKey = "backup.max.backups";
    public static final String logDirectoryPreferenceKey = "log.dir";
    public static final String maxLogsPreferenceKey = "log.max.logs";
    /**
     * StateManager stores a State string here during a transition and removes it once a stopping
     * server reports stopped; while it is absent, getServerState reports the live server state.
     */
    public static final String serverTransitionalStatePreferenceKey = "server.transitional.state";
    public static final String serverAccessStatePreferenceKey = "server.access.state";
    public static final String defaultRepositoryDirKey = "vault.home";
    public static final String loginSessionTimeToLiveKey = "seat.time-to-live";
    /**
     * StateManager appends server/default/deploy/jbossweb-tomcat55.sar/server.xml to this path to
     * find the web connector configuration; if it is missing, the port lookup fails.
     */
    public static final String jbossHome = "jboss.home";
    public static final String jettyHome = "jetty.home";
    /**
     * When this is non-empty, StateManager uses its value as the HTTP port directly instead of
     * parsing server.xml.
     */
    public static final String currentJbossHttpPort = "jboss.http.port.current";
    public static final String currentJbossJnpPort = "jboss.jnp.port.current";
    public static final String maxChangelistSizeKey = "esp.changelist.max.size";
    public static final String webAdminUrl = "admin.url";
    public static final String cachedChangesPersistorIntervalPreferenceKey = "cached.changes.persistor.frequency.minutes";
    public static final String turboSyncDbBuilderIntervalPreferenceKey = "turbosync.db.builder.frequency.minutes";
    public static final String turboSyncDbBuilderSnapshotThreshold = "turbosync.db.snapshot.threshold";
    public static final String dbDriverName = "db.driver.name";
    public static final String dbHostName = "db.host.name";
    public static final String dbHostPort = "db.host.port";
    public static final String dbDbName = "db.db.name";
    public static final String dbUser = "db.user";
    public static final String dbPassword = "db.password";
    public static final String dbAdditionalSettings = "db.additional.settings";
    public static final String serverRecentIPAddress = "server.recent-ip-address";
    public static final String failOverOriginalRole = "server.failover.originalrole";
    public static final String jndiReferral = "java.naming.referral";
    public static final String copyAutostart = "copy.esp.core.service.autostart";
    public static final String copyLogLocationKey = "copy.esp.core.service.logging.location";
    public static final String copyMaxBackupLogKey = "copy.esp.core.service.logging.maxBackupLogs";
    public static final String copyLogLevelKey = "copy.esp.core.service.logging.level";
    public static final String jobFrequencyTurboSyncDbBuilder = "turbosync.db.builder.job.frequency";
}
