package dalveza.esp.exception;

/**
 * Checked through EspException; as a RemoteException, its getCause returns the wrapped cause.
 */
public class RequiredParameterNotFoundException extends EspException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>RequiredParameterNotFoundException</code>
     * instance.
     */
    public RequiredParameterNotFoundException() {
    }

    /**
     * Constructs a new <code>RequiredParameterNotFoundException</code>
     * instance with the specified message.
     *
     * @param msg  the message to display on error
     */
    public RequiredParameterNotFoundException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new <code>RequiredParameterNotFoundException</code>
     * instance with the specified <code>Throwable</code> object.
     *
     * @param cause  the related throwable object
     */
    public RequiredParameterNotFoundException(Throwable cause) {
        // Routed through EspException(Throwable), which supplies the empty message RemoteException
        // requires alongside a cause.
        super(cause);
    }

    /**
     * Constructs a new <code>RequiredParameterNotFoundException</code>
     * instance with the specified message and related throwable object.
     *
     * @param msg  the message to display on error
     * @param cause  the related throwable object
     */
    public RequiredParameterNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
