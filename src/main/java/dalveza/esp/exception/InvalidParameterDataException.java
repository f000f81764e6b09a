/*
 * EspException subtype for invalid parameter data; each of its four constructors forwards the
 * message and cause unchanged to that base, adding no state of its own.
 */
package dalveza.esp.exception;

public class InvalidParameterDataException extends EspException {

    private static final long serialVersionUID = 1L;

    public InvalidParameterDataException() {
        super();
    }

    public InvalidParameterDataException(String msg) {
        super(msg);
    }

    public InvalidParameterDataException(Throwable cause) {
        super(cause);
    }

    public InvalidParameterDataException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
