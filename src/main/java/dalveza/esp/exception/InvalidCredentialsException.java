/*
 * Exception for rejected user credentials; each constructor passes its arguments unchanged to
 * SuppressThrowablePersistenceException, so its printing and serialization behaviour comes from
 * that parent rather than from EspException directly.
 */
package dalveza.esp.exception;

import dalveza.esp.db.exception.SuppressThrowablePersistenceException;

/**
 * Indicates that invalid user credentials were provided.
 */
public class InvalidCredentialsException
        extends SuppressThrowablePersistenceException {

    private static final long serialVersionUID = 1L;

    public InvalidCredentialsException() {
        super();
    }

    public InvalidCredentialsException(String msg) {
        super(msg);
    }

    public InvalidCredentialsException(Throwable cause) {
        super(cause);
    }

    public InvalidCredentialsException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
