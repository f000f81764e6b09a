package dalveza.esp.product;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.CredentialsHandler;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.PasswordUtils;

import javax.security.auth.login.LoginException;
import java.util.UUID;

/**
 * Validates the credentials of the font product's requests.
 * <ul>
 * <li>A login (a password and no loginID) is checked against the user's authIdentity credential.</li>
 * <li>Any other request must name a login session of the user (its loginID).</li>
 * <li>Internal jobs carry the server's cookie attribute and the cookie's mock loginID instead of a login session.</li>
 * </ul>
 * In every case the user must belong to the group named in the credentials.
 */
public class CredentialsValidator implements CredentialsHandler.CredentialsValidationIF {

    /** Name of the cookie attribute that the server's internal jobs add to the administrator credentials. */
    static final String INTERNAL_COOKIE_NAME = "C3E5C2AD-57D2-EA4A-C316-5DDB90323F17";

    /** Value of the cookie attribute, made anew at each start; the jobs also use it as their mock loginID. */
    public static final String INTERNAL_COOKIE_VALUE = UUID.randomUUID().toString().toUpperCase();

    public void verifyCredentials(Credentials creds, PersistorIF persistor)
            throws InvalidCredentialsException, ConcurrencyException {
        if (creds == null) {
            throw new InvalidCredentialsException("Missing credentials");
        }
        String loginID = CredentialsHandler.getAttribute("credentials.esp.loginID", creds);
        String password = CredentialsHandler.getAttribute("credentials.esp.password", creds);

        if (isInternalJob(creds, loginID)) {
            // the jobs run without a login session
        } else if ((loginID == null || loginID.length() == 0) && password != null) {
            verifyPassword(CredentialsHandler.getAttribute("credentials.esp.user.name", creds), password, persistor);
        } else {
            CredentialsHandler.verifyLoginSession(creds, persistor);
        }
        CredentialsHandler.verifyCredentials(creds, persistor);
    }

    /**
     * @return true if the credentials carry the internal jobs' cookie and its mock loginID.
     */
    private boolean isInternalJob(Credentials creds, String loginID) {
        return INTERNAL_COOKIE_VALUE.equals(CredentialsHandler.getAttribute(INTERNAL_COOKIE_NAME, creds))
                && INTERNAL_COOKIE_VALUE.equals(loginID);
    }

    /**
     * Checks the password against the credential stored for the user's authIdentity.
     */
    private void verifyPassword(String userName, String password, PersistorIF persistor)
            throws InvalidCredentialsException, ConcurrencyException {
        if (userName == null) {
            throw new InvalidCredentialsException("Missing user name");
        }
        String storedCredential;
        try {
            storedCredential = persistor.getCommonQueriesIF().getCredentialForIdentity(userName, true);
        } catch (LoginException e) {
            throw new InvalidCredentialsException("Invalid user name or password");
        } catch (ConcurrencyException e) {
            throw e;
        } catch (PersistenceException e) {
            throw new InvalidCredentialsException(e);
        }
        if (!PasswordUtils.matches(password, storedCredential)) {
            throw new InvalidCredentialsException("Invalid user name or password");
        }
    }
}
