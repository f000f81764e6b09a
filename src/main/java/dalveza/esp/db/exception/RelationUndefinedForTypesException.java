/*
 * Extends PersistenceException with no extra fields or methods; the four constructors hand their
 * message and cause arguments unchanged to the corresponding superclass constructor.
 */
package dalveza.esp.db.exception;

public class RelationUndefinedForTypesException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public RelationUndefinedForTypesException () {

        super();

    } // Constructor

    public RelationUndefinedForTypesException (String msg) {

        super(msg);

    } // Constructor

    public RelationUndefinedForTypesException (Throwable cause) {

        super(cause);

    } // Constructor

    public RelationUndefinedForTypesException (String msg, Throwable cause) {

        super(msg, cause);

    } // Constructor

} // class RelationUndefinedForTypesException
