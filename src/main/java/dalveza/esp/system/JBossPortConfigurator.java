/*
 * Reads and rewrites port numbers in two JBoss XML configuration documents through the
 * JBossConfigFile helper: Connector elements in server.xml, and mbean attribute elements in
 * jboss-service.xml. Each getter loads a fresh document and picks either the service node or the
 * mbean whose code attribute an XPath selects. It then scans the children for the identifying
 * attribute and parses the port, and when nothing matches it prints to standard error and returns
 * -1. Each setter loads the document, changes the matching element in memory and writes the whole
 * document back, so no state is kept between calls.
 */
package dalveza.esp.system;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * All members are static and share no fields, so the methods can be called in any order, and each
 * call sees what the previous setter wrote.
 */
public class JBossPortConfigurator {

  /**
   * The defaults are kept as strings, whereas the getters return int and the setters take int.
   */
  public static final String DEFAULT_HTTP_PORT = "8080";
  public static final String DEFAULT_HTTPS_PORT = "8443";

  /**
   * @return The HTTP port specified in server.xml
   */
  public static int getHttpPort() throws ConfigException {
    Document doc = JBossConfigFile.getServerConfigFileDocument();
    // -1 is the not-found marker and is returned only when no Connector matches, so callers must
    // test for a negative result instead of expecting an exception.
    int returnPort = -1;
    List<Element> connectors = JBossConfigFile.selectServiceNodeFromServerXmlFile(doc).getChildren("Connector");
    for (Element e : connectors) {
      // Having a redirectPort attribute at all is enough to pick the connector, whatever its value
      // is.
      if (null != e.getAttribute("redirectPort")) { // this is the HTTP port
        String portNumber = e.getAttributeValue("port");
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        // Integer.parseInt throws the unchecked NumberFormatException, not ConfigException, when
        // the port text is not a plain decimal number.
        returnPort = Integer.parseInt(portNumber);
        // Stops at the first match, so the first redirectPort connector in document order wins;
        // the other getters keep scanning and return the last match.
        break;
      }
    }
    // The failure is only reported on standard error; the -1 is still returned to the caller.
    if (returnPort < 0) System.err.println("Internal error parsing server configuration file.");
    return returnPort;
  }

 /**
   * @return The HTTPS port specified in server.xml
   */
  public static int getHttpsPort() throws ConfigException {
    Document doc = JBossConfigFile.getServerConfigFileDocument();
    int returnPort = -1;
    List<Element> connectors = JBossConfigFile.selectServiceNodeFromServerXmlFile(doc).getChildren("Connector");
    for (Element e : connectors) {
      // With no break, the last sslProtocol connector in document order supplies the port:
      // connectors with ports 8443 and then 9443 yield 9443.
      if (null != e.getAttribute("sslProtocol")) { // this is the HTTPS port
        String portNumber = e.getAttributeValue("port");
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        returnPort = Integer.parseInt(portNumber);
      }
    }
    if (returnPort < 0) System.err.println("Internal error parsing server configuration file.");
    return returnPort;
  }

 /**
   * @return The port of the connector with scheme "https" specified in server.xml.
   */
  public static int getRmiSslPort() throws ConfigException {
    Document doc = JBossConfigFile.getServerConfigFileDocument();
    int returnPort = -1;
    List<Element> connectors = JBossConfigFile.selectServiceNodeFromServerXmlFile(doc).getChildren("Connector");
    for (Element e : connectors) {
      // The getAttribute test guards the equals call because getAttributeValue returns null for an
      // absent attribute. The comparison is case-sensitive, so scheme="HTTPS" does not match.
      if (null != e.getAttribute("scheme") && e.getAttributeValue("scheme").equals("https")) { // this is the right port
        String portNumber = e.getAttributeValue("port");
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        returnPort = Integer.parseInt(portNumber);
      }
    }
    if (returnPort < 0) System.err.println("Internal error parsing server configuration file.");
    return returnPort;
  }

