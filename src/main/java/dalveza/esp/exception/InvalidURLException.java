package dalveza.esp.exception;

/**
 * Checked via EspException; getMessage follows RemoteException and adds any cause's description
 * after the message.
 */
public class InvalidURLException extends EspException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>InvalidURLException</code>
     * instance.
     */
    public InvalidURLException() {
    }

    /**
     * Constructs a new <code>InvalidURLException</code>
     * instance with the specified message.
     *
     * @param msg  the message to display on error
     */
    public InvalidURLException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new <code>InvalidURLException</code>
     * instance with the specified <code>Throwable</code> object.
     *
     * @param cause  the related throwable object
     */
    public InvalidURLException(Throwable cause) {
        // EspException pairs this cause with an empty message.
        super(cause);
    }

    /**
     * Constructs a new <code>InvalidURLException</code>
     * instance with the specified message and related throwable object.
     *
     * @param msg  the message to display on error
     * @param cause  the related throwable object
     */
    public InvalidURLException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
