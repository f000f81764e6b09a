package dalveza.esp.core.identity.auth;

import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.exception.EspException;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Checks the server's Kerberos (single sign-on) configuration through JAAS and GSS:
 * the server's service principal comes from the JAAS login configuration entry
 * "com.sun.security.jgss.accept" (see LoginConfigurator).
 */
public class GSSCredentialsValidator {

    public static final String ACCEPT_CONFIGURATION = "com.sun.security.jgss.accept";

    private static final String KERBEROS_V5_OID = "1.2.840.113554.1.2.2";

    private static final String KERBEROS_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    /**
     * @return the service principal name of the Kerberos login module configured for
     *         accepting security contexts, or null if there is none
     */
    public static String getPrincipalName() {
        AppConfigurationEntry[] entries;
        try {
            entries = Configuration.getConfiguration().getAppConfigurationEntry(ACCEPT_CONFIGURATION);
        } catch (SecurityException e) {
            return null;
        }
        if (entries != null) {
            for (AppConfigurationEntry entry : entries) {
                Object principal = entry.getOptions().get("principal");
                if (principal != null) {
                    return principal.toString();
                }
            }
        }
        return null;
    }

    /**
     * Logs the service principal in through the JAAS accept configuration (with the
     * service's SPN credential as password when there is no keytab) and acquires its
     * Kerberos acceptor credential.
     *
     * @param service the identity service whose single sign-on settings are checked
     * @throws EspException if there is no service principal, the login fails or no
     *         acceptor credential can be acquired
     */
    public static void verifyServerSSOConfiguration(IdentityServiceDescription service) throws EspException {
        String spn = service.getKerberosSPN();
        if (spn == null || spn.length() == 0) {
            spn = getPrincipalName();
        }
        if (spn == null || spn.length() == 0) {
            throw new EspException("Service Principal Name for Single Sign-On was not found.");
        }
        final String principal = spn;
        final String password = service.getKerberosSPNCredential();

        LoginContext loginContext;
        try {
            loginContext = new LoginContext(ACCEPT_CONFIGURATION, new CallbackHandler() {
                public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            ((NameCallback) callback).setName(principal);
                        } else if (callback instanceof PasswordCallback && password != null) {
                            ((PasswordCallback) callback).setPassword(password.toCharArray());
                        } else {
                            throw new UnsupportedCallbackException(callback);
                        }
                    }
                }
            });
            loginContext.login();
        } catch (LoginException e) {
            throw new EspException("Kerberos login of " + principal + " failed: " + e.getMessage(), e);
        } catch (SecurityException e) {
            throw new EspException("Kerberos login configuration is not available: " + e.getMessage(), e);
        }

        try {
            Subject.doAs(loginContext.getSubject(), new PrivilegedExceptionAction<GSSCredential>() {
                public GSSCredential run() throws GSSException {
                    GSSManager manager = GSSManager.getInstance();
                    Oid kerberos = new Oid(KERBEROS_V5_OID);
                    return manager.createCredential(manager.createName(principal, new Oid(KERBEROS_PRINCIPAL_NAME_OID), kerberos),
                            GSSCredential.INDEFINITE_LIFETIME, kerberos, GSSCredential.ACCEPT_ONLY);
                }
            });
        } catch (PrivilegedActionException e) {
            throw new EspException("No Kerberos acceptor credential for " + principal + ": "
                    + e.getCause().getMessage(), e.getCause());
        } finally {
            try {
                loginContext.logout();
            } catch (LoginException e) {
                // the subject's credentials are discarded with it
            }
        }
    }
}
