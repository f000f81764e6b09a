/*
 * Walks the Font service's user, group and role operations as one long sequence against a server
 * started once for the class, each step using uuids and versions returned by earlier ones. Users
 * are added with a replication-interval preference, then read, updated, put in a group and
 * deleted. A role is made, renamed, given to a group and its members, and finally deleted to check
 * the fall back to Regular User. Along the way the test checks the personal workgroup, the login
 * removed by deleteUser, the read-only Font Administrator role and the refusal of a duplicate
 * name.
 */
package dalveza.font.manager;

import static dalveza.esp.core.manager.AuthIdentitiesTest.storedCredential;
import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Users, groups and roles over SOAP Font as the local administrator. */
public class UsersGroupsRolesTest {

    /**
     * The preference key each added user carries and pref reads back.
     */
    private static final String INTERVAL = "font.clientSettings.replication-interval";
    private static String creds;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        creds = adminCreds("arg0", login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-000000000009"));
    }

    private static Document font(String operation, String parts) throws Exception {
        return call("Font", operation, creds + parts);
    }

    private static String addUser(String name, String interval) throws Exception {
        Document d = font("addUser", "<arg1><email>" + name + "@example.com</email><longName>" + name.toUpperCase()
            + "</longName><name>" + name + "</name><notes>n</notes><password>pw-" + name + "</password><userDetails>"
            + "<preferences><key>" + INTERVAL + "</key><value>" + interval + "</value></preferences></userDetails></arg1>");
        return text(d, "//return/uuid");
    }

    private static String pref(Document user) throws Exception {
        // Reads the interval preference out of a getUserDetails response.
        return text(user, "//return/userDetails/preferences[key='" + INTERVAL + "']/value");
    }

