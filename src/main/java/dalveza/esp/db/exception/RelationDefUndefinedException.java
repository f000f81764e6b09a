/*
 * A PersistenceException subclass with no state or overrides; each of its four constructors
 * forwards message and cause arguments to the matching superclass constructor.
 */
package dalveza.esp.db.exception;

public class RelationDefUndefinedException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public RelationDefUndefinedException () {

        super();

    } // Constructor

    public RelationDefUndefinedException (String msg) {

        super(msg);

    } // Constructor

    public RelationDefUndefinedException (Throwable cause) {

        super(cause);

    } // Constructor

    public RelationDefUndefinedException (String msg, Throwable cause) {

        super(msg, cause);

    } // Constructor

} // class RelationDefUndefinedException
