/*
 * Tests IdentityServiceQueryResultItem, a DN plus a list of Attribute name/value pairs, and the
 * lookups built on that list: a single value by name, all values for a name, and a name-to-value
 * map. With no attributes set or with a null name, the lookups must return null or empty results
 * without throwing. toString must yield XML-like text holding an entity element.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.Attribute;
import dalveza.esp.util.EspTestCase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestIdentityServiceQueryResultItem extends EspTestCase {

  private static final String DUMMYSTRING = "foo";

  public void testConstructor() {
    IdentityServiceQueryResultItem item = new IdentityServiceQueryResultItem();
    assertNotNull(item);
    assertNull(item.getDn());
    // getAttributes stays null while nothing is set, yet the lookups below still answer:
    // getAttributeValue gives null, while getAttributesAsMap and getValuesForAttributeName give
    // empty collections.
    assertNull(item.getAttributes());
    assertNull(item.getAttributeValue(DUMMYSTRING));
    assertEquals(0, item.getAttributesAsMap().size());
    assertEquals(0, item.getValuesForAttributeName(DUMMYSTRING).size());
  }
  
  public void testNullArgSafety() {
    IdentityServiceQueryResultItem item = new IdentityServiceQueryResultItem();
    // A null name is looked up without an exception and matches nothing.
    assertNull(item.getAttributeValue(null));
    assertEquals(0, item.getValuesForAttributeName(null).size());
    item.setDn(null);
    assertNull(item.getDn());
    // setAttributes(null) is kept as null, unlike IdentityMapping.setEntries, which turns null
    // into an empty collection.
    item.setAttributes(null);
    assertNull(item.getAttributes());
  }
  
  public void testSetDN() {
    IdentityServiceQueryResultItem item = new IdentityServiceQueryResultItem();
    item.setDn(DUMMYSTRING);
    assertEquals(DUMMYSTRING, item.getDn());
  }

  public void testSetAttributes() {
    Attribute attr1 = new Attribute("key.1", "value.1");
    Attribute attr2 = new Attribute("key.2", "value.2");
    Attribute attr3 = new Attribute("key.3", "value.3");
    List<Attribute> attrs = new ArrayList<Attribute>();
    attrs.add(attr1);
    attrs.add(attr2);
    attrs.add(attr3);

    IdentityServiceQueryResultItem item = new IdentityServiceQueryResultItem();
    item.setAttributes(attrs);

    // check values both ways
    assertEquals(3, item.getAttributes().size());
    assertTrue(item.getAttributes().contains(attr1));
    assertTrue(item.getAttributes().contains(attr2));
    assertTrue(item.getAttributes().contains(attr3));

    // Each name resolves to the second argument of its Attribute constructor; for example key.2
    // gives value.2, so the constructor takes the name first and the value second.
    assertEquals("value.1", item.getAttributeValue("key.1"));
    assertEquals("value.2", item.getAttributeValue("key.2"));
    assertEquals("value.3", item.getAttributeValue("key.3"));

    // With one attribute per name, every name yields a one-element value collection.
    assertEquals(1, item.getValuesForAttributeName("key.1").size());
    assertTrue(item.getValuesForAttributeName("key.1").contains("value.1"));
    assertEquals(1, item.getValuesForAttributeName("key.2").size());
    assertTrue(item.getValuesForAttributeName("key.2").contains("value.2"));
    assertEquals(1, item.getValuesForAttributeName("key.3").size());
    assertTrue(item.getValuesForAttributeName("key.3").contains("value.3"));

    // check the map "converse"
    Map<String,String> map = item.getAttributesAsMap();
    assertNotNull(map);
    assertEquals(3, map.size());
    assertTrue(map.containsKey("key.1"));
    assertTrue(map.containsKey("key.2"));
    assertTrue(map.containsKey("key.3"));
    assertTrue(map.containsValue("value.1"));
    assertTrue(map.containsValue("value.2"));
    assertTrue(map.containsValue("value.3"));
    assertEquals("value.1", map.get("key.1"));
    assertEquals("value.2", map.get("key.2"));
    assertEquals("value.3", map.get("key.3"));
  }

  public void testToString() {
    IdentityServiceQueryResultItem item = new IdentityServiceQueryResultItem();
    String actual = item.toString();
    assertNotNull(actual);
    assertFalse(actual.length() == 0);
    assertTrue(actual.contains("<entity>"));
  }
}
