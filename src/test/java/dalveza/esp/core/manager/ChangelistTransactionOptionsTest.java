/*
 * JUnit tests of how ChangelistTransactionOptions parses option arrays. Each failure case builds a
 * one-element array and passes only if the constructor throws IllegalQuerySyntaxException; any
 * other exception, or none at all, fails the test. The other cases check that an empty array is
 * accepted, that a change number clears lastNChanges even when it comes later, and that toString
 * returns text.
 */
package dalveza.esp.core.manager;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.ISO8601;

import java.util.Date;

/**
 * Tests the class <code>ChangelistTransactionOptions</code>
 */
public class ChangelistTransactionOptionsTest extends EspTestCase
{
	private static final String invalidNumberString = "this is not a number";
	/**
	 * The date text is used only as the value beside a null name, which is rejected before the
	 * value is read.
	 */
	private static final String validDateString =
		ISO8601.dateToString(new Date());
	/**
	 * 7654 parses cleanly, so it is the valid value for both keys.
	 */
	private static final String validNumberString =
		new Integer(7654).toString();
	/**
	 * -7654 parses as an int, so lastNChanges rejects it by the sign check rather than by
	 * NumberFormatException.
	 */
	private static final String negativeNumberString =
		new Integer(-7654).toString();
	
	public void testNoArgCnstr()
	{
		ChangelistTransactionOptions options =
			new ChangelistTransactionOptions();
		assertTrue(options != null);
	}
	
	public void testCnstrWithNullOptions()
	{
		try
		{
			new ChangelistTransactionOptions(null);
		}
		catch(IllegalQuerySyntaxException e)
		{
			return;
		}
		catch(Exception e)
		{
			fail();
		}
		// Reached only when the constructor returned normally, meaning the null array was
		// accepted.
		fail();
	}
	
	public void testCnstrWithNullOptionName()
	{
		Attribute a = new Attribute(null, validDateString);
		Attribute[] opts = new Attribute[1];
		opts[0] = a;
		
		try
		{
			new ChangelistTransactionOptions(opts);
		}
		catch(IllegalQuerySyntaxException e)
		{
			return;
		}
		catch(Exception e)
		{
			fail();
		}
		fail();
	}
	
	public void testCnstrWithNullOptionValue()
	{
		// The key is valid, so only the null value can trigger the exception.
		Attribute a = new Attribute(ChangelistTransactionOptions.CHANGENUMBER_KEY, null);
		Attribute[] opts = new Attribute[1];
		opts[0] = a;
		
		try
		{
			new ChangelistTransactionOptions(opts);
		}
		catch(IllegalQuerySyntaxException e)
		{
			return;
		}
		catch(Exception e)
		{
			fail();
		}
		fail();
	}
	
	public void testCnstrWithEmptyOptions()
	{
		try
		{
			// An empty array skips the loop, and both pivots stay null.
			new ChangelistTransactionOptions(new Attribute[0]);
		}
		catch(Exception e)
		{
			fail();
		}
	}
	
	public void testCnstrWithBadChangeNum()
	{
		// changeNumber has no sign check, so only a parse failure is exercised here.
		Attribute a = new Attribute(ChangelistTransactionOptions.CHANGENUMBER_KEY, invalidNumberString);
		Attribute[] opts = new Attribute[1];
		opts[0] = a;
		
		try
		{
			new ChangelistTransactionOptions(opts);
		}
		catch(IllegalQuerySyntaxException e)
		{
			return;
		}
		catch(Exception e)
		{
			fail();
		}
		fail();
	}
	
	public void testCnstrWithBadLastNChanges()
	{
		Attribute a = new Attribute(ChangelistTransactionOptions.LAST_N_CHANGES_KEY, invalidNumberString);
		Attribute[] opts = new Attribute[1];
		opts[0] = a;
		
		try
		{
			new ChangelistTransactionOptions(opts);
		}
		catch(IllegalQuerySyntaxException e)
		{
			return;
		}
		catch(Exception e)
		{
			fail();
		}
		fail();
	}
	
	public void testCnstrWithNegativeLastNChanges()
	{
		Attribute a = new Attribute(ChangelistTransactionOptions.LAST_N_CHANGES_KEY, negativeNumberString);
		Attribute[] opts = new Attribute[1];
		opts[0] = a;
		
		try
		{
			new ChangelistTransactionOptions(opts);
		}
		catch(IllegalQuerySyntaxException e)
		{
			return;
		}
		catch(Exception e)
		{
			fail();
		}
		fail();
	}
	
	public void testCnstrWithMixOfRetrievalStrategies()
	{
		Attribute a1 = new Attribute(ChangelistTransactionOptions.LAST_N_CHANGES_KEY, validNumberString);
		Attribute a2 = new Attribute(ChangelistTransactionOptions.CHANGENUMBER_KEY, validNumberString);
		Attribute[] opts = new Attribute[2];
		opts[0] = a1;
		opts[1] = a2;
		ChangelistTransactionOptions options = null;
		try
		{
			options = new ChangelistTransactionOptions(opts);
		}
		catch(Exception e)
		{
			fail();
		}
		// lastNChanges is parsed first as 7654, then changeNumber 7654 is set;
		// enforceOptionPrecedence then clears lastNChanges, so the getter returns null.
		assertTrue(options.getPivotLastNChanges() == null);
	}
	
	public void testToString()
	{
		Attribute a1 = new Attribute(ChangelistTransactionOptions.LAST_N_CHANGES_KEY, validNumberString);
		Attribute a2 = new Attribute(ChangelistTransactionOptions.CHANGENUMBER_KEY, validNumberString);
		Attribute[] opts = new Attribute[2];
		opts[0] = a1;
		opts[1] = a2;
		ChangelistTransactionOptions options = null;
		try
		{
			options = new ChangelistTransactionOptions(opts);
		}
		catch(Exception e)
		{
			fail();
		}
		// After precedence only changeNumber remains, giving ChangelistTransactionOptions
		// <changeNumber=7654>; the test checks just that the text is non-null.
		String description = options.toString();
		assertTrue(description != null);
	}
}
