/*
 * Exercises HardQueryField through its seven-argument constructor. The first tests check which
 * argument combinations the constructor rejects with IllegalArgumentException; the later ones
 * check how the naming methods behave for each persistable kind. Every call passes prefix "prefix"
 * and index 1, so the expected names are built from those two values. Tests that expect a throw
 * return from the catch and otherwise fall through to fail(). Tests that forbid a throw call
 * fail() inside the catch instead.
 */
package dalveza.esp.db.query;

import dalveza.esp.db.query.hard.HardQueryField;
import dalveza.esp.util.EspTestCase;

public class QueryFieldTest extends EspTestCase {
  private static final String bogusPersistableType = "bogusPersistableType";

  private static final String bogusValueType = "bogusValueType";

  private static final String sampleDefName = "defName";

  private static final String samplePrefix = "prefix";

  /**
   * Two values, used by the first two constructor groups so the type checks are tried with more
   * than one value.
   */
  private static final String[] twoElementValuesArray = {"value1", "value2"};

  /**
   * An array whose only element is null; the constructor must reject it even when the persistable
   * type and value type are valid.
   */
  private static final String[] nullElementValuesArray = {null};

  private static final String[] sampleValueArray = {"sampleValue"};

  /*
   * Instantiation tests -- test the different constructors and the assertions
   * they make
   */

  public void testConstructor1InvalidPersistableType() {
    try {
      new HardQueryField(bogusPersistableType, sampleDefName, null, samplePrefix, 1, "string", twoElementValuesArray);
    } catch (IllegalArgumentException e) {
      // we expect an IllegalArgumentException
      return;
    }

    fail();
  }

  public void testConstructor1InvalidValueType() {
    try {
      // Unlike testConstructor2InvalidValueType, which makes the identical call and requires the
      // exception, this test passes whether or not the constructor throws.
      new HardQueryField("PersistableAttribute", sampleDefName, null, samplePrefix, 1, bogusValueType, twoElementValuesArray);
    } catch (IllegalArgumentException e) {
      // an IllegalArgumentException is accepted here, but not required
    }
  }

  public void testConstructor1NullValueType() {

    try {
      // A null value type is allowed: the constructor must accept it without throwing, and nothing
      // about the resulting field is checked afterwards.
      new HardQueryField("PersistableAttribute", sampleDefName, null, samplePrefix, 1, null, twoElementValuesArray);
    } catch (IllegalArgumentException e) {
      // we don't expect an IllegalArgumentException
      fail();
    }

    // no assertion after this point
  }

  public void testConstructor1InvalidValuePersistableType() {
    try {
      // The persistable type and value type are both valid, so the null element inside the values
      // array is the only thing left to trigger the rejection.
      new HardQueryField("PersistableAttribute", sampleDefName, null, samplePrefix, 1, "string", nullElementValuesArray);
    } catch (IllegalArgumentException e) {
      // we expect an IllegalArgumentException
      return;
    }

    fail();
  }

  public void testConstructor2InvalidPersistableType() {
    try {
      // The second group repeats the first group's calls with the same two-element array and the
      // same arguments.
      new HardQueryField(bogusPersistableType, sampleDefName, null, samplePrefix, 1, "string", twoElementValuesArray);
    } catch (IllegalArgumentException e) {
      // we expect an IllegalArgumentException
      return;
    }

    fail();
  }

  public void testConstructor2InvalidValueType() {
    try {
      new HardQueryField("PersistableAttribute", sampleDefName, null, samplePrefix, 1, bogusValueType, twoElementValuesArray);
    } catch (IllegalArgumentException e) {
      // we expect an IllegalArgumentException
      return;
    }

    fail();
  }

  public void testConstructor2NullValueType() {

    try {
      new HardQueryField("PersistableAttribute", sampleDefName, null, samplePrefix, 1, null, twoElementValuesArray);
    } catch (IllegalArgumentException e) {
      // we don't expect an IllegalArgumentException
      fail();
    }

    // no assertion after this point
  }

  public void testConstructor2InvalidValuePersistableType() {
    try {
      new HardQueryField("PersistableAttribute", sampleDefName, null, samplePrefix, 1, "string", nullElementValuesArray);
    } catch (IllegalArgumentException e) {
      // we expect an IllegalArgumentException
      return;
    }

    fail();
  }

  public void testConstructor3InvalidPersistableType() {
    try {
      // The third group swaps in a one-element array, so the persistable type check is shown not
      // to depend on how many values are given.
      new HardQueryField(bogusPersistableType, sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);
    } catch (IllegalArgumentException e) {
      // we expect an IllegalArgumentException
      return;
    }

    fail();
  }

