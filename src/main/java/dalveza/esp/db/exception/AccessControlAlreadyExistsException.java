package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception means you tried to create an AccessControl for a particular      <p/>
 * entity that already had an AccessControl.                                       <p/>
 *                                                                                 <p/>
 */
public class AccessControlAlreadyExistsException extends PersistenceException {

    /**
     * Fixed serial version, so serialized instances stay readable across builds. Change it only
     * when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public AccessControlAlreadyExistsException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public AccessControlAlreadyExistsException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public AccessControlAlreadyExistsException(Throwable cause) {
        // Passes an empty message with the cause through the message-and-cause superclass
        // constructor, not the cause-only one.
        super("", cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public AccessControlAlreadyExistsException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
