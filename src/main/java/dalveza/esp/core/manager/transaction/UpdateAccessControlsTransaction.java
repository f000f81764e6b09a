package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Credentials;

/**
 * This class does update access controls
 * 
 *
 */
@Deprecated
public class UpdateAccessControlsTransaction extends EspTransaction {
	
    private AccessControl[] acs;
    
    /**
     * Constructor
     * @param persistor           the persistor
     * @param acs                 the access controls to be updated
     * @param creds               the credentials
     * @throws PersistenceException if unable to open transaction or other error occurs
     */
    public UpdateAccessControlsTransaction( PersistorIF persistor, AccessControl[] acs, Credentials creds )
        throws PersistenceException {
		
        super( persistor, creds );
		
        // Null and empty arrays are both rejected, so doTransaction always issues at least one
        // update.
        if( acs == null ) {
            throw new IllegalArgumentException( "acs input param is null" ); // NOI18N
        }
        if( acs.length == 0 ) {
            throw new IllegalArgumentException( "acs input param is empty" ); // NOI18N
        }
        this.acs = acs;
    }
    
    /**
     * Updates each of the access controls.
     * @throws PersistenceException if an error occurs
     */
    public void doTransaction() throws PersistenceException {
        CrudIF crudIF = persistor.getCrudIF();
        // Updates run in array order; if one throws, the later entries are not updated and the
        // earlier calls have already been made.
        for( int i = 0; i < acs.length; ++i ) {
            AccessControl ac = acs[ i ];
            crudIF.updateAccessControl( ac, creds );
        }
    }
}
