package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception means a non-existant domain name was passed to the db             <p/>
 *                                                                                 <p/>
 */
public class DomainUndefinedException extends PersistenceException {

    /**
     * Fixed serial version, so serialized instances stay readable across builds. Change it only
     * for an incompatible change to the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public DomainUndefinedException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public DomainUndefinedException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public DomainUndefinedException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; this class supplies no message.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public DomainUndefinedException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
