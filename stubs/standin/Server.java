// Stand-in for starting JBoss: binds the naming and EJB stand-ins and serves the web application in Jetty.
package standin;

import dalveza.esp.preferences.EspPreferenceKeys;
import dalveza.esp.preferences.PreferencesManager;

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
        // the lifecycle servlet clears the port when started; JBoss's server.xml then still
        // named it to StateManager, here the preference keeps it
        prefs.addDefaultPreference(EspPreferenceKeys.currentJbossHttpPort, Integer.toString(port));
    }

    public static synchronized void stop() throws Exception
    {
        jetty.stop();
        jetty = null;
    }
}