  /**
   * @return The jboss web service port specified in jboss-service.xml
   */
  public static int getJbossWebServicePort() throws ConfigException {
    Document doc = JBossConfigFile.getJBossServiceConfigFileDocument();
    int returnPort = -1;
    // The XPath picks the mbean whose code attribute equals the WebService class name. Its
    // attribute children are name/value pairs whose value is the element text, not an XML
    // attribute.
    List<Element> attributes = JBossConfigFile.selectMbeanNodeFromJbossServiceXmlFile(doc, "/server/mbean[@code=\"org.jboss.web.WebService\"]").getChildren("attribute");
    for (Element e : attributes) {
      if (null != e.getAttribute("name") && e.getAttributeValue("name").equals("Port")) {
        // The value is the raw element text, so whitespace around the number in the file makes
        // parseInt throw.
        String portNumber = e.getText();
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        returnPort = Integer.parseInt(portNumber);
      }
    }
    if (returnPort < 0) System.err.println("Internal error parsing server configuration file.");
    return returnPort;
  }

 /**
   * @return The Jnp port specified in jboss-service.xml
   */
  public static int getJnpPort() throws ConfigException {
    Document doc = JBossConfigFile.getJBossServiceConfigFileDocument();
    int returnPort = -1;
    // getJnpPort and getNamingPort both read the NamingService mbean; this one takes the attribute
    // named Port, and getNamingPort takes RmiPort.
    List<Element> attributes = JBossConfigFile.selectMbeanNodeFromJbossServiceXmlFile(doc,"/server/mbean[@code=\"org.jboss.naming.NamingService\"]").getChildren("attribute");
    for (Element e : attributes) {
      if (null != e.getAttribute("name") && e.getAttributeValue("name").equals("Port")) {
        String portNumber = e.getText();
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        returnPort = Integer.parseInt(portNumber);
      }
    }
    if (returnPort < 0) System.err.println("Internal error parsing server configuration file.");
    return returnPort;
  }

 /**
   * @return The RMI port specified in jboss-service.xml
   */
  public static int getNamingPort() throws ConfigException {
    Document doc = JBossConfigFile.getJBossServiceConfigFileDocument();
    int returnPort = -1;
    List<Element> attributes = JBossConfigFile.selectMbeanNodeFromJbossServiceXmlFile(doc,"/server/mbean[@code=\"org.jboss.naming.NamingService\"]").getChildren("attribute");
    for (Element e : attributes) {
      if (null != e.getAttribute("name") && e.getAttributeValue("name").equals("RmiPort")) {
        String portNumber = e.getText();
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        returnPort = Integer.parseInt(portNumber);
      }
    }
    if (returnPort < 0) System.err.println("Internal error parsing server configuration file.");
    return returnPort;
  }

  /**
   * @return The jmx rmi port specified in jboss-service.xml
   */
  public static int getJmxRmiPort() throws ConfigException {
    Document doc = JBossConfigFile.getJBossServiceConfigFileDocument();
    int returnPort = -1;
    // The port comes from the JRMPInvoker mbean's RMIObjectPort attribute.
    List<Element> attributes = JBossConfigFile.selectMbeanNodeFromJbossServiceXmlFile(doc,"/server/mbean[@code=\"org.jboss.invocation.jrmp.server.JRMPInvoker\"]").getChildren("attribute");
    for (Element e : attributes) {
      if (null != e.getAttribute("name") && e.getAttributeValue("name").equals("RMIObjectPort")) {
        String portNumber = e.getText();
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        returnPort = Integer.parseInt(portNumber);
      }
    }
    if (returnPort < 0) System.err.println("Internal error parsing server configuration file.");
    return returnPort;
  }

  /**
   * @return The jmx Pooled port specified in jboss-service.xml
   */
  public static int getJmxPooledPort() throws ConfigException {
    Document doc = JBossConfigFile.getJBossServiceConfigFileDocument();
    int returnPort = -1;
    // The port comes from the PooledInvoker mbean's ServerBindPort attribute.
    List<Element> attributes = JBossConfigFile.selectMbeanNodeFromJbossServiceXmlFile(doc,"/server/mbean[@code=\"org.jboss.invocation.pooled.server.PooledInvoker\"]").getChildren("attribute");
    for (Element e : attributes) {
      if (null != e.getAttribute("name") && e.getAttributeValue("name").equals("ServerBindPort")) {
        String portNumber = e.getText();
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        returnPort = Integer.parseInt(portNumber);
      }
    }
    if (returnPort < 0) System.err.println("Internal error parsing server configuration file.");
    return returnPort;
  }

