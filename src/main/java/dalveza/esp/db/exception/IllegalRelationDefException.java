package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception is thrown when the incoming relation definition is invalid in    <p/>
 * some way                                                                        <p/>
 *                                                                                 <p/>
 */
public class IllegalRelationDefException extends PersistenceException {

    /**
     * Fixed serial version keeps serialized instances compatible across builds. Change it only
     * when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public IllegalRelationDefException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public IllegalRelationDefException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public IllegalRelationDefException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; no message is passed from here.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public IllegalRelationDefException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
