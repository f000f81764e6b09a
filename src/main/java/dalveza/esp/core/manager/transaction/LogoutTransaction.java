package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.CoreEventListenerIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.util.ProductImplLookup;

/**
 * This class does logout by login session
 * 
 *
 */
public class LogoutTransaction extends EspTransaction {

    /**
     * Constructor
     * @param persistor the persistor
     * @param creds the credentials
     * @throws PersistenceException if an error occurs
     */
    public LogoutTransaction(PersistorIF persistor,
                             Credentials creds
    ) throws PersistenceException {
        super(persistor, creds);
    }

    /**
     * Deletes the login session of the credentials.
     * @return the login session that was ended
     * @throws PersistenceException if an error occurs
     */
    public LoginSession doTransaction() throws PersistenceException {
        // The loginID is the one LoginTransaction adds to the credentials for a new session.
        String loginId = creds.getValueForKey("credentials.esp.loginID");
        // Read before the delete so the ended session can still go to the listener and be
        // returned.
        LoginSession loginSession =
            persistor.getCrudIF().readLoginSession(loginId, creds);
        persistor.getCrudIF().deleteLoginSession(loginId, creds);

        // inform the core event listener
        try {
            CoreEventListenerIF cevtListener =
                (CoreEventListenerIF) ProductImplLookup
                    .getInstance(ProductImplLookup.ImplObjectID.CORE_EVENT_LISTENER);
            cevtListener.loginSessionEnding(loginSession, creds);
        } catch (Exception e) {
            e.printStackTrace();
            // Any listener failure, including a failed cast, is rethrown after the session has
            // already been deleted.
            throw new PersistenceException(e);
        }

        return loginSession;
    }
}
