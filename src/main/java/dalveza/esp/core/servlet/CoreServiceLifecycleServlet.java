/*
 * Drives the server's startup, shutdown and status reporting as a servlet. init records the access
 * state found before startup, marks the server as Starting, and then hands itself to a
 * product-specific initializer looked up through ProductImplLookup, which is expected to call the
 * public start methods and clearTransitionalStartupState. The accessState field carries the
 * pre-startup state from init until clearTransitionalStartupState logs it to the admin history and
 * clears it. GET and POST requests can switch a replicated server between primary and backup, and
 * they answer with the current state in double brackets; destroy marks the server Stopping and
 * shuts the managers down.
 */
package dalveza.esp.core.servlet;

import dalveza.esp.core.manager.BonjourManager;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.properties.PropertiesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.FailoverUtils;
import dalveza.esp.util.ProductImplLookup;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CoreServiceLifecycleServlet extends HttpServlet {

    private static final long serialVersionUID = 3027490026410727679L;

    private static final String STATUS_PARAM_NAME = "status";
    /**
     * The constant names are matched case-insensitively against the status request parameter, so
     * "PRIMARY" and "primary" both select primary.
     */
    private enum Status { primary, backup };

    /**
     * init resolves the implementation through ProductImplLookup and passes this servlet to it, so
     * initProduct can call the public start methods; any exception it throws aborts init as a
     * ServletException.
     */
    public interface CoreServiceInitializerIF {
        // a single product method because only the product itself really knows what it needs to do, Core Services can't anticipate everything
        // therefore, there is no default impl either
        void initProduct(CoreServiceLifecycleServlet lifecycleServlet) throws Exception;
    }

    static {
        // Runs once when the class is loaded, before any instance exists.
        CoreServiceLog.debug("LOADING dalveza.esp.core.servlet.VaultServlet");
    }

    private Thread datastoreManagerThread = null;
    private Thread loginSessionManagerThread = null;

    /**
     * Non-null only between init and clearTransitionalStartupState; doPost declares its own local
     * of the same name and never touches this field.
     */
    private String accessState = null;


    @Override
    public void init() throws ServletException {
        CoreServiceLog.debug("CALLED METHOD dalveza.esp.core.servlet.CoreServiceLifecycleServlet - init()");

        // grab the old access state for later logging to History
        accessState = getServerAccessState();

        if (accessState == null) {
            CoreServiceLog.debug("- accessState is null");
        }
        else {
            CoreServiceLog.debug(" - accessState is " + accessState);
        }

        // set the server's access state to "starting"
        setServerTransitionalState(State.Starting);

        super.init();

        // NOTE: the product is responsible for calling the following methods:
        // - clearTransitionalStartupState()
        // - startChangesManager()
        // - startDatastoreManagerThread()
        // - startQuartzScheduler()
        // - startBonjourManager()

        CoreServiceInitializerIF initializer;

        try {
            initializer = (CoreServiceInitializerIF)ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.CORE_SERVICE_INITIALIZATION);

            // A null result is turned into an exception so that a failed lookup and a missing
            // implementation both reach the same ServletException.
            if (initializer == null) {
                throw new Exception("ProductImplLookup.getInstance() returned null, with no exception thrown");
            }
        } catch (Exception e) {
            throw new ServletException("Could not load product-defined core service initialization class", e);
        }

        try {
            initializer.initProduct(this);
        } catch (Exception e) {
            throw new ServletException("Exception from product-defined core service initialization", e);
        }

        // clearTransitionalStartupState sets the field to null, so a remaining value means it was
        // not called; when no state was read at startup, the field starts null and this warning
        // cannot fire.
        if (accessState != null) {
            CoreServiceLog.warn("product CoreServiceInitializer may not have called clearTransitionalStartupState() - accessState is still non-null (" + accessState + ")");
        }

        try {
            LicenseManagerIF lm = ProductImplLookup.getLicenseManagerIF();

            // Only writes the remaining demo days to the admin log; a SerialNumberException is
            // printed and does not stop startup.
            if (lm.isDemoMode(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT)) {
                int daysRemaining = lm.getDaysRemaining(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
                AdminLog.logDemoMode(daysRemaining);
            }
        }
        catch (SerialNumberException e) {
            e.printStackTrace();
        }
    }

    /**
     * Product implementer must call this after serial number check is done
     */

    public void startChangesManager() {
        CoreServiceLog.debug("Starting ChangesManager...");

        ChangesManager.getInstance().startup();
    }


    /**
     * Product implementer must call this after serial number check is done
     */
    public void startDatastoreManagerThread() {
        datastoreManagerThread = DatastoreManager.getInstance();

        CoreServiceLog.debug("Starting DataStoreManager thread...");

        datastoreManagerThread.start();
    }

    public void startQuartzScheduler() {
        CoreServiceLog.debug("Starting QuartzManager scheduler service...");

        QuartzManager.getInstance().startSchedulerService();
    }

    /**
     * Product implementer must call this after all initialization has succeeded
     */

    public void clearTransitionalStartupState() {
        CoreServiceLog.debug("Clearing transitional server state...");

        // Passing null clears the transitional state and admin-logs Started, unless the state is
        // already null.
        setServerTransitionalState(null);

        clearTransitionalPortsFromPrefereces();

        // record the 'started' state so that when next we log a server state change,
        // we know its a state change and not a restart.
        StateManager.getInstance().setLastTrackedState(State.Started.toString());

        try {
            Collection<Attribute> serverProperties = PropertiesManager.getInstance().getServerProperties();

            if (serverProperties != null) {
                // Logs only the first attribute named version.build; a null collection or an
                // InternalServerException just skips the log line.
                for (Attribute attr : serverProperties) {
                    if (attr.getName().equals("version.build")) {
                        CoreServiceLog.info("build version: " + attr.getValue());
                        break;
                    }
                }
            }
        } catch (InternalServerException e) {
            e.printStackTrace();
        }

        // log the pre-startup access state in the History
        if (accessState != null) {
            AdminLog.logServerStateChange(accessState);
            // Tracking the pre-startup state means the next status request logs a change only if
            // the state it reads differs; for example, a pre-startup Standby that still reads
            // Standby is not logged again.
            StateManager.getInstance().setLastTrackedState(accessState);
            accessState = null;
        }
    }

    /**
     * Product implementer must call this (after Hibernate initialization/serial number check)
     */
    public void startBonjourManager()
    {
        CoreServiceLog.debug("Starting BonjourManager scheduler service...");

        BonjourManager.getInstance().startUp();
    }

    @Override
    public void destroy() {
        CoreServiceLog.debug("CALLED METHOD dalveza.esp.core.servlet.CoreServiceLifecycleServlet - destroy()");

        // set the server's access state to stopping
        setServerTransitionalState(State.Stopping);

        if (loginSessionManagerThread != null) {
            loginSessionManagerThread.interrupt();

            try {
                loginSessionManagerThread.join(10000L);
            } catch (InterruptedException e) {
                ;
            }
        }

        // Waits up to 60 seconds for the datastore thread after interrupting it; join returns once
        // the limit passes even if the thread is still alive, and an InterruptedException is
        // ignored so shutdown continues.
        if (datastoreManagerThread != null) {
            datastoreManagerThread.interrupt();
            try {
                datastoreManagerThread.join(60000L);
            } catch (InterruptedException e) {
                ;
            }
        }

        QuartzManager.getInstance().stopSchedulerService();

        // if this server is replicated, do not shutdown Bonjour
        if (!FailoverUtils.isServerReplicated()) {
            // The QuartzManager scheduler is already stopped at this point, and a failure in
            // BonjourManager.shutDown is only logged, so ChangesManager shutdown and super.destroy
            // still run.
            try {
                BonjourManager.getInstance().shutDown();
            } catch (Exception e) {
                CoreServiceLog.error("Exception caught while trying to shutdown Bonjour. - " + e.getMessage());
            }
        }

        ChangesManager.getInstance().shutdown();

        super.destroy();
    }

    /**
     * GET and POST share one handler, so either method can change the primary or backup role and
     * read the state.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String status = request.getParameter(STATUS_PARAM_NAME);

        if (null != status) {
            // Switches only when the requested role differs from the current one; unknown status
            // values are ignored, and setPrimary and setBackup do nothing on a server that is not
            // replicated.
            if (Status.primary.toString().equalsIgnoreCase(status)) {
                if (!FailoverUtils.isPrimaryServer()) {
                    setPrimary();
                }
            } else if (Status.backup.toString().equalsIgnoreCase(status)) {
                if (FailoverUtils.isPrimaryServer()) {
                    setBackup();
                }
            }
        }

        String accessState = getServerAccessState();
        // A null access state is reported as Started, so a server with no readable access state
        // answers "[[Started]]".
        String displayState = (accessState == null ? State.Started.toString() : accessState);

        // check for server state change and update History
        if (!displayState.equals(StateManager.getInstance().getLastTrackedState())) {
            AdminLog.logServerStateChange(displayState);
            StateManager.getInstance().setLastTrackedState(displayState);
        }

        response.setContentType("text/plain");

        response.getOutputStream().print("[[");

        // A failure while printing the state writes "error" between the brackets instead of
        // letting the exception propagate.
        try {
            response.getOutputStream().print(displayState);
        }
        catch (Exception e) {
            // don't want jboss dying if we can't properly display the state

            response.getOutputStream().print("error");
        }

        response.getOutputStream().print("]]");
    }


    /**
     * Returns the server's access state, or null if it can't be read.
     *
     * @return String the access state
     */

    public String getServerAccessState()
    {
        String currentState = null;

        try
        {
            currentState = StateManager.getInstance().getServerAccessState();
        }
        catch (IOException e)
        {
            // Do nothing
        }

        return currentState;
    }

    /**
     * Sets the server's transitional state; null clears it.
     */
    private void setServerTransitionalState(State state)
    {
        CoreServiceLog.debug("CALLED METHOD dalveza.esp.core.servlet.CoreServiceLifecycleServlet - setServerTransitionalState()");

        // avoid repeated logging of the same state...
        String currentState = StateManager.getInstance().getServerTranitionalState();

        if (currentState == null && state == null) {
            CoreServiceLog.debug("Setting server state to null, but it's already null - no-op.");
            return;
        }
        else if (currentState != null && state != null && currentState.equals(state.toString())) {
            String stateString = state.toString();
            CoreServiceLog.debug("Setting server state to " + stateString + ", but it's already " + stateString + " - no-op.");
            return;
        }

        // Clearing to null is admin-logged as Started, so together with the Starting entry from
        // init the history records both ends of startup; Stopping is stored but not admin-logged.
        if (state == null) {
            CoreServiceLog.debug("Setting server state to null, logging state as started.");
            StateManager.getInstance().setServerTransitionalState(null);
            AdminLog.logServerStateChange(State.Started.toString());
        }
        else {
            String stateString = state.toString();
            CoreServiceLog.debug("Setting server state to " + stateString);
            StateManager.getInstance().setServerTransitionalState(State.getState(state.toString()));

            // only log the 'starting' state
            if (state.equals(State.Starting)) {
                CoreServiceLog.debug("Admin-logging server state");
                AdminLog.logServerStateChange(state.toString());
            }
        }
    }

    /**
     * Removes the two current-port default preferences once startup is complete.
     */
    private void clearTransitionalPortsFromPrefereces() {
        PreferencesManager p = new PreferencesManager();
        p.removeDefaultPreference("jboss.http.port.current");
        p.removeDefaultPreference("jboss.jnp.port.current");
    }

    /**
     * Flips the stored role and starts the QuartzManager scheduler only on a replicated server;
     * setBackup mirrors this by stopping the scheduler.
     */
    private void setPrimary() {
        if (FailoverUtils.isServerReplicated()) {
            CoreServiceLog.info("setting server to primary");
            FailoverUtils.setIsPrimary(true);
            QuartzManager.getInstance().startSchedulerService();
        }
    }

    private void setBackup() {
        if (FailoverUtils.isServerReplicated()) {
            CoreServiceLog.info("setting server to backup");
            FailoverUtils.setIsPrimary(false);
            QuartzManager.getInstance().stopSchedulerService();
        }
    }

}
