/*
 * Exercises StringConstraint.check through the two-argument constructor, covering the nullable
 * flag alone and a digits-only regex under each nullable setting. Each case expects either no
 * exception or an IllegalQuerySyntaxException, calling fail() in the branch that should not be
 * reached.
 */
package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.util.EspTestCase;

/**
 * JUnit Test for StringConstraint.java.
 */
public class StringConstraintTest extends EspTestCase {

	/**
	 * Declared as a String but null, so check receives a null reference and only the nullable rule
	 * decides the outcome.
	 */
	private final static String NILL = null;
	private final static String EMPTY = "";
	private final static String ALPHABET = "abcdefghijklmnopqrstuvwxyz";
	private final static String NUMBERS = "9876512340";
	private final static String BIG_STRING = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";

	public void setUp() {

	}

	public void testCheckNullableCheck() {
		// With a null regex and -1 for both lengths, only nullability applies, so the empty and
		// very long strings pass too.
		StringConstraint nullable = new StringConstraint(true, null);
		StringConstraint notNullable = new StringConstraint(false, null);

		try {
			nullable.check(NILL);
			nullable.check(EMPTY);
			nullable.check(ALPHABET);
			nullable.check(BIG_STRING);
			nullable.check(NUMBERS);
		} catch (IllegalQuerySyntaxException e) {
			fail();
		}

		try {
			notNullable.check(NILL);
			fail();
		} catch (IllegalQuerySyntaxException e) {
			// expected
		}

		try {
			notNullable.check(EMPTY);
			notNullable.check(ALPHABET);
			notNullable.check(BIG_STRING);
			notNullable.check(NUMBERS);
		} catch (IllegalQuerySyntaxException e) {
			fail();
		}
	}

	public void testCheckRegex() {
		StringConstraint nullableNumbers = new StringConstraint(true, "[0-9]+");
		StringConstraint notNullableNumbers = new StringConstraint(false,
				"[0-9]+");

		try {
			// Null passes because check returns right after the nullable test, before the regex is
			// tried.
			nullableNumbers.check(NILL);
			nullableNumbers.check(NUMBERS);
		} catch (IllegalQuerySyntaxException e) {
			fail();
		}

		try {
			// matches() must cover the whole string and + needs at least one digit, so the empty
			// string fails.
			nullableNumbers.check(EMPTY);
			fail();
		} catch (IllegalQuerySyntaxException e) {
			// expected
		}
		
		try {
			nullableNumbers.check(ALPHABET);
			fail();
		} catch (IllegalQuerySyntaxException e) {
			// expected
		}
		
		try {
			// Letters fail the digits-only pattern whatever the length.
			nullableNumbers.check(BIG_STRING);
			fail();
		} catch (IllegalQuerySyntaxException e) {
			// expected
		}
		
		try {
			notNullableNumbers.check(NUMBERS);
		} catch (IllegalQuerySyntaxException e) {
			fail();
		}

		try {
			notNullableNumbers.check(NILL);
			fail();
		} catch (IllegalQuerySyntaxException e) {
			// expected
		}
		
		try {
			notNullableNumbers.check(EMPTY);
			fail();
		} catch (IllegalQuerySyntaxException e) {
			// expected
		}
		
		try {
			notNullableNumbers.check(ALPHABET);
			fail();
		} catch (IllegalQuerySyntaxException e) {
			// expected
		}
		
		try {
			notNullableNumbers.check(BIG_STRING);
			fail();
		} catch (IllegalQuerySyntaxException e) {
			// expected
		}
	}
}
