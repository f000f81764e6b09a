/*
 * Root exception for this package; extending RemoteException lets it and its subclasses be thrown
 * from RMI remote methods, and the cause-only constructor passes an empty message with the cause.
 */
package dalveza.esp.exception;

import java.rmi.RemoteException;

/**
 * The base class of all ESP exceptions.
 */
public class EspException extends RemoteException {

    private static final long serialVersionUID = 1L;

    public EspException() {
        super();
    }

    public EspException(String msg) {
        super(msg);
    }

    public EspException(Throwable cause) {
        // An empty string rather than null is given as the message when only a cause is supplied.
        super("", cause);
    }

    public EspException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
