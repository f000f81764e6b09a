package dalveza.esp.constraint;

public class ValueException extends Exception {
	private static final long serialVersionUID = 1L;
	ValueException(String message) {
		super(message);
	}
	/**
	 * Generates a null value exception.
	 */
	static ValueException isNull() {
		ValueException ve = new ValueException("Value cannot be null");
		return ve;
	}
	
	/**
	 * Creates an exception for when the data type of a value does not match
	 * that which is expected.
	 */
	static ValueException badType(Object value, Class expectedType) {
		// value must not be null, since its class is read for the message.
		return new ValueException("Bad Type. Expected value type was" + expectedType
				+ ". Recieved " + value.getClass());
	}
	/**
	 * str must not be null; its length is reported next to min.
	 */
	static ValueException tooShort(String str, int min) {
		return new ValueException("The String was only " + str.length()
				+ " characters long. Must be at least " + min
				+ " long.");
	}
	
	static ValueException tooLong(String str, int max) {
		return new ValueException("The String was " + str.length()
				+ " characters long. Must be no more than " + max
				+ " long.");
	}
}
