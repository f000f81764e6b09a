/*
 * Exposes system-level remote operations: login and logout with seat counting and license checks,
 * login sessions, authentication identities, identity services and mappings, change records,
 * events, reports and LDAP change notices. Each public method packs its arguments into a nested
 * AbstractFacadeMethod subclass and calls invoke on it. The subclass's doTransaction holds the
 * work, most often a single call on the SystemManager instance that all nested classes share
 * through the enclosing bean. Login and logout are the exceptions: they count the same machine's
 * sessions before changing the seats-taken total. Login then rejects the request through
 * assertLicensed, lowering the total again on failure.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.core.manager.ReportManager;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.ExternalDatabase;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.ReportConfiguration;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.license.LicenseManager;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.LicenseManagerIF.SEAT_TYPE;
import dalveza.esp.util.ProductImplLookup;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.SessionContext;

/**
 * Stateless apart from the systemManager reference; the nested command classes are inner
 * (non-static) classes, so each one reads systemManager from the bean instance that created it.
 */
public class SystemFacade extends EspSessionBean implements SystemFacadeIF {

	private static final long serialVersionUID = 1L;

	/**
	 * Obtained once per bean instance in the constructor; every doTransaction below that talks to
	 * the system manager goes through this field.
	 */
	private SystemManager systemManager;

	public SystemFacade() {
		super();
		// getInstance is called here rather than lazily, so systemManager is set before any facade
		// method can run.
		systemManager = SystemManager.getInstance();
	}

	@Override
	public Collection getServerInfo(Credentials creds) throws EspException, RemoteException {
		// The generic parameter lets invoke return the Collection<Attribute> from doTransaction
		// without a cast.
		AbstractFacadeMethod<Collection<Attribute>> method = new GetServerInfoFacadeMethod(creds);
		return method.invoke();
	}

	@Override
	public void cleanDatabase(Credentials creds) throws EspException, RemoteException {
		// Raw type: the void operations ignore invoke's result, which their doTransaction always
		// sets to null.
		AbstractFacadeMethod method = new CleanDatabaseFacadeMethod(creds);
		method.invoke();
	}

	@Override
	public Integer seatCount(Credentials creds) throws EspException,
				RemoteException {
		// The count returned is always the MAIN_PRODUCT seat count; see SeatCountFacadeMethod.
		AbstractFacadeMethod<Integer> method = new SeatCountFacadeMethod(creds);
		return method.invoke();
	}

	@Override
	public Change[] getChanges(Attribute[] options, Credentials creds) throws EspException, RemoteException {
		AbstractFacadeMethod<Change[]> method = new GetChangesFacadeMethod(options, creds);
		return method.invoke();
	}

	@Override
	public void deleteChanges(Attribute[] options, Credentials creds) throws EspException, RemoteException {
		AbstractFacadeMethod method = new DeleteChangesFacadeMethod(options, creds);
		method.invoke();
	}

	/**
	 * Logs the user in with the credentials provided.
	 *
	 * @param creds Includes user credentials
	 * @throws EspException
	 * @throws RemoteException
	 * @return loginID
	 */
	@Override
	public String login(Credentials creds, LoginSession clientInfo) throws EspException, RemoteException {
		// Passes requiresAdmin as false, so this overload never performs the admin-privilege check
		// in LoginFacadeMethod.
		return login(creds, clientInfo, false);
	}

	@Override
	public String login(Credentials creds, LoginSession clientInfo, boolean requiresAdmin) throws EspException, RemoteException {

		AbstractFacadeMethod<String> method = new LoginFacadeMethod(creds, clientInfo, requiresAdmin);
		// The returned string is whatever systemManager.login produced; license and seat handling
		// happen inside the same doTransaction before it is returned.
		String result = method.invoke();
		return result;
	}

	/**
	 * Forces the (re)generation of a report object in the repository.   The report will be re-created.
	 *
	 * @param creds Credentials
	 * @param reportName Name of the report to regenerate.
	 * @throws EspException
	 * @throws RemoteException
	 */
	@Override
	public void regenerateReport(
		Credentials creds,
		String reportName
	) throws EspException, RemoteException {
		// Unlike most commands, this one calls ReportManager directly rather than systemManager.
		AbstractFacadeMethod method = new RegenerateReportFacadeMethod(creds, reportName);
		method.invoke();
	}


	/**
	 * First tests if main product is licensed; if not, exception will be thrown.  Also tests if
	 * the external database add-on is licensed - if not, login is denied.
	 * If everything is licensed, then tests if license count is
	 * exceeded - if so, login is denied.
	 *
	 * @throws EspException  LicenseCountExceededException if client is not licensed
	 * in some way or if no-more-seats can be issued. This method can throw another EspException type
	 * if something unexpected occurs, such as lack-of-privileges.
	 */
	private void assertLicensed(String clientType) throws EspException {
		// The checks run in a fixed order: main product, then the external database add-on, and
		// only when both pass the seat count. Each failure raises LicenseCountExceededException
		// with its own message, so the message tells which check failed. It is called only from
		// LoginFacadeMethod, after the seat increment, so the count it checks already includes the
		// new login.
		LicenseManagerIF licenseManager = ProductImplLookup.getLicenseManagerIF();

		if ( licenseManager.isMainProductLicensed() ) {
			if ( ExternalDatabase.isLicensed(licenseManager) ) {
				assertLicenseCountNotExceeded(licenseManager, clientType);
				return;
			} else {
				throw new LicenseCountExceededException("External database add-on module is configured but not licensed");
			}
		} else {
			throw new LicenseCountExceededException("Main product is not licensed");
		}
	}

