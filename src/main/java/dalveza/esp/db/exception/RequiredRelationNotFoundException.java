/*
 * A PersistenceException subclass with no fields or overrides; its four constructors forward
 * message and cause unchanged, so only the type marks this case.
 */
package dalveza.esp.db.exception;

public class RequiredRelationNotFoundException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public RequiredRelationNotFoundException () {

        super();

    } // RequiredRelationNotFoundException

    public RequiredRelationNotFoundException (String msg) {

        super(msg);

    } // RequiredRelationNotFoundException

    public RequiredRelationNotFoundException (Throwable cause) {

        super(cause);

    } // RequiredRelationNotFoundException

    public RequiredRelationNotFoundException (String msg, Throwable cause) {

        super(msg, cause);

    } // RequiredRelationNotFoundException

} // class RequiredRelationNotFoundException
