/*
 * Tests the value semantics of IdentityMappingEntry. Equality is checked across the source type,
 * source DN, mapping order and role override guid fields. The natural ordering that
 * Collections.sort applies to a mixed list of entries is also checked. The equality test changes
 * one field at a time on two entries that start equal, so each step isolates a single field and
 * its null handling.
 */
package dalveza.esp.core.identity;

import dalveza.esp.util.EspTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestIdentityMappingEntry extends EspTestCase {

  public void testIdentityMappingEntryEqualsAndNotEquals() {
    IdentityMappingEntry entry1 = new IdentityMappingEntry();
    entry1.setSourceType(3);
    entry1.setSourceDN("DN=foo");
    entry1.setMappingOrder(1);
    entry1.setRoleOverrideGuid("foo-guid");
    IdentityMappingEntry entry2 = new IdentityMappingEntry();
    entry2.setSourceType(3);
    entry2.setSourceDN("DN=foo");
    entry2.setMappingOrder(1);
    entry2.setRoleOverrideGuid("foo-guid");

    // After each mismatch below, the two entries are brought back to equal, so the next step tests
    // only the field it changes; for instance both roleOverrideGuid values are nulled before
    // sourceDN is varied.
    assertEquals(entry1, entry2);
    
    // roleOverrideGuid: null not equal foo-guid
    entry1.setRoleOverrideGuid(null);
    // A null on one side against a value on the other must be unequal, while null on both sides
    // must be equal; each field block below repeats this pattern.
    assertFalse(entry1.equals(entry2));
    entry2.setRoleOverrideGuid(null);
    assertEquals(entry1, entry2);

    // sourceDN: DN=foo not equal different
    entry2.setSourceDN("different");
    assertFalse(entry1.equals(entry2));

    // sourceDN: foo not equal null
    entry2.setSourceDN(null);
    assertFalse(entry1.equals(entry2));

    // sourceDN: null equal null
    entry1.setSourceDN(null);
    assertEquals(entry1, entry2);

    // mappingOrder: 1 not equal 2
    entry2.setMappingOrder(2);
    assertFalse(entry1.equals(entry2));

    // mappingOrder: 1 not equal null
    entry2.setMappingOrder(null);
    assertFalse(entry1.equals(entry2));

    // mappingOrder: null equal null
    entry1.setMappingOrder(null);
    assertEquals(entry1, entry2);
    
    // sourceType: 3 not equal 2
    entry2.setSourceType(2);
    assertFalse(entry1.equals(entry2));
    
    // sourceType: null not equal 2
    entry1.setSourceType(null);
    assertFalse(entry1.equals(entry2));

    // sourceType: null equal null
    entry2.setSourceType(null);
    assertEquals(entry1, entry2);
  }
  
  public void testIdentityMappingEntryCompareToByTypeAndMappingOrder() {
    IdentityMappingEntry userEntry1 = new IdentityMappingEntry();
    userEntry1.setSourceType(3);
    userEntry1.setSourceDN("userEntry1");
    userEntry1.setMappingOrder(3);

    IdentityMappingEntry userEntry2 = new IdentityMappingEntry();
    userEntry2.setSourceType(3);
    userEntry2.setSourceDN("userEntry2");
    userEntry2.setMappingOrder(6);
    
    IdentityMappingEntry groupEntry1 = new IdentityMappingEntry();
    groupEntry1.setSourceType(2);
    groupEntry1.setSourceDN("groupEntry1");
    groupEntry1.setMappingOrder(1);

    IdentityMappingEntry groupEntry2 = new IdentityMappingEntry();
    groupEntry2.setSourceType(2);
    groupEntry2.setSourceDN("groupEntry2");
    groupEntry2.setMappingOrder(5);

    IdentityMappingEntry ouEntry1 = new IdentityMappingEntry();
    ouEntry1.setSourceType(1);
    ouEntry1.setSourceDN("ouEntry1");
    ouEntry1.setMappingOrder(2);

    IdentityMappingEntry ouEntry2 = new IdentityMappingEntry();
    ouEntry2.setSourceType(1);
    ouEntry2.setMappingOrder(2);
    ouEntry2.setSourceDN("ouEntry2");
    // This resets groupEntry2's mapping order from 5 to 4 after ouEntry2 is built, so groupEntry2
    // is sorted with order 4.
    groupEntry2.setMappingOrder(4);
    
    List<IdentityMappingEntry> entries = new ArrayList<IdentityMappingEntry>();
    // Entries are added out of the expected order, so the assertions depend on compareTo and not
    // on insertion order.
    entries.add(groupEntry1);
    entries.add(ouEntry2);
    entries.add(userEntry2);
    entries.add(ouEntry1);
    entries.add(groupEntry2);
    entries.add(userEntry1);
    
    Collections.sort(entries);
    
    // assertSame checks the exact instance at each index. ouEntry1 and ouEntry2 share type 1 and
    // order 2, yet ouEntry1 must come first even though ouEntry2 was added earlier. Since
    // Collections.sort is stable, the comparison must tell them apart by more than those two
    // fields.
    assertSame(userEntry1, entries.get(0));
    assertSame(userEntry2, entries.get(1));
    assertSame(groupEntry1, entries.get(2));
    assertSame(ouEntry1, entries.get(3));
    assertSame(ouEntry2, entries.get(4));
    assertSame(groupEntry2, entries.get(5));
  }
  
}
