/*
 * Exercises Relation's name and target GUID setters, its source entity accessors, equals and
 * hashCode, and its copy and three-argument constructors. Valid inputs go through the shared
 * doSetMethodTest helper with SET_STRING_ARGS. Invalid inputs are expected to raise
 * IllegalArgumentException, which is caught to pass the test, so fail is reached only when no
 * exception is thrown. Populated relations and entities come from RelationFixtures and
 * EntityFixtures, and bare ones from the no-argument constructor.
 */
package dalveza.esp.dto;

import dalveza.esp.dto.fixtures.EntityFixtures;
import dalveza.esp.dto.fixtures.RelationFixtures;
import dalveza.esp.util.EspTestCase;

public class RelationTest extends EspTestCase {

	public void testSetTargetEntityGuidWithValidGUID() {
		// The GUID literal is in the hyphenated 8-4-4-4-12 form and is expected to be accepted.
		doSetMethodTest(Relation.class, "targetEntityGuid", SET_STRING_ARGS, String.class, "2fac1234-31f8-11b4-a222-08002b34c003");
	}
	
	public void testSetTargetEntityGuidWithInvalidGuid() {
		Relation r = new Relation();
		try {
			// Any exception is caught and then checked for type, so a different exception class
			// fails the assertion instead of erroring the test; the return keeps the trailing fail
			// from running.
			r.setTargetEntityGuid("gtyihyb74ggh%^3*(asfe94?//!@23sjeb>.");
		} catch (Exception ex) {
			assertTrue(ex instanceof IllegalArgumentException);
			return;
		}
		fail("Was able to set guid with invalid guid.");
	}
	
	public void testSetTargetEntityGuidWithNullGuid() {
		Relation r = new Relation();
		try {
			// Null counts as invalid here: the setter is expected to reject it rather than clear
			// the GUID.
			r.setTargetEntityGuid(null);
		} catch (Exception ex) {
			assertTrue(ex instanceof IllegalArgumentException);
			return;
		}
		fail("Was able to set guid with null guid.");
	}
	
    public void testSetNameWithAlphaNumerical() {
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
    }

    public void testSetNameWithAlphaNumericalWithSpecials() {
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }
    