  /**
   * Modifies the HTTP port in server.xml (JBoss).
   */
  public static void setHttpPort(int port) throws ConfigException {
    // The file is parsed again on every call, so a port written by an earlier setter is kept,
    // provided that write succeeded.
    Document doc = JBossConfigFile.getServerConfigFileDocument();
    Element service = JBossConfigFile.selectServiceNodeFromServerXmlFile(doc);
    List<Element> connectors = service.getChildren("Connector");
    for (Element e : connectors) {
      if (null != e.getAttribute("redirectPort")) { // this is the HTTP port
        String portNumber = e.getAttributeValue("port");
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        // The int is written as given, including 0 or negative values, because this method does no
        // range check.
        e.setAttribute("port", Integer.toString(port));
        // Only the first redirectPort connector changes, which is the same one getHttpPort reads.
        break;
      }
    }
    // The document is written back even when no connector matched, in which case no port changes.
    JBossConfigFile.writeServerConfigFileXML(doc);
  }

  /**
   * Modifies the HTTPS port in server.xml (JBoss).
   */
  public static void setHttpsPort(int port) throws ConfigException {
    Document doc = JBossConfigFile.getServerConfigFileDocument();
    Element service = JBossConfigFile.selectServiceNodeFromServerXmlFile(doc);
    List<Element> connectors = service.getChildren("Connector");
    for (Element e : connectors) {
      // This loop does not break, so every connector with an sslProtocol attribute gets the new
      // port.
      if (null != e.getAttribute("sslProtocol")) { // this is the HTTPS port
        String portNumber = e.getAttributeValue("port");
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        e.setAttribute("port", Integer.toString(port));
      }
      // This test is separate from the one above, so each HTTP connector's redirectPort also moves
      // to the new HTTPS port. For example, setHttpsPort(9443) sets the SSL connector's port and
      // an HTTP connector's redirectPort="8443" both to "9443", and a connector that has both
      // attributes gets both changes.
      if (null != e.getAttribute("redirectPort")) {  // this is the HTTP port, which needs to direct to HTTPS
        String redirectPortNumber = e.getAttributeValue("redirectPort");
        if (null == redirectPortNumber) throw new ConfigException("Internal error. Port was null in config file.");
        e.setAttribute("redirectPort", Integer.toString(port));
      }
    }
    JBossConfigFile.writeServerConfigFileXML(doc);
  }

  /**
   * Modifies the port of the connector with scheme "https" in server.xml (JBoss).
   */
  public static void setRmiSslPort(int port) throws ConfigException {
    Document doc = JBossConfigFile.getServerConfigFileDocument();
    Element service = JBossConfigFile.selectServiceNodeFromServerXmlFile(doc);
    List<Element> connectors = service.getChildren("Connector");
    for (Element e : connectors) {
      // Uses the same case-sensitive match as getRmiSslPort, but this method changes the first
      // https connector, while the getter reads the last one.
      if (null != e.getAttribute("scheme") && e.getAttributeValue("scheme").equals("https")) { // this is the RMI SSL port
        String portNumber = e.getAttributeValue("port");
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        e.setAttribute("port", Integer.toString(port));
        break;
      }
    }
    JBossConfigFile.writeServerConfigFileXML(doc);
  }

