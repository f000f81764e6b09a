package dalveza.esp.db.exception;

/**
 * Attribute definition does not associate to the given entity definition
 */
public class AttributeDefNotAssociatedWithEntityDefException extends PersistenceException {

    /**
     * Fixed serial version keeps serialized instances compatible across builds. Change it only
     * when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * @see java.lang.Exception#Exception()
     */
    public AttributeDefNotAssociatedWithEntityDefException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public AttributeDefNotAssociatedWithEntityDefException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public AttributeDefNotAssociatedWithEntityDefException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; no message is supplied here.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public AttributeDefNotAssociatedWithEntityDefException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
