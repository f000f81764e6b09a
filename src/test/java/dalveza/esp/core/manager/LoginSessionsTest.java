/*
 * Tests logging in and out and the seat bookkeeping kept in the loginSession table. Remote
 * sessions are written straight into that table by insertSession, aged by a number of days, and
 * read back by sessionState. The reaper is then run either through the admin EJB facade or by
 * triggering its Quartz job, and the table is compared with what getLoginSessions and seatCount
 * answer over SOAP. The last test calls cleanDatabase and checks that the server UUID stays, the
 * datastore UUID changes and the administrator can still log in.
 */
package dalveza.esp.core.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.ejb.AdminFacadeHome;
import dalveza.esp.core.ejb.AdminFacadeRemote;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.scheduler.SeatReaperJob;
import dalveza.esp.core.service.ServerFixture;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Logging in and out, login sessions, seats and the seat reaper. Unlicensed only the local
 * administrator logs in, so the sessions of remote clients (behind the licence check) are put in
 * the database as their logins left them.
 */
public class LoginSessionsTest {

    /**
     * Fixed machine UUID for the administrator's local logins; the inserted remote sessions use
     * other UUIDs.
     */
    private static final String MACHINE = "0E3F1C2A-0000-4000-8000-000000000071";

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @Test
    public void loginAndLogout() throws Exception {
        String loginId = login("administrator", ADMIN_PASSWORD, MACHINE);
        // A login id is 36 characters of uppercase hex digits and dashes, the form of an
        // uppercased UUID string.
        assertTrue(loginId.matches("[0-9A-F-]{36}"));
        try {
            // A refused login must come back as a SOAP fault; the fault text is not checked here.
            login("", ADMIN_PASSWORD, MACHINE);
            fail("an empty user name logged in");
        } catch (SoapFault expected) {
        }
        try {
            login("administrator", "wrong", MACHINE);
            fail("a wrong password logged in");
        } catch (SoapFault expected) {
        }

        // After logout the same id must be refused, with a fault naming InvalidCredentials.
        call("Core", "logout", adminCreds("arg0", loginId));
        try {
            call("Core", "seatCount", adminCreds("arg0", loginId));
            fail("a logged out login id was served");
        } catch (SoapFault expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("InvalidCredentials"));
        }
    }

    @Test
    public void theUserNameIsMatchedInAnyCase() throws Exception {
        // The name matches whatever its case, but the password is still checked, as the next call
        // shows.
        assertTrue(login("ADMINISTRATOR", ADMIN_PASSWORD, MACHINE).matches("[0-9A-F-]{36}"));
        try {
            login("ADMINISTRATOR", "wrong", MACHINE);
            fail("a wrong password logged in");
        } catch (SoapFault expected) {
        }
    }

    @Test
    public void seatsOfRemoteClientsAreListedCountedEndedAndReaped() throws Exception {
        String creds = adminCreds("arg0", login("administrator", ADMIN_PASSWORD, MACHINE));
        // a fresh remote session, an active and an inactive one older than seat.time-to-live (14 days)
        String fresh = insertSession("0E3F1C2A-0000-4000-8000-000000000072", true, 0);
        String oldActive = insertSession("0E3F1C2A-0000-4000-8000-000000000073", true, 30);
        String oldInactive = insertSession("0E3F1C2A-0000-4000-8000-000000000074", false, 30);

        // reaping deletes old inactive sessions and deactivates old active ones (a later reap deletes them)
        adminFacade().reapSeats();

        assertEquals(-1, sessionState(oldInactive));
        assertEquals(0, sessionState(oldActive));
        assertEquals(1, sessionState(fresh));
        // Only active sessions are listed: the fresh one, not the deactivated old one.
        Document sessions = call("Core", "getLoginSessions", creds);
        assertEquals(1, nodes(sessions, "//return/item").getLength());
        assertEquals(fresh, text(sessions, "//return/item/@sessionUUID"));
        assertEquals("2", text(call("Core", "seatCount", creds), "//return"));

        // forceLogouts takes session UUIDs and removes the row outright (-1) rather than marking
        // it inactive.
        call("Core", "forceLogouts", creds + "<arg1><item>" + fresh + "</item></arg1>");
        assertEquals(-1, sessionState(fresh));
        assertEquals(0, nodes(call("Core", "getLoginSessions", creds), "//return/item").getLength());
        // seatCount falls from 2 to 1 once the fresh session is forced out, so that session held
        // exactly one of the counted seats.
        assertEquals("1", text(call("Core", "seatCount", creds), "//return"));
    }

    @Test
    public void seatReaperJobReapsOldInactiveSessions() throws Exception {
        String oldInactive = insertSession("0E3F1C2A-0000-4000-8000-000000000075", false, 30);
        // Triggers the reaper job with a null group; it runs on a scheduler thread, so the test
        // polls the row afterwards.
        QuartzManager.getInstance().triggerJob(SeatReaperJob.JOB_NAME, null);
        // Polls at most 100 times, 100 ms apart (about 10 seconds), stopping as soon as the row is
        // gone; the assertion after the loop fails if it never went.
        for (int i = 0; i < 100 && sessionState(oldInactive) != -1; i++) {
            Thread.sleep(100);
        }
        assertEquals(-1, sessionState(oldInactive));
    }

    /** AdminFacade as the admin command line reaches it. */
    private static AdminFacadeRemote adminFacade() throws Exception {
        // Looks the EJB home up by JNDI and narrows it, as RMI-IIOP requires, before creating the
        // remote bean.
        Object home = new InitialContext().lookup("java:comp/env/ejb/AdminFacade");
        return ((AdminFacadeHome) PortableRemoteObject.narrow(home, AdminFacadeHome.class)).create();
    }

    /** A session of user jdoe from a remote machine, logged in the given number of days ago. */
    private static String insertSession(String machine, boolean active, int daysAgo) throws Exception {
        // Uppercased like the login ids the server issues.
        String uuid = java.util.UUID.randomUUID().toString().toUpperCase();
        try (Connection c = db(); Statement s = c.createStatement()) {
            // The id comes from the table's sequence; loginTime is the database's now() minus the
            // given days, so the age follows the database clock, and isActive is stored as 'T' or
            // 'F'.
            s.executeUpdate("insert into loginSession (id, sessionUUID, machineUUID, machineIP, loginTime, userShortName,"
                + " isActive) values (nextval('loginsession_id_seq'), '" + uuid + "', '" + machine + "', 'client.example',"
                + " now() - interval '" + daysAgo + " days', 'jdoe', '" + (active ? "T" : "F") + "')");
        }
        return uuid;
    }

    /** 1 active, 0 inactive, -1 gone. */
    private static int sessionState(String uuid) throws Exception {
        try (Connection c = db(); Statement s = c.createStatement();
             ResultSet r = s.executeQuery("select isActive from loginSession where sessionUUID = '" + uuid + "'")) {
            // No row gives -1; any isActive other than 'T' counts as inactive.
            return !r.next() ? -1 : "T".equals(r.getString(1)) ? 1 : 0;
        }
    }

    @Test
    public void cleanDatabaseLeavesAFreshDatastoreOfTheSameServer() throws Exception {
        // getServerInfo is called with an empty arg0, without credentials.
        Document before = call("Core", "getServerInfo", "<arg0/>");
        call("Core", "cleanDatabase", adminCreds("arg0", login("administrator", ADMIN_PASSWORD, MACHINE)));

        Document after = call("Core", "getServerInfo", "<arg0/>");
        assertEquals(text(before, "//item[name='server UUID']/value"), text(after, "//item[name='server UUID']/value"));
        assertFalse(text(before, "//item[name='datastore UUID']/value").equals(text(after, "//item[name='datastore UUID']/value")));
        assertTrue(login("administrator", ADMIN_PASSWORD, MACHINE).matches("[0-9A-F-]{36}"));
    }
}
