package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.LogDecorator;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.ProductImplLookup;

import java.util.Date;

/**
 * Verifies the credentials Attributes that the client passes to the core.
 */
public class CredentialsHandler
{
    /**
     * Holds the lazily loaded credentials validator.
     */
    private static CredentialsValidationIF validator;

    /**
     * Interface whose single method allows an authorization system to validate user credentials.
     */
    public interface CredentialsValidationIF
    {
        /**
         * Validates the credentials from the Credentials object.
         *
         * @param creds Credential Attributes used by the core to identify the requesting user.
         * @param persistor The persistor used to look up any stored data needed for validation.
         * @throws InvalidCredentialsException if the requesting user cannot be identified from
         *                                     the values passed in as the credential Attributes.
         * @throws ConcurrencyException if a concurrency conflict occurs during validation.
         */
        void verifyCredentials(Credentials creds, PersistorIF persistor)
                throws InvalidCredentialsException, ConcurrencyException;
    }

    /**
     * Get a singleton validator that implements the CredentialsValidationIF interface.
     *
     * @return A singleton instance of the validator as specified by the classes implementing the
     *         <code>CredentialsValidationIF</code> interface.
     * @throws Exception if this method fails to initialize the singleton
     *                   validator instance.
     */
    private static CredentialsValidationIF getValidator()
            throws Exception
    {
        // The validator is looked up once and then reused. If the lookup yields null, the field
        // stays null and the next call tries again.
        if (validator == null)
        {
            // Lazily load the validator implementation.

            validator = (CredentialsValidationIF) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID
                .CREDENTIALS_VALIDATION);

            if (validator == null)
            {
                // This exception is caught in verifyCredentialsAndLoginID and reported as
                // InvalidCredentialsException.
                throw new IllegalStateException("Failed to get credentials validator instance");
            }
        }

