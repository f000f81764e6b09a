package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception means bad access control value was passed (like a bad operation   <p/>
 * id or something                                                                 <p/>
 *                                                                                 <p/>
 */
public class IllegalAccessControlException extends PersistenceException {

    /**
     * Fixed serial version, so serialized instances stay readable across builds. Change it only
     * for an incompatible change to the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public IllegalAccessControlException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public IllegalAccessControlException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public IllegalAccessControlException(Throwable cause) {
        // Passes an empty message with the cause through the message-and-cause superclass
        // constructor, not the cause-only one.
        super("", cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public IllegalAccessControlException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
