package dalveza.esp.exception;

/**
 * A RemoteException subtype, so it must be caught or declared wherever it is thrown.
 */
public class InvalidUuidException extends EspException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>InvalidUuidException</code>
     * instance.
     */
    public InvalidUuidException() {
        super();
    }

    /**
     * Constructs a new <code>InvalidUuidException</code>
     * instance with the specified message.
     *
     * @param msg  the message to display on error
     */
    public InvalidUuidException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new <code>InvalidUuidException</code>
     * instance with the specified <code>Throwable</code> object.
     *
     * @param cause  the related throwable object
     */
    public InvalidUuidException(Throwable cause) {
        // The message is left empty, so getMessage shows essentially just the nested cause.
        super(cause);
    }

    /**
     * Constructs a new <code>InvalidUuidException</code>
     * instance with the specified message and related throwable object.
     *
     * @param msg  the message to display on error
     * @param cause  the related throwable object
     */
    public InvalidUuidException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
