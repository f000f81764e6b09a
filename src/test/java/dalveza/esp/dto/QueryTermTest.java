/*
 * Tests for QueryTerm. The operator and criteriaDefName getters and setters are run against a
 * range of string inputs through helpers inherited from EspTestCase, each given the class, the
 * field name and the value. Further tests call setValues and setSubqueries directly on a fresh
 * instance and read the results back. A reflection test checks that every public static final
 * String constant in QueryTerm is classed by exactly one of the three operator predicates.
 */
package dalveza.esp.dto;

import dalveza.esp.util.EspTestCase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends EspTestCase for doSetMethodTest, doGetMethodTest, SET_STRING_ARGS and NULL, all used
 * below.
 */
public class QueryTermTest extends EspTestCase {

	/**
	 * Rebuilt by setUp before each test, so values set in one test never carry into another.
	 */
	private QueryTerm queryTerm;
	
	@Override
	public void setUp() {
		// The no-argument constructor leaves operator, both def names and values null, while
		// subqueries keeps its field initializer, an empty ArrayList.
		this.queryTerm = new QueryTerm();
	}
	
	/*************************************************************
     * Testing QueryTerm.setOperator()                               *
     * *********************************************************/
    
    public void testSetOperatorWithAlphaNumerical() {
        // The field is named by a string literal here, so the compiler does not check it against
        // the fields QueryTerm really declares.
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
    }

    public void testSetOperatorWithAlphaNumericalWithSpecials() {
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    /**
     * setOperator is a plain assignment with no checking, so empty, whitespace and
     * special-character strings are all stored unchanged.
     */
    public void testSetOperatorWithEmptyString() {
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, "");
    }

