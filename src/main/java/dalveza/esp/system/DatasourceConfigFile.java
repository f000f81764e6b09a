/*
 * Generates the JBoss datasource descriptor for the application database and writes it over a
 * fixed deploy path. createDatasourceFile first resolves the data folder and asks
 * ConnectionStringFormat for a driver-specific JDBC URL. It then builds a DOM tree with one
 * local-tx-datasource entry and serializes it as UTF-8 with a plain Transformer. The target path
 * is computed once, when the class loads, from the server.home preference.
 */
package dalveza.esp.system;

import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DatasourceConfigFile {
	
	// esp-ds.xml stuff
	public static final String DS_XML_FILE_NAME = "esp-ds.xml";
	/**
	 * Set once in the static block below; if server.home has no value, string concatenation makes
	 * the path start with the text "null".
	 */
	public static final String DS_XML_FILE_PATH;
	
	static {
		DS_XML_FILE_PATH = new PreferencesManager().getDefaultPreference("server.home") + File.separator + "applications" + File.separator 
			+ "jboss" + File.separator + "server" + File.separator + "default" + File.separator + "deploy" + File.separator + DS_XML_FILE_NAME;
	}

	/**
	 * Creates the appropriate datasource file for the given database
	 * @param driverName The JDBC driver class name
	 * @param hostName The name of the server hosting the DB
	 * @param port The port the DB is listening on
	 * @param dbName The name of the DB
	 * @param dbUserName The login ID for the DB
	 * @param dbUserPassword The password for the DB access
     * @param addlDbSettings Additional settings
	 * @param dataPath The local path to the data folder. If <code>null</code>,
	 * the standard default location will be supplied             
	 * @throws ConfigException
	 */
	public static void createDatasourceFile(String driverName, String hostName, String port, String dbName, String dbUserName, String dbUserPassword, String addlDbSettings, String dataPath)		throws ConfigException
	{
		// A caller-supplied dataPath is used as is; only the default location is normalised.
		if (dataPath == null) {
			// No path supplied; use the default location
			try {
				// The canonical path resolves relative segments and links. Backslashes become
				// forward slashes, so a Windows path such as C:\repo\data reaches the connection
				// string as C:/repo/data.
				dataPath = Manifest.getDefaultRepositoryDirectory().getCanonicalPath();                    
				dataPath = dataPath.replace("\\", "/");
			} catch (IOException ioe) {
			    // The IOException from getCanonicalPath is replaced by a ConfigException without
			    // its cause.
			    throw new ConfigException("Unknown error.");
			}
		}                    
		// The URL depends on the driver and may embed dataPath. A null result still produces a
		// connection-url element, but an empty one.
		String connectString = ConnectionStringFormat.getConnectionStringForDriver(driverName, hostName, port, dbName, addlDbSettings, dataPath);
		
		Document doc = null;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new ConfigException();
		}
		// The tree is always datasources > local-tx-datasource > settings. Every later append goes
		// through doc.getFirstChild().getFirstChild(), so nothing may be inserted before these two
		// nodes.
		Element e = doc.createElement("datasources");
        doc.appendChild(e);
        
        // This is the root's first and only child, which is what the repeated
        // getFirstChild().getFirstChild() calls rely on.
        e = doc.createElement("local-tx-datasource");
        doc.getFirstChild().appendChild(e);
        
        Element childElem = doc.createElement("jndi-name");
        childElem.appendChild(doc.createTextNode("jdbc/tx/EspDB"));
        doc.getFirstChild().getFirstChild().appendChild(childElem);
        childElem = doc.createElement("connection-url");
        // A null argument leaves its element present but empty rather than omitting it; the same
        // holds for driver-class, user-name and password.
        if (connectString != null)
        	childElem.appendChild(doc.createTextNode(connectString));
        
        doc.getFirstChild().getFirstChild().appendChild(childElem);
        childElem = doc.createElement("driver-class");
        if (driverName != null)
        	childElem.appendChild(doc.createTextNode(driverName));
        
        doc.getFirstChild().getFirstChild().appendChild(childElem);
        childElem = doc.createElement("user-name");
        if (dbUserName != null)
        	childElem.appendChild(doc.createTextNode(dbUserName));
        
        doc.getFirstChild().getFirstChild().appendChild(childElem);
        childElem = doc.createElement("password");
        if (dbUserPassword != null)
        	childElem.appendChild(doc.createTextNode(dbUserPassword));
        doc.getFirstChild().getFirstChild().appendChild(childElem);
        
        // Pool bounds are fixed at 10 and 50 connections regardless of the arguments.
        childElem = doc.createElement("min-pool-size");
        childElem.appendChild(doc.createTextNode("10"));
        doc.getFirstChild().getFirstChild().appendChild(childElem);
        childElem = doc.createElement("max-pool-size");
        childElem.appendChild(doc.createTextNode("50"));
        doc.getFirstChild().getFirstChild().appendChild(childElem);
        
        // The validation SQL is only known for some drivers. When it is null the
        // check-valid-connection-sql element is left out entirely, unlike the empty elements
        // above.
        String connectValidationString = ConnectionStringFormat.getConnectionValidationStringForDriver(driverName);
        if (connectValidationString != null) {
	        childElem = doc.createElement("check-valid-connection-sql");
	        childElem.appendChild(doc.createTextNode(connectValidationString));
	        doc.getFirstChild().getFirstChild().appendChild(childElem);
        }
        
        try {
        	Source source = new DOMSource(doc);
        	// The file is overwritten if it exists. Any failure while opening, transforming or
        	// writing is wrapped in a ConfigException that keeps the cause.
        	Result result = new StreamResult(new OutputStreamWriter(new FileOutputStream(new File(DS_XML_FILE_PATH)), "UTF-8"));
        	Transformer xformer = TransformerFactory.newInstance().newTransformer();
        	xformer.transform(source, result);
        } catch (Exception ex) {
        	throw new ConfigException("Error creating datasource", ex);
        }
	}
	
	/**
	 * Everything useful is static; the constructor holds no state.
	 */
	public DatasourceConfigFile() {
	}

}