    @Test
    public void usersGroupsAndRoles() throws Exception {
        String u1 = addUser("ugr-one", "30");
        String u2 = addUser("ugr-two", "45");
        Document users = font("getUsers", "");
        assertEquals(u1, text(users, "//return/item[name='ugr-one']/uuid"));
        assertEquals("UGR-TWO", text(users, "//return/item[uuid='" + u2 + "']/longName"));
        Document one = font("getUserDetails", "<arg1>" + u1 + "</arg1>");
        assertEquals("ugr-one@example.com", text(one, "//return/email"));
        assertEquals("30", pref(one));
        // Both users come back with their details when asked for together.
        assertEquals(2, nodes(font("getDetailsForUsers", "<arg1><item>" + u1 + "</item><item>" + u2 + "</item></arg1>"),
            "//return/item/userDetails").getLength());

        // Only email, uuid and the version just read are sent; the new email shows when the user
        // is read again.
        font("updateUser", "<arg1><email>one@example.org</email><uuid>" + u1 + "</uuid><version>"
            + text(one, "//return/version") + "</version></arg1>");
        Document two = font("getUserDetails", "<arg1>" + u2 + "</arg1>");
        // The details update carries the current version of u2, read just before.
        font("updateUserDetails", "<arg1><userDetails><preferences><key>" + INTERVAL + "</key><value>60</value>"
            + "</preferences></userDetails><uuid>" + u2 + "</uuid><version>" + text(two, "//return/version")
            + "</version></arg1>");
        assertEquals("one@example.org", text(font("getUserDetails", "<arg1>" + u1 + "</arg1>"), "//return/email"));
        assertEquals("60", pref(font("getUserDetails", "<arg1>" + u2 + "</arg1>")));

        Document role = font("addRole", "<arg1><name>Reviewer</name><permissions><key>font.permissions.canCreateOrDeleteFonts"
            + "</key><remove>false</remove><value>true</value></permissions></arg1>");
        String roleGuid = text(role, "//return/uuid");
        // The rename uses the version from addRole's response.
        font("updateRole", "<arg1><name>Senior Reviewer</name><uuid>" + roleGuid + "</uuid><version>"
            + text(role, "//return/version") + "</version></arg1>");
        assertEquals(roleGuid, text(font("getRoles", ""), "//return/item[name='Senior Reviewer']/uuid"));

        Document group = font("addGroup", "<arg1><defaultRoleGuid>" + roleGuid + "</defaultRoleGuid><name>Reviewers</name>"
            + "<notes>g</notes></arg1>");
        String groupGuid = text(group, "//return/uuid");
        // This version from addGroup is reused by both updateGroup calls and by deleteGroup at the
        // end.
        String groupVersion = text(group, "//return/version");
        // arg2 puts u1 and u2 in the group with the new role and userOverridesRole false; arg3 is
        // sent empty.
        font("updateGroup", "<arg1><uuid>" + groupGuid + "</uuid><version>" + groupVersion + "</version></arg1>"
            + "<arg2><item><roleUUID>" + roleGuid + "</roleUUID><userOverridesRole>false</userOverridesRole><userUUID>" + u1
            + "</userUUID></item><item><roleUUID>" + roleGuid + "</roleUUID><userOverridesRole>false</userOverridesRole>"
            + "<userUUID>" + u2 + "</userUUID></item></arg2><arg3/>");
        Document inGroup = font("getUsersInGroup", "<arg1>" + groupGuid + "</arg1>");
        assertEquals(roleGuid, text(inGroup, "//return/item[userUUID='" + u1 + "']/roleUUID"));
        assertEquals(roleGuid, text(inGroup, "//return/item[userUUID='" + u2 + "']/roleUUID"));
        assertEquals(roleGuid, text(font("getGroupsForUser", "<arg1>" + u1 + "</arg1>"),
            "//return/item[groupUUID='" + groupGuid + "']/roleUUID"));

        // users added with no list of users to remove
        String u3 = addUser("ugr-three", "15");
        // u3 joins and u1 keeps its membership, as the role checks after deleteRole show.
        font("updateGroup", "<arg1><uuid>" + groupGuid + "</uuid><version>" + groupVersion + "</version></arg1>"
            + "<arg2><item><roleUUID>" + roleGuid + "</roleUUID><userOverridesRole>false</userOverridesRole><userUUID>" + u3
            + "</userUUID></item></arg2>");
        assertEquals(roleGuid, text(font("getUsersInGroup", "<arg1>" + groupGuid + "</arg1>"),
            "//return/item[userUUID='" + u3 + "']/roleUUID"));

        // saving the personal workgroup preference again keeps the user's one workgroup on the server
        for (int i = 0; i < 2; i++) {
            font("updateUserDetails", "<arg1><userDetails><preferences><key>font.clientSettings.has-personal-workgroup</key>"
                + "<value>true</value></preferences></userDetails><uuid>" + u3 + "</uuid><version>-1</version></arg1>");
        }
        assertEquals(1, nodes(call("Core", "queryForGuids", creds + "<arg1><entityDefName>font.workgroup</entityDefName>"
            + "<operator>query.criterion.attribute.value-eq</operator><criteriaDefName>esp.group.name</criteriaDefName>"
            + "<values>ugr-three's Personal Workgroup</values></arg1><arg2/>"), "//return/item").getLength());

        // the deleted user's own login goes with it, whatever name the request carries
        font("deleteUser", "<arg1><name>ugr-two</name><uuid>" + u3 + "</uuid><version>-1</version></arg1>");
        // The uuid decides: ugr-three's stored credential is gone, while ugr-two's, the name in
        // the request, remains.
        assertNull(storedCredential("ugr-three"));
        assertNotNull(storedCredential("ugr-two"));

        Document roles = font("getRoles", "");
        // The role's real uuid and version, so the requests below are otherwise well formed.
        String admin = "<arg1><name>Font Administrator</name><uuid>" + text(roles, "//return/item[name='Font Administrator']/uuid")
            + "</uuid><version>" + text(roles, "//return/item[name='Font Administrator']/version") + "</version></arg1>";
        // Both deleting and updating it must fail with a SOAP fault saying it is a read-only role.
        for (String op : new String[] {"deleteRole", "updateRole"}) {
            try {
                font(op, admin);
                fail(op + " changed the protected Font Administrator role");
            } catch (SoapFault expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("it is a read-only role"));
            }
        }
        try {
            // ugr-one exists already, so the unique-name check refuses the add.
            addUser("ugr-one", "1");
            fail("a duplicate user name was added");
        } catch (SoapFault expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("UniqueAttributeValueAlreadyExists"));
        }

        // deleting a role in use gives its group and its users the Regular User role
        String regular = text(roles, "//return/item[name='Regular User']/uuid");
        font("deleteRole", "<arg1><uuid>" + roleGuid + "</uuid><version>-1</version></arg1>");
        // The role is gone, and both the group's default role and u1's role in the group become
        // Regular User.
        assertEquals(0, nodes(font("getRoles", ""), "//return/item[uuid='" + roleGuid + "']").getLength());
        assertEquals(regular, text(font("getGroups", ""), "//return/item[uuid='" + groupGuid + "']/defaultRoleGuid"));
        assertEquals(regular, text(font("getUsersInGroup", "<arg1>" + groupGuid + "</arg1>"),
            "//return/item[userUUID='" + u1 + "']/roleUUID"));

        // Cleanup by a single delete, a list delete and a group delete; ugr-three went earlier,
        // and the checks below confirm that both users and the group are gone.
        font("deleteUser", "<arg1><uuid>" + u1 + "</uuid><version>-1</version></arg1>");
        font("deleteUsers", "<arg1><item><uuid>" + u2 + "</uuid><version>-1</version></item></arg1>");
        font("deleteGroup", "<arg1><uuid>" + groupGuid + "</uuid><version>" + groupVersion + "</version></arg1>");
        users = font("getUsers", "");
        assertEquals(0, nodes(users, "//return/item[uuid='" + u1 + "' or uuid='" + u2 + "']").getLength());
        assertEquals(0, nodes(font("getGroups", ""), "//return/item[uuid='" + groupGuid + "']").getLength());
    }
}
