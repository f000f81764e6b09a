package dalveza.esp.state;

import dalveza.esp.preferences.EspPreferenceKeys;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Tracks the server's run state, transitional state and access (standby) state.
 */
public class StateManager
{
    public static final String STATE_UNKNOWN = "unknown";
    /**
     * Created at class load, so the application home is read from the preferences once; later
     * changes to it are not seen.
     */
    protected static StateManager instance = new StateManager();

    File standbyStateFile;
    File normalStateFile;

    String lastTrackedState;

    public static StateManager getInstance()
    {
        return instance;
    }

    protected StateManager()
    {
        PreferencesManager prefs = new PreferencesManager();
        String appHome = prefs.getDefaultPreference(EspPreferenceKeys.applicationHomePreferenceKey);

        // A null application home yields files relative to the working directory. The standby
        // file's existence alone marks standby mode.
        standbyStateFile = new File(appHome, ".standby_state");
        normalStateFile = new File(appHome, ".normal_state");
    }

    /**
     * Returns the current state of the starter. Do not use this to return the state of the server. ONLY USE THIS TO RETURN THE STATE OF THE
     * STARTER. This method will return one of the following: Starting, Started, Stopping, Stopped, Standby or unknown. This method will always
     * return the state of the server based on the server http call, unless of course your are concurrently in the transitional states of
     * 'starting' or 'stopping' which may be reported while the HTTP call to the server is returning 'stopped'.
     * 
     * @return java.lang.String.
     */
    public String getServerState()
    {
        // While a transitional state is stored it wins over the server's answer, e.g. server
        // "stopped" with "starting" stored returns "starting".
        String currentState = STATE_UNKNOWN;

        // We need to query state from the server.
        String serverState = getStateFromServer();

        // We need to query the transitional state.
        String transitionalState = getServerTranitionalState();

        // This means we are not in a transitional state. Best not to mess with the current state.
        if(transitionalState == null)
            currentState = serverState;
        else
        {
            // Only a stopped server ends a "stopping" transition here; a "starting" entry is never
            // cleared by this method, and this call still returns the transitional value.
            if(State.Stopped.toString().equals(serverState))
            {
                if("stopping".equals(transitionalState))
                {
                    // We are no longer in transition.
                    setServerTransitionalState(null);
                }
            }
            currentState = transitionalState;
        }

        return currentState;
    }

