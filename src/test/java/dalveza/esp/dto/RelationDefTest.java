/*
 * Exercises RelationDef's accessors, its argument checks, its equals method and its copy
 * constructor. Plain string properties go through the inherited doSetMethodTest and
 * doGetMethodTest helpers, which receive the class, a property name string and a value rather than
 * an instance. Cases where RelationDef must reject input call the setter or constructor directly
 * and pass only when an IllegalArgumentException escapes. The equality and copy cases build
 * instances from RelationDefFixtures or by setting names by hand, then compare them, mostly in
 * both directions.
 */
package dalveza.esp.dto;

import dalveza.esp.dto.fixtures.RelationDefFixtures;
import dalveza.esp.util.EspTestCase;

/**
 * Cases are grouped by property: a set series and a get series for each of the two name
 * properties, accepted and rejected values for the two degree properties, then equality and
 * copy-constructor cases.
 */
public class RelationDefTest extends EspTestCase {

  /**
   * Instance used by the cases that call setSourceDegree and setTargetDegree directly; the
   * helper-driven cases never read it, since they pass only RelationDef.class.
   */
  private RelationDef relationDef;

  /**
   * Rebuilds relationDef whenever the base class calls setUp, so a value stored by one
   * direct-setter case does not carry into another.
   */
  @Override
  public void setUp() {
    relationDef = new RelationDef();
  }

