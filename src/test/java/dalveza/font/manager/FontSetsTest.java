/*
 * Tests font sets over SOAP Font as the administrator. workgroup adds a group of type 3 and
 * answers its uuid. set builds the XML of a font.set entity under a given element name. stored
 * queries a set back through Core with all its attributes and relations, so each step is checked
 * against what the server holds and not only against the reply. The first test takes one shared
 * set through add, rename, copy to another workgroup, move under a parent set, change of type and
 * delete. The second checks that an empty or blank name is refused on both add and rename.
 */
package dalveza.font.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Font sets over SOAP Font as the local administrator. */
public class FontSetsTest {

    private static String creds;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        creds = adminCreds("arg0", login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-00000000F002"));
    }

    static Document font(String operation, String parts) throws Exception {
        return call("Font", operation, creds + parts);
    }

    static String workgroup(String name) throws Exception {
        return text(font("addGroup", "<arg1><name>" + name + "</name><type>3</type></arg1>"), "//return/uuid");
    }

    static String set(String element, String guid, int version, String name, String type, String rels) {
        // A null guid leaves the guid attribute out, as addSet sends it for a new set.
        // isPermActive is always sent as false, and rels goes in as given after the three
        // attributes.
        return "<" + element + " entityDef='font.set'" + (guid == null ? "" : " guid='" + guid + "'") + " version='" + version
            + "'>" + attr("font.set.name", name) + attr("font.set.type", type) + attr("font.set.isPermActive", "false")
            + rels + "</" + element + ">";
    }

    /** The set as the server holds it, all attributes and relations. */
    static Document stored(String guid) throws Exception {
        return call("Core", "queryForEntities", creds + "<arg1><entityDefName>font.set</entityDefName><operator>query.criterion.entity.guids</operator><values>" + guid
            + "</values></arg1><arg2><attributes><name>*</name><value>*</value></attributes>"
            + "<relations name='*' targetEntityGuid='" + guid + "'/></arg2>");
    }

    static String value(Document d, String attribute) throws Exception {
        return text(d, "//return/item/attributes[name='" + attribute + "']/value");
    }

    static String target(Document d, String relation) throws Exception {
        return text(d, "//return/item/relations[@name='" + relation + "']/@targetEntityGuid");
    }

    @Test
    public void sharedSetIsAddedRenamedCopiedMovedRetypedAndDeleted() throws Exception {
        String wg = workgroup("Sets test");
        String other = workgroup("Sets test 2");
        String inWg = "<relations name='font.set.workgroup' targetEntityGuid='" + wg + "'/>";
        Document added = font("addSet", set("arg1", null, 0, "Shared", "1", inWg));
        // The new set's guid sits on the return element itself, not on an item inside it.
        String s = text(added, "//return/@guid");
        assertEquals("1", value(stored(s), "font.set.type"));

        // The rename sends only the attributes; the workgroup relation is not sent again.
        font("renameSet", set("arg1", s, 0, "Renamed", "1", ""));
        assertEquals("Renamed", value(stored(s), "font.set.name"));

        // The copy target is the second workgroup, passed as an entity reference in arg2 with
        // version -1.
        Document copies = font("copySets", "<arg1>" + set("item", s, 1, "Renamed", "1", "") + "</arg1>"
            + "<arg2 entityDef='font.workgroup' guid='" + other + "' version='-1'/>");
        // The copy is picked out of the returned items by its name and must carry a guid other
        // than the original's.
        String copy = text(copies, "//return/item[attributes[name='font.set.name']/value='Renamed']/@guid");
        assertNotEquals(s, copy);
        assertEquals(other, target(stored(copy), "font.set.workgroup"));

        String parent = text(font("addSet", set("arg1", null, 0, "Parent", "1", inWg)), "//return/@guid");
        // The parent set is passed as arg2; afterwards s's parentSet relation must point at it.
        font("moveSets", "<arg1>" + set("item", s, 1, "Renamed", "1", "") + "</arg1>"
            + "<arg2 entityDef='font.set' guid='" + parent + "' version='0'/>");
        assertEquals(parent, target(stored(s), "font.set.parentSet"));

        // The type goes from 1 to 0, and both the reply and the stored set are checked.
        Document retyped = font("changeSetType", set("arg1", copy, 0, "Renamed", "0", ""));
        assertEquals("0", text(retyped, "//return/item/attributes[name='font.set.type']/value"));
        assertEquals("0", value(stored(copy), "font.set.type"));

        font("deleteSets", "<arg1>" + set("item", parent, 0, "Parent", "1", "") + set("item", copy, 1, "Renamed", "0", "") + "</arg1>");
        // After deleteSets, a query by either guid returns no items.
        assertEquals(0, nodes(stored(parent), "//return/item").getLength());
        assertEquals(0, nodes(stored(copy), "//return/item").getLength());
    }

    @Test
    public void anEmptySetNameIsRefused() throws Exception {
        String wg = workgroup("Sets test 3");
        // This first attempt uses an empty name and the rename below a single space, so a blank
        // name is refused as well as an empty one.
        try {
            font("addSet", set("arg1", null, 0, "", "1", "<relations name='font.set.workgroup' targetEntityGuid='" + wg + "'/>"));
            fail("a set without a name was added");
        } catch (SoapFault expected) {
            // The fault text is also the assertion message, and it must name the font.set.name
            // attribute.
            assertTrue(expected.getMessage(), expected.getMessage().contains("font.set.name"));
        }
        String s = text(font("addSet", set("arg1", null, 0, "Named", "1",
            "<relations name='font.set.workgroup' targetEntityGuid='" + wg + "'/>")), "//return/@guid");
        try {
            font("renameSet", set("arg1", s, 0, " ", "1", ""));
            fail("a set was renamed to nothing");
        } catch (SoapFault expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("font.set.name"));
        }
    }
}
