/*
 * Unit tests for IdentityMapping. A new instance must start with an empty, non-null entry
 * collection and null ids. Each string setter must return the value it was given. toString must
 * yield XML-like text holding an identityMapping element. setEntries must take a given list but
 * fall back to an empty collection when passed null.
 */
package dalveza.esp.core.identity;

import dalveza.esp.util.EspTestCase;

import java.util.ArrayList;
import java.util.List;

public class TestIdentityMapping extends EspTestCase {

  public void testConstructor() {
    IdentityMapping identityMapping = new IdentityMapping();
    assertNotNull(identityMapping);
    // Entries exist from construction, so callers can read the size without a null check.
    assertNotNull(identityMapping.getEntries());
    assertEquals(0, identityMapping.getEntries().size());
    assertNull(identityMapping.getIdentityServiceUuid());
    assertNull(identityMapping.getUuid());
    assertNull(identityMapping.getTargetGroupGuid());
  }

  private static String DUMMYSTRING = "foo";

  public void testSetUuid() {
    IdentityMapping identityMapping = new IdentityMapping();
    identityMapping.setUuid(DUMMYSTRING);
    assertEquals(DUMMYSTRING, identityMapping.getUuid());
  }

  public void testSetIdentityServiceUuid() {
    IdentityMapping identityMapping = new IdentityMapping();
    identityMapping.setIdentityServiceUuid(DUMMYSTRING);
    assertEquals(DUMMYSTRING, identityMapping.getIdentityServiceUuid());
  }

  public void testSetTargetGroupGuid() {
    IdentityMapping identityMapping = new IdentityMapping();
    identityMapping.setTargetGroupGuid(DUMMYSTRING);
    assertEquals(DUMMYSTRING, identityMapping.getTargetGroupGuid());
  }

  public void testToString() {
    IdentityMapping identityMapping = new IdentityMapping();
    String actual = identityMapping.toString();
    assertNotNull(actual);
    assertFalse(actual.length() == 0);
    assertTrue(actual.contains("<identityMapping"));
  }

  public void testSetEntriesToNull() {
    IdentityMapping identityMapping = new IdentityMapping();
    assertNotNull(identityMapping.getEntries());

    // Passing null must not leave getEntries returning null; the mapping still hands back an empty
    // collection, as asserted below.
    identityMapping.setEntries(null);
    assertNotNull(identityMapping.getEntries());
    assertEquals(0, identityMapping.getEntries().size());
  }

  public void testSetEntries() {
    IdentityMapping identityMapping = new IdentityMapping();
    // add entry to the end of the list
    IdentityMappingEntry entry = new IdentityMappingEntry();
    entry.setSourceDN(DUMMYSTRING);
    List<IdentityMappingEntry> entries = new ArrayList<IdentityMappingEntry>();
    entries.add(entry);

    identityMapping.setEntries(entries);

    assertEquals(1, identityMapping.getEntries().size());
    // getEntriesAsList is checked next to getEntries so that both views report the one entry given
    // through setEntries.
    assertEquals(1, identityMapping.getEntriesAsList().size());
    assertTrue(identityMapping.getEntries().contains(entry));
    assertTrue(identityMapping.getEntriesAsList().contains(entry));
  }
}