  /**
   * Modifies the jboss web service port in jboss-service.xml
   */
  public static void setJbossWebServicePort(int port) throws ConfigException {
    Document doc = JBossConfigFile.getJBossServiceConfigFileDocument();
    List<Element> attributes = JBossConfigFile.selectMbeanNodeFromJbossServiceXmlFile(doc,"/server/mbean[@code=\"org.jboss.web.WebService\"]").getChildren("attribute");
    for (Element e : attributes) {
      if (null != e.getAttribute("name") && e.getAttributeValue("name").equals("Port")) {
        String portNumber = e.getText();
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        // setText replaces the element's whole content with the decimal form of the new port.
        e.setText(Integer.toString(port));
        break;
      }
    }
    // Saves through the jboss-service.xml writer, not the server.xml writer that the connector
    // setters use.
    JBossConfigFile.writeJBossServiceConfigFileXML(doc);
  }

  /**
   * Modifies the jnp port in jboss-service.xml
   */
  public static void setJnpPort(int port) throws ConfigException {
    Document doc = JBossConfigFile.getJBossServiceConfigFileDocument();
    List<Element> attributes = JBossConfigFile.selectMbeanNodeFromJbossServiceXmlFile(doc,"/server/mbean[@code=\"org.jboss.naming.NamingService\"]").getChildren("attribute");
    for (Element e : attributes) {
      if (null != e.getAttribute("name") && e.getAttributeValue("name").equals("Port")) {
        String portNumber = e.getText();
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        // Only the Port attribute changes; RmiPort in the same mbean is left to setNamingPort.
        e.setText(Integer.toString(port));
        break;
      }
    }
    JBossConfigFile.writeJBossServiceConfigFileXML(doc);
  }

 /**
   * Modifies the RMI port in jboss-service.xml
   */
  public static void setNamingPort(int port) throws ConfigException {
    // Edits the same NamingService mbean as setJnpPort, but each method loads and saves the file
    // on its own.
    Document doc = JBossConfigFile.getJBossServiceConfigFileDocument();
    List<Element> attributes = JBossConfigFile.selectMbeanNodeFromJbossServiceXmlFile(doc,"/server/mbean[@code=\"org.jboss.naming.NamingService\"]").getChildren("attribute");
    for (Element e : attributes) {
      if (null != e.getAttribute("name") && e.getAttributeValue("name").equals("RmiPort")) {
        String portNumber = e.getText();
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        e.setText(Integer.toString(port));
        break;
      }
    }
    JBossConfigFile.writeJBossServiceConfigFileXML(doc);
  }

  /**
   * Modifies the jmx rmi port in jboss-service.xml
   */
  public static void setJmxRmiPort(int port) throws ConfigException {
    Document doc = JBossConfigFile.getJBossServiceConfigFileDocument();
    List<Element> attributes = JBossConfigFile.selectMbeanNodeFromJbossServiceXmlFile(doc,"/server/mbean[@code=\"org.jboss.invocation.jrmp.server.JRMPInvoker\"]").getChildren("attribute");
    for (Element e : attributes) {
      if (null != e.getAttribute("name") && e.getAttributeValue("name").equals("RMIObjectPort")) {
        String portNumber = e.getText();
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        // Only the first RMIObjectPort attribute of the JRMPInvoker mbean is rewritten.
        e.setText(Integer.toString(port));
        break;
      }
    }
    JBossConfigFile.writeJBossServiceConfigFileXML(doc);
  }

 /**
   * Modifies the jmx Pooled port in jboss-service.xml
   */
  public static void setJmxPooledPort(int port) throws ConfigException {
    Document doc = JBossConfigFile.getJBossServiceConfigFileDocument();
    List<Element> attributes = JBossConfigFile.selectMbeanNodeFromJbossServiceXmlFile(doc,"/server/mbean[@code=\"org.jboss.invocation.pooled.server.PooledInvoker\"]").getChildren("attribute");
    for (Element e : attributes) {
      if (null != e.getAttribute("name") && e.getAttributeValue("name").equals("ServerBindPort")) {
        String portNumber = e.getText();
        if (null == portNumber) throw new ConfigException("Internal error. Port was null in config file.");
        // Only the first ServerBindPort attribute of the PooledInvoker mbean is rewritten.
        e.setText(Integer.toString(port));
        break;
      }
    }
    JBossConfigFile.writeJBossServiceConfigFileXML(doc);
  }


}
