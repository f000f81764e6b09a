package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception means that you tried to get a required/pre-existing attribute    <p/>
 * on an entity when that entity did not have that attribute set.
 *                                                                                 <p/>
 */
public class AttributeNotSetForEntityException extends PersistenceException {

    /**
     * Fixed serial version, so serialized instances stay readable across builds. Change it only
     * for an incompatible change to the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public AttributeNotSetForEntityException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public AttributeNotSetForEntityException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public AttributeNotSetForEntityException(Throwable cause) {
        // Delegates to the cause-only superclass constructor, so no message is passed from here.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public AttributeNotSetForEntityException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