  public void testConstructor3InvalidValueType() {
    try {
      new HardQueryField("PersistableAttribute", sampleDefName, null, samplePrefix, 1, bogusValueType, sampleValueArray);
    } catch (IllegalArgumentException e) {
      // we expect an IllegalArgumentException
      return;
    }

    fail();
  }

  public void testConstructor3NullValueType() {
    try {
      new HardQueryField("PersistableAttribute", sampleDefName, null, samplePrefix, 1, null, sampleValueArray);
    } catch (IllegalArgumentException e) {
      // we don't expect an IllegalArgumentException
      fail();
    }

    // no assertion after this point
  }

  /*
   * Non-instantiation tests -- test the different methods in the QueryField
   */

  public void testBuildFromClauseEntityPersistable() {
    // For an entity field, buildFromClause must return exactly null.
    HardQueryField hardQueryField = new HardQueryField("PersistableEntity", sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);
    // make sure we get back a null
    assertTrue(hardQueryField.buildFromClause() == null);
  }

  public void testGetJoinNameEntityPersistable() {
    HardQueryField hardQueryField = new HardQueryField("PersistableEntity", sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);

    try {
      // Entity fields must refuse getJoinName with UnsupportedOperationException; a normal return
      // reaches fail().
      hardQueryField.getJoinName();
    } catch (UnsupportedOperationException e) {
      // we expect an UnsupportedOperationException
      return;
    }

    fail();
  }

  public void testGetAliasNameAttributePersistable() {
    HardQueryField hardQueryField = new HardQueryField("PersistableAttribute", sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);

    // The alias joins the prefix and the index, so "prefix" with index 1 gives "prefix1".
    assertEquals(hardQueryField.getAliasName(), samplePrefix + "1");
  }

  public void testGetAliasNameSortAttributePersistable() {
    HardQueryField hardQueryField = new HardQueryField("SortOnlyPersistableAttribute", sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);
    assertEquals(hardQueryField.getAliasName(), samplePrefix + "1");
  }

  public void testGetAliasNameEntityPersistable() {
    HardQueryField hardQueryField = new HardQueryField("PersistableEntity", sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);
    try {
      // Entity fields, unlike attribute, sort-only attribute and relation fields, must throw here
      // instead of returning an alias.
      hardQueryField.getAliasName();
    } catch (UnsupportedOperationException e) {
      // we expect an UnsupportedOperationException
      return;
    }

    fail();
  }

  public void testGetAliasNameRelationPersistable() {
    HardQueryField hardQueryField = new HardQueryField("PersistableRelation", sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);
    // Relation fields get an alias built the same way as attribute fields, giving "prefix1" here.
    assertEquals(hardQueryField.getAliasName(), samplePrefix + "1");
  }

  public void testGetTargetVariableNameAttributePersistable() {
    HardQueryField hardQueryField = new HardQueryField("PersistableAttribute", sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);
    // The expected parameter name concatenates left to right: ":" + "prefix" + 1 + "Val" gives
    // ":prefix1Val".
    assertEquals(hardQueryField.getTargetVariableName(), ":" + samplePrefix + 1 + "Val");
  }

  public void testGetTargetVariableNameSortAttributePersistable() {
    HardQueryField hardQueryField = new HardQueryField("SortOnlyPersistableAttribute", sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);
    assertEquals(hardQueryField.getTargetVariableName(), ":" + samplePrefix + 1 + "Val");
  }

  public void testGetTargetVariableNameEntityPersistable() {
    HardQueryField hardQueryField = new HardQueryField("PersistableEntity", sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);
    String varName = null;

    try {
      // Although entity fields refuse getAliasName and getJoinName, they must still supply a
      // parameter name, so an exception here fails the test.
      varName = hardQueryField.getTargetVariableName();
    } catch (UnsupportedOperationException e) {
      // we don't expect an UnsupportedOperationException
      fail();
    }

    // Entity fields use the "Guid" suffix instead of "Val", giving ":prefix1Guid".
    assertEquals(varName, ":" + samplePrefix + 1 + "Guid");
  }

  public void testGetTargetVariableNameRelationPersistable() {
    HardQueryField hardQueryField = new HardQueryField("PersistableRelation", sampleDefName, null, samplePrefix, 1, "string", sampleValueArray);

    // Relation fields share the entity suffix, so the expected name is also ":prefix1Guid".
    assertEquals(hardQueryField.getTargetVariableName(), ":" + samplePrefix + 1 + "Guid");
  }
}
