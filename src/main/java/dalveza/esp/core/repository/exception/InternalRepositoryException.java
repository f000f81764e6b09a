package dalveza.esp.core.repository.exception;

import dalveza.esp.exception.EspException;

/**
 * Repository failure raised as an EspException. The second constructor keeps the underlying cause.
 */
public class InternalRepositoryException extends EspException
{
	/** This is a serializable object, the serialVerionUID is useful. */
	private static final long serialVersionUID = 1L;

	public InternalRepositoryException(String msg) 
	{
		super(msg);
	}
	
	public InternalRepositoryException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
	
}
