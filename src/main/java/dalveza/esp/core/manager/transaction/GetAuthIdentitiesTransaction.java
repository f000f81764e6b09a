package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;

import java.util.Set;

/** Fetches all authentication identities from a domain. Note that the credential
    strings are overwritten with null before the identities are returned.
*/

public class GetAuthIdentitiesTransaction extends EspTransaction {

  public GetAuthIdentitiesTransaction(PersistorIF persistor, Credentials creds) throws PersistenceException {
    super(persistor, creds);
  }
	
public AuthenticationIdentity[] doTransaction() throws PersistenceException {
    Set<AuthenticationIdentity> ais = persistor.getPermissionsQueriesIF().getAllAuthenticationIdentities(creds);
    /* null all credentials */
    for (AuthenticationIdentity ai: ais) {
      ai.setCredential(null);
    }
    return ais.toArray(new AuthenticationIdentity[0]);
  }
}