	/**
	 * Tests if number of seats taken exceeds the seats that are licensed.
	 * @throws EspException if license-seat count is exceeded
	 */
	private void assertLicenseCountNotExceeded(LicenseManagerIF licenseManager, String clientType) throws EspException {
		// The client type string selects which seat pool is checked, so different client types can
		// run out of seats independently.
		SEAT_TYPE seatType = SystemManager.getSeatTypeFromClientType(clientType);

		int numSeatsAvail = licenseManager.getNumSeats(seatType);

		// Seats taken come from systemManager while seats available come from the license manager;
		// the two counts are compared directly.
		int numSeatsTaken = systemManager.getNumberOfCountableSeats(seatType);
		// The test is strictly greater than, so reaching the limit is allowed. With 10 seats
		// licensed, a count of 10 passes, but an 11th login raises the count to 11 and fails.
		if ( numSeatsTaken > numSeatsAvail ) {
			// Only the exception message differs by seat type; main-product messages omit the
			// client type.
			if ( SEAT_TYPE.MAIN_PRODUCT == seatType ) {
				throw new LicenseCountExceededException(numSeatsAvail + " total seats already taken");
			} else {
				throw new LicenseCountExceededException(numSeatsAvail + " total " + clientType + " seats already taken");
			}
		}

		// This runs after the limit test, so a negative count has already passed it. Clamping to
		// zero affects only the info message below, not the stored count.
		if ( numSeatsTaken < 0 ) {
			if ( SEAT_TYPE.MAIN_PRODUCT == seatType ) {
				CoreServiceLog.warn("Error in seat-count: reported " + numSeatsTaken + " seats taken");
			} else {
				CoreServiceLog.warn("Error in seat-count: reported " + numSeatsTaken + " " + clientType + " seats taken");
			}
			numSeatsTaken = 0;
		}

		// Logged on every successful check, so each counted login leaves a seats-taken line in the
		// service log.
		if ( SEAT_TYPE.MAIN_PRODUCT == seatType ) {
			CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total seats taken.");
		} else {
			CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total " + clientType + " seats taken.");
		}
	}

	/**
	 * Logs the user out who's credentials are supplied.
	 *
	 * @param creds Includes user credentials
	 * @throws EspException
	 * @throws RemoteException
	 */
	@Override
	public void logout(Credentials creds) throws EspException, RemoteException {
		AbstractFacadeMethod method = new LogoutFacadeMethod(creds);
		method.invoke();
	}

	/**
	 * This method will force logout the user who is logged in with the loginIDs provided.
	 *
	 * @param loginUUIDs The array of loginIDs.
	 * @param creds Use an super-user credentials.
	 * @throws EspException
	 * @throws RemoteException
	 */
	@Override
	public void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException, RemoteException {
		AbstractFacadeMethod method = new ForceLogoutsFacadeMethod(creds, loginUUIDs);
		method.invoke();
	}

	/**
	 * This method retrieves all LoginSession objects that match certain criteria.
	 */
	@Override
	public LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws EspException, RemoteException {

		AbstractFacadeMethod<LoginSession[]> method = new GetLoginSessionsFacadeMethod(creds, matchCriteria);
		return method.invoke();
	}

	/**
	 * This method adds a set of authentication identities to the provider (service).
	 *
	 * @param creds Includes user credentials
	 * @exception RemoteException
	 */
	@Override
	public void addAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws RemoteException{
		AbstractFacadeMethod method = new AddAuthIdentitiesFacadeMethod(creds, authIdentities);
		method.invoke();
	}

	/**
	 * This method updates AuthenticationIdentity objects in the service.
	 *
	 * @param creds Includes user credentials
	 * @exception RemoteException
	 */
	 @Override
	public void updateAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws RemoteException{
		AbstractFacadeMethod method = new UpdateAuthIdentitiesFacadeMethod(creds, authIdentities);
		method.invoke();
	}

	/**
	 * This method retrieves all AuthenticationIdentities in the service.
	 *
	 * @param creds Includes user credentials
	 * @throws RemoteException
	 */
	@Override
	public AuthenticationIdentity[] getAuthIdentities(Credentials creds) throws RemoteException {
		AbstractFacadeMethod<AuthenticationIdentity[]> method = new GetAuthIdentitiesFacadeMethod(creds);
		return method.invoke();
	}

	/**
	 * This method deletes a set of AuthenticationIdentity objects from the service.
	 *
	 * @param creds Includes user credentials
	 * @throws RemoteException
	 */
	@Override
	public void deleteAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws RemoteException {
		AbstractFacadeMethod method = new DeleteAuthIdentitiesFacadeMethod(creds, authIdentities);
		method.invoke();
	}

