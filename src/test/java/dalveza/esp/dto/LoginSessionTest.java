/*
 * Exercises the accessors and equality of LoginSession, a session record holding session and
 * machine UUID strings, a login Date, and short and long user names. Each String property is run
 * through the same eleven sample values, covering letters, digits, punctuation, whitespace, the
 * empty string and the inherited NULL constant. The values go either one per test method or looped
 * over the StringTypes array. Each value is handed to the inherited doSetMethodTest or
 * doGetMethodTest helper with the class, property name and value type. The last two tests build
 * sessions directly and compare them by sessionUUID.
 */
package dalveza.esp.dto;

import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

import java.util.Date;

/**
 * Suppresses the IDE warning about non-externalized string literals, which this class uses on
 * almost every line.
 */
@SuppressWarnings("nls")
public class LoginSessionTest extends EspTestCase {

	/**
	 * Eleven sample values, the same ones the per-value tests below spell out one by one; the loop
	 * tests for userLongName walk this array, so adding a value here widens only those two tests.
	 */
	String[] StringTypes = { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890",
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?", "",
			"abcdefghijklmnopqrstuvwxyz", "aBcDeFgHiJkLmNoPqRsTuVwXyZ", NULL, "1234567890",
			"~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", " \t\n\r", "I make drawing FUN!" };
		
	/**
	 * The property is given by name as a string, so the compiler never checks "sessionUUID"
	 * against LoginSession; a rename there is caught only when these tests run.
	 */
	public void testSetSessionUUIDWithAlphaNumerical(){
		// SET_STRING_ARGS and String.class describe the setter's parameter, and the final argument
		// is the value under test, here letters of both cases followed by digits.
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
	}

	public void testSetSessionUUIDWithAlphaNumericalWithSpecials(){
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	/**
	 * The empty string is kept apart from NULL so that both the zero-length case and the
	 * NULL-constant case are exercised separately.
	 */
	public void testSetSessionUUIDWithEmptyString(){
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class, "");
	}
	
