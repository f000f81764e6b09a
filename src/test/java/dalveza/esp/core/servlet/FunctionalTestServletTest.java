package dalveza.esp.core.servlet;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;

import java.net.HttpURLConnection;
import java.net.URL;

import junit.framework.TestCase;

import org.junit.BeforeClass;
import org.junit.Test;

/** FunctionalTestServlet runs the JUnit classes that WEB-INF/functional-tests.txt lists, in the server. */
public class FunctionalTestServletTest {

    /** The class functional-tests.txt lists: one test passes, one fails, one errs. */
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

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
    }

    @Test
    public void runsAConfiguredClassAndPrintsItsFailuresAndErrors() throws Exception {
        String out = get("/FunctionalTestServlet?testName=FunctionalTestServletTest%24Probe");
        int errors = out.indexOf("ERRORS");
        assertTrue(out.startsWith("FAILURES") && errors > 0);
        assertTrue(out.indexOf("testFails(" + Probe.class.getName() + "): probe failure") < errors);
        assertTrue(out.indexOf("testErrs(" + Probe.class.getName() + "): probe error") > errors);
        assertFalse(out.contains("testPasses"));

        assertEquals(out, get("/FunctionalTestServlet")); // all configured classes

        HttpURLConnection unknown = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT
            + "/FunctionalTestServlet?testName=NoSuchTest").openConnection();
        assertEquals(500, unknown.getResponseCode());
    }
}
