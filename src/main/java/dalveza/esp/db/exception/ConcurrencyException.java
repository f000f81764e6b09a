package dalveza.esp.db.exception;

/**
 * A concurrency conflict occurred during a transaction
 */
public class ConcurrencyException extends PersistenceException {

    /**
     * Fixed serial version keeps serialized instances compatible. Change it only when the form
     * changes.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * @see java.lang.Exception#Exception()
     */
    public ConcurrencyException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public ConcurrencyException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public ConcurrencyException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; no message is passed.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public ConcurrencyException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
