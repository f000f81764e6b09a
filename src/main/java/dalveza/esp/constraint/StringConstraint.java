package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;

import java.util.regex.Pattern;

/**
 * A StringConstraint checks String type data for validity according to a set of
 * rules.
 */
public class StringConstraint extends ValueConstraint {

	/**
	 * Minimum and maximum length, both inclusive; -1 turns each bound off.
	 */
	private int min;
	private int max;
	private String regex;
	private Pattern regexPattern;
	private boolean asciiOnly;

	/**
	 * A constraint class for the String datatype. Enforces a set of rules that
	 * determine if the String satisfies some or all of the following:<br/>
	 * <br/>
	 * Nullable, NonNullable<br/>
	 * min-length<br/>
	 * max-length<br/>
	 * Must match a regex<br/>
	 * Must contain only ascii characters.<br/>
	 * 
	 * Any of the rules can be skipped, except for nullable/notnullable.
	 */
	public StringConstraint(boolean nullable, int min, int max, String regex,
			boolean asciiOnly) {
		super(String.class, nullable);
		this.min = min;
		this.max = max;
		this.regex = regex;
		this.asciiOnly = asciiOnly;

		if (this.regex != null) {
			// Compiled once here, so an invalid regex fails at construction and not during check.
			this.regexPattern = Pattern.compile(this.regex);
		}
	}

	/**
	 * Creates a String Constraint that can be nullable or non-nullable, with no
	 * min or max lengths, Matching a regex specified, and has no ascii
	 * restrictions.
	 */
	public StringConstraint(boolean nullable, String regex) {
		// -1 for both lengths means no length bound is applied, only nullability and the regex.
		this(nullable, -1, -1, regex, false);
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public String getRegex() {
		return regex;
	}

	public boolean getAsciiOnly() {
		return asciiOnly;
	}

	@Override
	public void check(Object value) throws IllegalQuerySyntaxException {
		// Nullable/Not nullable check
		super.check(value);

		if (value == null) {
			return;
		}

		// The cast holds because super.check has already rejected any value that is not a String.
		String s = (String) value;
		// Length counts UTF-16 chars, so a character outside the basic plane counts as two.
		int length = s.length();

		// Min length
		if (this.min != -1 && length < this.min) {
			throw new IllegalQuerySyntaxException(
					"Length is shorter than the minimum allowed length of "
							+ this.min);
		}

		// Max length
		if (this.max != -1 && length > this.max) {
			throw new IllegalQuerySyntaxException(
					"Length is longer than the maximum allowed length of "
							+ this.max);
		}

		// Regex
		if (this.regexPattern != null
				&& !this.regexPattern.matcher(s).matches()) {
			// matches() requires the whole string to fit the pattern; a matching part alone is not
			// enough.
			throw new IllegalQuerySyntaxException(
					"String value is not in an acceptable format.");
		}

		// Ascii only
		if (this.asciiOnly) {
			for (int i = 0; i < length; i++) {
				// Any char above 127 fails; 127 itself is still accepted.
				if (s.charAt(i) > 127) {
					throw new IllegalQuerySyntaxException(
							"String must contain only ascii characters.");
				}
			}
		}
	}

}
