/*
 * Exercises the LoginSessionsOptions constructor case by case. Null or empty input should give the
 * all mode with no search values, while a null or unsupported name, a malformed GUID and mixed
 * modes should each throw their own exception type. Negative tests return on the expected
 * exception; any other exception, or none, reaches fail(). Positive tests check the mode and both
 * stored values.
 */
package dalveza.esp.core.manager;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.UUID;

import java.util.Date;
import java.util.Set;

public class LoginSessionsOptionsTest extends EspTestCase
	{
	
	// Values used to test various types of parameters for the Attribute[] options 
	// arg
	private static final String somePhrase = "smells like Army-Style Mayo";
	/**
	 * The date strings are used only as arbitrary attribute values; the constructor never parses
	 * them as dates.
	 */
	private static final String validDateString = ISO8601.dateToString(new Date());
	private static final String invalidDateString = "this is not my beautiful date";
	/**
	 * The legal-UUID test expects two stored values, so these two must differ.
	 */
	private static final String validGuid1 = new UUID().toString();
	private static final String validGuid2 = new UUID().toString();
	private static final String invalidGuid = "this is not my beautiful guid";
	
	public void testCnstrNullArg()
		{
		
		LoginSessionsOptions options = null;
		
		// null
		try
			{
			// Any exception leaves options null, so the first assertion then fails the test.
			options = new LoginSessionsOptions(null);
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			// out with a bang
			}
		assertTrue(options != null);
		assertTrue(options.getMode().equals(LoginSessionsOptions.ALL_MODE));
		assertTrue(options.getSearchValues().isEmpty());
		}

	public void testNoArgCnstr()
		{
		
		LoginSessionsOptions options = null;
		// empty array as args
		try
			{
			options = new LoginSessionsOptions(new Attribute[0]);
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			// out with a bang
			}
		assertTrue(options != null);
		assertTrue(options.getMode().equals(LoginSessionsOptions.ALL_MODE));
		assertTrue(options.getSearchValues().isEmpty());
		}

	public void testCnstrWithNullOptionName()
		{
		
		// A null name trips the null check before the key lookup, giving IllegalArgumentException;
		// any other outcome falls through to fail().
		Attribute a = new Attribute(null, validDateString);
		Attribute[] opts = new Attribute[1];
		opts[0] = a;
		try
			{
			new LoginSessionsOptions(opts);
			}
		catch(IllegalArgumentException ex)
			{
			return;
			}
		catch(Exception ex)
			{
			// drop out
			}
		fail();
		}

	public void testCnstrWithUnknownOptionName()
		{
		
		Attribute a = new Attribute(somePhrase, validDateString);
		Attribute[] opts = new Attribute[1];
		opts[0] = a;
		try
			{
			// The name is not one of the three supported keys, so the constructor throws
			// IllegalArgumentException.
			new LoginSessionsOptions(opts);
			}
		catch(IllegalArgumentException ex)
			{
			return;
			}
		catch(Exception ex)
			{
			// drop out
			}
		fail();
		
		}

	public void testCnstrWithBadGuid()
		{
		
		Attribute a = new Attribute(LoginSessionsOptions.GUIDS, invalidGuid);
		Attribute[] opts = new Attribute[1];
		opts[0] = a;
		try
			{
			// The GUIDS name is accepted and sets the mode, then the UUID validity check rejects
			// the value with InvalidUuidException.
			new LoginSessionsOptions(opts);
			}
		catch(InvalidUuidException ex)
			{
			return;
			}
		catch(Exception ex)
			{
			// drop out
			}
		fail();
		}
	

	public void testCnstrWithMixOfRetrievalStrategies()
		{
		
		Attribute a1 = new Attribute(LoginSessionsOptions.GROUP_NAME, somePhrase);
		Attribute a2 = new Attribute(LoginSessionsOptions.USER_NAME, invalidDateString);
		Attribute[] opts = new Attribute[3];
		opts[0] = a1;
		opts[1] = a2;
		try
			{
			// GROUP_NAME sets the mode at the first element, so USER_NAME at the second raises
			// IllegalQuerySyntaxException before the third array slot, left null, is read.
			new LoginSessionsOptions(opts);
			}
		catch(IllegalQuerySyntaxException ex)
			{
			return;
			}
		catch(Exception ex)
			{
			// drop out
			}
		fail();
		}

	public void testCnstrWithLegalUserNameValues()
		{
		
		Attribute a1 = new Attribute(LoginSessionsOptions.USER_NAME, somePhrase);
		Attribute a2 = new Attribute(LoginSessionsOptions.USER_NAME, invalidDateString);
		Attribute[] opts = new Attribute[2];
		opts[0] = a1;
		opts[1] = a2;
		LoginSessionsOptions options = null;
		try
			{
			options = new LoginSessionsOptions(opts);
			}
		catch(Exception ex)
			{
			fail();
			}
		// Both values are accepted because USER_NAME strings are not validated, and repeating the
		// same mode does not conflict.
		assertTrue(options.getMode().equals(LoginSessionsOptions.USER_NAME));
		Set<String> values = options.getSearchValues();
		assertTrue(values.size() == 2);
		assertTrue(values.contains(somePhrase));
		assertTrue(values.contains(invalidDateString));
		}

	public void testCnstrWithLegalGroupNameValues()
		{
		
		Attribute a1 = new Attribute(LoginSessionsOptions.GROUP_NAME, somePhrase);
		Attribute a2 = new Attribute(LoginSessionsOptions.GROUP_NAME, invalidDateString);
		Attribute[] opts = new Attribute[2];
		opts[0] = a1;
		opts[1] = a2;
		LoginSessionsOptions options = null;
		try
			{
			options = new LoginSessionsOptions(opts);
			}
		catch(Exception ex)
			{
			fail();
			}
		// Group names are stored as given; the set keeps both because the strings differ.
		assertTrue(options.getMode().equals(LoginSessionsOptions.GROUP_NAME));
		Set<String> values = options.getSearchValues();
		assertTrue(values.size() == 2);
		assertTrue(values.contains(somePhrase));
		assertTrue(values.contains(invalidDateString));
		
		}

	public void testCnstrWithLegalUUIDValues()
		{
		
		Attribute a1 = new Attribute(LoginSessionsOptions.GUIDS, validGuid1);
		Attribute a2 = new Attribute(LoginSessionsOptions.GUIDS, validGuid2);
		Attribute[] opts = new Attribute[2];
		opts[0] = a1;
		opts[1] = a2;
		LoginSessionsOptions options = null;
		try
			{
			options = new LoginSessionsOptions(opts);
			}
		catch(Exception ex)
			{
			fail();
			}
		// Both GUIDS entries pass validation and keep the mode at GUIDS.
		assertTrue(options.getMode().equals(LoginSessionsOptions.GUIDS));
		Set<String> values = options.getSearchValues();
		assertTrue(values.size() == 2);
		assertTrue(values.contains(validGuid1));
		assertTrue(values.contains(validGuid2));
		}
	
	
	}
