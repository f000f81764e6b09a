package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception is thrown when the incoming operation is invalid in some way     <p/>
 *                                                                                 <p/>
 */
public class IllegalOperationException extends PersistenceException {

    /**
     * Fixed serial version keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public IllegalOperationException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public IllegalOperationException(String msg) {
        // Only no-argument and message constructors exist, so no cause can be chained.
        super(msg);
    }
}
