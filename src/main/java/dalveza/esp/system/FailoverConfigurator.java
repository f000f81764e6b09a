/*
 * Writes the failover proxy's data.xml into a config folder relative to the process working
 * directory. configureFailoverProxy takes the built-in template and substitutes the caller's
 * servers, ports, polling interval and bonjourName into it. resetFailoverProxy writes the template
 * back unchanged, restoring the placeholder values.
 */
package dalveza.esp.system;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FailoverConfigurator {

	/**
	 * configureFailoverProxy finds values by exact placeholder text, so any edit here must keep
	 * UTSserver1:8080, UTSserver2:8080, pollingTime="12000", bonjourName="UTSFailoverProxy",
	 * servicePort="8080" and securePort="8443" in step with its search strings.
	 */
	private static final String PROXY_DATA_XML_TEMPLATE =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n"+

		"<!-- \n"+
		"==========================\n"+
		"CONFIGURATION INSTRUCTIONS \n"+
		"==========================\n\n"+

		"This file needs to be configured in order to activate the \n"+
		"FailOver feature with your UTS servers. Please follow the\n"+
		"instructions below to configure this file\n\n"+

		"==========================================================\n"+
		"1) Replace 'UTSserver1' with the hostname or IP address of your primary UTS server.\n\n"+

		"2) Replace 'UTSserver2' with the hostname or IP address of your secondary (backup) UTS server.\n\n"+

		"3) The 'pollingTime' value (given in milliseconds) indicates to the esp-proxy how long to \n"+
		"wait before making sure the servers are still up. Or in the case that a server goes down\n"+
		"how long to wait before checking to see if its back up.  \n\n"+

		"4) The 'bonjourName' value will be used to broadcast the proxy service to UTS Clients so that\n"+
		"these 2 servers can be located with a single bonjour name.\n\n"+

		"5) The 'servicePort' value should be equal to the Tomcat connector port.  This is listed in\n"+
		"the [TOMCAT_INSTALL_DIRECTORY]/conf/server.xml  (8080 is the default port value).\n \n" +

		"6) The 'securePort' value should also be equal to the Tomcat SSL connector port. \n"+
		"This must be uncommented in the server.xml file described above.  The default tomcat SSL port is 443, \n"+
		"it should be changed to 8443 which matches the Universal Type Server's default.\n -->\n\n"+

		"<config>\n" +
		"\t<cluster-server className=\"dalveza.esp.proxy.FailOverCluster\">\n"+
		"                <server domainName=\"UTSserver1:8080\"/>\n"+
		"                <server domainName=\"UTSserver2:8080\"/>\n"+
		"                <rule className=\"net.sf.j2ep.rules.AcceptEverythingRule\"/>\n"+
		"        </cluster-server>\n"+
		"        \n"+
		"        <esp-proxy pollingTime=\"12000\" bonjourName=\"UTSFailoverProxy\" servicePort=\"8080\" securePort=\"8443\"/>\n"+
		"</config>\n";

	public static void configureFailoverProxy(String primaryURL, String backupURL, int servicePort, int securePort, int pollTime, String bonjour) throws ConfigException {
		String configuredDataXML = PROXY_DATA_XML_TEMPLATE;
		// replaceFirst stops at the first match. The instructions comment only mentions the names
		// in quotes, never "UTSserver1:8080" or servicePort="8080", so the matches land on the
		// config elements. The arguments are treated as replacement patterns, so $ or \ in them
		// are special.
		configuredDataXML = configuredDataXML.replaceFirst("UTSserver1:8080", primaryURL);
		configuredDataXML = configuredDataXML.replaceFirst("UTSserver2:8080", backupURL);
		// For example, a pollTime of 5000 turns pollingTime="12000" into pollingTime="5000".
		configuredDataXML = configuredDataXML.replaceFirst("pollingTime=\"12000\"", "pollingTime=\"" + pollTime + "\"");
		configuredDataXML = configuredDataXML.replaceFirst("bonjourName=\"UTSFailoverProxy\"", "bonjourName=\"" + bonjour + "\"");
		configuredDataXML = configuredDataXML.replaceFirst("servicePort=\"8080\"", "servicePort=\"" + servicePort + "\"");
		configuredDataXML = configuredDataXML.replaceFirst("securePort=\"8443\"", "securePort=\"" + securePort + "\"");		

		try {
			// The relative path resolves against the current working directory, and any existing
			// file is replaced. println adds one more newline after the template's own closing
			// newline.
			File resultDataXMLFile = new File("config" + File.separator + "data.xml");
			PrintWriter writer = new PrintWriter (new FileWriter(resultDataXMLFile));
			writer.println(configuredDataXML);
			writer.close();
		} catch (IOException ioe) {
			throw new ConfigException("ERROR: trying to write data.xml file while configuring UTS Failover Proxy. " , ioe);
		}

	}
	
	/**
	 * configureFailoverProxy always starts from the constant, never from the file, so a reset is
	 * not needed before reconfiguring.
	 */
	public static void resetFailoverProxy() throws ConfigException {
		try {
			File dataXMLFile = new File("config" + File.separator + "data.xml");
			PrintWriter writer = new PrintWriter (new FileWriter(dataXMLFile));
			writer.println(PROXY_DATA_XML_TEMPLATE);
			writer.close(); 
		} catch (IOException ioe) {
			throw new ConfigException("ERROR: trying to write data.xml file while configuring UTS Failover Proxy. " , ioe);
		}
	}


}