	public void testSetSessionUUIDWithLowerLetters(){
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class, "abcdefghijklmnopqrstuvwxyz");
	}

	public void testSetSessionUUIDWithMixedLetters(){
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
	}

	/**
	 * NULL is an inherited constant, and it is also one of the entries in StringTypes, so the loop
	 * tests cover it as well.
	 */
	public void testSetSessionUUIDWithNull(){
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class, NULL);
	}

	public void testSetSessionUUIDWithNumbers(){
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class, "1234567890");
	}

	public void testSetSessionUUIDWithSpecialChars(){
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class,
				"~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testSetSessionUUIDWithUpperLetters(){
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	/**
	 * Space, tab, newline and carriage return, checking that the setter accepts a value made only
	 * of whitespace characters.
	 */
	public void testSetSessionUUIDWithWhiteSpace(){
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class, " \t\n\r");
	}

	public void testSetSessionUUIDWithWordWithSpaces(){
		doSetMethodTest(LoginSession.class,  "sessionUUID", SET_STRING_ARGS, String.class, "I make drawing FUN!");
	}
	
	/**
	 * Getter tests take no argument-description constant, only the value's type and the sample
	 * value, unlike the setter tests above.
	 */
	public void testGetSessionUUIDWithAlphaNumerical(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
	}

	public void testGetSessionUUIDWithAlphaNumericalWithSpecials(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testGetSessionUUIDWithEmptyString(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class, "");
	}

	public void testGetSessionUUIDWithLowerLetters(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class, "abcdefghijklmnopqrstuvwxyz");
	}
	
	public void testGetSessionUUIDWithMixedLetters(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
	}
	
	public void testGetSessionUUIDWithNull(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class, NULL);
	}

	public void testGetSessionUUIDWithNumbers(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class, "1234567890");
	}

	public void testGetSessionUUIDWithSpecialChars(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class, "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testGetSessionUUIDWithUpperLetters(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public void testGetSessionUUIDWithWhiteSpace(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class, " \t\n\r");
	}

	public void testGetSessionUUIDWithWordWithSpaces(){
		doGetMethodTest(LoginSession.class,  "sessionUUID", String.class, "I make drawing FUN!");
	}

	
	/**
	 * Same eleven values as the sessionUUID group, now aimed at the machineUUID property.
	 */
	public void testSetMachineUUIDWithAlphaNumerical(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
	}

	public void testSetMachineUUIDWithAlphaNumericalWithSpecials(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testSetMachineUUIDWithEmptyString(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class, "");
	}

	public void testSetMachineUUIDWithLowerLetters(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class, "abcdefghijklmnopqrstuvwxyz");
	}
	
	public void testSetMachineUUIDWithMixedLetters(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
	}

	public void testSetMachineUUIDWithNull(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class, NULL);
	}

	public void testSetMachineUUIDWithNumbers(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class, "1234567890");
	}

	public void testSetMachineUUIDWithSpecialChars(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class,
				"~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testSetMachineUUIDWithUpperLetters(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public void testSetMachineUUIDWithWhiteSpace(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class, " \t\n\r");
	}

	public void testSetMachineUUIDWithWordWithSpaces(){
		doSetMethodTest(LoginSession.class,  "machineUUID", SET_STRING_ARGS, String.class, "I make drawing FUN!");
	}
	

	/**
	 * Getter counterpart for machineUUID, with values in the same order as the setter group.
	 */
	public void testGetMachineUUIDWithAlphaNumerical(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
	}

	public void testGetMachineUUIDWithAlphaNumericalWithSpecials(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testGetMachineUUIDWithEmptyString(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class, "");
	}

	public void testGetMachineUUIDWithLowerLetters(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class, "abcdefghijklmnopqrstuvwxyz");
	}
	
	public void testGetMachineUUIDWithMixedLetters(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
	}
	
	public void testGetMachineUUIDWithNull(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class, NULL);
	}

	public void testGetMachineUUIDWithNumbers(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class, "1234567890");
	}

	public void testGetMachineUUIDWithSpecialChars(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class, "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testGetMachineUUIDWithUpperLetters(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public void testGetMachineUUIDWithWhiteSpace(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class, " \t\n\r");
	}

	public void testGetMachineUUIDWithWordWithSpaces(){
		doGetMethodTest(LoginSession.class,  "machineUUID", String.class, "I make drawing FUN!");
	}


	/**
	 * The only Date property is tested with a single value, so unlike the String properties it has
	 * no empty, whitespace or NULL case here; SET_DATE_ARGS replaces SET_STRING_ARGS to match the
	 * Date parameter.
	 */
	public void testSetLoginTimeDateWithValidDate() {
		doSetMethodTest(LoginSession.class,  "loginTimeDate", SET_DATE_ARGS, Date.class, VALID_ISO8601_DATE);		
	}
	
	/**
	 * Reads back loginTimeDate with the same single date constant used by the setter test.
	 */
	public void testGetLoginTimeWithValidDate() {
		doGetMethodTest(LoginSession.class,  "loginTimeDate", Date.class, VALID_ISO8601_DATE);		
	}
	
	
	/**
	 * These tests are named after "UserName" but target the userShortName property; the string
	 * passed to the helper decides which accessor is tested.
	 */
	public void testSetUserNameWithAlphaNumerical(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
	}

	public void testSetUserNameWithAlphaNumericalWithSpecials(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testSetUserNameWithEmptyString(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class, "");
	}
	
	public void testSetUserNameWithLowerLetters(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class,
				"abcdefghijklmnopqrstuvwxyz");
	}

	public void testSetUserNameWithMixedLetters(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class,
				"aBcDeFgHiJkLmNoPqRsTuVwXyZ");
	}

	public void testSetUserNameWithNull(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class, NULL);
	}

	public void testSetUserNameWithNumbers(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class, "1234567890");
	}

	public void testSetUserNameWithSpecialChars(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class,
				"~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testSetUserNameWithUpperLetters(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class,
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public void testSetUserNameWithWhiteSpace(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class, " \t\n\r");
	}

	public void testSetUserNameWithWordWithSpaces(){
		doSetMethodTest(LoginSession.class,  "userShortName", SET_STRING_ARGS, String.class, "I make drawing FUN!");
	}

	
	/**
	 * Getter counterpart for userShortName, repeating the eleven sample values.
	 */
	public void testGetUserNameWithAlphaNumerical(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
	}

	public void testGetUserNameWithAlphaNumericalWithSpecials(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class,
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testGetUserNameWithEmptyString(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class, "");
	}

	public void testGetUserNameWithLowerLetters(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class, "abcdefghijklmnopqrstuvwxyz");
	}
	
	public void testGetUserNameWithMixedLetters(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
	}
	
	public void testGetUserNameWithNull(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class, NULL);
	}

	/**
	 * Still part of the userShortName group despite the shorter method name.
	 */
	public void testGetUserWithNumbers(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class, "1234567890");
	}

	public void testGetUserNameWithSpecialChars(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class, "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
	}

	public void testGetUserNameWithUpperLetters(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public void testGetUserNameWithWhiteSpace(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class, " \t\n\r");
	}

	public void testGetUserNameWithWordWithSpaces(){
		doGetMethodTest(LoginSession.class,  "userShortName", String.class, "I make drawing FUN!");
	}

	
	/**
	 * Covers all eleven values in one method; a report then names only testSetUserLongName, not
	 * which value was being used.
	 */
	public void testSetUserLongName(){
		//Go through the String test types and test each of them.
		for (String stringType: StringTypes){
			// Each pass is an independent call with a fresh value, so the order of StringTypes
			// does not matter to the outcome.
			doSetMethodTest(LoginSession.class,  "userLongName", SET_STRING_ARGS, String.class, stringType);
		}
	}
	
	/**
	 * Getter counterpart of the loop above, over the same array and property.
	 */
	public void testGetUserLongName(){
		//Go through the String test types and test each of them.
		for (String stringType: StringTypes){
			// Same helper as the per-value getter tests, with the value taken from the array.
			doGetMethodTest(LoginSession.class,  "userLongName", String.class, stringType);
		}
	}
	
	
//	Equals tests
	@SuppressWarnings("boxing")
	public void testEquals() {
		// Two separately constructed sessions; only sessionUUID is set on each, so any other field
		// stays at whatever the constructor leaves.
		LoginSession l1 = new LoginSession();
		LoginSession l2 = new LoginSession();

		// One UUID string is created and given to both sessions, so the test expects equality to
		// be decided by sessionUUID alone.
		final String uuid = new UUID().toString();
		l1.setSessionUUID(uuid);
		l2.setSessionUUID(uuid);
		// assertEquals compares through equals, so this passes only if LoginSession's equals
		// treats matching session UUIDs as equal.
		assertEquals(l1,l2);
	}

	/**
	 * Counterpart of testEquals: two sessions whose session UUIDs come from separate UUID objects.
	 */
	@SuppressWarnings("boxing")
	public void testNotEquals() {
		LoginSession l1 = new LoginSession();
		LoginSession l2 = new LoginSession();

		// Each session gets its own freshly created UUID string, and the test relies on the two
		// strings differing.
		l1.setSessionUUID((new UUID()).toString());
		l2.setSessionUUID((new UUID()).toString());
		
		// equals is called directly and any true result fails the test, which is reported without
		// a message.
		if (l1.equals(l2)){
			fail();
		}
	}
}
