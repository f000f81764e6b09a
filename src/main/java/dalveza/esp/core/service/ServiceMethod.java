/*
 * Wraps one service call in a fixed sequence: a standby-mode access check, a license time-bomb
 * check, and then the subclass's doIt, which is retried when a ConcurrencyException is found.
 * Subclasses pass the credentials, an input object and a log label to the constructor and
 * implement doIt, and callers run them through invokeServiceMethod. Failures other than
 * concurrency ones are logged and turned into a SOAPFaultException by createSOAPFault, while a
 * SOAPException raised while building that fault becomes an EspException. Per-thread log details
 * held by LogDecorator are cleared on every exit path.
 */
package dalveza.esp.core.service;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.LogDecorator;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.DetailedException;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.exception.SuppressThrowableIF;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.ProductImplLookup;

import java.io.IOException;
import java.util.Iterator;
import java.util.Random;

import javax.xml.soap.Detail;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Node;

/**
 * Base class for service methods.  Automates the logic for
 * setting up a service method.
 */

public abstract class ServiceMethod<T,R> {

    /**
     * With the loop test numRetries <= MAX_NUM_RETRIES, doIt runs at most four times: one first
     * attempt and three retries.
     */
    private static final int MAX_NUM_RETRIES = 3;
    private static final String RETRYING_MSG = "Deadlock detected, retrying...";
    private static final String RETRY_SUCCESSFUL_MSG = "Deadlock retry successful";
    private static final String GIVING_UP_MSG = "Retried 3 times, giving up";

    protected String msg;
    protected Credentials creds;
    protected T inputObject;

    public ServiceMethod(Credentials creds, T inputObject, String msg) {
        this.inputObject = inputObject;
        this.creds = creds;
        this.msg = msg;
    }

    /**
     * Each retry calls this again from the start with the same creds and inputObject; a
     * ConcurrencyException anywhere in the thrown exception's cause chain triggers a retry, and
     * any other exception becomes a SOAP fault.
     */
    protected abstract R doIt() throws Exception;

    public final String getMsg() {
        return(msg);
    }

    public final Credentials getCreds() {
        return(creds);
    }

    public R invokeServiceMethod() throws EspException {
        try {
            String serverState = null;

            // An IOException leaves serverState null, which skips the standby check and lets every
            // caller through.
            try {
                serverState = StateManager.getInstance().getServerAccessState();
            } catch (IOException e) {
                ;
            }

            if (serverState != null && serverState.equals(State.Standby.toString())) {
                // only allow admin to access server
                try {
                    // createSOAPFault always throws; its SOAPFaultException is unchecked and
                    // propagates straight out of invokeServiceMethod, and only a SOAPException
                    // from building the fault is caught here.
                    if (!isAdmin()) {
                        createSOAPFault(new InsufficientPrivilegesException("server in standby mode - must be administrator to use"));
                    }
                } catch (SOAPException se) {
                    throw new EspException(se.getMessage());
                }
            }

            // Runs before any doIt attempt, so an expired demo license stops every call, including
            // an administrator's, with a SerialNumberException.
            doCheckDemoMode();

            CoreServiceLog.debug(getMsg());
            R ret = null;

            boolean retry = false;
            int numRetries = 0;

            do {
                if (true == retry) {
                    // The pause before each retry is 500 to 1499 ms, because nextInt(1000) yields
                    // 0 to 999; on the first retry the log reads "Retry #1".
                    Random rand = new Random(System.currentTimeMillis());

                    try {
                        int pauseMilliSecs = rand.nextInt(1000) + 500;
                        CoreServiceLog.debug("Retry #" + numRetries + ", pausing " + pauseMilliSecs + "ms");
                        Thread.sleep(pauseMilliSecs);
                    } catch (InterruptedException e) {
                    }
                }

                retry = false;

                if (CoreServiceLog.isMessageLoggingEnabled()) {
                    if (null == inputObject) {
                        CoreServiceLog.logClientMessage(this.getMsg(), "(none)");
                    }
                    else {
                        CoreServiceLog.logClientMessage(this.getMsg(), inputObject.toString());
                    }
                }

                try {
                    ret = doIt();

                    if (numRetries >= 1) {
                        CoreServiceLog.info(RETRY_SUCCESSFUL_MSG);
                    }
                } catch (ConcurrencyException e) {
                    CoreServiceLog.info(RETRYING_MSG);
                    retry = true;
                } catch (Exception e) {
                    // walk the nested cause chain for embedded Concurrency Exceptions
                    Throwable t = e;

                    while (null != t) {

                        // Compares class names, so only the exact ConcurrencyException class
                        // matches here and not a subclass, whereas the catch clause above also
                        // catches subclasses thrown directly.
                        if (t.getClass().toString().equals(ConcurrencyException.class.toString())) {
                            retry = true;
                            break;
                        }

                        t = t.getCause();
                    }

                    if (true == retry) {
                        CoreServiceLog.info(RETRYING_MSG);
                    }
                    else {
                        //
                        // suppress exceptions when not in debug mode
                        //

                        if (e instanceof SuppressThrowableIF) {
                            ((SuppressThrowableIF) e).suppressThrowable(!CoreServiceLog.isDebugEnabled());
                        }

                        CoreServiceLog.error(getMsg(), e);

                        try {
                            // This throws in every case, so a non-concurrency failure leaves the
                            // loop at once and ret is never returned.
                            createSOAPFault(e);
                        }
                        catch (SOAPException se) {
                            throw new EspException(se.getMessage());
                        }
                    }
                }

                // Trace: if every attempt fails with a concurrency error, numRetries becomes 1, 2
                // and 3, each still <= 3, so the loop repeats; after the fourth failed attempt it
                // becomes 4 and the loop exits with retry still true.
                numRetries++;
            } while ((true == retry) && (numRetries <= MAX_NUM_RETRIES));

            if (retry) {
                CoreServiceLog.error(GIVING_UP_MSG);
                throw new EspException(new ConcurrencyException(GIVING_UP_MSG));
            }

            return ret;
        } finally {
            // make sure we're not putting the log details into the LogDecorator for another thread running on this Tomcat thread
            LogDecorator.getInstance().clearDetailsForThread();
        }
    }

