/*
 * Adds nothing to PersistenceException but its type; each constructor forwards message and cause
 * to the superclass constructor with the same parameters.
 */
package dalveza.esp.db.exception;

public class RequiredAttributeNotFoundException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public RequiredAttributeNotFoundException () {

        super();

    } // RequiredAttributeNotFoundException

    /**
     * The message is stored only by the superclass, since this class has no fields.
     */
    public RequiredAttributeNotFoundException (String msg) {

        super(msg);

    } // RequiredAttributeNotFoundException

    public RequiredAttributeNotFoundException (Throwable cause) {

        super(cause);

    } // RequiredAttributeNotFoundException

    public RequiredAttributeNotFoundException (String msg, Throwable cause) {

        super(msg, cause);

    } // RequiredAttributeNotFoundException

} // class RequiredAttributeNotFoundException
