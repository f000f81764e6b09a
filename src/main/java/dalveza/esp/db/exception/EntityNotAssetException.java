package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception means a non-asset entity was passed when an asset was required   <p/>
 *                                                                                 <p/>
 */
public class EntityNotAssetException extends PersistenceException {

    /**
     * Fixed serial version keeps serialized instances compatible across builds. Change it only
     * when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public EntityNotAssetException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public EntityNotAssetException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public EntityNotAssetException(Throwable cause) {
        // Delegates to the cause-only superclass constructor; no message is supplied.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public EntityNotAssetException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
