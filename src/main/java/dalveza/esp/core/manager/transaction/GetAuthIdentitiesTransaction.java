package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;

import java.util.ArrayList;
import java.util.List;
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
    /* null all credentials: on copies, as the identities read are the stored ones */
    List<AuthenticationIdentity> copies = new ArrayList<AuthenticationIdentity>(ais.size());
    for (AuthenticationIdentity ai: ais) {
      // Only the identity is carried over and the credential is set to null. The caller never
      // receives stored credential values, and the stored objects are left unmodified.
      AuthenticationIdentity copy = new AuthenticationIdentity();
      copy.setIdentity(ai.getIdentity());
      copy.setCredential(null);
      copies.add(copy);
    }
    return copies.toArray(new AuthenticationIdentity[0]);
  }
}
