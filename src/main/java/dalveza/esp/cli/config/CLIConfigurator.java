package dalveza.esp.cli.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The option configuration of the ESP command line tool, read from an XML file:
 *
 * <pre>
 * &lt;cli-config name="tool name" version="1.0"&gt;
 *   &lt;option name="verbose" long-name="verbose" has-arg="true" arg-name="on" required="false"
 *     description="..."/&gt;
 * &lt;/cli-config&gt;
 * </pre>
 *
 * The file is the one the system property estensis.esp.cli.config-file names (a class path
 * resource, else a file), or the resource /dalveza/esp/cli/config/cli-config.xml.
 */
public class CLIConfigurator {

    public static final String CONFIG_FILE_PROPERTY = "estensis.esp.cli.config-file";
    public static final String DEFAULT_CONFIG_FILE = "/dalveza/esp/cli/config/cli-config.xml";

    private String toolName;
    private String version;
    private Options options = new Options();

    /**
     * Reads the configuration the system property names, or the default one.
     * A configuration that cannot be read is an IllegalStateException (its cause a ConfigurationException).
     */
    public static CLIConfigurator getCLIConfiguration() {
        String configFile = System.getProperty(CONFIG_FILE_PROPERTY, DEFAULT_CONFIG_FILE);
        try {
            return new CLIConfigurator(configFile);
        }
        catch (ConfigurationException ce) {
            throw new IllegalStateException(ce.getMessage(), ce);
        }
    }

    public CLIConfigurator(String configFile) throws ConfigurationException {
        Document doc;
        try {
            InputStream in = CLIConfigurator.class.getResourceAsStream(configFile);
            if (null == in) {
                File f = new File(configFile);
                if (!f.canRead()) {
                    throw new ConfigurationException("Cannot read the CLI configuration: " + configFile);
                }
                in = new FileInputStream(f);
            }
            try {
                doc = new SAXBuilder().build(in);
            }
            finally {
                in.close();
            }
        }
        catch (ConfigurationException ce) {
            throw ce;
        }
        catch (Exception e) {
            throw new ConfigurationException("Cannot parse the CLI configuration " + configFile + ": " + e.getMessage());
        }

        Element root = doc.getRootElement();
        toolName = root.getAttributeValue("name");
        version = root.getAttributeValue("version");
        for (Element e : (List<Element>) root.getChildren("option")) {
            String name = e.getAttributeValue("name");
            if (null == name) {
                throw new ConfigurationException("An option has no name in " + configFile);
            }
            Option o = new Option(name, e.getAttributeValue("long-name"),
                    Boolean.parseBoolean(e.getAttributeValue("has-arg")), e.getAttributeValue("description"));
            o.setArgName(e.getAttributeValue("arg-name"));
            o.setRequired(Boolean.parseBoolean(e.getAttributeValue("required")));
            options.addOption(o);
        }
    }

    public String getToolName() {
        return toolName;
    }

    public String getVersion() {
        return version;
    }

    public Options getOptions() {
        return options;
    }
}
