/*
 * Runs against the shared fixture server and checks two parts of the web layer. A raw SOAP POST to
 * Core must come back with the enter and exit timing headers, while the lifecycle state page comes
 * back without them. The second test switches the failover role through the lifecycle servlet's
 * status parameter. With replication off, the scheduler stays running. With FailoverUtils' private
 * isReplicated flag forced on by reflection, backup shuts the Quartz scheduler down and primary
 * brings up a new one with its jobs. The flag is reset in finally, so later tests see an
 * unreplicated server.
 */
package dalveza.esp.core.servlet;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.service.ServerFixture;
import dalveza.esp.system.FailoverUtils;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;

/** The timing filter over the SOAP endpoints, and the failover role switch of the lifecycle servlet. */
public class LifecycleAndFilterTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @Test
    public void soapResponsesCarryTheTimingHeaders() throws Exception {
        // A hand-written envelope is sent instead of the fixture's call so that the response
        // headers stay readable on the connection.
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/Core").openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(("<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>"
                + "<ns:getServerInfo xmlns:ns='http://vendor.example/service/core'><arg0/></ns:getServerInfo>"
                + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        long enter = Long.parseLong(con.getHeaderField(HerrDoktorKollektorData.ESP_HDK_TX_ENTER));
        long exit = Long.parseLong(con.getHeaderField(HerrDoktorKollektorData.ESP_HDK_TX_EXIT));
        // Both headers are parsed as longs; the only requirement on them is that exit is not
        // before enter.
        assertTrue(enter <= exit);
        assertTrue(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("server UUID"));

        // the state page is not filtered
        HttpURLConnection state = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/CoreServiceLifecycleServlet").openConnection();
        assertEquals(200, state.getResponseCode());
        assertNull(state.getHeaderField(HerrDoktorKollektorData.ESP_HDK_TX_ENTER));
    }

    @Test
    public void backupStopsTheSchedulerAndPrimaryStartsItOnAReplicatedServer() throws Exception {
        // not replicated (no ehcache.xml in the JBoss conf directory): the role is ignored
        Scheduler scheduler = QuartzManager.getInstance().getScheduler();
        assertEquals("[[started]]", get("/CoreServiceLifecycleServlet?status=backup"));
        // assertSame shows that the backup status, with replication off, left QuartzManager's
        // scheduler in place.
        assertSame(scheduler, QuartzManager.getInstance().getScheduler());
        assertTrue(scheduler.isStarted() && !scheduler.isShutdown());

        // replicated, as FailoverUtils finds ehcache.xml when it loads
        Field replicated = FailoverUtils.class.getDeclaredField("isReplicated");
        replicated.setAccessible(true);
        // The field is static, so null stands for the instance; it stays true until the finally
        // block resets it.
        replicated.set(null, true);
        try {
            FailoverUtils.setIsPrimary(true);
            assertEquals("[[started]]", get("/CoreServiceLifecycleServlet?status=backup"));
            assertFalse(FailoverUtils.isPrimaryServer());
            assertTrue(scheduler.isShutdown());

            assertEquals("[[started]]", get("/CoreServiceLifecycleServlet?status=primary"));
            assertTrue(FailoverUtils.isPrimaryServer());
            // A shut-down Quartz scheduler cannot be started again, so the running one is fetched
            // anew from QuartzManager rather than reusing the variable from above.
            Scheduler restarted = QuartzManager.getInstance().getScheduler();
            assertTrue(restarted.isStarted() && !restarted.isShutdown());
            assertTrue(restarted.getJobGroupNames().length > 0); // the jobs added again
        } finally {
            replicated.set(null, false);
        }
    }
}
