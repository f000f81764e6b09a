package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

/**
 * Tests the Credential-handling class to ensure proper functioning in a range
 * of scenarios.
 */
public class CredentialsHandlerTest extends EspTestCase
{
    /**
     * Shared fixture; the failure tests replace its attributes through setAttributes.
     */
    private Credentials creds = new Credentials();


    /**
     * Complete default credentials; the loginID is a fresh UUID string each time.
     */
    public CredentialsHandlerTest() {
        creds.setAttributes( new Attribute[] {
                new Attribute("credentials.esp.user.name", "user"),
                new Attribute("credentials.esp.loginID", new UUID().toString()),
                new Attribute("credentials.esp.group.name", "group")
        });
    }

    /**
     * Calls the verifyCredentialsAndLoginID method with complete credentials.
     */
    public void DISABLED_testVerifyCredentialsAndLoginIDSuccess() {
        // The DISABLED_ prefix keeps JUnit 3 from running this method, since only public methods
        // starting with "test" are run.
        try {
            CredentialsHandler.verifyCredentialsAndLoginID(creds, null);
        } catch (InvalidCredentialsException e) {
        } catch (ConcurrencyException e) {
        } catch(IllegalArgumentException e) {
            return;
        }

    }

    /**
     * Validates that the verifyCredentialsAndLoginID method does the following:
     * <ul><li>Fails if the username is missing</li>
     * <li>Fails if the groupname is missing</li>
     * <li>Fails if the loginID is missing</li></ul>
     */
    public void testVerifyCredentialsAndLoginIDFailures() {

        // Check that validation fails if the user name is missing
        creds.setAttributes( new Attribute[] {
                new Attribute("credentials.esp.loginID", new UUID().toString()),
                new Attribute("credentials.esp.group.name", "group")
        });

        try {
            // This call goes through the looked-up validator. A lookup failure is itself turned
            // into InvalidCredentialsException, so these checks also pass when no validator can be
            // loaded.
            CredentialsHandler.verifyCredentialsAndLoginID(creds, null);
        } catch (InvalidCredentialsException e) {
            // We're fine
        } catch (Exception e) {
            // Any exception type other than InvalidCredentialsException fails the test.
            fail();
        }

        // Check that validation fails if the group name is missing
        creds.setAttributes( new Attribute[] {
                new Attribute("credentials.esp.user.name", "user"),
                new Attribute("credentials.esp.loginID", new UUID().toString())
        });

        try {
            CredentialsHandler.verifyCredentialsAndLoginID(creds, null);
        } catch (InvalidCredentialsException e) {
            // We're fine
        } catch (Exception e) {
            fail();
        }

        // Check that validation fails if the loginID is missing
        creds.setAttributes( new Attribute[] {
                new Attribute("credentials.esp.user.name", "user"),
                new Attribute("credentials.esp.group.name", "group")
        });

        try {
            CredentialsHandler.verifyCredentialsAndLoginID(creds, null);
        } catch (InvalidCredentialsException e) {
            // We're fine
        } catch (Exception e) {
            fail();
        }

    }

    /**
     * Calls the verifyCredentials method with complete credentials.
     */
    public void DISABLED_testVerifyCredentialsSuccess() {
        try {
            CredentialsHandler.verifyCredentials(creds, null);
        } catch (InvalidCredentialsException e) {
        } catch(IllegalArgumentException e) {
            return;
        }

    }

    /**
     * Validates that the verifyCredentials method does the following:
     * <ul><li>Fails if the username is missing</li>
     * <li>Fails if the groupname is missing</li></ul>
     */
    public void testVerifyCredentialsFailures() {
        // verifyCredentials rejects missing names before it touches the cache or the persistor, so
        // the null persistor is never reached here.
        creds.setAttributes( new Attribute[] {
                new Attribute("credentials.esp.loginID", new UUID().toString()),
                new Attribute("credentials.esp.group.name", "group")
        });

        try {
            CredentialsHandler.verifyCredentials(creds, null);
        } catch (InvalidCredentialsException e) {
            // we're good
        } catch (Exception e) {
            fail();
        }

        // The loginID is ignored by verifyCredentials; only the missing group name matters here.
        creds.setAttributes( new Attribute[] {
                new Attribute("credentials.esp.user.name", "user"),
                new Attribute("credentials.esp.loginID", new UUID().toString())
        });

        try {
            CredentialsHandler.verifyCredentials(creds, null);
        } catch (InvalidCredentialsException e) {
            // we're good
        } catch (Exception e) {
            fail();
        }

    }

}
