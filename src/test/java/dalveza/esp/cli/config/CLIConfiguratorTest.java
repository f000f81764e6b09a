/*
 * JUnit test case whose tearDown clears the estensis.esp.cli.config-file system property, so the
 * property is unset after each test.
 */
package dalveza.esp.cli.config;

import junit.framework.TestCase;

public class CLIConfiguratorTest extends TestCase {

    private static final String VERSION = "0.11", TOOL_NAME = "Dalveza CLI test cofiguration";
    private static final String TEST_CONFIG_FILE = "/dalveza/esp/cli/config/test-cli-config.xml";
    
    public void setUp() {
    }
    
    public void tearDown() {
        System.clearProperty("estensis.esp.cli.config-file");
    }
    
    public void testConfiguration() {
    }
}