        return validator;
    }

    /**
     * Verifies a user's identity from the Credentials Attributes contained in a Credentials object.
     *
     * @param credentials Credentials object containing sufficient Attributes to verify
     *                    a user's identity.
     */
    public static void verifyCredentialsAndLoginID(Credentials credentials, PersistorIF persistor)
            throws InvalidCredentialsException, ConcurrencyException
    {
        CredentialsValidationIF credentialsValidator = null;

        try
        {
            credentialsValidator = getValidator();
        }
        catch (Exception e1)
        {
            // Any lookup failure, including a ClassCastException from an implementation of the
            // wrong type, is logged and reported as invalid credentials.
            CoreServiceLog.error("Failed to load credentials validator", e1);
            throw new InvalidCredentialsException("Failed to load credentials validator: " + e1.getMessage());
        }

        // Exceptions from the validator propagate unchanged.
        credentialsValidator.verifyCredentials(credentials, persistor);
    }

    /**
     * Checks that the user name, group name and loginID credentials are present, reads the
     * login session for the loginID and checks that it belongs to the user.
     * The login session is stored in the credentials and activated if it was inactive.
     *
     * @param credentials A <code>Credentials</code> object
     * @throws InvalidCredentialsException In the case that any of the required credential
     *                                     Attributes are absent, the loginID is unknown or
     *                                     the login session belongs to another user.
     * @throws ConcurrencyException        In the case that reading the login session
     *                                     hit a concurrency conflict.
     */

    public static void verifyLoginSession(Credentials credentials, PersistorIF persistor)
            throws InvalidCredentialsException, ConcurrencyException
    {
        String userName = null;
        String loginID = null;

        if ((userName = getAttribute("credentials.esp.user.name", credentials)) == null)
        {
            throw new InvalidCredentialsException("Missing user name");
        }
        
        // Set before the remaining checks, so log lines for this thread carry the user name even
        // when a later check fails.
        LogDecorator.getInstance().setUserNameForThread(userName);

        // Only the presence of the group name is checked; its value is not used in this method.
        if (getAttribute("credentials.esp.group.name", credentials) == null)
        {
            throw new InvalidCredentialsException("Missing group name");
        }
        if ((loginID = getAttribute("credentials.esp.loginID", credentials)) == null)
        {
            throw new InvalidCredentialsException("Missing loginID");
        }
        // An empty loginID is rejected like a missing one. Empty user and group names are not
        // rejected here.
        if (loginID.length() == 0)
        {
            throw new InvalidCredentialsException("Missing loginID");
        }
        
        LoginSession session = null;
        try
        {
        	// The session is stored in the credentials before the owner check below, so it stays
        	// attached even when that check fails.
        	session = persistor.getCrudIF().readLoginSession(loginID, credentials);
        	if (session == null)
        	{
        		throw new InvalidCredentialsException("invalid loginID: " + loginID);
        	}
        	credentials.setDbLoginSession(session);
        }
        catch (ConcurrencyException e)
        {
        	// Rethrown with its own type. Every other PersistenceException becomes an
        	// InvalidCredentialsException.
        	throw e;
        }
        catch (PersistenceException e)
        {
        	throw new InvalidCredentialsException(e);
        }
        
        LogDecorator.getInstance().setIpAddressForThread(session.getMachineIP());
        
        // Case-insensitive, so a session owned by "user" matches the name "User".
        if(!session.getUserShortName().equalsIgnoreCase(userName))
        {
        	throw new InvalidCredentialsException("Wrong login session for user " + session.getUserShortName());
        }
        
        // Only reactivation resets the login time; an already active session keeps its original
        // login time.
        if (!session.getIsActive())
        {
        	session.setIsActive(true);
        	session.setLoginTimeDate(new Date());
        }
    }
    
    /**
     * This method will throw an IllegalArgumentException if the credentials are
     * null.
     * <p/>
     * If the user name or group name credential is missing, an InvalidCredentialsException
     * will be thrown.
     * <p/>
     * Otherwise the <code>Credentials.wasVerified(boolean)</code> method is invoked with true
     * and the user's membership in the group is checked, using a cache of known memberships.
     *
     * @param credentials A <code>Credentials</code> object
     * @throws IllegalArgumentException      In the case that the reference to
     *                                       an <code>Credentials</code> object
     *                                       is <code>null</code>.
     * @throws InvalidCredentialsException   In the case that any of
     *                                       the required credential Attributes are absent
     *                                       or the user is not in the group.
     */
    public static void verifyCredentials(Credentials credentials, PersistorIF persistor)
            throws InvalidCredentialsException
    {
        if (credentials == null)
        {
            throw new IllegalArgumentException("Missing credentials");
        }

        String userName = null;
        String groupName = null;

        if ((userName = getAttribute("credentials.esp.user.name", credentials)) == null)
        {
            throw new InvalidCredentialsException("Missing user name");
        }

        if ((groupName = getAttribute("credentials.esp.group.name", credentials)) == null)
        {
            throw new InvalidCredentialsException("Missing group name");
        }

        // Marked verified before the membership check, so the flag is set even when that check
        // then fails.
        credentials.wasVerified(true);

        // verify the user/group link
        Cache cache = CacheManagerFactory.getInstance().get("db.UserInGroup");
        // For user "user" in group "group" the key is "user:group".
        String cacheKey = userName + ":" + groupName;
        Object inGroup = cache.get(cacheKey);
        // Only successful checks are cached, so a failed membership is looked up again on every
        // call. A cached entry skips the persistor until it leaves the cache.
        if (inGroup == null)
        {
            try
            {
                persistor.getPermissionsQueriesIF().assertUserInGroup(userName, groupName, credentials);
            }
            catch (PersistenceException e)
            {
                throw new InvalidCredentialsException("Invalid Credentials: User not in group.");
            }
            cache.put(cacheKey, true);
        }
    }

    /**
     * Returns the value corresponding to the attribute for the Attribute with the given name.
     * The method returns null if no matching Attribute name found or if the array of Attributes is null.
     *
     * @param attrName name of the desired Attribute.
     * @param credentials the credentials whose Attributes are searched.
     * @return the value of the first matching Attribute, or null.
     */
    public static String getAttribute(String attrName, Credentials credentials)
    {
        // The credentials must be non-null as well; they are dereferenced without a check.
        if (attrName == null)
        {
            throw new IllegalArgumentException();
        }

        Attribute[] attributes = credentials.getAttributes();
        if (attributes != null)
        {
            for (int i = 0; i < attributes.length; i++)
            {
                // Names are matched exactly and case-sensitively; with duplicate names, the first
                // attribute wins.
                if (attributes[i].getName().equals(attrName))
                {
                    return attributes[i].getValue();
                }
            }
        }

        return null;
    }

}
