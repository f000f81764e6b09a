package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception is thrown when the transfer attribute value is invalid in some   <p/>
 * way                                                                             <p/>
 *                                                                                 <p/>
 */
public class IllegalAttributeValueException extends PersistenceException {

    /**
     * Fixed serial version, so serialized instances stay readable across builds. Change it only
     * for an incompatible change to the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public IllegalAttributeValueException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public IllegalAttributeValueException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public IllegalAttributeValueException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; no message is supplied here.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public IllegalAttributeValueException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
