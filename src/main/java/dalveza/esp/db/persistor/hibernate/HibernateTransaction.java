/*
 * Template for one unit of work against the database. doTransaction runs doProcessInput on the
 * caller's input, passes the persistor's current session to the subclass's doDatabaseTransaction,
 * runs doPostTransactionProcessing, and returns whatever returnObject holds. Subclasses deliver
 * their result only by assigning returnObject. The database step is timed and logged at debug
 * level when it takes over three seconds.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;

//------------------------------------------------------------------------------
/**
 * A representation of a specific transaction with the underlying DB.
 */
public abstract class HibernateTransaction<I,O> {

	//
	// member vars
	//
	protected O returnObject = null;
	protected Credentials creds;
	LoginSession loginSession;  // may use this when logging info for debug trace
	protected I inputObject;
	boolean validateCredentials;

	//
	// constructors
	//
	public HibernateTransaction(Credentials creds) {
		this(creds, true);
	}

	public HibernateTransaction(Credentials creds, boolean validateCredentials) {
		this.validateCredentials = validateCredentials;
		// With validation on, a null creds throws IllegalArgumentException; with it off, null is
		// stored as is.
		if (this.validateCredentials)
			if (creds == null) {
				throw new IllegalArgumentException();
			}
		this.creds = creds;
	}

	//
	// public methods
	//

	public final O doTransaction(I inputObject) throws PersistenceException {
		// Input is processed before the timer starts and outside the try, so its failures are
		// neither timed nor seen by the HibernateException handler.
		doProcessInput(inputObject);
		Date transactionStartDate = new Date();
		try {
			doDatabaseTransaction(PersistorFactory.getPersistor().getSessionIF().getCurrentSession());
		}
		catch (HibernateException e){
			// The result of the retry check is not used; the original exception is rethrown
			// unchanged.
			dalveza.esp.core.db.persistor.PersistorFactory.getPersistor().getUtilsIF().isRetryableException(e);
			throw e;
		}
		finally {
			// Runs on success or failure: a start at 1000 ms and an end at 4500 ms gives 3500,
			// which is logged, while exactly 3000 is not.
			long txTime = (new Date()).getTime() - transactionStartDate.getTime();
			if (txTime > 3000L)
				logDebug("Time spent in persistence layer: " + txTime + " msecs.");
		}
		// Reached only if the database step did not throw.
		doPostTransactionProcessing();
		return returnObject;
	}

	//
	// protected methods
	//
	protected void doProcessInput(I inputObject) throws PersistenceException {
		// The default just keeps the input; subclasses that override it decide what to store.
		this.inputObject = inputObject;
	}

	protected abstract void doDatabaseTransaction(Session session) throws PersistenceException;

	protected void doPostTransactionProcessing() throws PersistenceException {
		// By default, logs the session factory's statistics summary after each successful
		// transaction.
		PersistorFactory.getPersistor().getSessionIF().getSessionFactory().getStatistics().logSummary();
	}

	@Deprecated
	protected void logUserData() {
		if (!CoreServiceLog.getLog().isDebugEnabled()) {
			return;
		}

		// Builds a debug line from the credentials, adding the client IP from loginSession if set,
		// else from the single login session found for the login ID; a lookup failure or any count
		// other than one leaves the IP out.
		if (creds != null) {
			String loginID = creds.getValueForKey("credentials.esp.loginID");
			String userDescription = "User info: " + creds.toString();
			String clientIPAddress = null;
			if (loginSession != null) {
				clientIPAddress = loginSession.getMachineIP();
			} else if (loginID != null) {
				// lookup the machine IP address if we can get it from the login session
				Set<String> loginIDs = new HashSet<String>();
				loginIDs.add(loginID);
				try {
					Set<LoginSession> logins = PersistorFactory.getPersistor().getCommonQueriesIF().getLoginSessionsForGuids(loginIDs, creds);
					if (logins.size() == 1) {
						clientIPAddress = (logins.iterator().next()).getMachineIP();
					}
				} catch (PersistenceException e) {
					// the IP address is left out of the log message
				}
			}
			if (clientIPAddress != null && clientIPAddress.length() > 0) {
				userDescription += " IP Address: " + clientIPAddress;
			}
			CoreServiceLog.debug(userDescription);
		}
	}


	//
	// logging helpers
	//
	protected void logDebug(String msg) {
		CoreServiceLog.debug(msg);
	}

	protected void logError(String msg) {
		CoreServiceLog.error(msg);
	}

	protected void logInfo(String msg) {
		CoreServiceLog.info(msg);
	}


}
