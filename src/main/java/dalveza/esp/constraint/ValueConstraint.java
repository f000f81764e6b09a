package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;

/**
 * The ValueConstraint class defines restrictions for certain data types and
 * checks values for validity against them. Subclasses may add more specific
 * restrictions.
 */
public class ValueConstraint {

	private boolean nullable;
	/**
	 * Kept raw; Object.class accepts any non-null value in the type check.
	 */
	private Class valueType;

	/**
	 * Creates a constraint specifying the data can be of any type. The nullable
	 * flag specifies if it can be null.
	 */
	public ValueConstraint(boolean nullable) {
		this(Object.class, nullable);
	}

	/**
	 * Creates a constraint specifying the data must be of a certain type. The
	 * nullable flag specifies if it can be null.
	 */
	public ValueConstraint(Class type, boolean nullable) {
		this.valueType = type;
		this.nullable = nullable;
	}

	boolean isNullable() {
		return this.nullable;
	}

	/**
	 * Checks the validity of a value. The value needs to obey certain
	 * constraints such as nullability for all data types. Additionally,
	 * derivatives of this class may have more specific constraints.
	 */
	public void check(Object value) throws IllegalQuerySyntaxException {
		// Null is decided by the nullable flag alone, before any type check.
		if (null == value) {
			if (!this.nullable)
				throw new IllegalQuerySyntaxException("Value may not be null");
		} else if (Enum.class.isAssignableFrom(this.valueType)
				&& value instanceof String) {
			// For an enum type a String passes only if it names a constant exactly, case included;
			// with a constant RED, "RED" passes and "red" fails.
			String s = (String) value;

			try {
				Enum.valueOf(this.valueType, s);
			} catch (IllegalArgumentException iae) {
				throw new IllegalQuerySyntaxException(value
						+ " is not a valid value for the enum "
						+ this.valueType.getName());
			}
		} else if (!this.valueType.isAssignableFrom(value.getClass())) {
			throw new IllegalQuerySyntaxException("Expected type "
					+ this.valueType.toString() + ", got "
					+ value.getClass().toString());
		}
	}

	/**
	 * Checks the validity of a value array. The value needs to obey certain
	 * constraints such as nullability for all data types. Additionally,
	 * derivatives of this class may have more specific constraints.
	 */
	public final void checkArray(Object[] value)
			throws IllegalQuerySyntaxException {
		// A null array follows the same nullable flag, and an empty array always passes. Each
		// element is checked on its own, so a null element also needs nullable.
		if (null == value) {
			if (!this.nullable)
				throw new IllegalQuerySyntaxException("Value may not be null");
		} else {
			for (int i = 0; i < value.length; i++) {
				check(value[i]);
			}
		}
	}
}
