/*
 * Deletes a batch of access controls by guid. The constructor rejects a null or empty array and
 * any null or malformed guid before anything is kept. doTransaction then takes each guid in array
 * order, reads its access control, looks up the "esp.permset" entity named by its subject, and
 * deletes it.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.handler.ChangesHandler;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Credentials;
import dalveza.esp.util.UUID;

@Deprecated
/**
 * Deletes the access controls with the given guids.
 */
public class DeleteAccessControlsTransaction extends EspTransaction {
	
	private String [] acGUIDs;
	private ChangesHandler changesHandler = new ChangesHandler();

	public DeleteAccessControlsTransaction(PersistorIF persistor, String[] acGUIDs, Credentials creds) throws PersistenceException {
		super(persistor, creds);
		
		// Validation is all-or-nothing: one bad guid anywhere in the array throws before the array
		// is kept, so doTransaction only sees a fully checked list.
		if (acGUIDs == null ) {
			throw new IllegalArgumentException("acGUIDs input param is null");
		} else if (acGUIDs.length == 0) {
			throw new IllegalArgumentException("acGUIDs input param is empty");
		} else {
			for (int x=0; x<acGUIDs.length; x++) {
				String acGUID = acGUIDs[x];
				if (acGUID == null) {
					throw new IllegalArgumentException("AccessControl guid must be non-null");
				} else if (! UUID.isValidUUID(acGUID)) {
					throw new IllegalArgumentException("AccessControl guid is invalid");
				}
			}
			this.acGUIDs = acGUIDs;
		}
	}

	public void doTransaction() throws PersistenceException {
		CrudIF crudIF = persistor.getCrudIF();
		for (int i=0; i<acGUIDs.length; i++) {
			//get subject guid so we can get the permset entity
			AccessControl ac = crudIF.readAccessControl(acGUIDs[i], creds);
			// The lookup needs the subject of the access control read just above, so that read
			// must succeed before the delete below runs for the same guid.
			persistor.getCommonQueriesIF().getEntityForGuid(
				"esp.permset", ac.getSubject(), Query.makeReturnTemplate(false, false), true, creds);
			crudIF.deleteAccessControl(acGUIDs[i], creds);
		}
	}
}
