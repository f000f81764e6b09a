package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception is thrown when the incoming guid is invalid in some way.         <p/>
 *                                                                                 <p/>
 */
public class IllegalGuidException extends PersistenceException {

    /**
     * Fixed serial version keeps serialized instances compatible across builds. Change it only
     * when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public IllegalGuidException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public IllegalGuidException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public IllegalGuidException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; no message is supplied.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public IllegalGuidException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
