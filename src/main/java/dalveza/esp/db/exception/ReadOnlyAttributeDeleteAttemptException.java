/*
 * A PersistenceException subclass with no state of its own; the four constructors forward message
 * and cause unchanged, letting callers distinguish this case by type alone.
 */
package dalveza.esp.db.exception;

public class ReadOnlyAttributeDeleteAttemptException extends
        PersistenceException {

    private static final long serialVersionUID = 1L;

    /**
     * No message and no cause are set when this form is used.
     */
    public ReadOnlyAttributeDeleteAttemptException () {

        super();

    } // ReadOnlyAttributeDeleteAttemptException

    public ReadOnlyAttributeDeleteAttemptException (String msg) {

        super(msg);

    } // ReadOnlyAttributeDeleteAttemptException

    public ReadOnlyAttributeDeleteAttemptException (Throwable cause) {

        super(cause);

    } // ReadOnlyAttributeDeleteAttemptException

    public ReadOnlyAttributeDeleteAttemptException (String msg, Throwable cause) {

        super(msg, cause);

    } // ReadOnlyAttributeDeleteAttemptException

} // class ReadOnlyAttributeDeleteAttemptException