  /**
   * Relation-name set cases repeat the same helper call with one value per character class, so a
   * failing case names the class of input the setter mishandles.
   */
  public void testSetRelationNameWithAlphaNumerical() {
    // SET_STRING_ARGS, String.class and NULL are not declared here and come from the base class;
    // only the final value changes across this series.
    doSetMethodTest(
        RelationDef.class,
        "relationName",
        SET_STRING_ARGS,
        String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
  }

  /**
   * The punctuation part holds all 32 printable ASCII punctuation marks once each; backslash and
   * both quote marks are escaped in the literal, so the value holds one of each.
   */
  public void testSetRelationNameWithAlphaNumericalWithSpecials() {
    doSetMethodTest(
        RelationDef.class,
        "relationName",
        SET_STRING_ARGS,
        String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
  }

  /**
   * The empty string goes through the same helper as ordinary names, whereas the degree setters
   * below must throw on it.
   */
  public void testSetRelationNameWithEmptyString() {
    doSetMethodTest(RelationDef.class, "relationName", SET_STRING_ARGS, String.class, "");
  }

  public void testSetRelationNameWithLowerLetters() {
    doSetMethodTest(
        RelationDef.class, "relationName", SET_STRING_ARGS, String.class, "abcdefghijklmnopqrstuvwxyz");
  }

  public void testSetRelationNameWithMixedLetters() {
    doSetMethodTest(
        RelationDef.class, "relationName", SET_STRING_ARGS, String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
  }

  /**
   * NULL is handed to the set helper like any other value in this series.
   */
  public void testSetRelationNameWithNull() {
    doSetMethodTest(RelationDef.class, "relationName", SET_STRING_ARGS, String.class, NULL);
  }

  public void testSetRelationNameWithNumbers() {
    doSetMethodTest(RelationDef.class, "relationName", SET_STRING_ARGS, String.class, "1234567890");
  }

  public void testSetRelationNameWithSpecialChars() {
    doSetMethodTest(
        RelationDef.class,
        "relationName",
        SET_STRING_ARGS,
        String.class,
        "~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
  }

  public void testSetRelationNameWithUpperLetters() {
    doSetMethodTest(
        RelationDef.class, "relationName", SET_STRING_ARGS, String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
  }

  /**
   * Four characters: space, tab, newline and carriage return, with nothing visible.
   */
  public void testSetRelationNameWithWhiteSpace() {
    doSetMethodTest(RelationDef.class, "relationName", SET_STRING_ARGS, String.class, " \t\n\r");
  }

  public void testSetRelationNameWithWordWithSpaces() {
    doSetMethodTest(
        RelationDef.class, "relationName", SET_STRING_ARGS, String.class, "I make drawing FUN!");
  }

  /**
   * Ten copies of the 26-letter alphabet make a 260-character name; the case passes only if
   * setRelationName throws IllegalArgumentException for it.
   */
  public void testSetRelationNameWithOverlyLongName() {
    // This local shadows the relationDef field, so the instance built by setUp is not touched
    // here.
    RelationDef relationDef = new RelationDef();
    try {
      relationDef.setRelationName(
          "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
              + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
              + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
              + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
              + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
              + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
              + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
              + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
              + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
              + "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    } catch (IllegalArgumentException e) {
      // Returning from the catch skips fail; any other exception type propagates and errors the
      // case instead of passing it.
      return;
    }
    // Reached only when the setter returned normally with the 260-character name.
    fail("Could set RelationDef name with long String");
  }

  /**
   * The same 260-character name goes through the two-argument constructor, so construction must
   * apply the length rule as the setter does.
   */
  public void testSetRelationNameWithOverlyLongNameUsingConstructor() {
    String name =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    try {
      // The second argument is short and fixed, so an IllegalArgumentException here can be
      // attributed to the name.
      new RelationDef(name, "esp.asset");
    } catch (IllegalArgumentException e) {
      return;
    }

    fail("Could set RelationDef name with long String using constructor.");
  }

  /**
   * The get series mirrors the set series value for value; the helper takes no SET_STRING_ARGS
   * here, only class, property name, type and value.
   */
  public void testGetRelationNameWithAlphaNumerical() {
    doGetMethodTest(
        RelationDef.class,
        "relationName",
        String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
  }

  public void testGetRelationNameWithAlphaNumericalWithSpecials() {
    doGetMethodTest(
        RelationDef.class,
        "relationName",
        String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
  }

  public void testGetRelationNameWithEmptyString() {
    doGetMethodTest(RelationDef.class, "relationName", String.class, "");
  }

  public void testGetRelationNameWithLowerLetters() {
    doGetMethodTest(RelationDef.class, "relationName", String.class, "abcdefghijklmnopqrstuvwxyz");
  }

  public void testGetRelationNameWithMixedLetters() {
    doGetMethodTest(RelationDef.class, "relationName", String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
  }

  public void testGetRelationNameWithNull() {
    doGetMethodTest(RelationDef.class, "relationName", String.class, NULL);
  }

  public void testGetRelationNameWithNumbers() {
    doGetMethodTest(RelationDef.class, "relationName", String.class, "1234567890");
  }

  public void testGetRelationNameWithSpecialChars() {
    doGetMethodTest(RelationDef.class, "relationName", String.class, "~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
  }

  public void testGetRelationNameWithUpperLetters() {
    doGetMethodTest(RelationDef.class, "relationName", String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
  }

  public void testGetRelationNameWithWhiteSpace() {
    doGetMethodTest(RelationDef.class, "relationName", String.class, " \t\n\r");
  }

  public void testGetRelationNameWithWordWithSpaces() {
    doGetMethodTest(RelationDef.class, "relationName", String.class, "I make drawing FUN!");
  }

  /**
   * The targetEntityDefName series repeats the relationName inputs one for one, so both name
   * properties face the same inputs.
   */
  public void testSetTargetEntityDefNameWithAlphaNumerical() {
    doSetMethodTest(
        RelationDef.class,
        "targetEntityDefName",
        SET_STRING_ARGS,
        String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
  }

  public void testSetTargetEntityDefNameWithAlphaNumericalWithSpecials() {
    doSetMethodTest(
        RelationDef.class,
        "targetEntityDefName",
        SET_STRING_ARGS,
        String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
  }

  public void testSetTargetEntityDefNameWithEmptyString() {
    doSetMethodTest(RelationDef.class, "targetEntityDefName", SET_STRING_ARGS, String.class, "");
  }

  public void testSetTargetEntityDefNameWithLowerLetters() {
    doSetMethodTest(
        RelationDef.class, "targetEntityDefName", SET_STRING_ARGS, String.class, "abcdefghijklmnopqrstuvwxyz");
  }

  public void testSetTargetEntityDefNameWithMixedLetters() {
    doSetMethodTest(
        RelationDef.class, "targetEntityDefName", SET_STRING_ARGS, String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
  }

  public void testSetTargetEntityDefNameWithNull() {
    doSetMethodTest(RelationDef.class, "targetEntityDefName", SET_STRING_ARGS, String.class, NULL);
  }

  public void testSetTargetEntityDefNameWithNumbers() {
    doSetMethodTest(RelationDef.class, "targetEntityDefName", SET_STRING_ARGS, String.class, "1234567890");
  }

  public void testSetTargetEntityDefNameWithSpecialChars() {
    doSetMethodTest(
        RelationDef.class,
        "targetEntityDefName",
        SET_STRING_ARGS,
        String.class,
        "~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
  }

  public void testSetTargetEntityDefNameWithUpperLetters() {
    doSetMethodTest(
        RelationDef.class, "targetEntityDefName", SET_STRING_ARGS, String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
  }

  public void testSetTargetEntityDefNameWithWhiteSpace() {
    doSetMethodTest(RelationDef.class, "targetEntityDefName", SET_STRING_ARGS, String.class, " \t\n\r");
  }

  public void testSetTargetEntityDefNameWithWordWithSpaces() {
    doSetMethodTest(
        RelationDef.class, "targetEntityDefName", SET_STRING_ARGS, String.class, "I make drawing FUN!");
  }

  /**
   * Get-side counterpart for targetEntityDefName, again with the same values as its set series.
   */
  public void testGetTargetEntityDefNameWithAlphaNumerical() {
    doGetMethodTest(
        RelationDef.class,
        "targetEntityDefName",
        String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
  }

  public void testGetTargetEntityDefNameWithAlphaNumericalWithSpecials() {
    doGetMethodTest(
        RelationDef.class,
        "targetEntityDefName",
        String.class,
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
  }

  public void testGetTargetEntityDefNameWithEmptyString() {
    doGetMethodTest(RelationDef.class, "targetEntityDefName", String.class, "");
  }

  public void testGetTargetEntityDefNameWithLowerLetters() {
    doGetMethodTest(RelationDef.class, "targetEntityDefName", String.class, "abcdefghijklmnopqrstuvwxyz");
  }

  public void testGetTargetEntityDefNameWithMixedLetters() {
    doGetMethodTest(RelationDef.class, "targetEntityDefName", String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
  }

  public void testGetTargetEntityDefNameWithNull() {
    doGetMethodTest(RelationDef.class, "targetEntityDefName", String.class, NULL);
  }

  public void testGetTargetEntityDefNameWithNumbers() {
    doGetMethodTest(RelationDef.class, "targetEntityDefName", String.class, "1234567890");
  }

  public void testGetTargetEntityDefNameWithSpecialChars() {
    doGetMethodTest(RelationDef.class, "targetEntityDefName", String.class, "~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
  }

  public void testGetTargetEntityDefNameWithUpperLetters() {
    doGetMethodTest(RelationDef.class, "targetEntityDefName", String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
  }

  public void testGetTargetEntityDefNameWithWhiteSpace() {
    doGetMethodTest(RelationDef.class, "targetEntityDefName", String.class, " \t\n\r");
  }

  public void testGetTargetEntityDefNameWithWordWithSpaces() {
    doGetMethodTest(RelationDef.class, "targetEntityDefName", String.class, "I make drawing FUN!");
  }

  /**
   * "1" and "*" are the degree strings that go through the set helper; every other string in the
   * degree cases must throw.
   */
  public void testSetSourceDegreeWithOne() {
    doSetMethodTest(RelationDef.class, "sourceDegree", SET_STRING_ARGS, String.class, "1");
  }

  public void testSetSourceDegreeWithMany() {
    doSetMethodTest(RelationDef.class, "sourceDegree", SET_STRING_ARGS, String.class, "*");
  }

  /**
   * Source-degree null goes through the set helper like an accepted value, whereas
   * testSetTargetDegreeWithNull requires setTargetDegree to throw on NULL.
   */
  public void testSetSourceDegreeWithNull() {
    doSetMethodTest(RelationDef.class, "sourceDegree", SET_STRING_ARGS, String.class, NULL);
  }

  /**
   * Each case from here calls setSourceDegree on the setUp instance and passes only on
   * IllegalArgumentException; none of these inputs equals "1" or "*".
   */
  public void testSetSourceDegreeWithAlphaNumerical() {
    try {
      relationDef.setSourceDegree("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetSourceDegreeWithAlphaNumericalWithSpecials() {
    try {
      relationDef.setSourceDegree(
          "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  /**
   * The empty string must be rejected here, unlike for the two name properties.
   */
  public void testSetSourceDegreeWithEmptyString() {
    try {
      relationDef.setSourceDegree("");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetSourceDegreeWithLowerLetters() {
    try {
      relationDef.setSourceDegree("abcdefghijklmnopqrstuvwxyz");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetSourceDegreeWithMixedLetters() {
    try {
      relationDef.setSourceDegree("aBcDeFgHiJkLmNoPqRsTuVwXyZ");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  /**
   * "1234567890" begins with the accepted "1" but must still fail, so a check on the first
   * character or on containment would break this case; the whole value has to match.
   */
  public void testSetSourceDegreeWithNumbers() {
    try {
      relationDef.setSourceDegree("1234567890");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  /**
   * This value contains "*" among the punctuation yet must be rejected, again requiring a match on
   * the whole string.
   */
  public void testSetSourceDegreeWithSpecialChars() {
    try {
      relationDef.setSourceDegree("~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetSourceDegreeWithUpperLetters() {
    try {
      relationDef.setSourceDegree("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetSourceDegreeWithWhiteSpace() {
    try {
      relationDef.setSourceDegree(" \t\n\r");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetSourceDegreeWithWordWithSpaces() {
    try {
      relationDef.setSourceDegree("I make drawing FUN!");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  /**
   * Getter cases exist only for the two values the source-degree setter accepts.
   */
  public void testGetSourceDegreeWithOne() {
    doGetMethodTest(RelationDef.class, "sourceDegree", String.class, "1");
  }

  public void testGetSourceDegreeWithMany() {
    doGetMethodTest(RelationDef.class, "sourceDegree", String.class, "*");
  }

  /**
   * Target-degree cases repeat the source-degree rejections with the same inputs and the same
   * expected exception.
   */
  public void testSetTargetDegreeWithAlphaNumerical() {
    try {
      relationDef.setTargetDegree("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetTargetDegreeWithAlphaNumericalWithSpecials() {
    try {
      relationDef.setTargetDegree(
          "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetTargetDegreeWithEmptyString() {
    try {
      relationDef.setTargetDegree("");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetTargetDegreeWithLowerLetters() {
    try {
      relationDef.setTargetDegree("abcdefghijklmnopqrstuvwxyz");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetTargetDegreeWithMixedLetters() {
    try {
      relationDef.setTargetDegree("aBcDeFgHiJkLmNoPqRsTuVwXyZ");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  /**
   * For target degree, null is among the rejected inputs: setTargetDegree(NULL) must throw
   * IllegalArgumentException.
   */
  public void testSetTargetDegreeWithNull() {
    try {
      relationDef.setTargetDegree(NULL);
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetTargetDegreeWithNumbers() {
    try {
      relationDef.setTargetDegree("1234567890");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetTargetDegreeWithSpecialChars() {
    try {
      relationDef.setTargetDegree("~`!@#$%^&*()-_=+[{}]\\|;:\'\",<.>/?");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetTargetDegreeWithUpperLetters() {
    try {
      relationDef.setTargetDegree("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetTargetDegreeWithWhiteSpace() {
    try {
      relationDef.setTargetDegree(" \t\n\r");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  public void testSetTargetDegreeWithWordWithSpaces() {
    try {
      relationDef.setTargetDegree("I make drawing FUN!");
    } catch (IllegalArgumentException iae) {
      return;
    }
    fail("Did not get expected IllegalArgumentException");
  }

  /**
   * Target degree's accepted values are covered only through the get helper; there is no
   * set-helper case for them.
   */
  public void testGetTargetDegreeWithOne() {
    doGetMethodTest(RelationDef.class, "targetDegree", String.class, "1");
  }

  public void testGetTargetDegreeWithMany() {
    doGetMethodTest(RelationDef.class, "targetDegree", String.class, "*");
  }

  /**
   * An instance must equal itself. Building the message calls toString on the instance before the
   * assertion runs, so a toString failure errors the case even when equals is correct.
   */
  public void testEqualsSelf() {
    RelationDef rd = RelationDefFixtures.randomLegitRelationDef();
    assertTrue("RelationDefs expected to be equal: " + rd + ", " + rd, rd.equals(rd));
  }
  
  /**
   * Two separately built fixture instances must compare equal in both directions, so equals cannot
   * rest on reference identity.
   */
  public void testEqualsAllNullFields() {
    RelationDef rd1 = RelationDefFixtures.emptyRelationDef();
    RelationDef rd2 = RelationDefFixtures.emptyRelationDef();

    assertTrue("RelationDefs expected to be equal: " + rd1 + ", " + rd2, rd1
        .equals(rd2));
    assertTrue("RelationDefs expected to be equal: " + rd1 + ", " + rd2, rd2
        .equals(rd1));
  }
  
  /**
   * Only relationName is set, and the same string goes into both instances; targetEntityDefName
   * stays at its constructor value on both, and equality must still hold.
   */
  public void testEqualsSomeNullFields() {
    String s = "fhqwhgads";
    RelationDef rd1 = new RelationDef();
    RelationDef rd2 = new RelationDef();

    rd1.setRelationName(s);
    rd2.setRelationName(s);

    assertTrue("RelationDefs expected to be equal: " + rd1 + ", " + rd2, rd1
        .equals(rd2));
  }

  /**
   * The reverse split: relationName is left at its constructor value and only targetEntityDefName
   * is set, equally, on both; equality must hold both ways.
   */
  public void testEqualsSomeOtherNullFields() {
    String s = "fhqwhgads";
    RelationDef rd1 = new RelationDef();
    RelationDef rd2 = new RelationDef();

    rd1.setTargetEntityDefName(s);
    rd2.setTargetEntityDefName(s);

    assertTrue("RelationDefs expected to be equal: " + rd1 + ", " + rd2, rd1
        .equals(rd2));
    assertTrue("RelationDefs expected to be equal: " + rd1 + ", " + rd2, rd2
        .equals(rd1));
  }
  
  /**
   * Both name properties carry equal values on the two instances; the degrees are never set, so
   * they stay at their constructor values.
   */
  public void testEqualsNoNullFields() {
    String s = "fhqwhgads";
    String s2 = "hippy johnny";

    RelationDef rd1 = new RelationDef();
    RelationDef rd2 = new RelationDef();

    rd1.setRelationName(s);
    rd1.setTargetEntityDefName(s2);
    rd2.setRelationName(s);
    rd2.setTargetEntityDefName(s2);
    

    assertTrue("RelationDefs expected to be equal: " + rd1 + ", " + rd2, rd1
        .equals(rd2));
    assertTrue("RelationDefs expected to be equal: " + rd1 + ", " + rd2, rd2
        .equals(rd1));
  }
 
  /**
   * Differing relation names alone must make the instances unequal, checked in both directions.
   */
  public void testNotEqualsSomeNullFields1() {
    String s1 = "fhqwhgads";
    String s2 = "everybody to the limit";
    RelationDef rd1 = new RelationDef();
    RelationDef rd2 = new RelationDef();

    rd1.setRelationName(s1);
    rd2.setRelationName(s2);

    assertFalse("RelationDefs not expected to be equal: " + rd1 + ", " + rd2, rd1.equals(rd2));
    assertFalse("RelationDefs not expected to be equal: " + rd1 + ", " + rd2, rd2.equals(rd1));
  }
  
  /**
   * Target names match and only the relation names differ, "fhqwhgads" against "everybody to the
   * limit", so equals must include relationName in its comparison.
   */
  public void testNotEqualsNoNullFields() {
    String s = "fhqwhgads";
    String s2 = "everybody to the limit";

    RelationDef rd1 = new RelationDef();
    RelationDef rd2 = new RelationDef();

    rd1.setRelationName(s);
    rd1.setTargetEntityDefName(s2);
    rd2.setRelationName(s2);
    rd2.setTargetEntityDefName(s2);

    assertFalse("RelationDefs not expected to be equal: " + rd1 + ", " + rd2, rd1.equals(rd2));
    assertFalse("RelationDefs not expected to be equal: " + rd1 + ", " + rd2, rd2.equals(rd1));
  }
    
 /**
  * Holding null in a RelationDef-typed local makes the one-argument call resolve to the copy
  * constructor by its static type; it must throw IllegalArgumentException, since a
  * NullPointerException would propagate and error the case.
  */
 public void testCopyConstructorNullDTO() {
   RelationDef orig = null;
   try {
     new RelationDef(orig);
   } catch (IllegalArgumentException e) {
     return;
   }
  
   fail ("Didn't get expected exception.");
 }

 /**
  * The copy is judged through equals, checked in both directions, starting from the empty fixture.
  */
 public void testCopyConstructorEmptyDTO() {
   RelationDef orig = RelationDefFixtures.emptyRelationDef();
   RelationDef copy = new RelationDef(orig);
   assertTrue(orig.equals(copy));
   assertTrue(copy.equals(orig));
 }

 /**
  * Random fixture values exercise the copy with populated fields; as in the empty case, original
  * and copy must be equal both ways.
  */
 public void testCopyConstructorRandomLegitDTO() {
   RelationDef orig = RelationDefFixtures.randomLegitRelationDef();
   RelationDef copy = new RelationDef(orig);
   assertTrue(orig.equals(copy));
   assertTrue(copy.equals(orig));
 }

}