    /**
     * Reads the user name from the credentials and compares it to "administrator" ignoring case; a
     * missing (null) name gives false.
     */
    private boolean isAdmin() {
        String name = creds.getValueForKey("credentials.esp.user.name");

        return ("administrator".equalsIgnoreCase(name));
    }

    /**
     * Does nothing when no license manager is found or the main product has not time-bombed;
     * otherwise it calls reapAllSeats in one transaction and then throws in every case, so a
     * time-bombed server never reaches doIt.
     */
    protected void doCheckDemoMode() throws SerialNumberException {
        LicenseManagerIF licenseMgr = ProductImplLookup.getLicenseManagerIF();

        if (licenseMgr != null) {
            if (licenseMgr.hasTimeBombed(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT)) {
                // dang - we're hosed, bail

                boolean success = false;

                try {
                    // release all the current license seats
                    PersistorIF persistor = PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);

                    persistor.getTransactionIF().beginTransaction();

                    success = false;

                    // success is set only after reapAllSeats returns, so the finally block commits
                    // on success and rolls back on any exception, unchecked ones included.
                    try {
                        persistor.getUtilsIF().reapAllSeats(creds);
                        success = true;
                    } finally {
                        if (success) {
                            persistor.getTransactionIF().commitTransaction();
                        }
                        else {
                            persistor.getTransactionIF().rollbackTransaction();
                        }
                    }
                } catch (PersistenceException e) {
                    throw new SerialNumberException("Problem expiring all licenses", e);
                }

                throw new SerialNumberException("Demo has timed out.");
            }
        }
    }

    /**
     * Builds the fault string from the exception's class name minus its package, followed by its
     * message; for example, an InsufficientPrivilegesException from dalveza.esp.exception with
     * message "x" gives "fault.InsufficientPrivilegesException: x".
     */
    private void createSOAPFault(Exception e) throws SOAPException, SOAPFaultException {
        SOAPFactory factory = SOAPFactory.newInstance();
        SOAPFault sf = factory.createFault();

        String faultstring = null;
        String faultactor = null;
        Detail faultdetail = sf.addDetail();


        String fullClassName = e.getClass().getName();
        String pathName = e.getClass().getPackage().getName();
        String name = fullClassName.substring(pathName.length() + 1);

        StringBuffer sb = new StringBuffer();
        sb.append("fault.");
        sb.append(name);
        sb.append(": ");
        sb.append(e.getMessage());



        faultstring = sb.toString();

        if (e instanceof DetailedException) {
            Detail detail = ((DetailedException) e).getDetail();
            if (detail != null) {
                Iterator<?> entries = detail.getDetailEntries();
                while (entries.hasNext())
                    faultdetail.appendChild(faultdetail.getOwnerDocument().importNode((Node) entries.next(), true));
            }
        }

        sf.setFaultActor(faultactor);
        sf.setFaultString(faultstring);


        throw new SOAPFaultException(sf);
    }

}
