/*
 * Adds no behaviour to PersistenceException; its four constructors pass message and cause through
 * unchanged.
 */
package dalveza.esp.db.exception;

public class MockFileVerificationFailedException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public MockFileVerificationFailedException () {

        super();

    } // MockFileVerificationFailedException

    /**
     * The parameter named string is simply the message text, handed to PersistenceException as is.
     */
    public MockFileVerificationFailedException (String string) {

        super(string);

    } // MockFileVerificationFailedException

    public MockFileVerificationFailedException (Throwable cause) {

        super(cause);

    } // MockFileVerificationFailedException

    public MockFileVerificationFailedException (String msg, Throwable cause) {

        super(msg, cause);

    } // MockFileVerificationFailedException

} // class MockFileVerificationFailedException
