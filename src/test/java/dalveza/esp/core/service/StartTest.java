/*
 * Brings up the shared server fixture once, then follows in one test the path a client takes. The
 * lifecycle servlet's state page reports started, and Core getServerInfo answers with a product
 * version and two UUID-shaped identifiers. A login with the administrator password yields a login
 * id, while a wrong password raises a SoapFault. Finally, getDomains with that login lists the
 * font and esp.core domains and their entity definitions.
 */
package dalveza.esp.core.service;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The start: an empty database brought up, the state page, server info, login and domains over SOAP. */
public class StartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @Test
    public void serverIsStartedAndAnswersOverSoap() throws Exception {
        assertTrue(get("/CoreServiceLifecycleServlet").contains("[[started]]"));

        Document info = call("Core", "getServerInfo", "<arg0/>");
        assertEquals("4.2", text(info, "//item[name='version.product.esp']/value"));
        // The pattern accepts any 36 characters of upper-case hex digits and dashes, the length of
        // a hyphenated UUID; it does not check where the dashes fall.
        assertTrue(text(info, "//item[name='server UUID']/value").matches("[0-9A-F-]{36}"));
        assertTrue(text(info, "//item[name='datastore UUID']/value").matches("[0-9A-F-]{36}"));

        String loginId = login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-000000000001");
        assertTrue(loginId.matches("[0-9A-F-]{36}"));
        try {
            // The same machine id as the login that succeeded, so only the password differs.
            login("administrator", "wrong", "0E3F1C2A-0000-4000-8000-000000000001");
            fail("a wrong password logged in");
        } catch (SoapFault expected) {
            assertTrue(expected.getMessage().contains("InvalidCredentials"));
        }

        // The single asterisk item in arg1 asks for every domain; the login id from above goes
        // into the administrator credentials as arg0.
        Document domains = call("Core", "getDomains", adminCreds("arg0", loginId) + "<arg1><item>*</item></arg1>");
        assertEquals(1, nodes(domains, "//return/item[name='font']").getLength());
        assertEquals(1, nodes(domains, "//return/item[name='esp.core']").getLength());
        String face = "//return/item[name='font']/entityDefs[@name='font.face']";
        assertTrue(nodes(domains, face + "/attributeDefs").getLength() > 5);
        assertTrue(nodes(domains, face + "/relationDefs").getLength() > 5);
        assertEquals("true", text(domains, "//entityDefs[@name='font.user']/@canonicalUsersEntity"));
    }
}
