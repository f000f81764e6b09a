/*
 * Extends PersistenceException without adding fields or overriding anything; its four constructors
 * pass message and cause through unchanged, so the type itself is the only information it adds.
 */
package dalveza.esp.db.exception;

public class ReadOnlyAttributeUpdateAttemptException extends
        PersistenceException {

    private static final long serialVersionUID = 1L;

    public ReadOnlyAttributeUpdateAttemptException () {

        super();

    } // ReadOnlyAttributeUpdateAttemptException

    public ReadOnlyAttributeUpdateAttemptException (String msg) {

        super(msg);

    } // ReadOnlyAttributeUpdateAttemptException

    public ReadOnlyAttributeUpdateAttemptException (Throwable cause) {

        super(cause);

    } // ReadOnlyAttributeUpdateAttemptException

    public ReadOnlyAttributeUpdateAttemptException (String msg, Throwable cause) {

        super(msg, cause);

    } // ReadOnlyAttributeUpdateAttemptException

} // class ReadOnlyAttributeUpdateAttemptException
