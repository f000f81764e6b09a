/*
 * Base for transactions that carry a persistor and, optionally, credentials for subclasses to use.
 * The credentialed constructor rejects a null persistor or null credentials with
 * IllegalArgumentException. It then requires the user name, group name and login ID keys, throwing
 * InvalidCredentialsException otherwise. The other constructor leaves creds null.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.InvalidCredentialsException;

public abstract class EspTransaction {
	protected PersistorIF persistor;
	protected Credentials creds;

	protected EspTransaction(PersistorIF persistor, Credentials creds)
			throws PersistenceException {
		if (null == persistor) {
			throw new IllegalArgumentException("persistor input param is null");
		}
		this.persistor = persistor;

		if (null == creds) {
			throw new IllegalArgumentException("creds input param is null");
		}
		// The keys are checked in order (user name, group name, login ID), so only the first
		// missing key is reported.
		if (null == creds.getValueForKey("credentials.esp.user.name")) {
			throw new InvalidCredentialsException("User name must be non-null");
		}
		if (null == creds.getValueForKey("credentials.esp.group.name")) {
			throw new InvalidCredentialsException("Group name must be non-null");
		}
		if (null == creds.getValueForKey("credentials.esp.loginID")) {
			throw new InvalidCredentialsException("Login ID must be non-null");
		}
		this.creds = creds;
	}

	protected EspTransaction(PersistorIF persistor) throws PersistenceException {
		if (null == persistor) {
			throw new IllegalArgumentException("persistor input param is null");
		}
		this.persistor = persistor;

		// This kind of transaction runs without credentials
		this.creds = null;
	}
}
