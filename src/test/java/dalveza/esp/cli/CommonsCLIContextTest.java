/*
 * Checks that CLIConfigurator reads the configuration file named by a system property, and that
 * CommonsCLIContext parses arguments against the options that file defines. Each test sets the
 * property itself, and the property is cleared after every test.
 */
package dalveza.esp.cli;

import static org.junit.Assert.*;

import dalveza.esp.cli.config.CLIConfigurator;

import org.junit.After;
import org.junit.Test;

/** The admin command line's option parsing with the options its configuration file names. */
public class CommonsCLIContextTest {

    @After
    public void clearConfigFile() {
        // Clearing the property keeps one test's configuration path from reaching the next test or
        // other classes in the same JVM.
        System.clearProperty(CLIConfigurator.CONFIG_FILE_PROPERTY);
    }

    @Test
    public void parsesACommandLineWithTheConfiguredOptions() {
        System.setProperty(CLIConfigurator.CONFIG_FILE_PROPERTY, "/dalveza/esp/cli/config/test-cli-config.xml");
        assertEquals("0.11", CLIConfigurator.getCLIConfiguration().getVersion());
        assertEquals("Dalveza CLI test cofiguration", CLIConfigurator.getCLIConfiguration().getToolName());

        // The assertions below expect two forms to be accepted: an uppercase single-dash option
        // followed by the value true, and a double-dash long option with no value.
        CommonsCLIContext context = new CommonsCLIContext(new String[] {"-VERBOSE", "true", "--force", "-user", "Bob"});
        assertTrue(context.verbose());
        assertTrue(context.force());
        assertTrue(context.containsOption("user"));
        assertEquals("Bob", context.get("user"));
        assertFalse(context.containsOption("quiet"));

        // An option left off the command line reads as false.
        assertFalse(new CommonsCLIContext(new String[] {"-user", "Bob"}).force());
    }

    @Test
    public void aMissingConfigurationIsRefused() {
        System.setProperty(CLIConfigurator.CONFIG_FILE_PROPERTY, "/dalveza/esp/cli/config/no-such-config.xml");
        try {
            CLIConfigurator.getCLIConfiguration();
            fail("a missing configuration was read");
        } catch (IllegalStateException expected) {
            // The failure message must name the file that could not be found.
            assertTrue(expected.getMessage().contains("no-such-config.xml"));
        }
    }
}
