package dalveza.esp.db.exception;

import dalveza.esp.exception.EspException;

/**
 * The base class of all exceptions thrown by the persistence layer.
 */
public class PersistenceException extends EspException {

    private static final long serialVersionUID = 1L;

    public PersistenceException() {
        super();
    }

    public PersistenceException(String msg) {
        super(msg);
    }

    public PersistenceException(Throwable cause) {
        super("", cause);
    }

    public PersistenceException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
