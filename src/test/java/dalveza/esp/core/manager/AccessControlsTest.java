/*
 * Exercises access controls over SOAP Core as the administrator. startServer finds the two
 * permission sets by whether they carry the esp.permset.user relation. It also creates a license
 * entity with a random name to be the target of the access controls. On their normal path both
 * tests remove the access controls they add; the deny in the second test is removed in a finally
 * block.
 */
package dalveza.esp.core.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Access controls over SOAP Core: add, get, update and delete one on an entity; the grantable-action scope. */
public class AccessControlsTest {

    /**
     * The arg0 credentials used by every call in both tests.
     */
    private static String creds;
    private static String regularPermset;
    private static String adminPermset;
    private static String license;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        creds = adminCreds("arg0", login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-0000000000E3"));
        Document permsets = call("Core", "queryForEntities", creds + "<arg1><entityDefName>font.permissions</entityDefName>"
            + "<operator>query.criterion.entity.all-entities</operator></arg1><arg2 entityDef='font.permissions'>"
            + "<relations name='esp.permset.user'/></arg2><arg3/>");
        // The admin set is the returned item that has the esp.permset.user relation; the regular
        // set is an item with no relation.
        adminPermset = text(permsets, "//return/item[relations/@name='esp.permset.user']/@guid");
        regularPermset = text(permsets, "//return/item[not(relations)]/@guid");
        // A random name gives each run a fresh license to attach access controls to.
        license = text(call("Core", "addEntities", creds + "<arg1><item entityDef='font.license'><attributes><name>font.license.name"
            + "</name><value>" + UUID.randomUUID() + "</value></attributes></item></arg1>"), "//return/item/@guid");
    }

    /**
     * Builds one access control item. A null guid leaves the GUID element out, as an add needs; a
     * given guid names the control to update. The target scope is always 4.
     */
    private static String acl(String guid, int action, boolean grant, String subject, String target) {
        return "<item><actionInt>" + action + "</actionInt>" + (guid == null ? "" : "<GUID>" + guid + "</GUID>") + "<grant>" + grant
            + "</grant><sortableValue>0</sortableValue><subject>" + subject + "</subject><targetGuid>" + target
            + "</targetGuid><targetScopeInt>4</targetScopeInt></item>";
    }

    /**
     * Reads the access controls matching one criterion, such as a permission set guid or a single
     * control's guid.
     */
    private static Document get(String key, String value) throws Exception {
        return call("Core", "getAccessControls", creds + "<arg1><item><name>" + key + "</name><value>" + value + "</value></item></arg1>");
    }

    @Test
    public void anAccessControlOnAnEntityIsAddedReadUpdatedAndDeleted() throws Exception {
        Document added = call("Core", "addAccessControls", creds + "<arg1>" + acl(null, 9, true, regularPermset, license) + "</arg1>");
        String guid = text(added, "//return/item/GUID");
        assertTrue(guid.matches("[0-9A-F-]{36}"));

        Document read = get("acl.subject.permset.guid", regularPermset);
        assertEquals("true", text(read, "//return/item[GUID='" + guid + "']/grant"));
        assertEquals(license, text(read, "//return/item[GUID='" + guid + "']/targetGuid"));

        // This keeps the same action, subject and target, and turns grant to false.
        call("Core", "updateAccessControls", creds + "<arg1>" + acl(guid, 9, false, regularPermset, license) + "</arg1>");
        assertEquals("false", text(get("acl.accesscontrol.guid", guid), "//return/item/grant"));

        call("Core", "deleteAccessControls", creds + "<arg1><item>" + guid + "</item></arg1>");
        // After deletion the control no longer appears among the regular set's controls.
        assertEquals(0, nodes(get("acl.subject.permset.guid", regularPermset), "//return/item[GUID='" + guid + "']").getLength());
    }

    @Test
    public void aDeniedGrantableActionForbidsGrantingThatActionOnly() throws Exception {
        // The deny is placed on the admin permission set itself and targets grantable action 9 at
        // scope 3, with no target guid.
        Document deny = call("Core", "addAccessControls", creds + "<arg1><item><actionInt>12</actionInt><grant>false</grant>"
            + "<sortableValue>0</sortableValue><subject>" + adminPermset + "</subject><targetGrantableActionInt>9"
            + "</targetGrantableActionInt><targetScopeInt>3</targetScopeInt></item></arg1>");
        String denyGuid = text(deny, "//return/item/GUID");
        try {
            try {
                // The admin can no longer grant action 9 on the license, and the fault must name
                // InsufficientPrivilegesException.
                call("Core", "addAccessControls", creds + "<arg1>" + acl(null, 9, true, regularPermset, license) + "</arg1>");
                fail("granting update-attributes was not denied");
            } catch (SoapFault expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("InsufficientPrivilegesException"));
            }
            // Another action number can still be granted; that control is deleted at once.
            String other = text(call("Core", "addAccessControls", creds + "<arg1>" + acl(null, 8, true, regularPermset, license)
                + "</arg1>"), "//return/item/GUID");
            call("Core", "deleteAccessControls", creds + "<arg1><item>" + other + "</item></arg1>");
        } finally {
            // The deny is removed even when an assertion fails, so the other test still runs with
            // the admin's usual rights.
            call("Core", "deleteAccessControls", creds + "<arg1><item>" + denyGuid + "</item></arg1>");
        }
    }
}
