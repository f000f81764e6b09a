/*
 * Checks FunctionalTestServlet in a Jetty context of its own rather than in the shared server.
 * startContext writes a list naming the nested Probe class under a temporary resource base and
 * points the servlet's init parameter at it. The test then reads the servlet's plain-text report
 * through the fixture's get, which goes to the fixture's PORT. Probe has one passing, one failing
 * and one erroring test, so the report's FAILURES and ERRORS sections can each be checked for
 * their entry, and the passing test for its absence.
 */
package dalveza.esp.core.servlet;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

/** FunctionalTestServlet runs the JUnit classes that its WEB-INF/functional-tests.txt lists. */
public class FunctionalTestServletTest {

    /** The class this test's functional-tests.txt lists: one test passes, one fails, one errs. */
    public static class Probe extends TestCase {
        public void testPasses() {
            assertEquals(1, 1);
        }

        public void testFails() {
            fail("probe failure");
        }

        public void testErrs() {
            throw new IllegalStateException("probe error");
        }
    }

    /** The host's part: a context with the servlet, its init parameter and a resource base holding the list. */
    @BeforeClass
    public static void startContext() throws Exception {
        File root = Files.createTempDirectory("functional-tests").toFile();
        File list = new File(root, "WEB-INF/functional-tests.txt");
        list.getParentFile().mkdirs();
        // The list holds just the binary name of Probe, with a dollar sign before the nested name.
        Files.write(list.toPath(), Probe.class.getName().getBytes(StandardCharsets.UTF_8));
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(root.getPath());
        context.addServlet(FunctionalTestServlet.class, "/FunctionalTestServlet")
            .setInitParameter("dalveza.esp.core.test.config", "/WEB-INF/functional-tests.txt");
        // Bound to the fixture's PORT so that get reaches this server; this class never starts
        // ServerFixture itself.
        Server server = new Server(new InetSocketAddress("127.0.0.1", PORT));
        server.setHandler(context);
        server.start();
    }

    @Test
    public void runsAConfiguredClassAndPrintsItsFailuresAndErrors() throws Exception {
        // %24 is the URL-encoded dollar sign, so testName is the nested class name without its
        // package.
        String out = get("/FunctionalTestServlet?testName=FunctionalTestServletTest%24Probe");
        int errors = out.indexOf("ERRORS");
        assertTrue(out.startsWith("FAILURES") && errors > 0);
        // The failure entry must come before the ERRORS heading and the error entry after it.
        assertTrue(out.indexOf("testFails(" + Probe.class.getName() + "): probe failure") < errors);
        assertTrue(out.indexOf("testErrs(" + Probe.class.getName() + "): probe error") > errors);
        assertFalse(out.contains("testPasses"));

        // With no testName every listed class runs; since the list holds only Probe, the report
        // equals the one above.
        assertEquals(out, get("/FunctionalTestServlet")); // all configured classes

        HttpURLConnection unknown = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT
            + "/FunctionalTestServlet?testName=NoSuchTest").openConnection();
        // An unknown class name must make the servlet answer with status 500.
        assertEquals(500, unknown.getResponseCode());
    }
}
