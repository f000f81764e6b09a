// Stand-in for starting JBoss: binds the naming and EJB stand-ins and serves the web application in Jetty.
package standin;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.EspPreferenceKeys;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.naming.Context;

import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the server as JBoss did: the JNDI and PortableRemoteObject stand-ins, then Jetty
 * serving src/main/webapp (servlets, filter and the JAX-WS endpoints of WEB-INF/web.xml) on
 * the HTTP port, 8080 or the system property http.port. Stopping Jetty destroys the servlets.
 */
public class Server
{
    private static org.eclipse.jetty.server.Server jetty;

    public static void main(String[] args) throws Exception
    {
        start(Integer.getInteger("http.port", 8080));
        jetty.join();
    }

    public static synchronized void start(int port) throws Exception
    {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NamingContextFactory.class.getName());
        System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", NarrowDelegate.class.getName());
        // StateManager polls http://127.0.0.1:<port>/CoreServiceLifecycleServlet
        PreferencesManager prefs = new PreferencesManager();
        prefs.addDefaultPreference(EspPreferenceKeys.currentJbossHttpPort, Integer.toString(port));
        writeServerXml(prefs, port);

        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        webapp.setThrowUnavailableOnStartupException(true);
        jetty = new org.eclipse.jetty.server.Server(port);
        jetty.setHandler(webapp);
        jetty.setStopAtShutdown(true);
        try {
            jetty.start();
        }
        catch (Exception e) {
            stop();
            throw e;
        }
    }

    /**
     * Writes the web connector of JBoss's server.xml under jboss.home (by default the JBoss home
     * below server.home): once the lifecycle servlet has cleared jboss.http.port.current,
     * StateManager, SystemManager and BonjourManager read the HTTP port from it.
     */
    private static void writeServerXml(PreferencesManager prefs, int port) throws IOException
    {
        String jbossHome = prefs.getDefaultPreference(EspPreferenceKeys.jbossHome);
        if (jbossHome == null) {
            jbossHome = Manifest.getJbossHome().getPath();
            prefs.addDefaultPreference(EspPreferenceKeys.jbossHome, jbossHome);
        }
        File file = new File(jbossHome, "server/default/deploy/jbossweb-tomcat55.sar/server.xml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "<Server><Service name=\"jboss.web\"><Connector port=\"" + port
            + "\" redirectPort=\"8443\" maxHttpHeaderSize=\"8192\"/></Service></Server>\n");
    }

    public static synchronized void stop() throws Exception
    {
        jetty.stop();
        jetty = null;
    }
}
