package dalveza.esp.db.exception;

/**
 *
 * This exception means an undefined attribute definition passed to the db     <p/>
 *                                                                                 <p/>
 */
public class AttributeDefUndefinedException extends PersistenceException {

    /**
     * Fixed serial version keeps serialized instances compatible across builds. Change it only
     * when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public AttributeDefUndefinedException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public AttributeDefUndefinedException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public AttributeDefUndefinedException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; this class supplies no message.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public AttributeDefUndefinedException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
