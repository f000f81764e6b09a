package dalveza.esp.dto;

import dalveza.esp.db.exception.EntityVersionMismatchException;
import dalveza.esp.dto.fixtures.AttributeFixtures;
import dalveza.esp.dto.fixtures.EntityFixtures;
import dalveza.esp.dto.fixtures.RelationFixtures;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The version tests show that setVersion accepts negative and zero values, while bumpVersion
 * rejects a negative version. Validation therefore happens when the version is incremented, not
 * when it is set.
 */
public class EntityTest extends EspTestCase {
    /**
    * Test setGUID().
    */
    public void testSetGUIDWithValidGUID() {
        // The property name "GUID" must match the accessor names setGUID and getGUID exactly.
        doSetMethodTest(Entity.class, "GUID", SET_STRING_ARGS, String.class,
            "2fac1234-31f8-11b4-a222-08002b34c003");
    }

    /**
    * Test setGUID() on a bad input.
    */
    public void testSetGUIDWithInvalidGUID() {
        Entity e = new Entity();

        try {
            e.setGUID("gtyihyb74ggh%^3*(asfe94?//!@23sjeb>.");
        } catch(Exception ex) {
            // Any exception other than IllegalArgumentException fails here. This catch does not
            // accept just any failure.
            assertTrue(ex instanceof IllegalArgumentException);
            return;
        }

        // This line is reached only if setGUID accepted the malformed string without throwing.
        fail("");
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithAlphaNumerical() {
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithAlphaNumericalWithSpecials() {
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithEmptyString() {
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            "");
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithLowerLetters() {
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            "abcdefghijklmnopqrstuvwxyz");
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithMixedLetters() {
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithNull() {
        // entityDef accepts null, the empty string, whitespace and special characters. The setter
        // does no validation.
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            NULL);
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithNumbers() {
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            "1234567890");
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithSpecialChars() {
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithUpperLetters() {
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithWhiteSpace() {
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            " \t\n\r");
    }

    /**
    * Test setEntityDef().
    */
    public void testSetEntityDefWithWordWithSpaces() {
        doSetMethodTest(Entity.class, "entityDef", SET_STRING_ARGS, String.class,
            "I make drawing FUN!");
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithAlphaNumerical() {
        doGetMethodTest(Entity.class, "entityDef", String.class,
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890");
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithAlphaNumericalWithSpecials() {
        doGetMethodTest(Entity.class, "entityDef", String.class,
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithEmptyString() {
        doGetMethodTest(Entity.class, "entityDef", String.class,
            "");
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithLowerLetters() {
        doGetMethodTest(Entity.class, "entityDef", String.class,
            "abcdefghijklmnopqrstuvwxyz");
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithMixedLetters() {
        doGetMethodTest(Entity.class, "entityDef", String.class,
            "aBcDeFgHiJkLmNoPqRsTuVwXyZ");
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithNull() {
        // The getter returns null and unusual strings unchanged, mirroring the setter tests.
        doGetMethodTest(Entity.class, "entityDef", String.class,
            NULL);
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithNumbers() {
        doGetMethodTest(Entity.class, "entityDef", String.class,
            "1234567890");
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithSpecialChars() {
        doGetMethodTest(Entity.class, "entityDef", String.class,
            "~`!@#$%^&*()-_=+[{}]\\|;:'\",<.>/?");
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithUpperLetters() {
        doGetMethodTest(Entity.class, "entityDef", String.class,
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithWhiteSpace() {
        doGetMethodTest(Entity.class, "entityDef", String.class,
            " \t\n\r");
    }

    /**
    * Test getEntityDef().
    */
    public void testGetEntityDefWithWordWithSpaces() {
        doGetMethodTest(Entity.class, "entityDef", String.class,
            "I make drawing FUN!");
    }

	/**
     * Test method for 'dalveza.esp.dto.Entity.setVersion()'
     */
	public void testSetVersionWithNegative() {
		doSetMethodTest(Entity.class, "version", SET_INTEGER_ARGS, Integer.class,
						new Integer(-689));
	}

	/**
     * Test method for 'dalveza.esp.dto.Entity.setVersion()'
     */
	public void testSetVersionWithZero() {
		doSetMethodTest(Entity.class, "version", SET_INTEGER_ARGS, Integer.class,
						new Integer(0));
	}

	/**
     * Test method for 'dalveza.esp.dto.Entity.setVersion()'
     */
	public void testSetVersionWithPositive() {
		doSetMethodTest(Entity.class, "version", SET_INTEGER_ARGS, Integer.class,
						new Integer(3865));
	}

	/**
     * Test method for 'dalveza.esp.dto.Entity.getVersion()'
     */
	public void testGetVersionWithNegative() {
		// getVersion returns negative values as stored, even though bumpVersion would reject them.
		doGetMethodTest(Entity.class, "version", Integer.class, new Integer(-689));
	}

	/**
     * Test method for 'dalveza.esp.dto.Entity.getVersion()'
     */
	public void testGetVersionWithZero() {
		doGetMethodTest(Entity.class, "version", Integer.class, new Integer(0));
	}

	/**
     * Test method for 'dalveza.esp.dto.Entity.getVersion()'
     */
	public void testGetVersionWithPositive() {
		doGetMethodTest(Entity.class, "version", Integer.class, new Integer(3865));
	}

    /**
     * Test method for 'dalveza.esp.dto.Entity.bumpVersion()'
     */
    public void testBumpVersion() {
        Entity ent = new Entity();
        ent.setVersion(new Integer(1234));
        ent.bumpVersion();

        // A bump adds exactly one: 1234 becomes 1235.
        assertTrue(ent.getVersion().intValue() == 1235);
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.bumpVersion()'
     * with existing version null.
     */
    public void testBumpNullVersion() {
        // A new Entity has no version. Bumping it is expected to throw NullPointerException, not
        // to start from zero.
        Entity ent = new Entity();

        try {
            ent.bumpVersion();
        } catch(NullPointerException e) {
            return;
        }

        fail("Expected a NullPointerException.");
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.bumpVersion()'
     * with existing version Integer.MAX_VALUE.
     */
    public void testBumpMaxVersion() {
        // bumpVersion must refuse to wrap around. Incrementing Integer.MAX_VALUE has to throw
        // ArithmeticException rather than yield Integer.MIN_VALUE.
        Entity ent = new Entity();
        ent.setVersion(new Integer(Integer.MAX_VALUE));

        try {
            ent.bumpVersion();
        } catch(ArithmeticException e) {
            return;
        }

        fail("Expected an ArithmeticException.");
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.bumpVersion()'
     * with existing version negative.
     */
    public void testBumpNegativeVersion() {
        Entity ent = new Entity();
        // A negative stored version is also rejected on bump. For example, -9876 must throw rather
        // than become -9875.
        ent.setVersion(new Integer(-9876));

        try {
            ent.bumpVersion();
        } catch(ArithmeticException e) {
            return;
        }

        fail("Expected an ArithmeticException.");
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.removeRelation()'
     * for the case where the Relation exists already.
     */
    public void testRemoveRelationWithExtantRelation() {
        Entity ent = EntityFixtures.randomLegitEntity();
        Relation rel = RelationFixtures.randomLegitRelation();
        ent.addRelation(rel);
        ent.removeRelation(rel);
        Collection<Relation> relationsFromEntity = ent.getRelationsAsCollection();
        assertFalse(relationsFromEntity.contains(rel));
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.removeRelation()'
     * for the case where the Relation doesn't exist yet.
     */
    public void testRemoveRelationWithNonexistantRelation() {
        Entity ent = EntityFixtures.randomLegitEntity();
        Relation rel = RelationFixtures.randomLegitRelation();
        ent.removeRelation(rel);
        Collection<Relation> relationsFromEntity = ent.getRelationsAsCollection();

        // The entity's relation collection may be null when nothing was ever added. Removing an
        // absent relation must not create it or fail, so both null and a collection without the
        // relation are accepted.
        assertTrue(
            (relationsFromEntity == null) || !relationsFromEntity.contains(rel)
        );
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.removeRelation()'
     * for the case where the Relation to remove is null.
     */
    public void testRemoveNullRelation() {
        Entity ent = EntityFixtures.randomLegitEntity();

        try {
            ent.removeRelation(null);
        } catch(IllegalArgumentException e) {
            return;
        }

        fail("Expected IllegalArgumentException when removing null Relation.");
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.removeRelationsWithName()'
     * for the case of removing one Relation.
     */
    public void testRemoveOneRelationByName() {
        Entity ent = EntityFixtures.randomLegitEntity();
        Relation rel = RelationFixtures.randomLegitRelation();
        ent.addRelation(rel);
        ent.removeRelationsWithName(rel.getName());
        Collection<Relation> relationsWithNameFromEntity =
            ent.getRelationsByDefName(rel.getName());

        assertTrue(relationsWithNameFromEntity.isEmpty());
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.removeRelationsWithName()'
     * for the case of removing several Relations all with the same name.
     */
    public void testRemoveSeveralRelationsByName() {
        Entity ent = EntityFixtures.randomLegitEntity();

        for(int i = 0; i < 12; i++) {
            Relation rel = RelationFixtures.randomLegitRelation();
            // All twelve relations share one name. The removal must drop every match, not just the
            // first.
            rel.setName("foo");
            ent.addRelation(rel);
        }

        ent.removeRelationsWithName("foo");
        Collection<Relation> relationsWithNameFromEntity =
            ent.getRelationsByDefName("foo");

        // A name with no remaining relations yields an empty collection, not null.
        assertTrue(relationsWithNameFromEntity.isEmpty());
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.setAttributes()'
     * for the case where an array of Attributes is set.
     */
    public void testSetAttributes() {
        Entity ent = EntityFixtures.randomLegitEntity();
        Attribute[] attributes = new Attribute[10];

        for(int i = 0; i < 10; i++)
            attributes[i] = AttributeFixtures.randomLegitAttribute();

        ent.setAttributes(attributes);
        Collection<Attribute> attrsToSet = new ArrayList<Attribute>();

        for(int i = 0; i < attributes.length; i++)
            attrsToSet.add(attributes[i]);

        Collection<Attribute> attrsFromEntity = ent.getAttributesAsCollection();
        // Containment is checked in both directions so that neither side holds an extra element.
        // Order and duplicate counts are not compared.
        assertTrue(attrsToSet.containsAll(attrsFromEntity));
        assertTrue(attrsFromEntity.containsAll(attrsToSet));
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.setAttributes()'
     * for the case where the Attributes are set to null.
     */
    public void testSetAttributesNull() {
        Entity ent = EntityFixtures.randomLegitEntity();
        ent.setAttributes(null);
        Collection<Attribute> attrsFromEntity = ent.getAttributesAsCollection();

        // Setting null attributes is expected to leave the collection null rather than empty.
        // Callers must handle a null result.
        assertTrue(attrsFromEntity == null);
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.setRelations()'
     * for the case where an array of Relations is set.
     */
    public void testSetRelations() {
        Entity ent = EntityFixtures.randomLegitEntity();
        Relation[] relations = new Relation[10];

        for(int i = 0; i < 10; i++)
            relations[i] = RelationFixtures.randomLegitRelation();

        ent.setRelations(relations);
        Collection<Relation> relsToSet = new ArrayList<Relation>();

        for(int i = 0; i < relations.length; i++)
            relsToSet.add(relations[i]);

        Collection<Relation> relsFromEntity = ent.getRelationsAsCollection();
        assertTrue(relsToSet.containsAll(relsFromEntity));
        assertTrue(relsFromEntity.containsAll(relsToSet));
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.setRelations()'
     * for the case where the Relations are set to null.
     */
    public void testSetRelationsNull() {
        Entity ent = EntityFixtures.randomLegitEntity();
        ent.setRelations(null);
        Collection<Relation> relsFromEntity = ent.getRelationsAsCollection();

        // As with attributes, null relations read back as null, not as an empty collection.
        assertTrue(relsFromEntity == null);
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.equals()' when
     * testing a DTO of a class versus itself.
     */
    public void testEqualsSelf() {
        Entity a = EntityFixtures.randomLegitEntity();
        // Equality is reflexive, even for a fully populated fixture.
        assertTrue("Entities expected to be equal: " + a + ", " + a, a.equals(a));
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.equals()' when
     * comparing two DTOs of the same class but both have all fields null.
     * This tests an edge case of the DTO equality code: dealing with null
     * fields.
     */
    public void testEqualsAllNullFields() {
        Entity a1 = EntityFixtures.emptyEntity();
        Entity a2 = EntityFixtures.emptyEntity();
        assertTrue("Entities expected to be equal: " + a1 + ", " + a2, a1.equals(a2));
        // Each equality check is made in both directions so that symmetric handling of null fields
        // is covered.
        assertTrue("Entities expected to be equal: " + a1 + ", " + a2, a2.equals(a1));
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.equals()' when
     * comparing two DTOs of the same class where some fields are null.
     * This tests an edge case of the DTO equality code: dealing with null
     * fields.
     */
    public void testEqualsSomeNullFields() {
        String s = "fhqwhgads";
        Entity a1 = new Entity();
        Entity a2 = new Entity();

        a1.setEntityDef(s);
        a2.setEntityDef(s);

        // The same Integer instance is given to both entities. Equality here does not depend on
        // comparing distinct but equal Integer objects.
        Integer i = new Integer(333);
        a1.setVersion(i);
        a2.setVersion(i);

        assertTrue("Entities expected to be equal: " + a1 + ", " + a2, a1.equals(a2));
        assertTrue("Entities expected to be equal: " + a1 + ", " + a2, a2.equals(a1));
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.equals()' when
     * comparing two DTOs of the same class where no fields are null.
     */
    public void testEqualsNoNullFields() {
        String s = "fhqwhgads";
        Integer i = new Integer(333);
        String g = new UUID().toString();
        Attribute t1 = AttributeFixtures.randomLegitAttribute();
        Attribute t2 = AttributeFixtures.randomLegitAttribute();
        Entity a1 = new Entity();
        Entity a2 = new Entity();

        a1.setVersion(i);
        a2.setVersion(i);

        a1.setEntityDef(s);
        a2.setEntityDef(s);

        a1.setGUID(g);
        a2.setGUID(g);

        // Both entities receive the same attributes in the same order. The test therefore holds
        // whether or not equality depends on attribute order.
        a1.addAttribute(t1);
        a1.addAttribute(t2);

        a2.addAttribute(t1);
        a2.addAttribute(t2);

        assertTrue("Entities expected to be equal: " + a1 + ", " + a2, a1.equals(a2));
        assertTrue("Entities expected to be equal: " + a1 + ", " + a2, a2.equals(a1));
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.equals() when
     * comparing two entities whose guids don't match up. This tests the
     * case where guids are not null.
     */
    public void testNotEqualsSomeNullFields2() {
        // Two freshly generated UUIDs are taken to differ. Differing GUIDs alone must be enough to
        // make entities unequal.
        String g1 = new UUID().toString();
        String g2 = new UUID().toString();

        Entity a1 = new Entity();
        Entity a2 = new Entity();

        a1.setGUID(g1);
        a2.setGUID(g2);

        assertFalse("Entities not expected to be equal: " + a1 + ", " + a2, a1.equals(a2));
        assertFalse("Entities not expected to be equal: " + a1 + ", " + a2, a2.equals(a1));
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.checkVersion() for
     * the case where the versions match up and the case where the given
     * version is lower; neither should throw or change the version.
     */
    public void testVersionCheck() {
        Entity e1 = new Entity();
        e1.setVersion(new Integer(0));

        try {
            // A matching version is accepted.
            e1.checkVersion(new Integer(0));
        } catch(EntityVersionMismatchException e) {
            fail("Got unexpected EntityVersionMismatchException");
        }

        assertTrue(
            "Version was changed unexpectedly",
            e1.getVersion().intValue() == 0
        );

        try {
            // A given version lower than the stored one is also accepted. Neither check may alter
            // the stored version, which stays 0.
            e1.checkVersion(new Integer(-1));
        } catch(EntityVersionMismatchException e) {
            fail("Got unexpected EntityVersionMismatchException");
        }

        assertTrue(
            "Version was" + "unexpectedly changed",
            e1.getVersion().intValue() == 0
        );
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.getAttribute(Attribute)' for case
     * where the given Attribute is null.
     */
    public void testGetAttributeForNullName() {
        Entity e = EntityFixtures.randomLegitEntity();

        try {
            // The cast selects the getAttribute(Attribute) overload for a null argument.
            e.getAttribute((Attribute) null);
        } catch(IllegalArgumentException ex) {
        	return;
        }

        fail();
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.getAttribute(Attribute)' where
     * the given Attribute is present in the Entity.
     */
    public void testGetAttributeForNamePresent() {
        Entity e = EntityFixtures.randomLegitEntity();
        Collection<Attribute> attrs = e.getAttributesAsCollection();

        // This test depends on the random fixture producing at least one attribute. An empty
        // fixture fails rather than passing vacuously.
        if(attrs.isEmpty())
			fail("Can't test if no Attributes");

        for(Attribute attr : attrs) {
			Attribute foundAttr = e.getAttribute(attr);

			if(
				(foundAttr == null) ||
				!foundAttr.equals(attr)
			)
			{
				fail();
			}
        }
	}

    /**
     * Test method for 'dalveza.esp.dto.Entity.getAttribute(Attribute)'
     * where the given Attribute is not present in the Entity.
     */
    public void testGetAttributeForAttributeNotPresent() {
        Entity e = EntityFixtures.randomLegitEntity();
        // The name and value are assumed not to occur among the fixture's random attributes. A
        // miss returns null instead of throwing.
        Attribute attr = e.getAttribute(
            new Attribute("probably not an attr name", "probably not an attr val")
        );

        if(attr != null) {
            fail();
        }
    }

	/**
	 * Test method for 'dalveza.esp.dto.Entity.getAttribute(String name,
	 * String value) for case where the name is null.
	 */
	public void testGetAttributeByNameAndValueNullName() {
		Entity e = EntityFixtures.randomLegitEntity();

		try {
			// A null name is rejected with IllegalArgumentException.
			e.getAttribute(null, "qwerty");
		} catch(IllegalArgumentException ex) {
			return;
		}

		fail();
	}

	/**
	 * Test method for 'dalveza.esp.dto.Entity.getAttribute(String name,
	 * String value) for case where the value is null; no exception is
     * expected and nothing is found.
	 */
	public void testGetAttributeByNameAndValueNullValue() {
		Entity e = EntityFixtures.randomLegitEntity();
        // A null value is not rejected. It simply matches nothing, so the lookup returns null.
        assertNull(e.getAttribute("qwerty", null));
	}

	/**
	 * Test method for 'dalveza.esp.dto.Entity.getAttribute(String name,
	 * String value) where the given name is present in the Entity.
	 */
	public void testGetAttributeByNameAndValueForNamePresent() {
		Entity e = EntityFixtures.randomLegitEntity();
		Collection<Attribute> attrs = e.getAttributesAsCollection();

		if(attrs.isEmpty())
			fail("Can't test if no Attributes");

		for(
			Iterator<Attribute> iter = attrs.iterator();
			iter.hasNext();
		)
		{
			Attribute attr = iter.next();
			// Lookup by name and value must find each attribute the entity reports. It must return
			// an equal attribute, not merely a non-null one.
			Attribute foundAttr = e.getAttribute(attr.getName(), attr.getValue());

			if(
				(foundAttr == null) ||
				!foundAttr.equals(attr)
			)
			{
				fail();
			}
		}
	}

	/**
	 * Test method for 'dalveza.esp.dto.Entity.getAttribute(String name,
	 * String value) where the given name is extant and the given value will not
     * match up with anything, also because it's not extant.
	 */
	public void testGetAttributeByNameAndValueForExtantNameNonexistantValueNotPresent() {
		Entity e = EntityFixtures.randomLegitEntity();
		Collection<Attribute> attrs = e.getAttributesAsCollection();

		if(attrs.isEmpty())
			fail("Can't test if no Attributes");

		for(Attribute attr : attrs) {
			// Both the name and the value must match. A present name with an unknown value finds
			// nothing.
			Attribute foundAttr = e.getAttribute(
				attr.getName(),
				"prolly not an extant value"
			);

			if(foundAttr != null)
				fail();
		}
	}

	/**
	 * Test method for 'dalveza.esp.dto.Entity.getAttribute(String name,
	 * String value) where the given name is not present in the Entity and
     * the given value is present.
	 */
	public void testGetAttributeByNameAndValueForNonexistantNameExistantValueNotPresent() {
		Entity e = EntityFixtures.randomLegitEntity();
		Collection<Attribute> attrs = e.getAttributesAsCollection();

		if(attrs.isEmpty())
			fail("Can't test if no Attributes");

		for(Attribute attr : attrs) {
			// A present value under an unknown name also finds nothing.
			Attribute foundAttr = e.getAttribute(
				"prolly not an extant name",
                attr.getValue()
			);

			if(foundAttr != null)
				fail();
		}
	}

    /**
     * Test method for
     * 'dalveza.esp.dto.Entity.getRelation(Relation relation)' where
     * the parameter being tested is null.
     */
    public void testGetRelationForNullRelation() {
        Entity e = EntityFixtures.randomLegitEntity();

        try {
            // A null relation is rejected with IllegalArgumentException, matching
            // removeRelation(null).
            e.getRelation(null);
        } catch(IllegalArgumentException ex) {
            return;
        }

        fail();
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.getRelation(Relation relation)' where
     * the given Relation is present in the Entity.
     */
    public void testGetRelationForNamePresent() {
        Entity e = EntityFixtures.randomLegitEntity();

        // Three relations are added first so that the lookup loop has something to check whatever
        // the fixture contains.
        for(int i = 0; i < 3; i++) {
            Relation r = RelationFixtures.randomLegitRelation();
            e.addRelation(r);
        }

        Collection<Relation> rels = e.getRelationsAsCollection();

        if(rels.isEmpty())
            fail("Can't test if no Relations");

        for(Relation rel : rels) {
            Relation foundAttr = e.getRelation(rel);

            // Each relation the entity reports must be found again and compare equal to the one
            // asked for.
            if(
                (foundAttr == null) ||
                !foundAttr.equals(rel)
            )
            {
                fail();
            }
        }
    }

    /**
     * Test method for 'dalveza.esp.dto.Entity.getRelation(Relation relation)' where
     * the given Relation is not present in the Entity.
     */
    public void testGetRelationForRelationNotPresent() {
        Entity e = EntityFixtures.randomLegitEntity();
        // A freshly generated relation is not expected to be found in the fixture entity. An
        // absent relation yields null.
        Relation rel = e.getRelation(RelationFixtures.randomLegitRelation());

        if(rel != null) {
            fail();
        }
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.getRelationsByDefName'.
     * Three separate Relations are added to a new Entity instance. Of the three
     * Relations, the last Relation will have a defined name that is unique
     * among all three Relations. The other two Relations will have the same
     * name as each other. This method will test that a Collection of the two
     * Relations whose defined names match can be retrieved by using the defined
     * name in common as the key.
     */
    public void testGetRelationsByDefName() {
        Entity e = new Entity();
        Relation r1 = RelationFixtures.randomLegitRelation();
        Relation r2 = RelationFixtures.randomLegitRelation();
        // r2 takes r1's name so that two relations share one name. otherRelation gets a fixed name
        // that is assumed not to clash with the random names.
        r2.setName(r1.getName());
        Relation otherRelation = RelationFixtures.randomLegitRelation();
        otherRelation.setName("testGetRelationsByDefName.other");
        e.addRelation(r1);
        e.addRelation(r2);
        e.addRelation(otherRelation);
        Collection<Relation> rcoll = e.getRelationsByDefName(r1.getName());
        assertNotNull(rcoll);
        // Relations with the same name are all kept and returned together. With r1 and r2 sharing
        // a name, the result size is 2, and otherRelation is excluded.
        assertTrue(rcoll.size() == 2);
        assertTrue(rcoll.contains(r1));
        assertTrue(rcoll.contains(r2));
        assertFalse(rcoll.contains(otherRelation));
        rcoll = e.getRelationsByDefName(otherRelation.getName());
        assertNotNull(rcoll);
        // A name held by one relation returns a single-element collection, not the bare relation
        // or null.
        assertTrue(rcoll.size() == 1);
        assertTrue(rcoll.contains(otherRelation));
    }

    /**
     * Test method of 'dalveza.esp.dto.Entity.getRelationTargetGuidsByDefName'.
     * Three separate Relations are added to a new Entity instance. Of the three
     * Relations, the last Relation will have a defined name that is unique
     * among all three Relations. The other two Relations will have the same
     * name as each other. This method will test that the target GUIDs of the
     * two Relations whose defined names match can be retrieved by using the
     * defined name in common as the key.
     */
    public void testGetRelationTargetGuidsByDefName() {
        Entity e = new Entity();
        Relation r1 = RelationFixtures.randomLegitRelation();
        Relation r2 = RelationFixtures.randomLegitRelation();
        r2.setName(r1.getName());
        Relation otherRelation = RelationFixtures.randomLegitRelation();
        otherRelation.setName("testGetRelationsByDefName.other");
        e.addRelation(r1);
        e.addRelation(r2);
        e.addRelation(otherRelation);
        Collection<String> targets = e.getRelationTargetGuidsByDefName(r1.getName());
        assertNotNull(targets);
        // There is one target GUID for each relation matching the name: two for the shared name
        // and one for otherRelation. This relies on the random relations having distinct target
        // GUIDs.
        assertTrue(targets.size() == 2);
        assertTrue(targets.contains(r1.getTargetEntityGuid()));
        assertTrue(targets.contains(r2.getTargetEntityGuid()));
        assertFalse(targets.contains(otherRelation.getTargetEntityGuid()));
        targets = e.getRelationTargetGuidsByDefName(otherRelation.getName());
        assertNotNull(targets);
        assertTrue(targets.size() == 1);
        assertTrue(targets.contains(otherRelation.getTargetEntityGuid()));
    }

    /**
     * Test method for
     * 'dalveza.esp.dto.Entity.Entity(Entity)'
     * for the case where we try to make a copy of a null Entity.
     */
    public void testCopyConstructorNullDTO() {
        Entity orig = null;

        try {
            // Copying a null Entity is rejected with IllegalArgumentException, not
            // NullPointerException.
            new Entity(orig);
        } catch(IllegalArgumentException e) {
            return;
        }

        fail("Didn't get expected exception.");
    }

    /**
     * Test method for
     * 'dalveza.esp.dto.Entity.Entity(Entity)'
     * for the case of copying an empty Entity instance.
     */
    public void testCopyConstructorEmptyDTO() {
        Entity orig = EntityFixtures.emptyEntity();
        Entity copy = new Entity(orig);
        // A copy of an entity with all fields null must compare equal both ways. This exercises
        // the null handling in equals.
        assertTrue(orig.equals(copy));
        assertTrue(copy.equals(orig));
    }

    /**
     * Test method for
     * 'dalveza.esp.dto.Entity.Entity(Entity)'
     * for the case of copying a nonempty Entity instance.
     */
    public void testCopyConstructorRandomLegitDTO() {
        Entity orig = EntityFixtures.randomLegitEntity();
        Entity copy = new Entity(orig);
        // A copy of a populated entity must also compare equal in both directions.
        assertTrue(orig.equals(copy));
        assertTrue(copy.equals(orig));
    }

    /**
     * Test method for
     * 'dalveza.esp.dto.Entity.clearRelations()'
     * for the case of having an Entity with *included*
     * Relation lists.
     */
    public void testClearRelations() {
        Entity entity = EntityFixtures.randomEntityWithAttributesAndRelations();
        Entity copy = new Entity(entity);
        // The relations to clear are read from a copy rather than from the entity itself. After
        // clearing, the entity's collection must be empty, not null.
        entity.clearRelations(copy.getRelationsAsCollection());
        assertTrue(entity.getRelationsAsCollection().isEmpty());
    }

    /**
     * Test method for
     * 'dalveza.esp.dto.Entity.clearAttributes()'
     * for the case of having an Entity with *included*
     * Attribute lists.
     */
    public void testClearAttributes() {
        Entity entity = EntityFixtures.randomEntityWithAttributesAndRelations();
        Entity copy = new Entity(entity);
        // The same applies to attributes. Clearing what the copy lists must leave an empty,
        // non-null collection.
        entity.clearAttributes(copy.getAttributesAsCollection());
        assertTrue(entity.getAttributesAsCollection().isEmpty());
    }
}
