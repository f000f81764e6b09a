package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception means the change number that was passed was unknown.            <p/>
 *                                                                                 <p/>
 */
public class ChangeNumberUnknownException extends PersistenceException {

    /**
     * Fixed serial version, so serialized instances stay readable across builds. Change it only
     * for an incompatible change to the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public ChangeNumberUnknownException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public ChangeNumberUnknownException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public ChangeNumberUnknownException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; this class supplies no message.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public ChangeNumberUnknownException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
