package dalveza.esp.db.exception;

/**
 *
 * This exception means the asset you were trying to modify was already being modified by someone (possibly yourself)                                        <p/>
 *                                                                                                                                                         <p/>
 */
public class AssetAlreadyBeingModifiedException extends PersistenceException {

    /**
     * Fixed serial version, so serialized instances stay readable across builds. Change it only
     * for an incompatible change to the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public AssetAlreadyBeingModifiedException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public AssetAlreadyBeingModifiedException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public AssetAlreadyBeingModifiedException(Throwable cause) {
        // Delegates to the cause-only superclass constructor. Unlike the access-control
        // exceptions, it passes no explicit empty message.
        super(cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public AssetAlreadyBeingModifiedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
