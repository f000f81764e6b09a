/*
 * Subclasses PersistenceException without adding anything; its four constructors forward message
 * and cause unchanged, and a handler for PersistenceException also catches this type.
 */
package dalveza.esp.db.exception;

public class RelationNotSetForEntitiesException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public RelationNotSetForEntitiesException () {

        super();

    } // Constructor

    public RelationNotSetForEntitiesException (String msg) {

        super(msg);

    } // Constructor

    public RelationNotSetForEntitiesException (Throwable cause) {

        super(cause);

    } // Constructor

    public RelationNotSetForEntitiesException (String msg, Throwable cause) {

        super(msg, cause);

    } // Constructor

} // class RelationNotSetForEntitiesException