    public void testSetOperatorWithLowerLetters() {
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, "abcdefghijklmnopqrstuvwxyz");
    }

    public void testSetOperatorWithMixedLetters() {
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
    }

    /**
     * NULL comes from EspTestCase rather than a literal null.
     */
    public void testSetOperatorWithNull() {
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, NULL);
    }

    public void testSetOperatorWithNumbers() {
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, "1234567890");
    }

    public void testSetOperatorWithSpecialChars() {
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    public void testSetOperatorWithUpperLetters() {
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    public void testSetOperatorWithWhiteSpace() {
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, " \t\n\r");
    }

    public void testSetOperatorWithWordWithSpaces() {
        doSetMethodTest(QueryTerm.class, "operator", SET_STRING_ARGS,
                String.class, "I make drawing FUN!");
    }
    
    /*************************************************************
     * Testing QueryTerm.getOperator()                            *
     * *********************************************************/
    
    public void testGetOperatorWithAlphaNumerical() {
        // These use the same inputs as the setter tests above, but pass no argument-type array,
        // since getOperator takes no parameters.
        doGetMethodTest(QueryTerm.class, "operator",
                String.class, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
    }

    public void testGetOperatorWithAlphaNumericalWithSpecials() {
        doGetMethodTest(QueryTerm.class, "operator", 
                String.class, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    public void testGetOperatorWithEmptyString() {
        doGetMethodTest(QueryTerm.class, "operator",
                String.class, "");
    }

    public void testGetOperatorWithLowerLetters() {
        doGetMethodTest(QueryTerm.class, "operator",
                String.class, "abcdefghijklmnopqrstuvwxyz");
    }

    public void testGetOperatorWithMixedLetters() {
        doGetMethodTest(QueryTerm.class, "operator",
                String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
    }

    public void testGetOperatorWithNull() {
        doGetMethodTest(QueryTerm.class, "operator",
                String.class, NULL);
    }

    public void testGetOperatorWithNumbers() {
        doGetMethodTest(QueryTerm.class, "operator", 
                String.class, "1234567890");
    }

    public void testGetOperatorWithSpecialChars() {
        doGetMethodTest(QueryTerm.class, "operator",
                String.class, "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    public void testGetOperatorWithUpperLetters() {
        doGetMethodTest(QueryTerm.class, "operator",
                String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    public void testGetOperatorWithWhiteSpace() {
        doGetMethodTest(QueryTerm.class, "operator",
                String.class, " \t\n\r");
    }

    public void testGetOperatorWithWordWithSpaces() {
        doGetMethodTest(QueryTerm.class, "operator",
                String.class, "I make drawing FUN!");
    }

	/*************************************************************
     * Testing QueryTerm.setCriteriaDefName()                    *
     * *********************************************************/
    
    public void testSetNameWithAlphaNumerical() {
        // criteriaDefName is the field behind setCriteriaDefName and getCriteriaDefName, even
        // though these tests are named for Name.
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
    }

    public void testSetNameWithAlphaNumericalWithSpecials() {
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    public void testSetNameWithEmptyString() {
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, "");
    }

    public void testSetNameWithLowerLetters() {
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, "abcdefghijklmnopqrstuvwxyz");
    }

    public void testSetNameWithMixedLetters() {
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
    }

    public void testSetNameWithNull() {
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, NULL);
    }

    public void testSetNameWithNumbers() {
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, "1234567890");
    }

    public void testSetNameWithSpecialChars() {
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    public void testSetNameWithUpperLetters() {
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    public void testSetNameWithWhiteSpace() {
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, " \t\n\r");
    }

    public void testSetNameWithWordWithSpaces() {
        doSetMethodTest(QueryTerm.class, "criteriaDefName", SET_STRING_ARGS,
                String.class, "I make drawing FUN!");
    }
    
    /*************************************************************
     * Testing QueryTerm.getCriteriaDefName()                    *
     * *********************************************************/
    
    public void testGetNameWithAlphaNumerical() {
        // These mirror the setter inputs for the criteriaDefName getter.
        doGetMethodTest(QueryTerm.class, "criteriaDefName",
                String.class, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
    }

    public void testGetNameWithAlphaNumericalWithSpecials() {
        doGetMethodTest(QueryTerm.class, "criteriaDefName", 
                String.class, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    public void testGetNameWithEmptyString() {
        doGetMethodTest(QueryTerm.class, "criteriaDefName",
                String.class, "");
    }

    public void testGetNameWithLowerLetters() {
        doGetMethodTest(QueryTerm.class, "criteriaDefName",
                String.class, "abcdefghijklmnopqrstuvwxyz");
    }

    public void testGetNameWithMixedLetters() {
        doGetMethodTest(QueryTerm.class, "criteriaDefName",
                String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
    }

    public void testGetNameWithNull() {
        doGetMethodTest(QueryTerm.class, "criteriaDefName",
                String.class, NULL);
    }

    public void testGetNameWithNumbers() {
        doGetMethodTest(QueryTerm.class, "criteriaDefName", 
                String.class, "1234567890");
    }

    public void testGetNameWithSpecialChars() {
        doGetMethodTest(QueryTerm.class, "criteriaDefName",
                String.class, "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    public void testGetNameWithUpperLetters() {
        doGetMethodTest(QueryTerm.class, "criteriaDefName",
                String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    public void testGetNameWithWhiteSpace() {
        doGetMethodTest(QueryTerm.class, "criteriaDefName",
                String.class, " \t\n\r");
    }

    public void testGetNameWithWordWithSpaces() {
        doGetMethodTest(QueryTerm.class, "criteriaDefName",
                String.class, "I make drawing FUN!");
    }
    
	/**
	 * setValues stores the array reference as given and getValues returns that field, so null
	 * comes back as null rather than as an empty array.
	 */
	public void testGetValuesWithNull() {
		this.queryTerm.setValues(null);
		assertNull(queryTerm.getValues());
	}
	
	public void testGetValuesWithOneString() {
		String[] foo = {"foo"};
		this.queryTerm.setValues(foo);
		// assertEquals on two arrays falls back to Object.equals, which is identity. It passes
		// because getValues returns the very array that was set; the contents are never compared.
		assertEquals(queryTerm.getValues(), foo);
	}
	
	public void testGetValuesWithTwoStrings() {
		String[] fooBar = {"foo", "bar"};
		this.queryTerm.setValues(fooBar);
		// This is the same identity check with two elements, so a copy with equal contents would
		// fail it.
		assertEquals(queryTerm.getValues(), fooBar);
	}
	
	public void testGetSubQueriesWithNull() {
		// setSubqueries(null) replaces the default empty list with null, and getSubqueries then
		// returns null instead of an empty array.
		this.queryTerm.setSubqueries(null);
		assertNull(queryTerm.getSubqueries());
	}
	
	/**
	 * Collects the operator constants by reflection and requires each one to fall into exactly one
	 * category. With the 24 constants shown, that splits 3 logical, 19 simple and 2 complex. A new
	 * constant left out of all three predicates, or listed in two, fails here.
	 */
	public void testOpTypes() {
		List<String> ops = new ArrayList<String>();
		
		// getDeclaredFields also returns the private instance fields and serialVersionUID, so the
		// modifier and type filter is what keeps only the public static final String constants.
		Field[] fields = QueryTerm.class.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers)
					&& Modifier.isFinal(modifiers)
					&& field.getType().equals(String.class)) {
				try {
					// Passing null to field.get works because the field is static, so no instance
					// is needed.
					ops.add((String) field.get(null));
				} catch (IllegalArgumentException e) {
					// The fields are public, so neither exception is expected, and either one
					// fails the test.
					fail();
				} catch (IllegalAccessException e) {
					fail();
				}
			}
		}

		// isStringMatchingOp is not checked here; its six operators are all among the simple ones.
		for (String op : ops) {
			boolean logical = QueryTerm.isLogicalOperator(op);
			boolean simple = QueryTerm.isSimpleOperator(op);
			boolean complex = QueryTerm.isComplexOperator(op);
			// The three disjuncts together mean exactly one flag is true. For example,
			// Q_CRIT_REL_SRC_SUBQRY gives false, false, true and matches only the third.
			assertTrue((logical && !simple && !complex)
					|| (!logical && simple && !complex)
					|| (!logical && !simple && complex));
		}
	}
}
