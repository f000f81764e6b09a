package dalveza.esp.exception;

/**
 * Indicates that addition of a license would exceed total available
 * licenses for a product.
 */
public class LicenseCountExceededException
		extends SuppressThrowableEspException {

	private static final long serialVersionUID = 1L;

	/**
	 * Stack traces are suppressed by default: printStackTrace prints nothing unless
	 * suppressThrowable(false) is called.
	 */
	public LicenseCountExceededException() {
		super();
	}

	public LicenseCountExceededException(String msg) {
		super(msg);
	}

	public LicenseCountExceededException(Throwable cause) {
		super(cause);
	}

	public LicenseCountExceededException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