    public void testSetNameWithEmptyString() {
        // Empty and null names go through the same helper as ordinary names rather than through an
        // exception test.
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, "");
    }
    
    public void testSetNameWithLowerLetters() {
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, "abcdefghijklmnopqrstuvwxyz");
    }
    
    public void testSetNameWithMixedLetters() {
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
    }
    
    public void testSetNameWithNull() {
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, NULL);
    }
    
    public void testSetNameWithNumbers() {
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, "1234567890");
    }
    
    public void testSetNameWithSpecialChars() {
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }
    
    public void testSetNameWithUpperLetters() {
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }
    
    public void testSetNameWithWhiteSpace() {
        // Whitespace-only names made of space, tab, newline and carriage return are also handed to
        // the helper rather than expected to fail.
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, " \t\n\r");
    }
    
    public void testSetNameWithWordWithSpaces() {
        doSetMethodTest(Relation.class, "name", SET_STRING_ARGS, String.class, "I make drawing FUN!");
    }

    public void testSetNameWithIllegallyLongName() {
    	Relation r = new Relation();
    	try {
    		// Only IllegalArgumentException is caught; any other exception escapes and errors the
    		// test, and a call that succeeds reaches fail.
    		r.setName("ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
    	} catch (IllegalArgumentException e) {
    		return;
    	}
    	fail("Could set Relation name to an illegally long String.");
    }
    
    public void testSetSourceEntity() {
    	Relation r = new Relation();
    	Entity e1 = EntityFixtures.randomLegitEntity();
    	// Equality is asserted in both directions, so the stored entity must compare equal to the
    	// one passed in from either side.
    	r.putSourceEntity(e1);
    	Entity e2 = r.sourceEntity();
    	assertTrue(e1.equals(e2));
    	assertTrue(e2.equals(e1));
    }

    public void testToString() {
        Relation r = new Relation();
        String s = r.toString();
        // A relation from the no-argument constructor must still produce a non-null string.
        assertTrue(s != null);
    }

    public void testEqualsSelf() {
        Relation r = RelationFixtures.randomLegitRelation();
        assertTrue("Relations expected to be equal: " + r + ", " + r, r.equals(r));
    }
    
    public void testEqualsAllNullFields() {
        Relation r1 = new Relation();
        Relation r2 = new Relation();
        // Two relations from the no-argument constructor must compare equal, so equals has to
        // handle unset fields on both sides.
        assertTrue("Relations expected to be equal: " + r1 + ", " + r2, r1.equals(r2));
        assertTrue("Relations expected to be equal: " + r1 + ", " + r2, r2.equals(r1));
    }
    
    public void testEqualsSomeNullFields() {
        Relation r1 = new Relation();
        Relation r2 = new Relation();
        r1.setName("fhqwhgads");
        r2.setName("fhqwhgads");
        assertTrue("Relations expected to be equal: " + r1 + ", " + r2, r1.equals(r2));
        assertTrue("Relations expected to be equal: " + r1 + ", " + r2, r2.equals(r1));
    }
    
    public void testNotEqualsDifferentTargetEntityGuids() {
        Entity e1 = EntityFixtures.randomLegitEntity();
        Entity e2 = EntityFixtures.randomLegitEntity();
        Relation r1 = new Relation();
        Relation r2 = new Relation();
        r1.setName("fhqwhgads");
        r2.setName("fhqwhgads");
        r1.putSourceEntity(e1);
        r2.putSourceEntity(e1);
        // Name and source entity match, so the only difference is the target GUID, taken from two
        // separately built fixture entities; equals is expected to notice it.
        r1.setTargetEntityGuid(e1.getGUID());
        r2.setTargetEntityGuid(e2.getGUID());
        assertFalse("Relations expected to be not equal: " + r1 + ", " + r2, r1.equals(r2));
    }

    public void testNotEqualsDifferentNames() {
        Entity e1 = EntityFixtures.randomLegitEntity();
        Relation r1 = new Relation();
        Relation r2 = new Relation();
        r1.setName("fhqwhgads");
        r2.setName("virus = very yes");
        r1.putSourceEntity(e1);
        r2.putSourceEntity(e1);
        // Both target GUIDs come from e1 here, which leaves the names as the sole difference.
        r1.setTargetEntityGuid(e1.getGUID());
        r2.setTargetEntityGuid(e1.getGUID());
        assertFalse("Relations expected to be not equal: " + r1 + ", " + r2, r1.equals(r2));
    }

    public void testEqualsNonRelation() {
        Relation r = RelationFixtures.randomLegitRelation();
        String s = "fhqwhgads";
        // A String argument must yield false rather than an exception.
        assertFalse("Relation expected to be not equal to non Relation: " + r + ", " + s, r.equals(s));
    }
    
    public void testHashCodeEqualsSelf() {
        Relation r = RelationFixtures.randomLegitRelation();
        assertTrue("Relation hashCodes expected to be equal: " + r + ", " + r, r.hashCode() == r.hashCode());
    }
    
    public void testHashCodeEqualsAllNullFields() {
        Relation r1 = new Relation();
        Relation r2 = new Relation();
        assertTrue("Relation hashCodes expected to be equal: " + r1 + ", " + r2, r1.hashCode() == r2.hashCode());
        assertTrue("Relation hashCodes expected to be equal: " + r1 + ", " + r2, r1.hashCode() == r2.hashCode());
    }
    
    public void testHashCodeEqualsSomeNullFields() {
        Relation r1 = new Relation();
        Relation r2 = new Relation();
        r1.setName("fhqwhgads");
        r2.setName("fhqwhgads");
        assertTrue("Relation hashCodes expected to be equal: " + r1 + ", " + r2, r1.hashCode() == r2.hashCode());
        assertTrue("Relation hashCodes expected to be equal: " + r1 + ", " + r2, r2.hashCode() == r1.hashCode());
    }
    
    public void testUnequalHashCodesDifferentTargetEntityGuids() {
        Entity e1 = EntityFixtures.randomLegitEntity();
        Entity e2 = EntityFixtures.randomLegitEntity();
        Relation r1 = new Relation();
        Relation r2 = new Relation();
        r1.setName("fhqwhgads");
        r2.setName("fhqwhgads");
        r1.putSourceEntity(e1);
        r2.putSourceEntity(e1);
        r1.setTargetEntityGuid(e1.getGUID());
        // As in the equals case, these relations differ only in target GUID, and the hash codes
        // themselves must also differ.
        r2.setTargetEntityGuid(e2.getGUID());
        assertFalse("Relations expected to have different hashCodes: " + r1 + ", " + r2, 
                r1.hashCode() == r2.hashCode());
    }

    public void testUnequalHashCodesDifferentNames() {
        Entity e1 = EntityFixtures.randomLegitEntity();
        Relation r1 = new Relation();
        Relation r2 = new Relation();
        r1.setName("fhqwhgads");
        r2.setName("virus = very yes");
        r1.putSourceEntity(e1);
        r2.putSourceEntity(e1);
        r1.setTargetEntityGuid(e1.getGUID());
        r2.setTargetEntityGuid(e1.getGUID());
        assertFalse("Relations expected to have different hashCodes: " + r1 + ", " + r2, 
                r1.hashCode() == r2.hashCode());
    }

    public void testCopyConstructorNullDTO() {
        // Declaring orig with type Relation makes the call bind to a constructor taking a
        // Relation, which is expected to reject null with IllegalArgumentException.
        Relation orig = null;
        try {
            new Relation(orig);
        } catch (IllegalArgumentException e) {
            return;
        }
        fail("Didn't get expected exception.");
    }
    
    public void testCopyConstructorEmptyDTO() {
        Relation orig = RelationFixtures.emptyRelation();
        // Copies of both an empty fixture and a populated one must compare equal to their source
        // in either direction.
        Relation copy = new Relation(orig);
        assertTrue(orig.equals(copy));
        assertTrue(copy.equals(orig));
    }

    public void testCopyConstructorRandomLegitDTO() {
        Relation orig = RelationFixtures.randomLegitRelation();
        Relation copy = new Relation(orig);
        assertTrue(orig.equals(copy));
        assertTrue(copy.equals(orig));
    }

    public void testParameterizedConstructorSuccess() {
        Relation goodRelation = RelationFixtures.randomLegitRelation();
        // Rebuilding from the fixture's name, source entity and target GUID alone must give a
        // relation equal to the fixture.
        Relation newRelation = new Relation(
        		goodRelation.getName(), 
                goodRelation.sourceEntity(), 
                goodRelation.getTargetEntityGuid());
        assertTrue(newRelation.equals(goodRelation));
    }
    
    public void testParameterizedConstructorFailure() {
        try {
            // All three arguments null must raise IllegalArgumentException.
            new Relation(null, null, null);
        } catch (IllegalArgumentException e) {
            return;
        }
        fail();
    }
}
