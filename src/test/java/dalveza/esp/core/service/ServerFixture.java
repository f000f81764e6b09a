/*
 * Starts the server once per JVM and gives the tests plain helpers for talking to it. start()
 * recreates the test database on the local PostgreSQL, wipes the server home, points the server's
 * default preferences at both and then starts the HTTP server on PORT; it is synchronized and
 * guarded by a flag, so every test class can call it. call() wraps argument XML in a SOAP 1.1
 * envelope, posts it, parses the answer and turns a fault into SoapFault. text() and nodes() read
 * results by XPath, while creds(), attr(), login() and adminCreds() build the argument XML that
 * requests need.
 */
package dalveza.esp.core.service;

import dalveza.esp.preferences.PreferencesManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The server as the start joins it, running in the test's JVM (once for all tests) against a
 * fresh database and server home on the scratch PostgreSQL (scripts/db.sh), and a plain SOAP
 * caller.
 */
public class ServerFixture {

    /**
     * From the test.http.port system property, 8080 when unset; SOAP calls, get and the vault
     * download all use it.
     */
    public static final int PORT = Integer.getInteger("test.http.port", 8080);
    /**
     * Database dropped and recreated on each start; test.db.name gives separate runs separate
     * databases and server homes.
     */
    public static final String DB = System.getProperty("test.db.name", "esp_test");
    public static final String ADMIN_PASSWORD = "administrator";
    /**
     * Group name sent with every set of credentials.
     */
    public static final String ALL_USERS = "esp.default.all-users";

    /**
     * Read and written only under start's class lock.
     */
    private static boolean started;

    /** Starts the server on an empty database the first time it is called. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Connects to the postgres database because a database cannot be dropped by a session
        // connected to it; WITH (FORCE) ends any sessions still on it.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:55432/postgres", "postgres", "");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            s.execute("CREATE DATABASE " + DB);
        }
        // One server home per database name, under target, made absolute.
        File home = new File("target/it-home-" + DB).getAbsoluteFile();
        if (home.exists()) {
            try (Stream<Path> files = Files.walk(home.toPath())) {
                // Reverse order puts children before their parent directories, so each directory
                // is already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        PreferencesManager prefs = new PreferencesManager();
        // Default preferences that point the server at the new database and home; they are set
        // before the server starts.
        String[][] values = {{"db.driver.name", "esp.database.driver.PostgreSQL"}, {"db.host.name", "127.0.0.1"},
            {"db.host.port", "55432"}, {"db.db.name", DB}, {"db.user", "postgres"}, {"db.password", ""},
            {"server.home", home.getPath()}, {"vault.home", new File(home, "data/vault").getPath()},
            {"jboss.home", new File(home, "applications/jboss").getPath()}};
        for (String[] v : values) {
            prefs.addDefaultPreference(v[0], v[1]);
        }
        new File(home, "data/vault").mkdirs();
        standin.Server.start(PORT);
        // Set only after a successful start, so a failed start is tried again by the next call.
        started = true;
    }

    public static String get(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        // Statuses of 400 and above are read from the error stream, so the body is returned
        // instead of an exception being thrown.
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Calls an operation of the "Core" or "Font" service; parts are the XML of its arguments. */
    public static Document call(String service, String operation, String parts) throws Exception {
        // The lowercased service name ends the namespace, so "Core" and "Font" each get their own.
        String ns = "http://vendor.example/service/" + service.toLowerCase();
        String envelope = "<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body><ns:" + operation
            + " xmlns:ns='" + ns + "'>" + parts + "</ns:" + operation + "></S:Body></S:Envelope>";
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/" + service).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // An empty quoted SOAPAction header.
        con.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = con.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        byte[] body;
        // SOAP faults usually come with status 500, so error bodies are read and parsed as well.
        try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
            body = in.readAllBytes();
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        // Fault is matched by local-name() so the envelope's prefix does not matter.
        String fault = text(doc, "//*[local-name()='Fault']/faultstring");
        // Only a non-empty faultstring raises SoapFault.
        if (!fault.isEmpty()) {
            throw new SoapFault(fault);
        }
        return doc;
    }

    /** The text of the first node an XPath selects, or "". */
    public static String text(Document doc, String xpath) throws Exception {
        // XPath string conversion gives the first selected node's text, or "" when nothing
        // matches.
        return (String) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING);
    }

    public static NodeList nodes(Document doc, String xpath) throws Exception {
        // All nodes the XPath selects, used by the tests to count results.
        return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
    }

    /** Credentials as an argument element: pairs of attribute names and values. */
    public static String creds(String element, String... pairs) {
        StringBuilder b = new StringBuilder("<" + element + ">");
        // Pairs must come in even numbers; an odd count makes pairs[i + 1] run past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            b.append(attr(pairs[i], pairs[i + 1]));
        }
        return b.append("</" + element + ">").toString();
    }

    /** An attribute of an entity or credentials argument; a null value is sent as none. */
    public static String attr(String name, String value) {
        // e.g. attr("n", null) gives <attributes><name>n</name></attributes>, while attr("n", "1")
        // adds <value>1</value>.
        return "<attributes><name>" + name + "</name>" + (value == null ? "" : "<value>" + value + "</value>") + "</attributes>";
    }

    /** A JDBC connection to the test database. */
    public static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:55432/" + DB, "postgres", "");
    }

    /** Logs in from this machine and answers the login id. */
    public static String login(String user, String password, String machineUuid) throws Exception {
        // The user, the all-users group and the password go as credentials; arg1 names the client
        // machine by IP and UUID.
        Document d = call("Core", "login", creds("arg0", "credentials.esp.user.name", user,
            "credentials.esp.group.name", ALL_USERS, "credentials.esp.password", password)
            + "<arg1 machineIP='127.0.0.1' machineUUID='" + machineUuid + "'/>");
        // The login id is the text of the return element.
        return text(d, "//return");
    }

    /** The credentials element of a logged-in administrator. */
    public static String adminCreds(String element, String loginId) {
        // Sends the login id in place of a password, so a login must come first.
        return creds(element, "credentials.esp.user.name", "administrator", "credentials.esp.group.name", ALL_USERS,
            "credentials.esp.loginID", loginId);
    }

    /**
     * Unchecked, so tests can catch it around call without declaring it; its message is the fault
     * string.
     */
    public static class SoapFault extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public SoapFault(String message) {
            super(message);
        }
    }
}
