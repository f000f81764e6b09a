/*
 * Checks that HardQueryBinder.register rejects a persistable type it does not recognize by
 * throwing IllegalArgumentException; returning from the catch marks success, and a normal return
 * reaches fail().
 */
package dalveza.esp.db.query;

import dalveza.esp.db.query.hard.HardQueryBinder;
import dalveza.esp.util.EspTestCase;

public class QueryBinderTest extends EspTestCase {
  private static final String bogusPersistableType = "bogusPersistableType";
  private static final String bogusValueType = "bogusValueType";
  private static final String sampleDefName = "defName";
  private static final String samplePrefix = "prefix";
  private static final String sampleAttrPrefix = "attr";
  private static final String sampleSortAttrPrefix = "sortattr";
  private static final String sampleEntityPrefix = "entity";
  private static final String sampleRelPrefix = "rel";
  private static final String[] sampleValue = {"sampleValue"};

  public void testRegisterInvalidPersistableType() {
    HardQueryBinder hardQueryBinder = new HardQueryBinder();

    try {
      // The value type "string" is paired with a one-element values array, so the persistable type
      // is the only argument the test expects to be invalid.
      hardQueryBinder.register(bogusPersistableType, sampleDefName, null, samplePrefix, "string", sampleValue);
    } catch (IllegalArgumentException e) {
      // we expect an IllegalArgumentException
      return;
    }

    fail();
  }
}
