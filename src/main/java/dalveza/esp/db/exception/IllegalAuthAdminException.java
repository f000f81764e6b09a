package dalveza.esp.db.exception;

/**
 * IllegalAuthAdminException is thrown when a specifc 
 * user operation is not allowed because the user is 
 * not an admin
 *
 */
public class IllegalAuthAdminException extends PersistenceException {

    /**
     * Fixed serial version for serialization compatibility across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public IllegalAuthAdminException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public IllegalAuthAdminException(String msg) {
        // Only no-argument and message constructors exist, so no cause can be chained.
        super(msg);
    }
}
