package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.manager.AclManager;
import dalveza.esp.core.util.LogDecorator;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.util.ProductImplLookup;

import java.util.Set;

/**
 * This class does a login transaction
 * 
 *
 */
public class LoginTransaction extends EspTransaction {
    
    /**
     * Holds the session passed in until doTransaction replaces it with the persisted one, or marks
     * it reused.
     */
    private LoginSession loginSession;
    private String userName;
    private String clientType;
    
    /**
     * Constructor
     * @param persistor the persistor
     * @param loginSession the login session
     * @param creds the credentials
     * @throws EspException if the credentials are invalid or the client type is not licensed
     */
    public LoginTransaction( PersistorIF persistor,
            LoginSession loginSession,
            Credentials creds ) throws EspException {
        // Credentials are not passed up here; they are stored only after the user name and client
        // type checks pass.
        super( persistor );
        
        if( creds == null ) {
            throw new IllegalArgumentException( "creds input param is null" ); // NOI18N
        }
        
        // A missing user name is rejected at once; an empty name is not rejected here.
        this.userName = creds.getValueForKey( "credentials.esp.user.name" );
        if (null==userName){
            throw new InvalidCredentialsException("User name must be non-null"); // NOI18N
        }
        
        clientType = creds.getValueForKey( "credentials.esp.client-type" );
        if (clientType != null) {
            // An empty client type counts as no client type, so it skips the CoreClient license
            // check and is stored on the session as null.
            if (clientType.length() == 0) {
                clientType = null;
            } else if (!"CoreClient".equals(clientType)) {
                throw new InvalidCredentialsException("Client type '" + clientType + "' not supported");
            } else {
                // make sure you're licensed for this client type.
                try {
                    LicenseManagerIF licenseMgr = ProductImplLookup.getLicenseManagerIF();
                    // With no license manager available, the CoreClient check is skipped and login
                    // goes on.
                    if (licenseMgr != null && !licenseMgr.isLicensed(ProductId.FontServerCoreClient)) {
                        throw new LicenseCountExceededException("The CoreClient add-on module is not licensed.");
                    }
                } catch (SerialNumberException e) {
                    // License lookup failures are reported as bad credentials, so callers see one
                    // kind of error.
                    throw new InvalidCredentialsException("Error checking CoreClient license.", e);
                }
            }
        }
        
        this.creds = creds;
        // Set before the session checks below, so their failures are logged with this user name.
        LogDecorator.getInstance().setUserNameForThread(this.userName); // for logging
        
        if( loginSession == null ) {
            throw new IllegalArgumentException( "loginSession input param is null" ); // NOI18N
        }
        
        // make sure the login session has necessary machine info
        if (null == loginSession.getMachineIP() || null == loginSession.getMachineUUID()){
            throw new InvalidCredentialsException("Credentials must include Machine IP and UUID");	        
        }
        this.loginSession = loginSession;
        this.loginSession.setClientType(this.clientType);
        LogDecorator.getInstance().setIpAddressForThread(loginSession.getMachineIP()); // for logging
    }
    
    /**
     * Logs the user in, reusing an existing session where possible.
     * @return the UUID of the login session
     * @throws PersistenceException if the user is unknown, not licensed or another error occurs
     */
    public String doTransaction() throws PersistenceException {
        
        // Check the username with the Manager to make sure a user
        // with that name exists.
        
        Entity user = null;
        try {
            // Match against user name case insensitively.
            Attribute[] caseInsensitiveAttr = new Attribute[] { new Attribute( "query.option.case-sensitive", "false" ) };
            // The return template must include the LDAP flag attribute, because it is read below
            // to decide on the Directory Services license check.
            user =
                    persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute( "esp.user",
                            "esp.user.shortname",
                            userName,
                            Query.makeReturnTemplate(
                                    new String[] { "esp.user.shortname",
                                            "esp.user.fullname",
                                            IdentityConstants.USER_FROMLDAP_ATTR_DEF },
                                            null ),
                                            caseInsensitiveAttr,
                                            creds );
        }
        catch( UnknownEntityException e ) {
            // Only an unknown user maps to bad credentials; other persistence errors propagate
            // unchanged.
            throw new InvalidCredentialsException( "User '" + userName + "' not found" );
        }
        
        // If this user is from LDAP, then verify the licensing of the DS module.
        boolean fromLdap = false;
        Attribute fromLdapAttr = user.getAttribute( IdentityConstants.USER_FROMLDAP_ATTR_DEF );
        // Any casing of "true" counts; a missing attribute or value means the user is not from
        // LDAP.
        if (fromLdapAttr != null && fromLdapAttr.getValue() != null && fromLdapAttr.getValue().toLowerCase().equals("true")) {
            fromLdap = Boolean.TRUE;
        }
        if (fromLdap) {
            try {
                LicenseManagerIF licenseMgr = ProductImplLookup.getLicenseManagerIF();
                if (licenseMgr != null && !licenseMgr.isDirectoryIntegrationModuleLicensed()) {
                    throw new InvalidCredentialsException("The Directory Services add-on module is no longer licensed. " +
                            "Users imported via Directory Services can no longer login.");
                }
                
            } catch (SerialNumberException e) {
                throw new InvalidCredentialsException("Error checking directory services license.", e);
            }
        }
        
        // see if someone with same UUID but other client type is already logged
        // in and reuse it if so. Note that if this connection is
        // made over the local loopback adapter, we never reuse an existing session.
        if (! "127.0.0.1".equals(this.loginSession.getMachineIP())) {
            Set<LoginSession> reuseCandidates = persistor.getCommonQueriesIF().getLoginSessionReuseCandidates(this.userName, this.loginSession.getMachineUUID(), this.clientType, this.creds);
            // If several sessions qualify, the Set gives no defined order, so any one of them may
            // be returned.
            if (reuseCandidates.size() != 0) {
                this.loginSession.setReused(true);
                // On reuse, nothing is persisted, no loginID is added to creds and no AclManager
                // is built.
                return reuseCandidates.iterator().next().getSessionUUID();
            }
        }
        
        // Persist the login session.
        
        this.loginSession = persistor.getCrudIF().createLoginSession( this.loginSession, user, this.creds );
        // Must come after the session is persisted, since the loginID is the new session's UUID.
        this.creds.addOrReplaceAttribute( new Attribute( "credentials.esp.loginID", loginSession.getSessionUUID() ) );
        // Built after the loginID is added, so the creds it receives carry the new session; the
        // instance is not kept.
        new AclManager( creds );
        
        return loginSession.getSessionUUID();
    }
}
