/*
 * A PersistenceException subclass with no state of its own; each of the four constructors forwards
 * message and cause arguments unchanged.
 */
package dalveza.esp.db.exception;

public class RequiredAttributeDeletionAttemptException extends
        PersistenceException {

    private static final long serialVersionUID = 1L;

    public RequiredAttributeDeletionAttemptException () {

        super();

    } // RequiredAttributeDeletionAttemptException

    public RequiredAttributeDeletionAttemptException (String msg) {

        super(msg);

    } // RequiredAttributeDeletionAttemptException

    public RequiredAttributeDeletionAttemptException (Throwable cause) {

        super(cause);

    } // RequiredAttributeDeletionAttemptException

    /**
     * Use this form to keep the underlying failure attached as the cause while still giving a
     * readable message.
     */
    public RequiredAttributeDeletionAttemptException (String msg, Throwable cause) {

        super(msg, cause);

    } // RequiredAttributeDeletionAttemptException

} // class RequiredAttributeDeletionAttemptException
