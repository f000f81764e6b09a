package dalveza.esp.exception;

/**
 * Indicates that an action to a datastore was started, but ultimately
 * cancelled before it could be completed.
 */
public class DatastoreOperationCancelledException extends EspException {

    /**
     * Fixed so the serialized form, sent as a RemoteException, stays readable when the class
     * changes compatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new <code>DatastoreOperationCancelledException</code>
     * instance.
     */
    public DatastoreOperationCancelledException() {
    }

    /**
     * Constructs a new <code>DatastoreOperationCancelledException</code>
     * instance with the specified message.
     *
     * @param msg  the message to display on error
     */
    public DatastoreOperationCancelledException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new <code>DatastoreOperationCancelledException</code>
     * instance with the specified <code>Throwable</code> object.
     *
     * @param cause  the related throwable object
     */
    public DatastoreOperationCancelledException(Throwable cause) {
        // EspException supplies an empty message for this cause, since RemoteException has no
        // cause-only constructor.
        super(cause);
    }

    /**
     * Constructs a new <code>DatastoreOperationCancelledException</code>
     * instance with the specified message and related throwable object.
     *
     * @param msg  the message to display on error
     * @param cause  the related throwable object
     */
    public DatastoreOperationCancelledException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
