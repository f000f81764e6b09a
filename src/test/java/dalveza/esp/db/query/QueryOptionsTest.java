/*
 * Checks that constructing HardQueryOptions rejects bad option attributes with
 * IllegalQuerySyntaxException. Each test passes null as the first argument and a small array of
 * option attributes. The cases cover a repeated page offset or page size, non-numeric values,
 * out-of-range numbers and a sort-guids option given a plain number. The catch names only
 * IllegalQuerySyntaxException, so a constructor that returns normally reaches fail().
 */
package dalveza.esp.db.query;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.query.hard.HardQueryOptions;
import dalveza.esp.dto.Attribute;
import dalveza.esp.util.EspTestCase;

public class QueryOptionsTest extends EspTestCase {

  /**
   * The valid page offset and page size use "3"; the bad variants keep the same option names and
   * change only the value, so each test isolates one rule.
   */
  private static Attribute pageOffset = new Attribute("query.option.page-offset", "3");
  private static Attribute pageSize = new Attribute("query.option.page-size", "3");
  private static Attribute badPageOffset = new Attribute("query.option.page-offset", "foo");
  private static Attribute badPageSize = new Attribute("query.option.page-size", "bar");
  /**
   * A page offset of -1 and a page size of 0 must both be rejected, so zero does not count as a
   * valid page size.
   */
  private static Attribute badPageOffsetNum = new Attribute("query.option.page-offset", "-1");
  private static Attribute badPageSizeNum = new Attribute("query.option.page-size", "0");
  private static Attribute badSort = new Attribute("query.option.sort-guids", "3");

  public void testSetDupePageOffset() {
    try {
      // The same valid attribute appears twice; each copy is fine alone, so only the repetition
      // can cause the rejection.
      new HardQueryOptions(null, new Attribute[]{pageOffset, pageOffset});
      // Shouldn't get here
      fail();
    } catch (IllegalQuerySyntaxException iqse) {
      // That's expected!
    }
  }

  public void testSetDupePageSize() {
    try {
      new HardQueryOptions(null, new Attribute[]{pageSize, pageSize});
      // Shouldn't get here
      fail();
    } catch (IllegalQuerySyntaxException iqse) {
      // That's expected!
    }
  }

  public void testSetBadPageOffset() {
    try {
      new HardQueryOptions(null, new Attribute[]{badPageOffset});
      // Shouldn't get here
      fail();
    } catch (IllegalQuerySyntaxException iqse) {
      // That's expected!
    }
  }

  public void testSetBadPageSize() {
    try {
      new HardQueryOptions(null, new Attribute[]{badPageSize});
      // Shouldn't get here
      fail();
    } catch (IllegalQuerySyntaxException iqse) {
      // That's expected!
    }
  }

  public void testSetBadPageOffsetNum() {
    try {
      new HardQueryOptions(null, new Attribute[]{badPageOffsetNum});
      // Shouldn't get here
      fail();
    } catch (IllegalQuerySyntaxException iqse) {
      // That's expected!
    }
  }

  public void testSetBadPageSizeNum() {
    try {
      new HardQueryOptions(null, new Attribute[]{badPageSizeNum});
      // Shouldn't get here
      fail();
    } catch (IllegalQuerySyntaxException iqse) {
      // That's expected!
    }
  }

  public void testBadSortOption() {
    try {
      new HardQueryOptions(null, new Attribute[]{badSort});
      // Shouldn't get here
      fail();
    } catch (IllegalQuerySyntaxException iqse) {
      // That's expected!
    }
  }
}
