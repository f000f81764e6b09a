/*
 * Creates a batch of authentication identities. The constructor rejects a null or empty array and
 * keeps the reference, and doTransaction passes each element in order to
 * createAuthenticationIdentity with the transaction's credentials.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;

/**
 *   Action class for adding authentication identity entities to the database.
 */
public class AddAuthIdentitiesTransaction extends EspTransaction {

    private AuthenticationIdentity[] authIdentities;
        
    public AddAuthIdentitiesTransaction(PersistorIF persistor, AuthenticationIdentity[] authIdentities,
            Credentials creds) throws PersistenceException {
        super(persistor,creds);
        if (authIdentities == null) {
            throw new IllegalArgumentException("authIdentities input param is null");
        }
        if (authIdentities.length == 0) {
            throw new IllegalArgumentException("authIdentities input param is empty");
        }
        this.authIdentities = authIdentities;
    }

    /**
     * Nothing is caught here, so an exception from one create stops the loop and leaves the later
     * identities uncreated.
     */
    public void doTransaction() throws PersistenceException {
        CrudIF crudIF = persistor.getCrudIF();
        for (AuthenticationIdentity authIdent : authIdentities) {
             crudIF.createAuthenticationIdentity(authIdent, creds);
        }
    }

}
