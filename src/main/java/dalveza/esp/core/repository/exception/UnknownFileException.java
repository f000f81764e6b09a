package dalveza.esp.core.repository.exception;

import dalveza.esp.exception.EspException;

/**
 * Has only the implicit no-argument constructor, so no message or cause can be passed in.
 */
public class UnknownFileException extends EspException
{
	/** This is a serializable object, serialVersionUID is useful. */
	private static final long serialVersionUID = 1L;
}