    /**
     * Queries the state straight from the server's lifecycle servlet. Returns 'stopped' if the server can't be reached and 'unknown' if the
     * port can't be determined.
     * 
     * @return java.lang.String.
     */
    public String getStateFromServer()
    {
        String returnState = STATE_UNKNOWN;
        String port = null;

        try
        {
            port = getHttpPort();
            // Any failure finding the port, including a null port, gives "unknown" without
            // contacting the server.
            if(null == port)
                return STATE_UNKNOWN;
        }
        catch(Exception e)
        {
            return STATE_UNKNOWN;
        }

        try
        {
            // Only the loopback address is queried, on the port from the preferences or from
            // server.xml.
            URL espUrl = new URL("http", "127.0.0.1", Integer.parseInt(port), "/CoreServiceLifecycleServlet");
            StringBuffer serverResponceBuf = new StringBuffer(1000);
            byte buf[] = new byte[1000];
            int bytesRead;

            InputStream in = espUrl.openStream();

            // read returns -1 at end of stream; zero-byte reads are skipped. Bytes are decoded
            // with the platform default charset.
            while ((bytesRead = in.read(buf)) >= 0)
            {
                if(bytesRead > 0)
                {
                    // convert the bytes to a string
                    String tStr = new String(buf, 0, bytesRead);
                    serverResponceBuf.append(tStr);
                }
            }

            in.close();

            String fromServer = serverResponceBuf.toString();

            // The state sits between the first "[[" and the first "]]", e.g. "<p>[[started]]</p>"
            // gives "started"; without both markers in that order "unknown" is kept.
            int beginPos = fromServer.indexOf("[[");
            int endPos = fromServer.indexOf("]]");

            if((beginPos > -1) && (endPos > -1) && (beginPos < endPos))
                returnState = fromServer.substring(beginPos + 2, endPos);
        }
        catch(MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch(IOException ioe)
        {
            // Any I/O error, such as a refused connection, is taken to mean the server is stopped.
            returnState = State.Stopped.toString();
        }

        return returnState;
    }

    /**
     * Returns the state of the server if it is in auto or standby mode. Nothing special about this method. Basically just returns a file state.
     * 
     * @return java.lang.String.
     * @throws IOException
     */
    public String getServerAccessState() throws IOException
    {
        String currentState = STATE_UNKNOWN;

        // Standby when the marker file exists, otherwise null, meaning auto mode; this never
        // returns "unknown".
        if(standbyStateFile.exists())
            currentState = State.Standby.toString();
        else
            currentState = null;

        return currentState;
    }

    /**
     * Sets the access state of the server. This is pretty simplistic. Basically this action will just set a file in the
     * application home telling the graphical interface what state mode we are currently in as far as user interaction. Provide null to get
     * in auto state.
     * 
     * @param state - State set to Standby, or null
     */
    public void setServerAccessState(State state)
    {
        // Switching modes renames one marker file to the other, so normally at most one of them
        // exists.
        if(state == null)
        {
            // Move normal state file.
            if(standbyStateFile.exists())
                standbyStateFile.renameTo(normalStateFile);
        }
        else
        {
            // Move standby state file.
            if(normalStateFile.exists())
                normalStateFile.renameTo(standbyStateFile);
            else
            {
                try
                {
                    // When neither file exists a one-byte file is created; only its existence
                    // matters.
                    FileOutputStream fos = new FileOutputStream(standbyStateFile);
                    fos.write(0);
                    fos.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the state of the server that is in transition from start to stop, or stop to start.
     * 
     * @return java.lang.String.
     */
    public String getServerTranitionalState()
    {
        String currentState = STATE_UNKNOWN;

        PreferencesManager prefs = new PreferencesManager();
        currentState = prefs.getDefaultPreference(EspPreferenceKeys.serverTransitionalStatePreferenceKey);

        return currentState;
    }

    /**
     * Stores the transitional state of the server in the preferences. Provide null to clear it.
     * 
     * @param state - the transitional State, or null
     */
    public void setServerTransitionalState(State state)
    {
        PreferencesManager prefs = new PreferencesManager();
        // Clearing removes the key, so getServerTranitionalState returns null rather than an empty
        // string.
        if(state == null)
            prefs.removeDefaultPreference(EspPreferenceKeys.serverTransitionalStatePreferenceKey);
        else
            prefs.addDefaultPreference(EspPreferenceKeys.serverTransitionalStatePreferenceKey, state.toString());
    }

    /**
     * @return the lastTrackedState
     */
    public String getLastTrackedState()
    {
        return lastTrackedState;
    }

    /**
     * @param lastTrackedState the lastTrackedState to set
     */
    public void setLastTrackedState(String lastTrackedState)
    {
        this.lastTrackedState = lastTrackedState;
    }

    /**
     * Returns the current http port preference if set, otherwise the http port defined in the server.xml file for TomCat.
     * 
     * @throws Exception
     */
    private static String getHttpPort() throws Exception
    {
        PreferencesManager prefs = new PreferencesManager();
        // A non-empty preference overrides server.xml; an empty string counts as unset.
        String transitionalPort = prefs.getDefaultPreference(EspPreferenceKeys.currentJbossHttpPort);

        // We need a transitional port.
        if(null != transitionalPort && !"".equals(transitionalPort))
            return transitionalPort;

        String portNumber = null;

        FileInputStream fis = new FileInputStream(getConfFilePath());

        SAXBuilder builder = new SAXBuilder();
        // Don't resolve external entities or DTDs from the config file
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = builder.build(fis);
        fis.close();

        List<Element> mbeans = null;
        try
        {
            // Exactly one jboss.web Service must match; zero or several matches throw.
            XPath xpath = XPath.newInstance("/Server/Service[@name=\"jboss.web\"]");

            mbeans = xpath.selectNodes(doc);
        }
        catch(JDOMException je)
        {
            je.printStackTrace();
        }

        if(mbeans != null && mbeans.size() == 1)
        {
            Element mbean = mbeans.get(0);

            List<Element> connectors = mbean.getChildren("Connector");

            Iterator<Element> i = connectors.listIterator();
            while (i.hasNext())
            {
                Element e = i.next();

                // Only the first Connector carrying maxHttpHeaderSize supplies the port; if none
                // has it, null is returned and the caller reports "unknown".
                if(null == e.getAttribute("maxHttpHeaderSize"))
                    continue;

                portNumber = e.getAttributeValue("port");
                if(null == portNumber)
                    throw new Exception("No port found");

                // Ensure it's a valid integer
                try
                {
                    // Parsed only to validate it; the port is still returned as the original
                    // string.
                    Integer.parseInt(portNumber);
                }
                catch(NumberFormatException ex)
                {
                    throw new Exception(ex);
                }
                break;
            }
        }
        else
            throw new Exception("Error parsing jboss configuration file.");

        return portNumber;
    }

    /**
     * Returns the path to TomCat's conf file.
     * 
     * @throws Exception
     */
    private static String getConfFilePath() throws Exception
    {
        PreferencesManager prefs = new PreferencesManager();
        String jbossHome = prefs.getDefaultPreference(EspPreferenceKeys.jbossHome);

        if(null == jbossHome)
            throw new Exception("jboss home preference was empty.");

        // e.g. home /opt/jboss gives
        // /opt/jboss/server/default/deploy/jbossweb-tomcat55.sar/server.xml on Unix.
        String path = jbossHome + File.separator + "server" + File.separator + "default" + File.separator + "deploy" + File.separator + "jbossweb-tomcat55.sar" + File.separator + "server.xml";
        return path;
    }
}
