package dalveza.esp.exception;

/**
 * Thrown by License when given a null serial number; checked, as with every EspException.
 */
public class SerialNumberException extends EspException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>SerialNumberException</code>
     * instance.
     */
    public SerialNumberException() {
    }

    /**
     * Constructs a new <code>SerialNumberException</code>
     * instance with the specified message.
     *
     * @param msg  the message to display on error
     */
    public SerialNumberException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new <code>SerialNumberException</code>
     * instance with the specified <code>Throwable</code> object.
     *
     * @param cause  the related throwable object
     */
    public SerialNumberException(Throwable cause) {
        // Calls the two-argument constructor directly; the result matches EspException(Throwable),
        // an empty message plus the cause.
        super("", cause);
    }

    /**
     * Constructs a new <code>SerialNumberException</code>
     * instance with the specified message and related throwable object.
     *
     * @param msg  the message to display on error
     * @param cause  the related throwable object
     */
    public SerialNumberException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
