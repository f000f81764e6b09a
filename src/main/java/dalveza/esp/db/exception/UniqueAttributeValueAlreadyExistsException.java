/*
 * Extends PersistenceException without adding state or behaviour; the four constructors forward
 * message and cause arguments unchanged to the matching superclass constructor.
 */
package dalveza.esp.db.exception;

public class UniqueAttributeValueAlreadyExistsException extends
        PersistenceException {

    private static final long serialVersionUID = 1L;

    public UniqueAttributeValueAlreadyExistsException () {

        super();

    } // UniqueAttributeValueAlreadyExistsException

    public UniqueAttributeValueAlreadyExistsException (String msg) {

        super(msg);

    } // UniqueAttributeValueAlreadyExistsException

    public UniqueAttributeValueAlreadyExistsException (Throwable cause) {

        super(cause);

    } // UniqueAttributeValueAlreadyExistsException

    /**
     * The two-argument form keeps both the readable message and the underlying cause, which the
     * superclass stores.
     */
    public UniqueAttributeValueAlreadyExistsException (String msg,
            Throwable cause) {

        super(msg, cause);

    } // UniqueAttributeValueAlreadyExistsException

} // class UniqueAttributeValueAlreadyExistsException
