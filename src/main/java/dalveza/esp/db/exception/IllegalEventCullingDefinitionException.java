package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception is thrown when the incoming event culling definition is          <p/>
 * invalid in some way                                                             <p/>
 *                                                                                 <p/>
 */
public class IllegalEventCullingDefinitionException extends PersistenceException {

    /**
     * Fixed serial version, so serialized instances stay readable across builds. Change it only
     * for an incompatible change to the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public IllegalEventCullingDefinitionException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public IllegalEventCullingDefinitionException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public IllegalEventCullingDefinitionException(Throwable cause) {
        // Delegates to the cause-only superclass constructor, so no message is passed from here.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public IllegalEventCullingDefinitionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
