package dalveza.esp.db.exception;

/**
 *                                                                                 <p/>
 * This exception means the subject the operation was supposed to be run under     <p/>
 * was non-existant.                                                               <p/>
 *                                                                                 <p/>
 */
public class AccessControlSubjectUndefinedException extends PersistenceException {

    /**
     * Fixed serial version, so serialized instances stay readable across builds. Change it only
     * for an incompatible change to the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @see java.lang.Exception#Exception()
     */
    public AccessControlSubjectUndefinedException() {
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public AccessControlSubjectUndefinedException(String msg) {
        super(msg);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public AccessControlSubjectUndefinedException(Throwable cause) {
        // Passes an empty message along with the cause, using the two-argument superclass
        // constructor rather than a cause-only one.
        super("", cause);
    }

    /**
     * @see java.lang.Exception#Exception(java.lang.String, java.lang.Throwable)
     */
    public AccessControlSubjectUndefinedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
