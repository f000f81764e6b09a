/*
 * A PersistenceException subclass with no fields or logic of its own; each constructor forwards
 * its arguments to the superclass constructor of the same shape, so any handler written for
 * PersistenceException also catches it.
 */
package dalveza.esp.db.exception;

public class MockPersistenceRepositoryException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public MockPersistenceRepositoryException () {

        super();

    } // MockPersistenceRepositoryException

    public MockPersistenceRepositoryException (String msg) {

        super(msg);

    } // MockPersistenceRepositoryException

    public MockPersistenceRepositoryException (Throwable cause) {

        super(cause);

    } // MockPersistenceRepositoryException

    public MockPersistenceRepositoryException (String msg, Throwable cause) {

        super(msg, cause);

    } // MockPersistenceRepositoryException

} // class MockPersistenceRepositoryException
