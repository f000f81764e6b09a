package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.handler.UserGroupRoleHandler;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;

import java.util.Map;

/**
 * This class does updating the auth identities
 * 
 *
 */
public class UpdateAuthIdentitiesTransaction extends EspTransaction {
	
    private Map<String, AuthenticationIdentity> namesToAuthIdents;

    /**
     * Constructor
     * @param persistor           the persistor
     * @param namesToAuthIdents   the names to auth identities
     * @param creds               the credentials
     * @throws PersistenceException if unable to open transaction or other error occurs
     */
    public UpdateAuthIdentitiesTransaction( PersistorIF persistor, Map<String, AuthenticationIdentity> namesToAuthIdents, Credentials creds )
        throws PersistenceException {

        super( persistor, creds );

        // The map is not checked; a null map fails only in doTransaction, and an empty one updates
        // nothing but still calls the handler.
        this.namesToAuthIdents = namesToAuthIdents;
    }

    /**
     * Updates each auth identity, then handles the resulting user/group/role updates.
     * @throws PersistenceException if an error occurs
     */
    public void doTransaction() throws PersistenceException {
        CrudIF crudIF = persistor.getCrudIF();
        // Identities are updated in the map's iteration order, and the first failure stops the
        // loop.
        for( String name : namesToAuthIdents.keySet() ) {
            AuthenticationIdentity ai = namesToAuthIdents.get( name );
            crudIF.updateAuthenticationIdentity( name, ai, creds );
        }
        // Runs only after every identity update has returned, with the same set of names.
        UserGroupRoleHandler.handleAuthIdentityUpdates( namesToAuthIdents.keySet(), persistor, creds );
    }
}
