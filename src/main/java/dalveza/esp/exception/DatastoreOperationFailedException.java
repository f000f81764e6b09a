package dalveza.esp.exception;

/**
 * Indicates that an action to a datastore has failed to complete.
 */
public class DatastoreOperationFailedException extends EspException {

    /**
     * Pinned so instances serialized between client and server keep matching across recompiles.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>DatastoreOperationFailedException</code>
     * instance.
     */
    public DatastoreOperationFailedException() {
    }

    /**
     * Constructs a new <code>DatastoreOperationFailedException</code>
     * instance with the specified message.
     *
     * @param msg  the message to display on error
     */
    public DatastoreOperationFailedException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new <code>DatastoreOperationFailedException</code>
     * instance with the specified <code>Throwable</code> object.
     *
     * @param cause  the related throwable object
     */
    public DatastoreOperationFailedException(Throwable cause) {
        // The message becomes empty rather than the cause's text; see EspException.
        super(cause);
    }

    /**
     * Constructs a new <code>DatastoreOperationFailedException</code>
     * instance with the specified message and related throwable object.
     *
     * @param msg  the message to display on error
     * @param cause  the related throwable object
     */
    public DatastoreOperationFailedException(String msg, Throwable cause) {
        // RemoteException's getMessage appends the cause's description after msg.
        super(msg, cause);
    }

}
