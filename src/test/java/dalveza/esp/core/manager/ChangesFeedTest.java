/*
 * Checks the changes feed over SOAP Core. Each test adds entities, updates them, or strips them of
 * attributes and relations. It then asks getChanges for the entries numbered after a change number
 * recorded beforehand, so it sees only its own changes. One administrator session, made before the
 * tests, is prefixed to every call. Helpers build item XML for keywords and licences, and count
 * feed entries by entity guid and by the prefix of the change type. The tests also check that
 * deleteChanges drops an entry and that a failed call records nothing.
 */
package dalveza.esp.core.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** The changes feed over SOAP Core: every committed change listed with a rising number; old changes deleted. */
public class ChangesFeedTest {

    /**
     * arg0 credentials XML set once before the tests; every call reuses this session.
     */
    private static String creds;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        creds = adminCreds("arg0", login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-0000000000E2"));
    }

    private static int latestChangeNumber() throws Exception {
        // lastNChanges 1 asks for the newest entry only; an empty feed gives empty text, read as
        // 0.
        String n = text(call("Core", "getChanges", creds + "<arg1><item><name>lastNChanges</name><value>1</value></item></arg1>"),
            "//return/item/changeNumber");
        return n.isEmpty() ? 0 : Integer.parseInt(n);
    }

    private static String keyword(String name) {
        // The item has no guid, so addEntities creates a new keyword and answers the guid it
        // assigned.
        return "<item entityDef='font.keyword'><attributes><name>font.keyword.name</name><value>" + name + "</value></attributes></item>";
    }

    private static Document changesAfter(int number) throws Exception {
        // Lists only entries numbered strictly after number, which is why two additions after
        // before yield exactly two entries; changesAfter(0) lists the whole feed.
        return call("Core", "getChanges", creds + "<arg1><item><name>changeNumber</name><value>" + number + "</value></item></arg1>");
    }

    @Test
    public void eachChangeIsListedWithARisingNumberAndOldOnesAreDeleted() throws Exception {
        // Later counts assume that no other change is committed while the test runs.
        int before = latestChangeNumber();
        Document added = call("Core", "addEntities", creds + "<arg1>" + keyword("a-" + UUID.randomUUID()) + "</arg1>");
        String first = text(added, "//return/item/@guid");
        added = call("Core", "addEntities", creds + "<arg1>" + keyword("b-" + UUID.randomUUID()) + "</arg1>");
        String second = text(added, "//return/item/@guid");

        Document changes = changesAfter(before);
        NodeList numbers = nodes(changes, "//return/item/changeNumber");
        assertEquals(2, numbers.getLength());
        // Entries are matched by entityGuid rather than by position.
        int firstNumber = Integer.parseInt(text(changes, "//return/item[entityGuid='" + first + "']/changeNumber"));
        int secondNumber = Integer.parseInt(text(changes, "//return/item[entityGuid='" + second + "']/changeNumber"));
        // Example: with before at 10, the two additions might be numbered 11 and 12; any rising
        // pair passes.
        assertTrue(before < firstNumber && firstNumber < secondNumber);
        assertEquals("ADD", text(changes, "//return/item[entityGuid='" + first + "']/changeType"));
        assertEquals("font.keyword", text(changes, "//return/item[entityGuid='" + first + "']/entityDefName"));

        // Removes the entry numbered firstNumber; the checks below show it gone, while the newer
        // entry stays and is still last in the feed.
        call("Core", "deleteChanges", creds + "<arg1><item><name>changeNumber</name><value>" + firstNumber + "</value></item></arg1>");
        changes = changesAfter(0);
        // text answers an empty string when the XPath matches nothing, as for a deleted entry.
        assertEquals("", text(changes, "//return/item[entityGuid='" + first + "']/changeNumber"));
        assertEquals(Integer.toString(secondNumber), text(changes, "//return/item[entityGuid='" + second + "']/changeNumber"));
        assertEquals(Integer.toString(secondNumber), text(changes, "//return/item[last()]/changeNumber"));
    }

    private static String license(String guid, int version, String item) {
        // Refers to an existing licence by guid and the version the caller expects; item holds the
        // attributes or relations the call acts on.
        return "<item entityDef='font.license' guid='" + guid + "' version='" + version + "'>" + item + "</item>";
    }

    private static String newLicense(String more) {
        // Without a guid this creates a licence, with a random name.
        return "<item entityDef='font.license'>" + attr("font.license.name", UUID.randomUUID().toString()) + more + "</item>";
    }

    private static int count(Document changes, String guid, String type) throws Exception {
        // starts-with lets a type such as MOD ATTR match any change type that begins with it.
        return nodes(changes, "//return/item[entityGuid='" + guid + "' and starts-with(changeType, '" + type + "')]").getLength();
    }

