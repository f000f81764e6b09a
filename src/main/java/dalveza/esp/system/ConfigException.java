package dalveza.esp.system;

import dalveza.esp.exception.EspException;

/**
 * Thrown when the server's configuration files or settings cannot be read or written.
 */
public class ConfigException extends EspException {

    private static final long serialVersionUID = 1L;

    public ConfigException() {
        super();
    }

    public ConfigException(String msg) {
        super(msg);
    }

    public ConfigException(Throwable cause) {
        super("", cause);
    }

    public ConfigException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
