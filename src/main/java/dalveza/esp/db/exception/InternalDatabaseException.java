/*
 * Subclasses PersistenceException with no added behaviour; all four constructors hand their
 * message and cause arguments unchanged to the matching superclass constructor, so callers can
 * catch it as a PersistenceException.
 */
package dalveza.esp.db.exception;

public class InternalDatabaseException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public InternalDatabaseException () {

        super();

    } // Constructor

    public InternalDatabaseException (String msg) {

        super(msg);

    } // Constructor

    public InternalDatabaseException (Throwable cause) {

        super(cause);

    } // Constructor

    public InternalDatabaseException (String msg, Throwable cause) {

        super(msg, cause);

    } // Constructor

} // class InternalDatabaseException
