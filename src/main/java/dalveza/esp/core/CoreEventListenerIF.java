package dalveza.esp.core;

import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;

/**
 * Implemented by the product to be told of core events. The instance is looked up
 * through ProductImplLookup (CORE_EVENT_LISTENER).
 */
public interface CoreEventListenerIF {

    /**
     * Called when a login session ends, by logout or forced logout, after the
     * session was deleted and within the same transaction.
     *
     * @param loginSession the login session that ends
     * @param creds the credentials of the caller ending it
     * @throws EspException if the product fails to handle the event; the logout fails
     */
    void loginSessionEnding(LoginSession loginSession, Credentials creds) throws EspException;
}
