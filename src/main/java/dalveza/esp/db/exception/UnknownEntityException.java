package dalveza.esp.db.exception;

/**
 * Thrown when an entity that was asked for does not exist.
 */
public class UnknownEntityException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public UnknownEntityException() {
        super();
    }

    public UnknownEntityException(String msg) {
        super(msg);
    }

    public UnknownEntityException(Throwable cause) {
        super("", cause);
    }

    public UnknownEntityException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
