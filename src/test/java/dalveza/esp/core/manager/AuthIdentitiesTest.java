/*
 * Tests the administrator's handling of authentication identities through the SystemFacade bean,
 * the administrator's password change over SOAP and the user-name check. Stored credentials are
 * read straight from the database with storedCredential and checked with PasswordUtils.matches, so
 * the tests see what is actually saved. Every login sends the same machine id.
 */
package dalveza.esp.core.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.ejb.SystemFacadeHome;
import dalveza.esp.core.ejb.SystemFacadeRemote;
import dalveza.esp.core.service.ServerFixture;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.util.PasswordUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Authentication identities (through the SystemFacade home; SOAP does not carry them), the
 * administrator's password change and the user name check over SOAP Core.
 */
public class AuthIdentitiesTest {

    /**
     * Fixed machine id sent with every login in these tests.
     */
    private static final String MACHINE = "0E3F1C2A-0000-4000-8000-000000000081";

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @Test
    public void addGetUpdateAndDeleteAnIdentity() throws Exception {
        Credentials creds = Credentials.getAdministratorCreds();
        // The facade calls need a login session, so the loginID comes from a fresh administrator
        // login.
        creds.addOrReplaceAttribute(new Attribute("credentials.esp.loginID", login("administrator", ADMIN_PASSWORD, MACHINE)));
        SystemFacadeRemote facade = systemFacade();

        facade.addAuthIdentities(creds, new AuthenticationIdentity[] {identity("jsmith", "first"), identity("jdoe", "first")});
        assertTrue(PasswordUtils.matches("first", storedCredential("jsmith")));
        // PasswordUtils.hash draws a new random salt for each call, so the same password gives two
        // different stored credentials.
        assertNotEquals("one password gives each identity its own salted credential", storedCredential("jdoe"), storedCredential("jsmith"));
        AuthenticationIdentity listed = null;
        for (AuthenticationIdentity ai : facade.getAuthIdentities(creds)) {
            if (ai.getIdentity().equals("jsmith")) {
                listed = ai;
            }
        }
        assertNotNull(listed);
        // The listing returns identities without their credentials.
        assertNull(listed.getCredential());
        assertTrue("getting the identities leaves their credentials", PasswordUtils.matches("first", storedCredential("jsmith")));

        facade.updateAuthIdentities(creds, new AuthenticationIdentity[] {identity("jsmith", "second")});
        assertTrue(PasswordUtils.matches("second", storedCredential("jsmith")));

        // Deleting needs only the names, so the credentials are left null.
        facade.deleteAuthIdentities(creds, new AuthenticationIdentity[] {identity("jsmith", null), identity("jdoe", null)});
        assertNull(storedCredential("jsmith"));
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        String creds = adminCreds("arg0", login("administrator", ADMIN_PASSWORD, MACHINE));
        // changePassword takes a stored-form credential, so the client hashes the new password
        // itself.
        call("Core", "changePassword", creds + "<arg1>" + PasswordUtils.hash("changed") + "</arg1>");
        try {
            // A successful login returns a 36-character uuid.
            assertTrue(login("administrator", "changed", MACHINE).matches("[0-9A-F-]{36}"));
            try {
                login("administrator", ADMIN_PASSWORD, MACHINE);
                fail("the old password logged in");
            } catch (SoapFault expected) {
            }
            // a credential of the earlier form, the salted SHA-256 of the password, still logs in
            call("Core", "changePassword", creds + "<arg1>ae5f60bde6fde7a974cc087755d26b38591cb2ca2f005182b1b8cdef84e7d744</arg1>");
            login("administrator", ADMIN_PASSWORD, MACHINE);
        } finally {
            // The original password is restored even when the test fails, so later logins with
            // ADMIN_PASSWORD keep working.
            call("Core", "changePassword", creds + "<arg1>" + PasswordUtils.hash(ADMIN_PASSWORD) + "</arg1>");
        }
        login("administrator", ADMIN_PASSWORD, MACHINE);
    }

    @Test
    public void checkUserNameTellsATakenNameFromAFreeOne() throws Exception {
        // The name is matched without regard to case and the reply gives the stored spelling.
        assertEquals("administrator", text(call("Core", "checkUserName",
            creds("arg0", "credentials.esp.user.name", "ADMINISTRATOR")), "//return"));
        // An empty reply means no user has the name.
        assertEquals("", text(call("Core", "checkUserName", creds("arg0", "credentials.esp.user.name", "nobody")), "//return"));
    }

    private static SystemFacadeRemote systemFacade() throws Exception {
        Object home = new InitialContext().lookup("java:comp/env/ejb/SystemFacade");
        return ((SystemFacadeHome) PortableRemoteObject.narrow(home, SystemFacadeHome.class)).create();
    }

    private static AuthenticationIdentity identity(String name, String password) {
        AuthenticationIdentity ai = new AuthenticationIdentity();
        ai.setIdentity(name);
        // A null password gives a null credential, which is all a deletion needs.
        ai.setCredential(password == null ? null : PasswordUtils.hash(password));
        return ai;
    }

    public static String storedCredential(String name) throws Exception {
        try (Connection c = db();
             Statement s = c.createStatement();
             ResultSet r = s.executeQuery("select credential from authIdentity where ident = '" + name + "'")) {
            // null when no row has the name, as after a deletion.
            return r.next() ? r.getString(1) : null;
        }
    }
}
