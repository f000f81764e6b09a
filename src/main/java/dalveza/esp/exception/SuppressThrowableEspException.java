/*
 * Base for ESP exceptions whose stack traces stay hidden unless a caller opts in: all three
 * printStackTrace overloads print nothing while the suppressThrowable flag is true, which it is
 * from construction. Calling suppressThrowable(false) restores normal printing through the
 * superclass; the cause-only constructor passes an empty message to EspException.
 */
package dalveza.esp.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

public abstract class SuppressThrowableEspException extends EspException
	implements SuppressThrowableIF {

	private static final long serialVersionUID = 1L;

    /**
     * Set to true unless changed by caller.  Contract is that we do not
     * print out stack traces by default.
     */
    protected boolean suppressThrowable = true;

    public SuppressThrowableEspException() {
        super();
    }

    public SuppressThrowableEspException(String msg) {
        super(msg);
    }

    public SuppressThrowableEspException(Throwable cause) {
        super("", cause);
    }

    public SuppressThrowableEspException(String msg, Throwable cause) {
        super(msg, cause);
    }

    @Override
    public void suppressThrowable(boolean suppressThrowable) {
        // The flag is read on every print call, so it can be changed at any time before the trace
        // is printed.
        this.suppressThrowable = suppressThrowable;
    }

    @Override
    public void printStackTrace() {
        // Each overload is guarded separately because callers may invoke any of them directly; the
        // two-argument forms pass the stream or writer straight through when printing is allowed.
        if (!suppressThrowable) {
            super.printStackTrace();
        }
    }

    @Override
    public void printStackTrace(PrintStream s) {
        if (!suppressThrowable) {
            super.printStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        if (!suppressThrowable) {
            super.printStackTrace(s);
        }
    }

}
