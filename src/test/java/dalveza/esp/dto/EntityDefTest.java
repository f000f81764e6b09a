/*
 * Exercises the EntityDef data object: equality in both directions, length checks on the name and
 * parent definition, lookup of relation and attribute definitions by name, adding and replacing
 * relation definitions, and the copy constructor. Most tests start from an entity built by
 * EntityDefFixtures, either empty or randomly filled, and take relation or attribute definitions
 * from their own fixture classes. Tests share no state; each one builds fresh objects and checks
 * them with assertions inherited from EspTestCase. Tests that expect a rejected argument catch
 * IllegalArgumentException and return, so control reaches the trailing fail only when no exception
 * was thrown.
 */
package dalveza.esp.dto;

import dalveza.esp.dto.fixtures.AttributeDefFixtures;
import dalveza.esp.dto.fixtures.EntityDefFixtures;
import dalveza.esp.dto.fixtures.RelationDefFixtures;
import dalveza.esp.util.EspTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class EntityDefTest extends EspTestCase {

    /**
     * Reflexive case: a single random fixture compared with itself must be equal.
     */
    public void testEqualsSelf() {
        EntityDef a = EntityDefFixtures.randomLegitEntityDef();
        assertTrue("EntityDefs expected to be equal: " + a + ", " + a,
                a.equals(a));
    }

    /**
     * Two separately built empty fixtures are asserted equal, checked in both directions so
     * equality must be symmetric when every field is unset.
     */
    public void testNotEqualsAllNullFields() {
        EntityDef a1 = EntityDefFixtures.emptyEntityDef();
        EntityDef a2 = EntityDefFixtures.emptyEntityDef();
        assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2,
                a1.equals(a2));
        assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2,
                a2.equals(a1));
    }

    /**
     * Only the name is set, identically on both, and every other field keeps its default, so a
     * matching name with otherwise unset fields must be enough for equality.
     */
    public void testEqualsSomeNullFields() {
        String s = "fhqwhgads";
        EntityDef a1 = new EntityDef();
        EntityDef a2 = new EntityDef();
        a1.setName(s);
        a2.setName(s);
        assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2,
                a1.equals(a2));
        assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2,
                a2.equals(a1));
    }

    /**
     * The test expects equality even though parentDef is set only on a1 and the two attribute
     * definitions are added in opposite order, so neither of those differences may make the pair
     * unequal.
     */
    public void testEqualsSomeOtherNullFields() {
        String s = "fhqwhgads";
        AttributeDef ad1 = AttributeDefFixtures.randomLegitAttributeDef();
        AttributeDef ad2 = AttributeDefFixtures.randomLegitAttributeDef();
        EntityDef a1 = new EntityDef();
        EntityDef a2 = new EntityDef();
        a1.setName(s);
        a1.setParentDef(s);
        a2.setName(s);

        // Adding ad1 then ad2 here, and ad2 then ad1 below, gives both entities the same attribute
        // definitions in reversed insertion order.
        a1.addAttributeDef(ad1);
        a1.addAttributeDef(ad2);
        a2.addAttributeDef(ad2);
        a2.addAttributeDef(ad1);

        assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2,
                a1.equals(a2));
        assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2,
                a2.equals(a1));
    }

    /**
     * Every field the test touches is filled identically on both sides, with attributes added in
     * the same order and before the name and parent are set.
     */
    public void testEqualsNoNullFields() {
        String s = "fhqwhgads";
        AttributeDef ad1 = AttributeDefFixtures.randomLegitAttributeDef();
        AttributeDef ad2 = AttributeDefFixtures.randomLegitAttributeDef();
        EntityDef a1 = new EntityDef();
        EntityDef a2 = new EntityDef();

        a1.addAttributeDef(ad1);
        a1.addAttributeDef(ad2);
        a2.addAttributeDef(ad1);
        a2.addAttributeDef(ad2);
        a1.setName(s);
        a1.setParentDef(s);
        a2.setName(s);
        a2.setParentDef(s);

        assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2,
                a1.equals(a2));
        assertTrue("EntityDefs expected to be equal: " + a1 + ", " + a2,
                a2.equals(a1));
    }

    /**
     * Names differ and all other fields stay at their defaults; inequality is asserted both ways.
     */
    public void testNotEqualsSomeNullFields1() {
        String s1 = "fhqwhgads";
        String s2 = "everybody to the limit";
        EntityDef a1 = new EntityDef();
        EntityDef a2 = new EntityDef();
        a1.setName(s1);
        a2.setName(s2);
        assertFalse("EntityDefs not expected to be equal: " + a1 + ", " + a2,
                a1.equals(a2));
        assertFalse("EntityDefs not expected to be equal: " + a1 + ", " + a2,
                a2.equals(a1));
    }

    /**
     * Names differ, and a1 ends up with two attribute definitions while a2 has one; the test only
     * requires that the pair compare unequal in both directions.
     */
    public void testNotEqualsNoNullFields() {
        String s = "fhqwhgads";
        String t = "everybody to the limit";
        AttributeDef ad1 = AttributeDefFixtures.randomLegitAttributeDef();
        AttributeDef ad2 = AttributeDefFixtures.randomLegitAttributeDef();
        EntityDef a1 = new EntityDef();
        EntityDef a2 = new EntityDef();

        a1.setName(s);
        a2.setName(t);

        a1.addAttributeDef(ad1);
        a1.addAttributeDef(ad2);
        a2.addAttributeDef(ad1);

        assertFalse("EntityDefs not expected to be equal: " + a1 + ", " + a2,
                a1.equals(a2));
        assertFalse("EntityDefs not expected to be equal: " + a1 + ", " + a2,
                a2.equals(a1));
    }

    /**
     * Ten copies of the 26-letter alphabet make a 260-character name, which setName is expected to
     * reject with IllegalArgumentException.
     */
    public void testSetLongName() {
        EntityDef ed = new EntityDef();
        try {
            ed
                    .setName("ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        } catch (IllegalArgumentException e) {
            // Returning from the catch marks success, so the fail below is reached only if the
            // setter accepted the long string.
            return;
        }
        fail("Was able to set name to long string");

    }

    /**
     * Same 260-character string and the same catch-and-return pattern, applied to setParentDef.
     */
    public void testSetLongParentDef() {
        EntityDef ed = new EntityDef();
        try {
            ed
                    .setParentDef("ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        } catch (IllegalArgumentException e) {
            return;
        }
        fail("Was able to set parentDef to long string");
    }

    /**
     * The collection view must never be null and must hold no null entries; an empty collection
     * passes.
     */
    public void testGetRelationDefsAsCollection() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        Collection<RelationDef> relationDefs = ed
                .getRelationDefsAsCollection();
        assertTrue(relationDefs != null);
        for (Iterator<RelationDef> iter = relationDefs.iterator(); iter
                .hasNext();) {
            RelationDef rd = iter.next();
            assertTrue(rd != null);
        }
    }

    /**
     * The array form has the same contract: a non-null array with no null elements, and a
     * zero-length array passes.
     */
    public void testGetRelationDefsAsArray() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        RelationDef[] relationDefs = ed.getRelationDefs();
        assertTrue(relationDefs != null);
        for (int i = 0; i < relationDefs.length; i++) {
            RelationDef rd = relationDefs[i];
            assertTrue(rd != null);
        }
    }

    /**
     * Ten new random relation definitions are passed to setRelationDefs on a fixture that may
     * already hold some.
     */
    public void testSetLegalRelationDefs() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        RelationDef[] rdsToAdd = new RelationDef[10];
        for (int i = 0; i < rdsToAdd.length; i++) {
            rdsToAdd[i] = RelationDefFixtures.randomLegitRelationDef();
        }
        ed.setRelationDefs(rdsToAdd);
        Collection<RelationDef> rds = ed.getRelationDefsAsCollection();
        // Requiring exactly ten afterwards means setRelationDefs must replace the earlier
        // definitions rather than append to them.
        assertTrue(rds.size() == rdsToAdd.length);

        for (int i = 0; i < rdsToAdd.length; i++) {
            RelationDef rd = rdsToAdd[i];
            assertTrue(rds.contains(rd));
        }
    }

    /**
     * A single added definition must be visible through the collection view.
     */
    public void testAddLegalRelationDef() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        RelationDef rd = RelationDefFixtures.randomLegitRelationDef();
        ed.addRelationDef(rd);
        Collection<RelationDef> rds = ed.getRelationDefsAsCollection();
        assertTrue(rds.contains(rd));

    }

    /**
     * Adds ten definitions through the collection overload and checks only containment, not size,
     * so definitions already on the fixture may remain.
     */
    public void testAddLegalRelationDefs() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        Collection<RelationDef> rds = new ArrayList<RelationDef>();
        for (int i = 0; i < 10; i++) {
            RelationDef rd = RelationDefFixtures.randomLegitRelationDef();
            rds.add(rd);
        }
        ed.addRelationDefs(rds);
        Collection<RelationDef> rdsFromEd = ed.getRelationDefsAsCollection();
        for (Iterator<RelationDef> iter = rds.iterator(); iter.hasNext();) {
            RelationDef rd = iter.next();
            assertTrue(rdsFromEd.contains(rd));
        }
    }

    /**
     * A null name must raise IllegalArgumentException; a null return instead would fall through to
     * fail.
     */
    public void testGetRelationDefForNullName() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        try {
            ed.getRelationDefForName(null);
        } catch (IllegalArgumentException e) {
            return;
        }
        fail();
    }

    /**
     * Names are gathered first from the collection view, then each one is looked up through
     * getRelationDefForName.
     */
    public void testGetRelationDefForNamePresent() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        Collection<String> relDefNames = new ArrayList<String>();
        for (Iterator<RelationDef> iter = ed.getRelationDefsAsCollection()
                .iterator(); iter.hasNext();) {
            RelationDef rd = iter.next();
            relDefNames.add(rd.getRelationName());
        }
        // Without any relation definitions the lookup loop below would check nothing, so the test
        // fails here instead.
        if (relDefNames.isEmpty()) {
            fail("Can't test if no Relation Defs");
        }
        for (Iterator<String> iter = relDefNames.iterator(); iter.hasNext();) {
            String name = iter.next();
            RelationDef relDef = ed.getRelationDefForName(name);
            // The lookup must return a definition, and its relation name must equal the one
            // queried.
            if (relDef == null || (!name.equals(relDef.getRelationName()))) {
                fail();
            }
        }
    }

    /**
     * The name is assumed absent from a random fixture; lookup must return null rather than throw.
     */
    public void testGetRelationDefForNameNotPresent() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        RelationDef relDef = ed
                .getRelationDefForName("probably not a RelationDef name");
        if (relDef != null) {
            fail();
        }
    }

    /**
     * Each relation definition must be found again by its own name paired with its target entity
     * definition name, and the result must equal the original; a fixture with no relation
     * definitions runs no iterations.
     */
    public void testGetRelationDefForNameAndTargetEntityDefName() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        Collection<RelationDef> relDefs = ed.getRelationDefsAsCollection();

        for (Iterator<RelationDef> iter = relDefs.iterator(); iter.hasNext();) {
            RelationDef rd = iter.next();
            String name = rd.getRelationName();
            String target = rd.getTargetEntityDefName();
            RelationDef relationDefFromEntityDef = ed.getRelationDef(name,
                    target);
            assertTrue(relationDefFromEntityDef.equals(rd));
        }
    }

    /**
     * A name and target pair that matches no definition must yield null.
     */
    public void testGetRelationDefForNameAndTargetEntityDefNameNotPresent() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        String name = "whatever";
        String target = "nevermind";
        RelationDef relationDefFromEntityDef = ed.getRelationDef(name, target);
        assertNull(relationDefFromEntityDef);
    }

    /**
     * Copying from a null source must throw IllegalArgumentException.
     */
    public void testCopyConstructorNullDTO() {
        EntityDef orig = null;
        try {
            new EntityDef(orig);
        } catch (IllegalArgumentException e) {
            return;
        }
        fail("Didn't get expected exception.");
    }

    /**
     * A copy of an empty fixture must equal the original both ways, so the copy constructor has to
     * cope with unset fields.
     */
    public void testCopyConstructorEmptyDTO() {
        EntityDef orig = EntityDefFixtures.emptyEntityDef();
        EntityDef copy = new EntityDef(orig);
        assertTrue(orig.equals(copy));
        assertTrue(copy.equals(orig));

    }

    /**
     * A copy of a randomly filled fixture must equal the original in both directions.
     */
    public void testCopyConstructorRandomLegitDTO() {
        EntityDef orig = EntityDefFixtures.randomLegitEntityDef();
        EntityDef copy = new EntityDef(orig);
        assertTrue(orig.equals(copy));
        assertTrue(copy.equals(orig));
    }

    /**
     * Each attribute definition looked up by its own name through getAttributeDefForName must
     * equal the one taken from the collection view.
     */
    public void testGetAttributeDefSuccess() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        Collection<AttributeDef> ads = ed.getAttributeDefsAsCollection();
        for (Iterator<AttributeDef> iter = ads.iterator(); iter.hasNext();) {
            AttributeDef ad = iter.next();
            AttributeDef adFromEd = ed.getAttributeDefForName(ad.getName());
            assertTrue(ad.equals(adFromEd));
        }
    }

    /**
     * An unknown name passed to getAttributeDef must yield null.
     */
    public void testGetAttributeDefFail() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        AttributeDef ad = ed.getAttributeDef("i don't exist");
        assertNull(ad);
    }

    /**
     * A null name passed to getAttributeDef must raise IllegalArgumentException.
     */
    public void testGetAttributeDefWithNullName() {
        EntityDef ed = EntityDefFixtures.randomLegitEntityDef();
        try {
            ed.getAttributeDef(null);
        } catch (IllegalArgumentException e) {
            return;
        }
        fail();

    }

}
