package dalveza.esp.preferences;

/**
 * Identifies the default preferences node (the node of this package), used by
 * PreferencesManager when no product specific preferences class can be loaded.
 */
public class DefaultPreferences {
}
