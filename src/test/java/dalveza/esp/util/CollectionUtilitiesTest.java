package dalveza.esp.util;

import dalveza.esp.dto.Entity;

import java.util.ArrayList;
import java.util.Collection;

import junit.framework.TestCase;

public class CollectionUtilitiesTest extends TestCase {
	
///////////////////////////////////////////////////////////////////////////////
// tests for Collection<Collection<Entity>> partitionEntityCollection(Collection<Entity> collection, int partitionSize) method
///////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Test method for {@link dalveza.esp.util.CollectionUtilities#partitionEntityCollection(java.util.Collection, int)}.
	 */
	public final void testPartitionCollection() {
		
		// Create a collection of mock domain objects for partitioning.
        Collection<Entity> original = new ArrayList<Entity>();
        String[] mockDefnames = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
        
        // 26 entities named A to Z, split into slices of 5, should give six slices: five full ones
        // and a final one holding only Z.
        for (int n = 0; n < 26; ++n) {
        	Entity ent = new Entity();
        	ent.setEntityDef(mockDefnames[n]);
        	original.add(ent);
        }
        
        Collection<Collection<Entity>> partitions = CollectionUtilities.partitionEntityCollection(original, 5);
        
        assertNotNull(partitions);
        assertEquals(6,partitions.size());
        
        // verify that the first item in each partition is as expected, and that there are either 1 or 5
        // items in each partition depending on whether or not it is the last item in the list.
        boolean foundZ=false, foundU=false, foundP=false, foundK=false, foundF=false, foundA=false;
        // Each slice is identified by its first element rather than by position, so the checks do
        // not depend on iteration order.
        for (Collection<Entity> slice : partitions) {
        	Entity ent = (Entity)slice.iterator().next();
        	assertNotNull(ent);
        	String def = ent.getEntityDef();
        	assertNotNull(def);
        	if (def.equals("A")) {
        		foundA = true;
        		assertEquals(5,slice.size());
        	} else if (def.equals("F")) {
        		foundF = true;
        		assertEquals(5,slice.size());
        	} else if (def.equals("K")) {
        		foundK = true;
        		assertEquals(5,slice.size());
        	} else if (def.equals("P")) {
        		foundP = true;
        		assertEquals(5,slice.size());
        	} else if (def.equals("U")) {
        		foundU = true;
        		assertEquals(5,slice.size());
        	} else if (def.equals("Z")) {
        		foundZ = true;
        		// Z is the 26th item, and 26 = 5 × 5 + 1, so the last slice holds one entity.
        		assertEquals(1,slice.size());
        	} else {
        		fail("Unexpected first item in partition: " + def);
        	}        	
        }
        
        // verify that the partitions starting with the first, sixth, eleventh, sixteenth, twenty-first, and 
        // twenty-sixth items were all found.
        assertTrue(foundA && foundF && foundK && foundP && foundU && foundZ);
        
	}
}
