package dalveza.esp.core.repository.exception;

import dalveza.esp.exception.EspException;

/**
 * Raised as an EspException. It is built only with a message, never with a cause.
 */
public class UnknownRepositoryException extends EspException
{
	/** This is a serializable object, serialVersionUID is useful. */
	private static final long serialVersionUID = 1L;

	public UnknownRepositoryException(String msg) 
	{
		super(msg);
	}
}
