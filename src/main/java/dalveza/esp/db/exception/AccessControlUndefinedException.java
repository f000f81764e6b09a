package dalveza.esp.db.exception;

/**
 *
 * This exception means the AccessControl you were modifying or applying      <p/>
 * was not defined.                                                           <p/>
 *                                                                                 <p/>
 */
public class AccessControlUndefinedException extends PersistenceException {

    /**
     * Fixed serial version keeps serialized instances compatible. Change it only when the
     * serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public AccessControlUndefinedException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public AccessControlUndefinedException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public AccessControlUndefinedException(Throwable cause) {
        // Sends an empty message together with the cause through the message-and-cause superclass
        // constructor.
        super("", cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public AccessControlUndefinedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
