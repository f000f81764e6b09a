/*
 * Extends EspException without adding state or behaviour; each of the four constructors forwards
 * its message, its cause, both or neither straight to the matching EspException constructor.
 */
package dalveza.esp.db.exception;

import dalveza.esp.exception.EspException;

public class IllegalSetException extends EspException {

    private static final long serialVersionUID = 1L;

    public IllegalSetException () {

        super();

    } // Constructor

    public IllegalSetException (String msg) {

        super(msg);

    } // Constructor

    public IllegalSetException (Throwable cause) {

        super(cause);

    } // Constructor

    public IllegalSetException (String msg, Throwable cause) {

        super(msg, cause);

    } // Constructor

} // class IllegalSetException
