/*
 * Deletes a batch of authentication identities. The constructor rejects a null or empty array, a
 * null element, or an identity that is null or blank after trimming. doTransaction then passes
 * each identity to the CRUD layer's delete in array order.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;

/**
 * This transaction deletes the list of auth identities passed into it.
 */
public class DeleteAuthIdentitiesTransaction extends EspTransaction {

	private AuthenticationIdentity[] authIdentities;
	
	public DeleteAuthIdentitiesTransaction(PersistorIF persistor, AuthenticationIdentity [] authIdentities, Credentials creds) throws PersistenceException {
		super(persistor, creds);
		if (authIdentities == null ) {
			throw new IllegalArgumentException("authIdentities input param is null");
		} else if (authIdentities.length == 0) {
			throw new IllegalArgumentException("authIdentities input param is empty");
		} else {
			// One invalid element throws before the array is stored, so doTransaction only runs
			// over a fully checked array; an identity made only of spaces counts as blank.
			for (AuthenticationIdentity authId:authIdentities) { 
				if (authId == null) {
					throw new IllegalQuerySyntaxException("Auth Identity name can't be null");
				} else {
					if (authId.getIdentity() == null || authId.getIdentity().trim().equals("")) {
						throw new IllegalQuerySyntaxException("Auth Identity name can't be null or the empty string");
					}
				}
			}
			this.authIdentities = authIdentities;
		}
	}

	public void doTransaction() throws PersistenceException {
		CrudIF crudIF = persistor.getCrudIF();
		for (AuthenticationIdentity authId:authIdentities) {
			crudIF.deleteAuthenticationIdentity(authId, creds);
		}
	}
}
