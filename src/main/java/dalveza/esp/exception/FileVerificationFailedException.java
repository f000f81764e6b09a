package dalveza.esp.exception;

/**
 * Checked through EspException, which extends RemoteException, so callers must catch or declare
 * it.
 */
public class FileVerificationFailedException extends EspException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>FileVerificationFailedException</code>
     * instance.
     */
    public FileVerificationFailedException() {
    }

    /**
     * Constructs a new <code>FileVerificationFailedException</code>
     * instance with the specified message.
     *
     * @param msg  the message to display on error
     */
    public FileVerificationFailedException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new <code>FileVerificationFailedException</code>
     * instance with the specified <code>Throwable</code> object.
     *
     * @param cause  the related throwable object
     */
    public FileVerificationFailedException(Throwable cause) {
        // Ends up with an empty message and this cause via EspException(Throwable).
        super(cause);
    }

    /**
     * Constructs a new <code>FileVerificationFailedException</code>
     * instance with the specified message and related throwable object.
     *
     * @param msg  the message to display on error
     * @param cause  the related throwable object
     */
    public FileVerificationFailedException(String msg, Throwable cause) {
        // getMessage appends the cause's description after msg, as RemoteException does.
        super(msg, cause);
    }

}
