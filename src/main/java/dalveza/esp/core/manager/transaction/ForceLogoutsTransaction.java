/*
 * Ends login sessions by ID. The constructor validates the credentials through the superclass and
 * requires a non-empty array of valid UUIDs. doTransaction skips any ID with no stored session.
 * For a session that is not a local-admin session, it may release a seat. It then deletes the
 * session, flushes, and notifies the core event listener.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.CoreEventListenerIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.db.exception.IllegalGuidException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.util.UUID;

import java.util.Set;

public class ForceLogoutsTransaction extends EspTransaction {

	private String[] loginIds;

	public ForceLogoutsTransaction(PersistorIF persistor, String[] loginIds,
			Credentials creds) throws PersistenceException {
		super(persistor, creds);

		if (null == loginIds || 0 == loginIds.length) {
			throw new IllegalArgumentException(
					"loginIds input param is null or empty");
		}
		// Fails on the first invalid ID, naming it in the exception, before any session is
		// touched.
		for (int i = 0; i < loginIds.length; i++) {
			if (!UUID.isValidUUID(loginIds[i])) {
				throw new IllegalGuidException("\"" + loginIds[i]
						+ "\" is not a valid guid.");
			}
		}
		this.loginIds = loginIds;
	}

	public void doTransaction() throws PersistenceException {

		SystemManager systemMgr = SystemManager.getInstance();

		for (int i = 0; i < loginIds.length; i++) {
			LoginSession loginSession = persistor.getCrudIF()
					.readLoginSession(loginIds[i], creds);
			if (null != loginSession) {
				if (false == systemMgr.isLocalAdmin(loginSession)) {

					// Only decrement the seats taken count if this is the
					// only non-localAdmin session coming from the session's
					// machine.

					Set<LoginSession> loginSessionsFromMachine = persistor
							.getCommonQueriesIF().getLoginSessionsForMachine(
									loginSession.getMachineUUID(),
									loginSession.getClientType(), creds);

					// Counted before the deletion below runs. With two non-local-admin sessions on
					// the machine the count is 2 and no seat is freed. With exactly 1, the seat
					// type derived from the client type is decremented.
					int nonLocalAdminiMachineSessionCount = 0;
					if (null != loginSessionsFromMachine) {
						for (LoginSession machineSession : loginSessionsFromMachine) {
							if (false == systemMgr.isLocalAdmin(machineSession)) {
								nonLocalAdminiMachineSessionCount++;
							}
						}
					}

					if (nonLocalAdminiMachineSessionCount == 1) {
						systemMgr
								.decrementSeatsTaken(SystemManager
										.getSeatTypeFromClientType(loginSession
												.getClientType()));
					}
				}

				persistor.getCrudIF().deleteLoginSession(loginIds[i], creds);
				// The flush happens before the listener call, so each deletion is flushed before
				// that session's event fires.
				persistor.getSessionIF().flushCurrentSession();

				// Fire the core event listener
				try {
					CoreEventListenerIF cevtListener = (CoreEventListenerIF) ProductImplLookup
							.getInstance(ProductImplLookup.ImplObjectID.CORE_EVENT_LISTENER);
					cevtListener.loginSessionEnding(loginSession, creds);
				} catch (Exception e) {
					e.printStackTrace();
					throw new PersistenceException(e);
				}
			}
		}
	}

}
