package dalveza.esp.cli.config;

/**
 * An exception representing a problem with the configuration for
 * the ESP CLI tool.
 *
 */

public class ConfigurationException extends Exception {
    /**
	 * 	Version ID for the serialization process.  Change it when you 
	 *  change the class format.
	 */
    private static final long serialVersionUID = 1L;

    /**
     * Only a message is carried; no cause is chained.
     */
    public ConfigurationException(String msg) {
        super(msg);
    }
}