    @Test
    public void anAttributeDeletedBesideARelationIsAChangeInEitherOrder() throws Exception {
        String restriction = "<item entityDef='font.license-restriction'>" + attr("font.license-restriction.text", "r") + "</item>";
        // Two identical restriction items in one call give two entities, answered in request
        // order.
        Document added = call("Core", "addEntities", creds + "<arg1>" + restriction + restriction + "</arg1>");
        String[] restrictions = { text(added, "//return/item[1]/@guid"), text(added, "//return/item[2]/@guid") };
        String[] licenses = new String[2];
        // Each licence gets a purchasingAgent and a relation to its own restriction.
        for (int i = 0; i < 2; i++) {
            licenses[i] = text(call("Core", "addEntities", creds + "<arg1>" + newLicense(attr("font.license.purchasingAgent", "Ann")
                + EntitiesTest.rel("font.license.license-restriction", restrictions[i])) + "</arg1>"), "//return/item/@guid");
        }
        // licence x loses its relation and the other its attribute; the two are handled in one order, then the other
        for (int x = 0; x < 2; x++) {
            // y is the other licence, the one that loses its attribute.
            String y = licenses[1 - x];
            int before = latestChangeNumber();
            // The version sent for x is x. In round 1, licence 1 has already lost its attribute in
            // round 0, while y is always sent at version 0.
            Document deleted = call("Core", "deleteAttributesFromEntitiesEx", creds + "<arg1>"
                + license(licenses[x], x, EntitiesTest.rel("font.license.license-restriction", restrictions[x]))
                + license(y, 0, attr("font.license.purchasingAgent", null)) + "</arg1>");
            assertEquals("1", text(deleted, "//return/item[name='" + y + "']/value"));
            // Exactly one MOD ATTR entry is recorded for y in either round.
            assertEquals(1, count(changesAfter(before), y, "MOD ATTR"));
        }
    }

    @Test
    public void anAttributeDeletedWithARelationOfTheSameEntityIsAChange() throws Exception {
        String restriction = text(call("Core", "addEntities", creds + "<arg1><item entityDef='font.license-restriction'>"
            + attr("font.license-restriction.text", "r") + "</item></arg1>"), "//return/item/@guid");
        String license = text(call("Core", "addEntities", creds + "<arg1>" + newLicense(attr("font.license.purchasingAgent", "Ann")
            + EntitiesTest.rel("font.license.license-restriction", restriction)) + "</arg1>"), "//return/item/@guid");
        int before = latestChangeNumber();
        // One item removes both an attribute and a relation from the same licence.
        Document deleted = call("Core", "deleteAttributesFromEntitiesEx", creds + "<arg1>" + license(license, 0,
            attr("font.license.purchasingAgent", null) + EntitiesTest.rel("font.license.license-restriction", restriction)) + "</arg1>");
        assertEquals("1", text(deleted, "//return/item[name='" + license + "']/value"));
        // The attribute removal is recorded once, not once per item removed.
        assertEquals(1, count(changesAfter(before), license, "MOD ATTR"));
    }

    @Test
    public void aRelationTargetChangeIsRecordedOncePerCall() throws Exception {
        String target = text(call("Core", "addEntities", creds + "<arg1><item entityDef='font.license-restriction'>"
            + attr("font.license-restriction.text", "t") + "</item></arg1>"), "//return/item/@guid");
        // Two bare licences are created in one call, then changed together below.
        Document added = call("Core", "addEntities", creds + "<arg1>" + newLicense("") + newLicense("") + "</arg1>");
        int before = latestChangeNumber();
        // Only the first licence gains a relation to target; the second gets an attribute, so the
        // call carries two items.
        call("Core", "updateEntities", creds + "<arg1>"
            + license(text(added, "//return/item[1]/@guid"), 0, EntitiesTest.rel("font.license.license-restriction", target))
            + license(text(added, "//return/item[2]/@guid"), 0, attr("font.license.purchasingAgent", "Ann")) + "</arg1>");
        // The new relation is recorded against the target's guid as ADD REL, exactly once for the
        // call.
        assertEquals(1, count(changesAfter(before), target, "ADD REL"));
    }

    @Test
    public void aFailedCallLeavesNoChange() throws Exception {
        int before = latestChangeNumber();
        try {
            // The first keyword is valid, but the second names an attribute font.keyword lacks, so
            // the call faults.
            call("Core", "addEntities", creds + "<arg1>" + keyword("c-" + UUID.randomUUID())
                + "<item entityDef='font.keyword'><attributes><name>font.keyword.nonesuch</name><value>x</value></attributes></item></arg1>");
            fail("an unknown attribute was accepted");
        } catch (SoapFault expected) {
            // the whole call is rolled back
        }
        // Nothing from the call is in the feed, not even the valid keyword, and the newest number
        // is unchanged.
        assertEquals(0, nodes(changesAfter(before), "//return/item").getLength());
        assertEquals(before, latestChangeNumber());
    }
}
