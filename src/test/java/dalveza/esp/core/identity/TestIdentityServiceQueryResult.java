/*
 * Tests IdentityServiceQueryResult, whose item list stays null until the first addItem call and
 * then grows by one per call while keeping every earlier item.
 */
package dalveza.esp.core.identity;

import dalveza.esp.util.EspTestCase;

public class TestIdentityServiceQueryResult extends EspTestCase {

  public void testConstructor() {
    IdentityServiceQueryResult result = new IdentityServiceQueryResult();
    assertNotNull(result);
    // No collection exists before an item is added, so readers of getItems must handle null.
    assertNull(result.getItems());
  }

  public void testAddItems() {
    IdentityServiceQueryResult result = new IdentityServiceQueryResult();
    IdentityServiceQueryResultItem item1 = new IdentityServiceQueryResultItem();
    item1.setDn("1");

    result.addItem(item1);
    assertEquals(1, result.getItems().size());
    assertTrue(result.getItems().contains(item1));

    IdentityServiceQueryResultItem item2 = new IdentityServiceQueryResultItem();
    item2.setDn("2");

    // Each further add must append rather than replace, so the earlier items are checked again
    // after every call.
    result.addItem(item2);
    assertEquals(2, result.getItems().size());
    assertTrue(result.getItems().contains(item1));
    assertTrue(result.getItems().contains(item2));

    IdentityServiceQueryResultItem item3 = new IdentityServiceQueryResultItem();
    item3.setDn("3");

    result.addItem(item3);
    assertEquals(3, result.getItems().size());
    assertTrue(result.getItems().contains(item1));
    assertTrue(result.getItems().contains(item2));
    assertTrue(result.getItems().contains(item3));
  }
}