	/**
	 * This method changes the current user's password.
	 *
	 * @param creds Includes user credentials
	 * @throws RemoteException
	 */
	@Override
	public void changePassword(Credentials creds, String newPassword) throws RemoteException {
		AbstractFacadeMethod method = new ChangePasswordFacadeMethod(creds, newPassword);
		method.invoke();
	}

	//////////////////////////////////////////////////////
	/////////////    IDENTITY SYSTEM METHODS
	//////////////////////////////////////////////////////

	/**
	 * create mappings
	 * @throws RemoteException
	 */
	@Override
	public IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings) throws EspException, RemoteException {
		AbstractFacadeMethod<IdentityMapping[]> method = new CreateIdentityMappingsFacadeMethod(creds, mappings);
		return method.invoke();
	}

	/**
	 * Forwards the mappings to systemManager and returns whatever array it gives back, not the
	 * input array.
	 */
	protected class CreateIdentityMappingsFacadeMethod extends AbstractFacadeMethod<IdentityMapping[]> {
		IdentityMapping[] mappings;

		protected CreateIdentityMappingsFacadeMethod(Credentials creds, IdentityMapping[] mappings) {
			super(creds);
			this.mappings = mappings;
		}

		protected final IdentityMapping[] doTransaction() throws EspException {
			// The creds field is inherited from AbstractFacadeMethod and set by super(creds)
			// above.
			return systemManager.createIdentityMappings(creds, mappings);
		}
	}

	/**
	 * create service
	 * @throws RemoteException
	 */
	@Override
	public IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException {
		// The service description returned comes from systemManager, so callers should use it
		// rather than the one they passed in.
		AbstractFacadeMethod<IdentityServiceDescription> method = new CreateIdentityServiceFacadeMethod(creds, service);
		return method.invoke();
	}

	protected class CreateIdentityServiceFacadeMethod extends AbstractFacadeMethod<IdentityServiceDescription> {
		IdentityServiceDescription service;

		protected CreateIdentityServiceFacadeMethod(Credentials creds, IdentityServiceDescription service) {
			super(creds);
			this.service = service;
		}

		protected final IdentityServiceDescription doTransaction() throws EspException {
			return systemManager.createIdentityService(creds, service);
		}
	}

	/**
	 * delete mappings
	 * @throws RemoteException
	 */
	@Override
	public void deleteIdentityMappings(Credentials creds, String[] mappingUuids) throws EspException, RemoteException {
		AbstractFacadeMethod method = new DeleteIdentityMappingsFacadeMethod(creds, mappingUuids);
		method.invoke();
	}

	/**
	 * Raw AbstractFacadeMethod: doTransaction returns Object and always null, since deletion has
	 * no result.
	 */
	protected class DeleteIdentityMappingsFacadeMethod extends AbstractFacadeMethod {
		String[] mappingUuids;

		protected DeleteIdentityMappingsFacadeMethod(Credentials creds, String[] mappingUuids) {
			super(creds);
			this.mappingUuids = mappingUuids;
		}

		protected final Object doTransaction() throws EspException {
			systemManager.deleteIdentityMappings(creds, mappingUuids);
			// Null is returned only to satisfy the Object return type; the public method discards
			// it.
			return null;
		}
	}

	/**
	 * delete service
	 * @throws RemoteException
	 */
	 @Override
	public void deleteIdentityService(Credentials creds, String serviceUuid) throws EspException, RemoteException {
		AbstractFacadeMethod method = new DeleteIdentityServiceFacadeMethod(creds, serviceUuid);
		method.invoke();
	}

	/**
	 * Takes only the service UUID; whatever happens to that service's mappings is left to
	 * systemManager.deleteIdentityService.
	 */
	protected class DeleteIdentityServiceFacadeMethod extends AbstractFacadeMethod {
		String serviceUuid;

		protected DeleteIdentityServiceFacadeMethod(Credentials creds, String serviceUuid) {
			super(creds);
			this.serviceUuid = serviceUuid;
		}

		protected final Object doTransaction() throws EspException {
			systemManager.deleteIdentityService(creds, serviceUuid);
			return null;
		}
	}

	/**
	 * get identity mappings for service
	 * @param creds
	 * @param serviceUuid Service uuid for the service to query for identity mappings
	 * @return identity mappings for the given serviceUuid
	 * @throws EspException
	 * @throws RemoteException
	 */
	 @Override
	public IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid) throws EspException, RemoteException {
		AbstractFacadeMethod<IdentityMapping[]> method = new GetIdentityMappingsForServiceFacadeMethod(creds, serviceUuid);
		return method.invoke();
	}

	/**
	 * Read-only lookup keyed by service UUID; the array is passed back unchanged from
	 * systemManager.
	 */
	protected class GetIdentityMappingsForServiceFacadeMethod extends AbstractFacadeMethod<IdentityMapping[]> {
		String serviceUuid;

		protected GetIdentityMappingsForServiceFacadeMethod(Credentials creds, String serviceUuid) {
			super(creds);
			this.serviceUuid = serviceUuid;
		}

		protected final IdentityMapping[] doTransaction() throws EspException {
			return systemManager.getIdentityMappingsForService(creds, serviceUuid);
		}
	}

	/**
	 * get service descriptions
	 * @throws RemoteException
	 */
	@Override
	public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds) throws EspException, RemoteException {
		AbstractFacadeMethod<IdentityServiceDescription[]> method = new GetIdentityServiceDescriptionFacadeMethod(creds);
		return method.invoke();
	}

	/**
	 * Needs no arguments beyond the credentials passed to the base class.
	 */
	protected class GetIdentityServiceDescriptionFacadeMethod extends AbstractFacadeMethod<IdentityServiceDescription[]> {

		protected GetIdentityServiceDescriptionFacadeMethod(Credentials creds) {
			super(creds);
		}

		protected final IdentityServiceDescription[] doTransaction() throws EspException {
			return systemManager.getIdentityServiceDescription(creds);
		}
	}

	/**
	 * query services
	 * @return IdentityServiceQueryResult
	 * @throws RemoteException
	 */
	@Override
	public IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs) throws EspException, RemoteException {
		AbstractFacadeMethod<IdentityServiceQueryResult> method = new QueryIdentityServiceFacadeMethod(creds, service, searchCriteria, restrictAttrs);
		return method.invoke();
	}

	/**
	 * All three query inputs are stored as given and handed to systemManager unchanged;
	 * searchCriteria and restrictAttrs may be whatever the caller sent, including null.
	 */
	protected class QueryIdentityServiceFacadeMethod extends AbstractFacadeMethod<IdentityServiceQueryResult> {
		IdentityServiceDescription service;
		Attribute[] searchCriteria;
		String[] restrictAttrs;

		protected QueryIdentityServiceFacadeMethod(Credentials creds, IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs) {
			super(creds);
			this.service = service;
			this.searchCriteria = searchCriteria;
			this.restrictAttrs = restrictAttrs;
		}

		protected final IdentityServiceQueryResult doTransaction() throws EspException {
			return systemManager.queryIdentityService(creds, service, searchCriteria, restrictAttrs);
		}
	}

	/**
	 * update mappings
	 * @throws RemoteException
	 */
	@Override
	public void updateIdentityMapping(Credentials creds, IdentityMapping mapping) throws EspException, RemoteException {
		AbstractFacadeMethod method = new UpdateIdentityMappingFacadeMethod(creds, mapping);
		method.invoke();
	}

	/**
	 * Updates a single mapping per call, unlike the create and delete commands, which take arrays.
	 */
	protected class UpdateIdentityMappingFacadeMethod extends AbstractFacadeMethod {
		IdentityMapping mapping;

		protected UpdateIdentityMappingFacadeMethod(Credentials creds, IdentityMapping mapping) {
			super(creds);
			this.mapping = mapping;
		}

		protected final Object doTransaction() throws EspException {
			systemManager.updateIdentityMapping(creds, mapping);
			return null;
		}
	}

	/**
	 * update service
	 * @throws RemoteException
	 */
	@Override
	public void updateIdentityService(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException {
		AbstractFacadeMethod method = new UpdateIdentityServiceFacadeMethod(creds, service);
		method.invoke();
	}

	/**
	 * add events
	 * @throws RemoteException
	 */
	@Override
	@Deprecated
	public void addEvents(Credentials creds, Event[] events, Long referenceTime) throws EspException, RemoteException {
		// Deprecated in the interface but still fully wired to systemManager.addEvents through
		// AddEventsFacadeMethod.
		AbstractFacadeMethod method = new AddEventsFacadeMethod(creds, events, referenceTime);
		method.invoke();
	}

	/**
	 * Declared after addEvents but used by updateIdentityService above; the position of nested
	 * classes in the file does not matter.
	 */
	protected class UpdateIdentityServiceFacadeMethod extends AbstractFacadeMethod {
		IdentityServiceDescription service;

		protected UpdateIdentityServiceFacadeMethod(Credentials creds, IdentityServiceDescription service) {
			super(creds);
			this.service = service;
		}

		protected final Object doTransaction() throws EspException {
			systemManager.updateIdentityService(creds, service);
			return null;
		}
	}

	/**
	 * update mappings and create new workgroups if required
	 * @throws RemoteException
	 */
	 @Override
	@Deprecated
	public Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service) throws EspException, RemoteException {
		// Deprecated; returns the Entity array from systemManager.updateWorkgroupsFromMappings.
		AbstractFacadeMethod<Entity[]> method = new UpdateWorkgroupsFromMappingsFacadeMethod(creds, service);
		return method.invoke();
	}

	protected class UpdateWorkgroupsFromMappingsFacadeMethod extends AbstractFacadeMethod<Entity[]> {
		IdentityServiceDescription service;

		protected UpdateWorkgroupsFromMappingsFacadeMethod(Credentials creds, IdentityServiceDescription service) {
			super(creds);
			this.service = service;
		}

		protected final Entity[] doTransaction() throws EspException {
			return systemManager.updateWorkgroupsFromMappings(creds, service);
		}
	}

	/**
	 * checks for a user-name in the current credentials.  Runs without credential authentication.
	 * @throws RemoteException
	 */
	@Override
	public String checkUserName(Credentials creds) throws EspException, RemoteException {
		AbstractFacadeMethod<String> method = new CheckUserNameFacadeMethod(creds);
		return method.invoke();
	}

	protected class CheckUserNameFacadeMethod extends AbstractFacadeMethod<String> {
		protected CheckUserNameFacadeMethod(Credentials creds) {
			// The two extra false arguments to the base constructor are what distinguish this
			// command from the others, which call super(creds) alone.
			super(creds, false, false);
		}

		protected final String doTransaction() throws EspException {
			// The second argument to checkUserName is always null from this entry point.
			return systemManager.checkUserName(creds, null);
		}
	}

	@Override
	public void setSessionContext(SessionContext sessionContext) {
		// Only delegates; kept so the container's context reaches EspSessionBean.
		super.setSessionContext(sessionContext);
	}

	//----------------------------------------------------------------------------------
	//-- Nested classes
	//----------------------------------------------------------------------------------



	protected class GetServerInfoFacadeMethod extends AbstractFacadeMethod<Collection<Attribute>> {
		protected GetServerInfoFacadeMethod(Credentials creds) {
			super(creds);
			// Clears the credentials-authentication flag in the constructor, before invoke runs,
			// so server info can be requested with credentials that would not pass authentication.
			setPerformCredentialsAuthentication(false);
		}

		protected final Collection<Attribute> doTransaction() throws EspException {
			return systemManager.getServerInfo(creds);
		}
	}

	/**
	 * Delegates entirely to systemManager.cleanDatabase; the creds are passed through so the
	 * manager can apply its own checks.
	 */
	protected class CleanDatabaseFacadeMethod extends AbstractFacadeMethod {
		protected CleanDatabaseFacadeMethod(Credentials creds) {
			super(creds);
		}

		protected final Object doTransaction() throws EspException {
			systemManager.cleanDatabase(creds);
			return null;
		}
	}

	protected class SeatCountFacadeMethod extends AbstractFacadeMethod<Integer> {
		protected SeatCountFacadeMethod(Credentials creds) {
			super(creds);
		}

		protected final Integer doTransaction() throws EspException {
			// Always asks for MAIN_PRODUCT, whatever client types are in use, so add-on seat pools
			// are never reported here.
			return systemManager.getNumberOfCountableSeats(SEAT_TYPE.MAIN_PRODUCT);
		}
	}

	/**
	 * Note the argument order: options come first and creds second, the reverse of most commands
	 * in this class.
	 */
	protected class GetChangesFacadeMethod extends AbstractFacadeMethod<Change[]> {
		private Attribute[] options;

		protected GetChangesFacadeMethod(Attribute[] options, Credentials creds) {
			super(creds);
			this.options = options;
		}

		protected final Change[] doTransaction() throws EspException {
			return systemManager.getChanges(options, creds);
		}
	}

	protected class DeleteChangesFacadeMethod extends AbstractFacadeMethod {
		private Attribute[] options;

		protected DeleteChangesFacadeMethod(Attribute[] options, Credentials creds) {
			super(creds);
			this.options = options;
		}

		protected final Object doTransaction() throws EspException {
			// Deletion uses the same options array shape as getChanges, so the same filter can be
			// used to read and then remove changes.
			systemManager.deleteChanges(options, creds);
			return null;
		}
	}

	/**
	 * Performs the login through systemManager. Around that call it counts the machine's existing
	 * sessions, adjusts the seats-taken total and checks licensing, all inside one doTransaction.
	 */
	protected class LoginFacadeMethod extends AbstractFacadeMethod<String> {

		LoginSession clientInfo;
		boolean requiresAdmin;

		protected LoginFacadeMethod(Credentials creds, LoginSession clientInfo, boolean requiresAdmin) {
			super(creds);
			this.clientInfo = clientInfo;
			this.requiresAdmin = requiresAdmin;
		}

		protected final String doTransaction() throws EspException {

			// The admin check runs first, so a non-admin request with requiresAdmin set fails
			// before any seat counting or session lookup.
			if ( requiresAdmin && ! systemManager.isAdmin(creds) ) {
				throw new InsufficientPrivilegesException("Admin credentials required.");
			}
			//a machine already holding a non-local login session has its seat counted

			String machineID = clientInfo.getMachineUUID();
			if ( null == machineID ) {
				machineID = creds.getValueForKey("credentials.esp.machineID");
			}

			// Sessions are matched on both machine and client type, so the same machine using two
			// client types counts once per type. The query runs before the login call below, so it
			// sees only the sessions present at that point.
			Set<LoginSession> machineLogins = systemManager.getPersistor().getCommonQueriesIF()
				.getLoginSessionsForMachine(machineID, clientInfo.getClientType(), creds);
			boolean machineAlreadyCounted = false;
			// A null result is treated like an empty set: machineAlreadyCounted stays false and
			// the login will take a seat.
			if ( null != machineLogins ) {
				int nonLocalMachineLoginCount = 0;
				// Local-admin sessions are skipped, so a machine whose only sessions are
				// local-admin ones is treated as not yet counted.
				for ( LoginSession session : machineLogins ) {
					if ( ! systemManager.isLocalAdmin(session)) {
						nonLocalMachineLoginCount++;
					}
				}
				machineAlreadyCounted = (nonLocalMachineLoginCount > 0);
			}

			// The login itself happens before the license check. A license failure below is thrown
			// after systemManager.login has already run.
			String result = systemManager.login(creds, clientInfo);

			// Local-admin logins neither take a seat nor go through assertLicensed.
			if ( ! systemManager.isLocalAdmin(clientInfo) ) {
				// Example: two users on one machine with the same client type. The first finds no
				// non-local session and takes a seat. The second finds one and does not. A reused
				// session also takes no new seat.
				if ( ! machineAlreadyCounted && ! clientInfo.isReused() ) {
					systemManager.incrementSeatsTaken(SystemManager.getSeatTypeFromClientType(clientInfo.getClientType()));
				}
				// Licensing is checked after the increment so that the count compared in
				// assertLicenseCountNotExceeded already includes this login.
				try {
					assertLicensed(clientInfo.getClientType());
				} catch (EspException e) {
					// The decrement runs whether or not the increment above happened, and it must
					// come before the rethrow, since nothing after the throw would run.
					systemManager.decrementSeatsTaken(SystemManager.getSeatTypeFromClientType(clientInfo.getClientType()));
					//re-throwing same exception - but we need to do the above seat-count decrement first
					throw e;
				}
			}

			// Only non-local-admin logins are written to the admin log, with the user name taken
			// from the credentials and the client-supplied IP.
			if ( !systemManager.isLocalAdmin(clientInfo)) {

				String ipAddy = clientInfo.getMachineIP();
				String shortName = creds.getValueForKey("credentials.esp.user.name");

				AdminLog.logUserLoggedOn(shortName, ipAddy);
			}

			return result;
		}
	}

	/**
	 * Logs out the session named by the credentials' login ID. It frees a seat only when that
	 * session was the last non-local-admin one for its machine and client type, and it logs the
	 * seat totals when info logging is on.
	 */
	protected class LogoutFacadeMethod extends AbstractFacadeMethod {

		protected LogoutFacadeMethod(Credentials creds) {
			super(creds);
		}

		protected final Object doTransaction() throws EspException {
			// Computed before the logout call, while the credentials still refer to a live
			// session.
			boolean isLocalAdmin = systemManager.isLocalAdmin(creds);
			boolean lastLogOut = false;

			//getting info for special case handling of when last instance of
			//a client is logged out, so we can decrement the seats taken.  this
			//is done in order to support multiple users logging into the same client
			//on the same machine.
			Set<String> loginIDs = new HashSet<String>();
			// The login ID comes from the credentials themselves, so a caller can only end the
			// session its own credentials name.
			loginIDs.add(creds.getValueForKey("credentials.esp.loginID"));
			Set<LoginSession> ourLogins = systemManager.getPersistor().getCommonQueriesIF()
				.getLoginSessionsForGuids(loginIDs, creds);
			// If no session is found, lastLogOut stays false and no seat will be released, though
			// systemManager.logout still runs.
			if ( null != ourLogins && ourLogins.size() > 0 ) {
				LoginSession ourLogin = ourLogins.iterator().next();
				if ( ! isLocalAdmin ) {
					// Uses the stored session's machine and client type, the same key
					// LoginFacadeMethod used when deciding whether to take a seat.
					Set<LoginSession> machineLogins = systemManager.getPersistor().getCommonQueriesIF()
						.getLoginSessionsForMachine(ourLogin.getMachineUUID(), ourLogin.getClientType(), creds);
					int nonLocalMachineSessionCount = 0;
					if ( null != machineLogins ) {
						for ( LoginSession machineLogin : machineLogins ) {
							if ( ! systemManager.isLocalAdmin(machineLogin) ) {
								nonLocalMachineSessionCount++;
							}
						}
					}
					// The count includes the session being logged out, since it is taken before
					// the logout. Example: a count of 1 means this was the machine's only counted
					// session, so a seat is freed. A count of 2 means another user remains, so
					// nothing is freed.
					lastLogOut = nonLocalMachineSessionCount == 1;
				}
			}

			// The returned session supplies the client type used for the seat type below; it is
			// dereferenced only when the caller is not the local admin.
			LoginSession loginSession = systemManager.logout(creds);
			
			//if the credentials represent the local-admin
			//then we do not count a seat for login or logout.
			boolean isLocal = isLocalAdmin;
			if ( !isLocal ) {
				// Seat type is derived from the session's client type, matching the pool chosen at
				// login.
				LicenseManagerIF.SEAT_TYPE seatType = SystemManager.getSeatTypeFromClientType(loginSession.getClientType());
				if ( lastLogOut ) {
					// Decrements only on the machine's last counted logout, mirroring the one
					// increment taken when its first session logged in.
					systemManager.decrementSeatsTaken(seatType);
				}

				if ( !isLocalAdmin ) {
					String shortName = creds.getValueForKey("credentials.esp.user.name");

					AdminLog.logUserLoggedOff(shortName);
				}

				// The license lookup, flush and count below run only to produce this log line, so
				// they are skipped entirely when info logging is off.
				if ( CoreServiceLog.isInfoEnabled() ) {
					LicenseManager mgr = null;

					try {
						// A failed lookup is only warned about; mgr stays null and the seat log is
						// skipped without failing the logout.
						mgr = (LicenseManager)ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.LICENSE_MANAGER);
					} catch ( Exception e ) {
						CoreServiceLog.warn("Cannot get LicenseManager for seat logging", e);
					}

					if ( mgr != null ) {
						// The current persistor session is flushed before counting, so the count
						// below is read after the changes made during this logout are flushed.
						PersistorFactory.getPersistor().getSessionIF().flushCurrentSession();

						int numSeatsAvail = mgr.getNumSeats(seatType);

						// Read again after the decrement, so the logged figure reflects this
						// logout.
						int numSeatsTaken = systemManager.getNumberOfCountableSeats(seatType);
						if ( SEAT_TYPE.MAIN_PRODUCT == seatType ) {
							CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total seats taken.");
						} else {
							CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total " + loginSession.getClientType() + " seats taken.");
						}
					}
				}
			}

			return null;
		}
	}

	/**
	 * Passes the UUID array straight to systemManager.forceLogouts. Unlike LogoutFacadeMethod, it
	 * does no seat counting or admin logging here.
	 */
	protected class ForceLogoutsFacadeMethod extends AbstractFacadeMethod {

		String[] loginUUIDs;

		protected ForceLogoutsFacadeMethod(Credentials creds, String[] loginUUIDs) {
			super(creds);
			this.loginUUIDs = loginUUIDs;
		}

		protected final Object doTransaction() throws EspException {
			systemManager.forceLogouts(creds, loginUUIDs);
			return null;
		}
	}

	protected class GetLoginSessionsFacadeMethod extends AbstractFacadeMethod<LoginSession[]> {

		Attribute[] matchCriteria;

		protected GetLoginSessionsFacadeMethod(Credentials creds, Attribute[] matchCriteria) {
			super(creds);
			this.matchCriteria = matchCriteria;
		}

		/**
		 * The match criteria are passed through unchanged; filtering is done by
		 * systemManager.getLoginSessions.
		 */
		protected final LoginSession[] doTransaction() throws EspException {
			return systemManager.getLoginSessions(creds, matchCriteria);
		}
	}

	protected class AddAuthIdentitiesFacadeMethod extends AbstractFacadeMethod {

		AuthenticationIdentity[] authIdentities;

		protected AddAuthIdentitiesFacadeMethod(Credentials creds, AuthenticationIdentity[] authIdentities) {
			super(creds);
			this.authIdentities = authIdentities;
		}

		protected final Object doTransaction() throws EspException {
			// Adds the array as given; unlike the update command, no map is built.
			systemManager.addAuthIdentities(creds, authIdentities);
			return null;
		}
	}

	protected class UpdateAuthIdentitiesFacadeMethod extends AbstractFacadeMethod {

		AuthenticationIdentity[] authIdentities;

		protected UpdateAuthIdentitiesFacadeMethod(Credentials creds, AuthenticationIdentity[] authIdentities) {
			super(creds);
			this.authIdentities = authIdentities;
		}

		/**
		 * Turns the array into a map keyed by each identity's name before calling systemManager.
		 */
		protected final Object doTransaction() throws EspException {
			// each identity is updated under its own name
			Map<String, AuthenticationIdentity> namesToAuthIdents = new HashMap<String, AuthenticationIdentity>();
			// A null array throws NullPointerException here. If two entries share an identity
			// name, the later one replaces the earlier in the map. Example: [a1 named "x", a2
			// named "x"] becomes {x: a2}, so only a2 is updated.
			for (AuthenticationIdentity authIdentity : authIdentities) {
				namesToAuthIdents.put(authIdentity.getIdentity(), authIdentity);
			}
			systemManager.updateAuthIdentities(creds, namesToAuthIdents);
			return null;
		}
	}

	protected class GetAuthIdentitiesFacadeMethod extends AbstractFacadeMethod<AuthenticationIdentity[]> {

		protected GetAuthIdentitiesFacadeMethod(Credentials creds) {
			super(creds);
		}

		protected final AuthenticationIdentity[] doTransaction() throws EspException {
			// Returns every authentication identity systemManager reports for these credentials;
			// there is no filter argument.
			return systemManager.getAuthIdentities(creds);
		}
	}

	protected class DeleteAuthIdentitiesFacadeMethod extends AbstractFacadeMethod {
		private AuthenticationIdentity[] authIdentities;

		protected DeleteAuthIdentitiesFacadeMethod(Credentials creds, AuthenticationIdentity[] authIdentities) {
			super(creds);
			this.authIdentities = authIdentities;
		}

		protected final Object doTransaction() throws EspException {
			// Deletes by passing the full identity objects, not names or UUIDs.
			systemManager.deleteAuthIdentities(creds, authIdentities);
			return null;
		}
	}

	protected class ChangePasswordFacadeMethod extends AbstractFacadeMethod {
		String newPassword;

		protected ChangePasswordFacadeMethod(Credentials creds, String newPassword) {
			super(creds);
			this.newPassword = newPassword;
		}

		protected final Object doTransaction() throws EspException {
			// The new password is sent as given, and the current credentials identify whose
			// password changes.
			systemManager.changePassword(creds, newPassword);
			return null;
		}
	}

	protected class AddEventsFacadeMethod extends AbstractFacadeMethod {
		Event[] events;
		Long referenceTime;

		protected AddEventsFacadeMethod(Credentials creds, Event[] events, Long referenceTime) {
			super(creds);
			this.events = events;
			this.referenceTime = referenceTime;
		}

		protected final Object doTransaction() throws EspException {
			// The referenceTime is a boxed Long and is passed through even when null.
			systemManager.addEvents(creds, events, referenceTime);
			return null;
		}
	}

	protected class RegenerateReportFacadeMethod extends AbstractFacadeMethod {
		private String reportName;

		protected RegenerateReportFacadeMethod(Credentials creds, String reportName) {
			super(creds);
			this.reportName = reportName;
		}

		protected final Object doTransaction() throws EspException {
			// Credentials and login ID are verified explicitly before the report work, since
			// ReportManager is called directly here rather than through systemManager.
			PersistorFactory.getPersistor().getUtilsIF().verifyCredentialsAndLoginID(creds);
			// Uses the static ReportManager.regenerateReport, while GenerateReportFacadeMethod
			// goes through getImplInstance.
			ReportManager.regenerateReport(creds, reportName);
			return null;
		}
	}

	@Override
	public Entity generateReport(Credentials creds, ReportConfiguration config)
		throws EspException, RemoteException {
		// Returns the Entity produced by GenerateReportFacadeMethod.
		AbstractFacadeMethod<Entity> impl = new GenerateReportFacadeMethod(creds, config);
		return impl.invoke();
	}

	protected class GenerateReportFacadeMethod extends AbstractFacadeMethod<Entity> {
		private ReportConfiguration config;

		protected GenerateReportFacadeMethod(Credentials creds, ReportConfiguration config) {
			super(creds);
			this.config = config;
		}

		protected final Entity doTransaction() throws EspException {
			// Same explicit credential and login-ID verification as regenerateReport, done before
			// the report is built.
			PersistorFactory.getPersistor().getUtilsIF().verifyCredentialsAndLoginID(creds);
			// Goes through ReportManager.getImplInstance, so the implementation that builds the
			// report is the one that instance returns.
			return ReportManager.getImplInstance().generateReport(creds, config);
		}
	}

	/**
	 * Informs the system of one or more objects from LDAP that have changed.
	 */
	@Override
	public void handleLDAPObjectChanges(Credentials credentials, Entity[] objectsChanged)
	throws RemoteException, EspException {
		// The concrete command type is used instead of AbstractFacadeMethod, and the result of
		// invoke is discarded.
		HandleLDAPObjectChangesMethod impl = new HandleLDAPObjectChangesMethod(credentials, objectsChanged);
		impl.invoke();
	}


	protected class HandleLDAPObjectChangesMethod extends AbstractFacadeMethod {
		Entity[] objectsChanged;

		/**
		 *
		 * @param creds
		 * @param objectsChanged - objects that were asserted to have changed in some way in the LDAP repository
		 */
		protected HandleLDAPObjectChangesMethod(Credentials creds, Entity[] objectsChanged) {
			super(creds);
			this.objectsChanged = objectsChanged;
		}

		protected final Object doTransaction() throws EspException {
			// The whole array is handed to systemManager in one call, so all reported LDAP changes
			// are handled within a single doTransaction.
			systemManager.handleLDAPObjectChanges(creds, objectsChanged);
			return null;
		}
	}

	@Override
	public void synchronizeIdentityMappings(Credentials credentials, String[] mappingUuids, Attribute[] options)
	throws EspException, RemoteException {
		// Both the mapping UUIDs and the options array are forwarded unchanged.
		SynchronizeIdentityMappingsMethod impl = new SynchronizeIdentityMappingsMethod(credentials, mappingUuids, options);
		impl.invoke();
	}

	protected class SynchronizeIdentityMappingsMethod extends AbstractFacadeMethod {
		String[] mappingUuids;
		Attribute[] options;

		protected SynchronizeIdentityMappingsMethod(Credentials creds, String[] mappingUuids, Attribute[] options) {
			super(creds);
			this.mappingUuids = mappingUuids;
			this.options = options;
		}

		protected final Object doTransaction() throws EspException {
			// Synchronizes only the mappings named by mappingUuids, with options passed through
			// for systemManager to interpret.
			systemManager.synchronizeIdentityMappings(creds, mappingUuids, options);
			return null;
		}
	}
}
