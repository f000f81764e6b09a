package dalveza.esp.exception;

import dalveza.esp.db.exception.SuppressThrowablePersistenceException;

/**
 * Indicates that an attempt was made to call a privileged method by a client
 * without the necessary privileges.
 */
public class InsufficientPrivilegesException
	extends SuppressThrowablePersistenceException {

    private static final long serialVersionUID = 1L;

    public InsufficientPrivilegesException() {
        super();
    }

    public InsufficientPrivilegesException(String msg) {
        super(msg);
    }

    public InsufficientPrivilegesException(Throwable cause) {
        // An empty message is passed explicitly rather than relying on a cause-only constructor.
        super("", cause);
    }

    public InsufficientPrivilegesException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
