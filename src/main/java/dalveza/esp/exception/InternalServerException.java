package dalveza.esp.exception;

/**
 * Checked like every EspException; being a RemoteException, it may be declared on remote interface
 * methods.
 */
public class InternalServerException extends EspException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>InternalServerException</code>
     * instance.
     */
    public InternalServerException() {
    }

    /**
     * Constructs a new <code>InternalServerException</code>
     * instance with the specified message.
     *
     * @param msg  the message to display on error
     */
    public InternalServerException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new <code>InternalServerException</code>
     * instance with the specified <code>Throwable</code> object.
     *
     * @param cause  the related throwable object
     */
    public InternalServerException(Throwable cause) {
        // The message stays empty and the cause carries the detail.
        super(cause);
    }

    /**
     * Constructs a new <code>InternalServerException</code>
     * instance with the specified message and related throwable object.
     *
     * @param msg  the message to display on error
     * @param cause  the related throwable object
     */
    public InternalServerException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
