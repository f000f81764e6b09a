package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception is thrown when the incoming entity definition is                 <p/>
 * invalid in some way                                                             <p/>
 *                                                                                 <p/>
 */
public class IllegalEntityDefException extends PersistenceException {

    /**
     * Fixed serial version keeps serialized instances compatible across builds. Change it only
     * when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public IllegalEntityDefException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public IllegalEntityDefException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public IllegalEntityDefException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; this class supplies no message.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public IllegalEntityDefException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
