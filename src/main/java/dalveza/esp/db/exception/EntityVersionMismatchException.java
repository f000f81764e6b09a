package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception means the entity exists but its version doesn't match the       <p/>
 * specified version                                                               <p/>
 *                                                                                 <p/>
 */
public class EntityVersionMismatchException extends PersistenceException {

    /**
     * Fixed serial version, so serialized instances stay readable across builds. Change it only
     * for an incompatible change to the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public EntityVersionMismatchException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public EntityVersionMismatchException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public EntityVersionMismatchException(Throwable cause) {
        // Delegates to the cause-only superclass constructor, so no message is passed from here.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public EntityVersionMismatchException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
