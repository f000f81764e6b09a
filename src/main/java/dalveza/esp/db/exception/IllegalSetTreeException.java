/*
 * Extends EspException with no fields or logic of its own, so it carries only what the four
 * forwarding constructors pass up: a message, a cause, both, or neither.
 */
package dalveza.esp.db.exception;

import dalveza.esp.exception.EspException;

public class IllegalSetTreeException extends EspException {

    private static final long serialVersionUID = 1L;

    public IllegalSetTreeException () {

        super();

    } // Constructor

    public IllegalSetTreeException (String msg) {

        super(msg);

    } // Constructor

    public IllegalSetTreeException (Throwable cause) {

        super(cause);

    } // Constructor

    public IllegalSetTreeException (String msg, Throwable cause) {

        super(msg, cause);

    } // Constructor

} // class IllegalSetTreeException
