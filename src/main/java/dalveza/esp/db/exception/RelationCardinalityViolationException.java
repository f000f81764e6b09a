/*
 * Extends PersistenceException with nothing added; each constructor passes its message and cause
 * unchanged to the same-shaped superclass constructor, so a handler can tell this failure apart
 * only by its type.
 */
package dalveza.esp.db.exception;

public class RelationCardinalityViolationException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public RelationCardinalityViolationException () {

        super();

    } // Constructor

    public RelationCardinalityViolationException (String msg) {

        super(msg);

    } // Constructor

    public RelationCardinalityViolationException (Throwable cause) {

        super(cause);

    } // Constructor

    public RelationCardinalityViolationException (String msg, Throwable cause) {

        super(msg, cause);

    } // Constructor

} // class RelationCardinalityViolationException
