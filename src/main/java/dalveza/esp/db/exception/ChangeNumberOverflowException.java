package dalveza.esp.db.exception;

/**
 * This exception means a change number overflowed.                                        <p/>
 */
public class ChangeNumberOverflowException extends PersistenceException {

    /**
     * Fixed serial version keeps serialized instances compatible. Change it only when the
     * serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public ChangeNumberOverflowException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public ChangeNumberOverflowException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public ChangeNumberOverflowException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; no message is supplied here.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public ChangeNumberOverflowException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
