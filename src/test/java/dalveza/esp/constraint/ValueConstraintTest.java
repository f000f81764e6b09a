/*
 * Checks the nullable flag of a ValueConstraint built without a type, for single values and for
 * arrays.
 */
package dalveza.esp.constraint;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.util.EspTestCase;

/**
 * JUnit Test Case for ValueConstraint.java.
 */
public class ValueConstraintTest extends EspTestCase {
	
	/**
	 * The one-argument constructor uses Object.class, so any non-null value passes the type test
	 * and only nullability matters.
	 */
	private ValueConstraint nullable = new ValueConstraint(true);
	private ValueConstraint notNullable = new ValueConstraint(false);
	
	public void testCheckWithNullable() {
		try {
			nullable.check(null);
			nullable.check(new Object());
		} catch (Exception e) {
			fail();
		}
	}
	
	public void testCheckWithNonNullable() {
		try {
			notNullable.check(null);
		} catch (IllegalQuerySyntaxException ve) {
			//expected
		}
		try {
			notNullable.check(new Object());
		} catch (Exception e) {
			fail();
		}
	}
	
	public void testCheckArrayWithNullable() {
		Object[] array = new Object[]{new Object(), new Object()};
		
		try {
			// A null array is accepted as a whole; a non-null one has each element passed to
			// check.
			nullable.checkArray(null);
			nullable.checkArray(array);
		} catch (Exception e) {
			fail();
		}
	}
	
	public void testCheckArrayWithNonNullable() {
		Object[] array = new Object[]{new Object(), new Object()};
		
		try {
			notNullable.check(null);
		} catch (IllegalQuerySyntaxException e) {
			//expected			
		}
		try {
			// This passes the array itself to check; an Object[] is an Object, so it clears the
			// type test.
			notNullable.check(array);
		} catch (Exception e) {
			fail();
		}
	}
}
