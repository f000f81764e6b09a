package dalveza.esp.db.exception;

import dalveza.esp.exception.SuppressThrowableIF;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This extension of <code>PersistenceException</code> implements
 * <code>SuppressThrowableIF</code> to allow suppression and reenabling
 * of stack traces at the convenience of the developer (only).
 * <p/>
 * Just use the <code>SuppressThrowableIF</code> method:
 * <code>suppressThrowable</code>.
 * <p/>
 */
public abstract class SuppressThrowablePersistenceException extends
        PersistenceException implements SuppressThrowableIF {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so printStackTrace prints nothing until suppressThrowable(false) is
     * called. getStackTrace and the message stay available either way.
     */
    protected boolean suppressThrowable = true;

    public SuppressThrowablePersistenceException () {

        super();

    } // SuppressThrowablePersistenceException

    public SuppressThrowablePersistenceException (String msg) {

        super(msg);

    } // SuppressThrowablePersistenceException

    public SuppressThrowablePersistenceException (Throwable cause) {

        // Passes an explicit empty message along with the cause, unlike the cause-only
        // constructors of the other persistence exceptions.
        super("", cause);

    } // SuppressThrowablePersistenceException

    public SuppressThrowablePersistenceException (String msg, Throwable cause) {

        super(msg, cause);

    } // SuppressThrowablePersistenceException

    public void suppressThrowable (boolean suppressThrowable) {

        this.suppressThrowable = suppressThrowable;

    } // suppressThrowable

    /**
     * All three printStackTrace overloads check the flag. A new overload must do the same, or it
     * will print regardless of the setting.
     */
    public void printStackTrace () {

        if (!suppressThrowable) {

            super.printStackTrace();

        } // if

    } // printStackTrace

    public void printStackTrace (PrintStream s) {

        if (!suppressThrowable) {

            super.printStackTrace(s);

        } // if

    } // printStackTrace

    public void printStackTrace (PrintWriter s) {

        if (!suppressThrowable) {

            super.printStackTrace(s);

        } // if

    } // printStackTrace

} // class SuppressThrowablePersistenceException
