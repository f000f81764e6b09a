package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.DirectorySyncJob;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceCleanupDelegate;
import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityUtils;
import dalveza.esp.core.identity.LDAPObjectChangeHandler;
import dalveza.esp.core.identity.auth.GSSCredentialsValidator;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.manager.transaction.AddAuthIdentitiesTransaction;
import dalveza.esp.core.manager.transaction.CheckUserNameTransaction;
import dalveza.esp.core.manager.transaction.DeleteAuthIdentitiesTransaction;
import dalveza.esp.core.manager.transaction.ForceLogoutsTransaction;
import dalveza.esp.core.manager.transaction.GetAuthIdentitiesTransaction;
import dalveza.esp.core.manager.transaction.GetLoginSessionsTransaction;
import dalveza.esp.core.manager.transaction.LoginTransaction;
import dalveza.esp.core.manager.transaction.LogoutTransaction;
import dalveza.esp.core.manager.transaction.UpdateAuthIdentitiesTransaction;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.LicenseManagerIF.SEAT_TYPE;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.properties.PropertiesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.JBossPortConfigurator;
import dalveza.esp.system.LoginConfigurator;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.util.UUID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.security.auth.login.Configuration;

/**
 * Singleton façade over the persistor for system, login, seat and identity-service operations.
 * Most methods verify credentials, check an access action, run one transaction, wrap
 * InternalDatabaseException as InternalServerException and log their elapsed time.
 */
public class SystemManager {
    // attribute key for getServerInfo (client request) to get total number of changes in changelist
    public final static String TOTAL_NUM_CHANGES = "changelist.numChanges";
    // attribute key for getServerInfo (client request) to get latest change number in changelist
    public final static String LATEST_CHANGE_NUMBER = "changelist.latestChangeNumber";

    /**
     * Set once in the constructor to the Hibernate persistor.
     */
    private PersistorIF persistor;

    // Login session time-to-live, in milliseconds.
    // This should probably be a configuration option at some point.
    public final static long loginSessionDefaultTimeToLive = 14 * 24 * 60 * 60 * 1000;   // for now, change as necessary


    // For now keep this around -- TODO make this more generic
    private static Map<LicenseManagerIF.SEAT_TYPE, String> seatTypeToClientTypeMap =
            new HashMap<LicenseManagerIF.SEAT_TYPE, String>();

    // reverse lookup for above map
    private static Map<String, LicenseManagerIF.SEAT_TYPE> clientTypeToSeatTypeMap =
            new HashMap<String, LicenseManagerIF.SEAT_TYPE>();

    static {
        // seatTypeToClientTypeMap and clientTypeToSeatTypeMap must stay exact inverses.
        // MAIN_PRODUCT has no client type and is stored under null.
        seatTypeToClientTypeMap.put(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT, null);
        seatTypeToClientTypeMap.put(LicenseManagerIF.SEAT_TYPE.CORE_CLIENT, "CoreClient");

        // HashMap accepts a null key, so a client with no type resolves to MAIN_PRODUCT.
        clientTypeToSeatTypeMap.put(null, LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
        clientTypeToSeatTypeMap.put("CoreClient", LicenseManagerIF.SEAT_TYPE.CORE_CLIENT);
    }

    /**
     * Eager singleton. It must stay below the static block that fills the seat maps, because the
     * constructor reaches seatTypeToClientTypeMap through getNumberOfCountableSeats; moved above
     * it, that map would still be null. cachedHttpPort and cachedHttpsPort are assigned only after
     * this line, so the constructor must not read them.
     */
    private static SystemManager instance = new SystemManager();

    private static String cachedHttpPort = null;
    private static String cachedHttpsPort = null;
    static {
        // Ports are read once, at class load, so a later configuration change is not seen. A
        // ConfigException falls back to the usual default port.
        try {
            cachedHttpPort = Integer.toString(JBossPortConfigurator.getHttpPort());
        }
        catch (ConfigException e) {
            cachedHttpPort = "8080"; // fallback to the default
        }
        try {
            cachedHttpsPort = Integer.toString(JBossPortConfigurator.getHttpsPort());
        }
        catch (ConfigException e) {
            cachedHttpsPort = "8443"; // fallback to the default
        }
    }

    /**
     * Runs once, during class initialisation. First it makes sure every seat type has a cached
     * count (0) and a restriction flag (false), then it loads the real counts inside a single
     * transaction. If an EspException occurs, it is dropped and any seat type not yet loaded keeps
     * its flag false, so the next getNumberOfCountableSeats call retries the load. Any other
     * exception escapes the constructor and fails SystemManager's static initialisation.
     */
    protected SystemManager() {
        SEAT_TYPE[] sts = SEAT_TYPE.values();
        for (SEAT_TYPE st : sts) {
            getSeatsTaken(st, true);
            getSeatRestriction(st, true);
        }

        persistor = PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);
        try {
            TransactionIF transaction = persistor.getTransactionIF();

            transaction.beginTransaction();

            // Commit only when every seat type was read. Any throw, checked or unchecked, rolls
            // back before it propagates.
            boolean success = false;
            try {
                for (SEAT_TYPE st : sts) {
                    getNumberOfCountableSeats(st);
                }

                success = true;
            } finally {
                if (success) {
                    transaction.commitTransaction();
                } else {
                    transaction.rollbackTransaction();
                }
            }
        } catch (EspException e) {

        }
    }

    public static SystemManager getInstance() {
        return instance;
    }

    /**
     * Passing false marks the cached count stale and zeroes it, so the next
     * getNumberOfCountableSeats reloads it from the database. Passing true keeps whatever count is
     * cached and trusts it.
     */
    public synchronized void setUseSeatsTaken(SEAT_TYPE seatType, boolean b) {
        AtomicBoolean ust = getSeatRestriction(seatType, true);
        ust.set(b);

        if (!b) {
            AtomicInteger st = getSeatsTaken(seatType, true);
            st.set(0);
        }
    }

    public synchronized void setUseSeatsTaken(boolean b) {
        SEAT_TYPE[] sts = SEAT_TYPE.values();
        for (SEAT_TYPE st : sts) {
            // Re-enters the same monitor, which Java permits.
            setUseSeatsTaken(st, b);
        }
    }

    /**
     * Adjusts only the cached counter, without the monitor. If the restriction flag is false, the
     * next reload overwrites this change.
     */
    public void incrementSeatsTaken(SEAT_TYPE seatType) {
        AtomicInteger st = getSeatsTaken(seatType, true);
        st.incrementAndGet();
    }

    public void decrementSeatsTaken(SEAT_TYPE seatType) {
        AtomicInteger st = getSeatsTaken(seatType, true);
        st.decrementAndGet();
    }

    /**
     * Empty and null client types both give MAIN_PRODUCT. An unknown type gives null.
     */
    public static SEAT_TYPE getSeatTypeFromClientType(String clientType) {
        if (clientType != null && clientType.length() == 0) {
            clientType = null;
        }

        return clientTypeToSeatTypeMap.get(clientType);
    }


    /**
     * Return information about the server.  This should be some information relevant to the
     * client.
     *
     * @return
     */
    public Collection<Attribute> getServerInfo(Credentials creds) throws EspException {
        Collection<Attribute> ret = new ArrayList<Attribute>();

        // add the server properties from the properties file
        ret.addAll(PropertiesManager.getInstance().getServerProperties());

        // add the server UUID
        try {
            // With invalid credentials the method returns at once, so the caller gets only the
            // server properties and none of the attributes added below. ConcurrencyException is
            // rethrown; other failures are logged and skipped.
            String strUUID = this.persistor.getUtilsIF().getServerUUID(creds);
            ret.add(new Attribute("server UUID", strUUID));
        } catch (InvalidCredentialsException e) {
            // if we have invalid credentials just don't return the server UUID

            // FIXME what if this isn't the reason
            return ret;
        } catch (ConcurrencyException e) {
            // Enumerate different exceptions?
            throw e;
        } catch (Exception e) {
            // we won't fail just for this - log the problem and don't return anything
            CoreServiceLog.error("Error getting server UUID: " + e.getMessage());
        }

        // add the datastore UUID
        try {
            String strUUID = this.persistor.getUtilsIF().getDatastoreUUID(creds);
            ret.add(new Attribute("datastore UUID", strUUID));
        } catch (ConcurrencyException e) {
            // Enumerate different exceptions?
            throw e;
        } catch (Exception e) {
            // we won't fail just for this - log the problem and don't return anything
            CoreServiceLog.error("Error getting server UUID: " + e.getMessage());
        }

        // add statistics about the changelist
        Integer[] stats = ChangesManager.getInstance().getChangelistStatistics();
        // stats[0] is the total number of changes and stats[1] the latest change number.
        ret.add(new Attribute(TOTAL_NUM_CHANGES, stats[0].toString()));
        ret.add(new Attribute(LATEST_CHANGE_NUMBER, stats[1].toString()));

        // add license attributes
        Collection<Attribute> licenseInfo = ProductImplLookup.getLicenseManagerIF().getLicenseInfoForServerInfo();
        if (null != licenseInfo && licenseInfo.size() > 0) {
            ret.addAll(licenseInfo);
        }

        String kerberosPrincipal = GSSCredentialsValidator.getPrincipalName();
        if (kerberosPrincipal != null && kerberosPrincipal.length() > 0) {
            ret.add(new Attribute("dalveza.krb5.service-principal", kerberosPrincipal));
        }

        // Find kdc and realm, if available.
        try {
            String krb5Realm = System.getProperty("java.security.krb5.realm");
            String krb5KDC = System.getProperty("java.security.krb5.kdc");

            // Realm and KDC are added only as a pair, both non-empty.
            if (krb5Realm != null && krb5Realm.length() > 0 &&
                krb5KDC != null && krb5KDC.length() > 0) {
                ret.add(new Attribute("java.security.krb5.realm", krb5Realm));
                ret.add(new Attribute("java.security.krb5.kdc", krb5KDC));
            }
        }
        catch (Exception ssoEx) {
            CoreServiceLog.error("Error getting SSO policy: " + ssoEx.getMessage());
        }

        // Including http and https ports
        ret.add(new Attribute("esp.port.http", cachedHttpPort));
        ret.add(new Attribute("esp.port.https", cachedHttpsPort));

        // extra info on server os
        String serverOsName = System.getProperty("os.name");
        // The "64bit" suffix applies only to an os.name of exactly "Windows 2003", ignoring case,
        // and is inferred from the server home path.
        if (serverOsName.equalsIgnoreCase("Windows 2003"))
            {
            PreferencesManager prefMgr = new PreferencesManager();
            String serverHome = prefMgr.getDefaultPreference("server.home");
            if (serverHome.contains("Program Files (x86)"))
                serverOsName = serverOsName + " 64bit";
            }
        ret.add(new Attribute("server.os.name", serverOsName));

        return ret;
    }


    /**
     * Clean the database by removing all entities and groups
     *
     * @throws EspException
     */
    public void cleanDatabase(Credentials creds) throws EspException {

        Date managerStartDate = new Date();

        // validate credentials and loginID
        this.persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        try {
            // Leave the Critical Operations Semaphore in order to perform
            // the following methods, then enter the semaphore again.
            try {
                // The caller holds the critical-operation semaphore. It is released only around
                // the database clean and is always re-entered in the finally, so the caller's
                // enter/leave pairing stays balanced even when the clean throws.
                CriticalOperationSemaphore.getInstance().leave();
                persistor.getUtilsIF().cleanDatabase(creds);
            } finally {
                CriticalOperationSemaphore.getInstance().enter();
            }

            // Reached only when the clean succeeded. After a failure the seat caches are left
            // untouched.
            AdminLog.logDatastoreDeletion();

            // update seats taken
            setUseSeatsTaken(false);
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("Clean Database manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Gets a sorted array of changes from the database
     *
     * @param options
     * @return
     * @throws EspException
     */
    public Change[] getChanges(Attribute[] options, Credentials creds) throws EspException {
        Date managerStartDate = new Date();

        // verify credentials and loginID
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        ChangelistTransactionOptions optionsObject = new ChangelistTransactionOptions();
        optionsObject.setTransactionOptions(options);

        try {
            return persistor.getUtilsIF().getChanges(optionsObject, creds);
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("Get Changes manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Delete changes from database.  All changes before the "before" criterion or all
     * changes if no options are given are deleted.
     *
     * @param options
     * @throws EspException
     */
    public void deleteChanges(Attribute[] options, Credentials creds) throws EspException {
        Date managerStartDate = new Date();

        // verify credentials and loginID
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        // check access controls
        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(17))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        ChangelistTransactionOptions optionsObject = new ChangelistTransactionOptions(options);

        try {
            persistor.getUtilsIF().deleteChanges(optionsObject, creds);
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("Delete Changes manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Truncate the changelist.
     *
     * @param size The size passed on to the persistor.
     * @throws EspException
     */
    public void truncateChangelist(int size) throws EspException {

        // TODO verify credentials and loginID
        // TODO add logging
        // TODO measure manager layer time

        persistor.getUtilsIF().truncateChangelist(size);

        // TODO catch InternalDatabaseException and throw InternalServerException
    }


    /**
     * Log in to the datastore.
     *
     * @param creds The credentials of the person to log in.
     * @param clientInfo The client info including at a minimum the client type and IP address
     * @return the loginID of the newly created login session
     * @throws EspException
     */
    public String login(Credentials creds, LoginSession clientInfo) throws EspException {
        Date managerStartDate = new Date();

        // FIXME eventually we will want to figure out which type of authentication is in use

        try {
            // Set remaining items in client info
            if ((null == clientInfo.getMachineUUID()) || 0 == clientInfo.getMachineUUID().length()) {
                // Used only when the client info has no machine UUID; clientInfo is updated in
                // place.
                String machineId = creds.getValueForKey("credentials.esp.machineID");
                if (null != machineId) {
                    clientInfo.setMachineUUID(machineId);
                }
            }

            String loginId = new LoginTransaction(persistor, clientInfo, creds).doTransaction();

            return loginId;
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("Login manager layer time: " + managerTime + " msecs.");
        }

    }

    /**
     * Log out from the datastore
     *
     * @param creds The credentials with loginID to identify the current login sesssion.
     * @return the logged out login session.
     * @throws EspException
     */
    public LoginSession logout(Credentials creds) throws EspException {
        Date managerStartDate = new Date();

        // verify credentials and loginID
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        // FIXME check access controls, check asset locks? check thread info

        try {
            LoginSession loggedOutSession = new LogoutTransaction(persistor, creds).doTransaction();

            return loggedOutSession;
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("Logout manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Administratively logout one or more users from the datastore
     *
     * @param creds The credentials of the administrator.
     * @param loginUUIDs an array containing the loginUUIDs of the sessions to logout.
     * @throws EspException
     */
    public void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException {
        Date managerStartDate = new Date();

        // verify credentials and loginID
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        // check access controls
        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(18))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }


        try {
            ForceLogoutsTransaction transaction = new ForceLogoutsTransaction(persistor, loginUUIDs, creds);
            // the sessions' users, read before the sessions are deleted
            Set<LoginSession> loginSessions = persistor.getCommonQueriesIF()
                    .getLoginSessionsForGuids(new HashSet<String>(Arrays.asList(loginUUIDs)), creds);
            // Must stay after the session read above. The sessions supply the user names for the
            // log, and this transaction removes them. Logging happens only if it succeeds.
            transaction.doTransaction();

            // log the logouts
            for (LoginSession loginSession : loginSessions) {
                AdminLog.logUserLoggedOff(loginSession.getUserShortName());
            }
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("ForceLogouts manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Get the active, non-local login sessions matching the given criteria.
     *
     * @param creds The credentials of the administrator.
     * @param matchCriteria Attribute array of criteria for matching login sessions
     * @return
     * @throws EspException
     */
    public LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws EspException {
        Date managerStartDate = new Date();

        // verify credentials and loginID
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        // check access controls
        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(19))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        try {
            Set<LoginSession> loginSessions = new GetLoginSessionsTransaction(persistor, matchCriteria, creds).doTransaction();

            // Only active, non-local login sessions are presented to the user.
            List<LoginSession> returnSessions = new ArrayList<LoginSession>(loginSessions.size());

            // Local or inactive sessions are dropped. Each kept one is copied so callers cannot
            // alter cached sessions.
            for (LoginSession loginSession : loginSessions) {
                if (!isLocal(loginSession) &&
                        loginSession.getIsActive()) {
                    // Return a COPY so that we don't affect the contents of the cache
                    returnSessions.add(new LoginSession(loginSession));
                }
            }

            return returnSessions.toArray(new LoginSession[returnSessions.size()]);

        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("Get LoginSessions manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Return the number of countable seats.
     *
     * @return
     * @throws EspException
     */
    public synchronized int getNumberOfCountableSeats(SEAT_TYPE seatType) throws EspException {

        // The restriction flag means "the cached count is loaded". While it is false, the count is
        // read from the database and the flag is then set, so later calls return the cached
        // counter. This method and setUseSeatsTaken share the instance monitor, so a reset cannot
        // interleave with a reload. If the read throws, the flag stays false and the next call
        // tries again.
        AtomicBoolean ust = getSeatRestriction(seatType, true);
        AtomicInteger st = getSeatsTaken(seatType, true);
        
        if (!ust.get()) {
            // Seat type is translated to a client type first. MAIN_PRODUCT maps to null, so the
            // persistor is asked with a null client type for it.
            st.set(persistor.getUtilsIF().getNumCountableSeats(seatTypeToClientTypeMap.get(seatType)));
            ust.set(true);
        }

        return st.get();
    }

    /**
     * Reap seats taken by removing all login sessions older than the seat time-to-live
     * (two weeks unless overridden by preference).
     *
     * @return the number of seats reaped.
     * @throws EspException
     */
    public int reapSeats() throws EspException {
        Date managerStartDate = new Date();

        CoreServiceLog.debug("Reaping old login seats starting.");

        // Default is 14 days, i.e. 14*24*60*60*1000 = 1,209,600,000 ms. That product is computed
        // in int, so 25 days or more would overflow before widening to long.
        long ttl = loginSessionDefaultTimeToLive;

        String prefKey = "seat.time-to-live";
        PreferencesManager prefMgr = new PreferencesManager();
        String overriddenTtlString = prefMgr.getDefaultPreference(prefKey);

        // Any parseable long replaces the default, in milliseconds. 0 reaps every session older
        // than now; an unparseable value is logged and the default is kept.
        if (overriddenTtlString != null) {
            try {
                long overriddenTTL = Long.parseLong(overriddenTtlString);

                ttl = overriddenTTL;
            } catch (NumberFormatException e) {
                CoreServiceLog.warn("Found and ignored preference for " + prefKey +
                        " that was not of the expected type: long.");
            }
        }


        long now =
                new Date().getTime();
        Date reapDate = new Date(now - ttl);

        int numSeatsReaped;

        try {

            numSeatsReaped = persistor.getUtilsIF().reapSeats(reapDate);

            AdminLog.logReapSeats(numSeatsReaped);

            // Counts changed in the database, so the cached seat counts are marked stale and
            // reloaded on next use.
            setUseSeatsTaken(false);

        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("Reap Seats manager layer time: " + managerTime + " msecs.");
            CoreServiceLog.debug("Reaping old login seats done.");
        }

        return numSeatsReaped;
    }


    /**
     * Adds authentication identities (usernames/passwords) to the system.
     *
     * @param authIdentities a list of AuthenticationIdentities to add
     */
    public void addAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws EspException {
        Date managerStartDate = new Date();

        // check access controls
        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(20))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        // verify credentials and loginID
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);


        try {

            new AddAuthIdentitiesTransaction(persistor, authIdentities, creds).doTransaction();

            AdminLog.logAddAuthIdentities();

        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("addAuthIdentities manager layer time: " + managerTime + " msecs.");
        }

    }

    /**
     * update authentication identies (usernames/passwords) in the system.
     *
     * @param creds used for authorization
     * @param namesToAuthIdents old names map to new AuthIdentity objects (which contain new name & password)
     * @throws dalveza.esp.exception.EspException
     */
    @SuppressWarnings("unchecked")
    public void updateAuthIdentities(Credentials creds,
                                     Map<String, AuthenticationIdentity> namesToAuthIdents)
            throws EspException {
        Date managerStartDate = new Date();

        // check for invalid params
        if (namesToAuthIdents == null) throw new IllegalArgumentException("namesToAuthIdents input param is null");
        // A null or empty map is rejected with IllegalArgumentException. These checks run before
        // the access and credential checks.
        if (namesToAuthIdents.size() == 0) throw new IllegalArgumentException("namesToAuthIdents input param is empty");
        for (String name : namesToAuthIdents.keySet()) {
            if (name == null || name.trim().equals("")) {
                throw new IllegalQuerySyntaxException("Auth Identity name can't be the empty string");
            }
            AuthenticationIdentity ai = namesToAuthIdents.get(name);
            if (ai == null) throw new IllegalQuerySyntaxException("Auth Identity for " + name + " is null");
            // Rejected only when both identity and credential are blank. Either one alone may be
            // blank.
            if ((ai.getIdentity() == null || ai.getIdentity().trim().equals(""))
                    && (ai.getCredential() == null || ai.getCredential().trim().equals(""))) {
                throw new IllegalQuerySyntaxException("Auth Identity for " + name + " has null name and password");
            }
        }

        // check access controls
        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(22))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        // verify credentials and loginID
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        try {
            new UpdateAuthIdentitiesTransaction(persistor, namesToAuthIdents, creds).doTransaction();

            AdminLog.logUpdateAuthIdentities();

        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("addAuthIdentities manager layer time: " + managerTime + " msecs.");
        }
    }

    public void changePassword(Credentials creds, String newPassword) throws EspException {
        Date managerStartDate = new Date();

        // check access controls
        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(24))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        // verify credentials and loginID
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        String userName = creds.getValueForKey("credentials.esp.user.name");

        AuthenticationIdentity authId = new AuthenticationIdentity();

        authId.setCredential(newPassword);
        // Identity is set to the current name, so the map key and new name match and only the
        // password changes.
        authId.setIdentity(userName);

        Map<String, AuthenticationIdentity> nameToAuthIdent = new HashMap<String, AuthenticationIdentity>();
        nameToAuthIdent.put(userName, authId);

        try {
            new UpdateAuthIdentitiesTransaction(persistor, nameToAuthIdent, creds).doTransaction();
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("changePassword manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Get the authentication identities (usernames/passwords) in the system.
     *
     * @param creds used for authorization
     * @throws EspException
     */
    public AuthenticationIdentity[] getAuthIdentities(Credentials creds) throws EspException {
        Date managerStartDate = new Date();

        // check access controls
        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(21))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        // verify credentials and loginID
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        try {
            AuthenticationIdentity[] authIdents = new GetAuthIdentitiesTransaction(persistor, creds).doTransaction();

            AdminLog.logGetAuthIdentities(); // only logged when the transaction above succeeds

            return authIdents;
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("getAuthIdentities manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Delete authentication identities (usernames/passwords) from the system.
     *
     * @param authIdentities a list of AuthenticationIdentities objects to delete
     */
    public void deleteAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities) throws EspException {
        Date managerStartDate = new Date();


        // check access controls
        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(23))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        // verify credentials and loginID
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        try {
            new DeleteAuthIdentitiesTransaction(persistor, authIdentities, creds).doTransaction();

            AdminLog.logDeleteAuthIdentities();

        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("addAuthIdentities manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Ensure that a username exists
     *
     * @param userName name to check validity of
     * @return
     */
    public String checkUserName(Credentials creds, String userName) throws EspException {
        Date managerStartDate = new Date();

        // TODO check access controls?

        try {
            String caseCorrectedUserName = new CheckUserNameTransaction(persistor, userName, creds).doTransaction();

            return caseCorrectedUserName;
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = new Date().getTime() - managerStartDate.getTime();

            CoreServiceLog.debug("CheckUserName manager layer time: " + managerTime + " msecs.");
        }
    }

    /**
     * Add identity mapping(s) for target workgroup(s)
     *
     * @param creds    - Credentials describing the caller
     * @param mappings - array of IdentityMappings
     * @return IdentityMapping[] - the created identity mapping(s).
     */
    @SuppressWarnings("unchecked")
    public IdentityMapping[] createIdentityMappings(Credentials creds,
                                                    IdentityMapping[] mappings)
            throws EspException {

        // All mappings are validated before anything is stored, so one invalid mapping means
        // nothing is created. Mappings checked before the failing one have already been given new
        // uppercase UUIDs on the caller's objects. Returns null if the persistor returns null.
        IdentityMapping[] result = null;
        Entity emptyEnt = new Entity();

        // Verify dn uniqueness within each mapping - throw exception if more than one mapping
        // for the same dn exists:
        Set<String> userMappingDNs = new HashSet<String>();
        Set<String> userExclusionDNs = new HashSet<String>();
        Set<String> groupDNs = new HashSet<String>();
        Set<String> ouDNs = new HashSet<String>();

        Collection<IdentityMappingEntry> entries;
        for (IdentityMapping mapping : mappings) {

            // Validate each mapping must have a target group and identity service.
            if ((mapping.getTargetGroupGuid() == null || mapping.getTargetGroupGuid().length() == 0) ||
                    (mapping.getIdentityServiceUuid() == null || mapping.getIdentityServiceUuid().length() == 0)) {
                throw new EspException("InvalidMapping");
            }

            entries = mapping.getEntries();

            // Verify uniqueness of source dn within the mapping itself.
            if (entries != null) {
                // Uniqueness is per mapping. The sets are cleared for each mapping, so the same DN
                // may appear in different mappings of one call.
                userMappingDNs.clear();
                userExclusionDNs.clear();
                groupDNs.clear();
                ouDNs.clear();

                for (IdentityMappingEntry entry : entries) {
                    if (entry.getSourceDN() == null || entry.getSourceDN().length() == 0) {
                        throw new EspException("InvalidMapping - no source DN provided.");
                    }
                    if (entry.getSourceUUID() == null || entry.getSourceUUID().length() == 0) {
                        throw new EspException("InvalidMapping - no source UUID provided.");
                    }
                    // Source type must be nonzero. Types other than 1–4 are accepted without any
                    // duplicate check.
                    if (entry.getSourceType() == null || entry.getSourceType().intValue() == 0) {
                        throw new EspException("InvalidMapping - valid source type not specified");
                    }

                    // Enforce rules about mapping entry role override guid validity.
                    if (null == entry.getRoleOverrideGuid()) {
                        CoreServiceLog.debug("Mapping entry's role override guid is NULL, for " + entry.getSourceDN());
                    }
                    // A null or empty role override is allowed. A non-empty one must be a
                    // well-formed UUID.
                    if ((entry.getRoleOverrideGuid() != null && entry.getRoleOverrideGuid().length() > 0 &&
                            !UUID.isValidUUID(entry.getRoleOverrideGuid()))) {
                        throw new IllegalArgumentException("IllegalArgumentException: The role GUID is either not valid or not in the proper format.");
                    }

                    // A dn can only be specified once within each source type
                    // (3 = user, 4 = excluded user, 2 = group, 1 = OU).
                    if (entry.getSourceType().intValue() == 3) {
                        if (userMappingDNs.contains(entry.getSourceDN())) {
                            throw new EspException("InvalidMapping");
                        }
                        userMappingDNs.add(entry.getSourceDN());

                    } else if (entry.getSourceType().intValue() == 4) {
                        if (userExclusionDNs.contains(entry.getSourceDN())) {
                            throw new EspException("InvalidMapping");
                        }
                        userExclusionDNs.add(entry.getSourceDN());

                    } else if (entry.getSourceType().intValue() == 2) {
                        if (groupDNs.contains(entry.getSourceDN())) {
                            throw new EspException("InvalidMapping");
                        }
                        groupDNs.add(entry.getSourceDN());

                    } else if (entry.getSourceType().intValue() == 1) {
                        if (ouDNs.contains(entry.getSourceDN())) {
                            throw new EspException("InvalidMapping");
                        }
                        ouDNs.add(entry.getSourceDN());
                    }
                }

                // A user cannot be both mapped and excluded
                for (String exclusionDN : userExclusionDNs) {
                    // A DN listed both as a mapped user (type 3) and as an excluded user (type 4)
                    // rejects the whole call.
                    if (userMappingDNs.contains(exclusionDN)) {
                        throw new EspException("InvalidMapping");
                    }
                }

            }

            //
            // Both the service and the target group must exist or we won't
            // perform the creation of this particular mapping.
            //
            String idsvcUuid = mapping.getIdentityServiceUuid();
            IdentityServiceDescription desc = persistor.getCrudIF().readIdentityService(idsvcUuid, creds);
            if (desc == null) {
                throw new EspException("UnknownIdentityService");
            }

            String wgGuid = mapping.getTargetGroupGuid();
            Entity wg = persistor.getCrudIF().readEntity("esp.group", wgGuid, emptyEnt, creds);
            if (wg == null) {
                throw new EspException("UnknownEntityException");
            }

            // Verify there is not already a mapping with the same identity service uuid AND same workgroup
            Collection<IdentityMapping> existingMappings =
                    persistor.getCrudIF().readIdentityMappingsForWorkgroupGuid(wgGuid, creds);

            if (null != existingMappings) {
                for (IdentityMapping existing : existingMappings) {
                    // Compared case-insensitively. Only mappings already stored for the workgroup
                    // are checked.
                    if (existing.getIdentityServiceUuid().equalsIgnoreCase(idsvcUuid)) {
                        throw new EspException("InvalidMapping - duplicates an existing mapping for this directory service on target workgroup.");
                    }
                }
            }

            // Assign UUID to this mapping
            mapping.setUuid(java.util.UUID.randomUUID().toString().toUpperCase());


            // Initialize `isDirty` setting to false if not already set.
            if (null == mapping.isDirty()) {
                // isDirty is a Boolean; null becomes FALSE, while a value the caller set is kept.
                mapping.setDirty(Boolean.FALSE);
            }

        } // end - for

        // Create the new identity mapping records in the database.
        //
        Collection<IdentityMapping> mapColl = persistor.getCrudIF().createIdentityMappings(mappings, creds);

        if (mapColl != null) {
            result = mapColl.toArray(new IdentityMapping[0]);
        }

        return result;

    }

    public IdentityServiceDescription createIdentityService(Credentials creds,
                                                            IdentityServiceDescription service)
            throws EspException {

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        if (service == null || service.getHostname() == null || service.getHostname().length() == 0 ||
                service.getPort() == null || service.getPort().length() == 0 ||
                service.getServiceType() == null || service.getServiceType().length() == 0) {
            throw new EspException("InvalidServiceDescription");
        }

        // Check for the existence of the service.  Only one identity service is allowed.
        IdentityServiceDescription[] currentService = getIdentityServiceDescription(creds);
        // getIdentityServiceDescription always returns a one-element array. Element 0 is null when
        // no service is stored.
        if (currentService[0] != null) {
            throw new EspException("IdentityServiceDescriptionAlreadyExists");
        }

        // Resolution runs before the Kerberos check, so the check receives the service already
        // carrying the resolved login DN, service type, search base and realm.
        verifyAndResolveIdentityService(service);
        verifyKerberos(service);

        // If this is a "Test" of the Identity Service's data and not an actual
        // attempt to save this information, then we are done.
        if (service.isValidateOnly()) {
            return service;
        }

        // Captured after verification, so these are the resolved login DN and, for keytab or
        // non-Kerberos services, a cleared SPN credential.
        String originalLoginDN = service.getLoginDN();
        String originalCredential = service.getCredential();
        String originalSPNCredential = null;
        if (service.isKerberosEnabled() && service.isKerberizedWithSPNCreds()) {
            originalSPNCredential = service.getKerberosSPNCredential();
        }

        service.setUuid(java.util.UUID.randomUUID().toString().toUpperCase());

        // If client has chosen to not have credentials stored in the database,
        // clear these fields before storing
        if (!service.isCacheCredentials()) {
            // Cleared on the caller's object before storing. The copy returned below puts the
            // supplied values back.
            service.setCredential(null);
            service.setLoginDN(null);
            service.setKerberosSPNCredential(null);
        }

        IdentityServiceDescription added = persistor.getCrudIF().createIdentityService(service, creds);

        // Return the stored service together with the credentials originally supplied,
        // since those may have been cleared above before storing.
        IdentityServiceDescription returnIdsvc = null;

        if (added != null) {
            returnIdsvc = new IdentityServiceDescription();
            // The stored record supplies every other field. Credentials come only from the values
            // the caller sent, and only where those were non-null.
            returnIdsvc.copyAllFieldsExceptCredentials(added);

            if (originalLoginDN != null) {
                returnIdsvc.setLoginDN(originalLoginDN);
            }
            if (originalCredential != null) {
                returnIdsvc.setCredential(originalCredential);
            }
            if (originalSPNCredential != null) {
                returnIdsvc.setKerberosSPNCredential(originalSPNCredential);
            }
        }

        return returnIdsvc;
    }


    /**
     * Keytab mode, and Kerberos turned off, both clear the SPN credential on the passed service.
     * Only SPN-credential mode keeps it.
     */
    private void verifyKerberos(IdentityServiceDescription service) throws EspException {

        if (service.isKerberosEnabled()) {
            if (service.isKerberizedWithKeytab()) {
                // For keytab validation SPN credentials are not needed.
                service.setKerberosSPNCredential(null);
            }

            String previousFileContents = null;
            File x = new File(LoginConfigurator.LOGINCONFIG_FILE);

            if (service.isValidateOnly()) {
                // Save the existing login configuration so it can be restored after the test.
                try {
                    // If the snapshot cannot be read, the SSO test never runs, so the file is
                    // never left without a copy to restore.
                    previousFileContents = org.apache.commons.io.FileUtils.readFileToString(x);
                }
                catch (IOException ioe) {
                    throw new EspException("Error reading " + x.getName() + " file before SSO Test.");
                }
            }

            // In validate-only mode the login configuration file is always put back, even when
            // verification throws. If the restore itself throws, that EspException replaces any
            // exception from the verification.
            try {
                GSSCredentialsValidator.verifyServerSSOConfiguration(service);
            }
            finally {
                if (service.isValidateOnly()) {
                    // Put the previous login configuration back.
                    try {
                        org.apache.commons.io.FileUtils.writeStringToFile(x, previousFileContents);
                        // Makes JAAS re-read the restored login configuration file rather than
                        // keep the one the test left in memory.
                        Configuration.getConfiguration().refresh();
                    }
                    catch (IOException ioe) {
                        throw new EspException("Error after SSO Test rewriting previous file contents to " + x.getName());
                    }
                    catch (SecurityException sec) {
                        throw new EspException("Error after SSO Test refreshing previous security configuration. ", sec);
                    }
                }
            }
        }
        else {
            service.setKerberosSPNCredential(null);
        }
    }


    private void verifyAndResolveIdentityService(IdentityServiceDescription service) throws EspException {
        String originalLoginDN = service.getLoginDN();
        IdentityServiceConnectionIF serviceConn = new IdentityServiceConnection(service);
        try {
            // Try with credentials first, and if an authentication exception is
            // thrown, try to resolve the login DN over an anonymous bind.
            try {
                // First bind uses the supplied credentials. Only an AuthenticationException
                // triggers the anonymous-bind path below; any other failure goes straight to the
                // outer catch.
                serviceConn.connect();
            }
            catch (AuthenticationException authException) {
                // Anonymous bind to turn the supplied login name into a full DN. If no DN
                // resolves, or any step fails, the original AuthenticationException is rethrown
                // instead of the lookup error.
                try {
                    serviceConn.anonymousConnect();

                    String resolvedUserFQDN = serviceConn.resolveOpenDirectoryUserDN(originalLoginDN);
                    serviceConn.disconnect();

                    // only make the change if a DN was resolved
                    if (resolvedUserFQDN != null && resolvedUserFQDN.length() != 0)
                        service.setLoginDN(resolvedUserFQDN);
                    else
                        throw authException;
                }
                catch (Exception ex) {
                    throw authException;
                }
                // Reconnect with the resolved login DN
                serviceConn.connect();
            }

            Map<String, Collection<String>> rootDSE = serviceConn.queryForRootDSEAttributes();

            if (rootDSE != null) {
                CoreServiceLog.debug("rootDSE:\n" + rootDSE.toString());

                Collection<String> values = null;

                if (rootDSE.containsKey("dnsHostName") && service.isServiceTypeOpenDirectory()) { // Active Directory 
                    CoreServiceLog.warn("Client specified Open Directory but Root DSE suggests Active Directory - attempting to coerce to AD");
                    service.setServiceType("ActiveDirectory");
                } else if (rootDSE.containsKey("dNSHostName") && service.isServiceTypeActiveDirectory()) { //Open Directory
                    CoreServiceLog.warn("Client specified Active Directory but Root DSE suggests Open Directory - attempting to coerce to OD");
                    service.setServiceType("OpenDirectory");
                }

                String defaultSearchBase = null;
                String krb5Realm = null;

                if (service.isServiceTypeActiveDirectory()) {
                    //AD
                    values = rootDSE.get("defaultNamingContext");
                    if (values != null && values.size() > 0) {
                        defaultSearchBase = values.iterator().next();
                    }
                    values = rootDSE.get("ldapServiceName");
                    // the realm follows the '@'
                    if (values != null && values.size() > 0) {
                        String serviceName = values.iterator().next();
                        if (serviceName.contains("@")) {
                            // Takes the text after the first '@', e.g. "svc@REALM" gives "REALM".
                            krb5Realm = serviceName.split("@")[1];
                        }
                    }

                } else {
                    // Open Directory or OpenLDAP
                    values = rootDSE.get("namingContexts");
                    if (values != null && values.size() > 0) {
                        // pick the first naming context that is not the access log
                        for (String value : values) {
                            // Skips the access-log context. If that is the only naming context,
                            // the default search base ends up null.
                            if (!value.equalsIgnoreCase("cn=accesslog")) {
                                defaultSearchBase = value;
                                break;
                            }
                        }
                    }

                    values = rootDSE.get("krbName");
                    if (values != null && values.size() > 0) {
                        String serviceName = values.iterator().next();
                        // the realm follows the '@'
                        if (serviceName.contains("@")) {
                            krb5Realm = serviceName.split("@")[1];
                        }
                    }
                }

                // Both are overwritten whenever a root DSE was returned, so a missing naming
                // context or realm clears any value the caller had set.
                service.setDefaultSearchBase(defaultSearchBase);
                service.setKerberosRealm(krb5Realm);
            }

            serviceConn.disconnect();
        }
        catch (Exception ex) {
            try {
                serviceConn.disconnect();
            }
            catch (Exception de) {
                CoreServiceLog.warn("Exceptoin disconnecting identity service", de);
            }

            throw new EspException("Exception communicating with identity service", ex);
        }
    }

    /**
     * Deletes identity mapping(s) and does a cleanup of the users which were added to the
     * system by it.
     *
     * @param creds The credentials of the caller
     * @param mappingUuids Array containing the uuids of the mappings to delete.
     */
    public void deleteIdentityMappings(Credentials creds, String[] mappingUuids) throws EspException {
        // User cleanup runs first. If it throws, the exception propagates and the mapping delete
        // below is not reached.
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        IdentityServiceCleanupDelegate delegate = new IdentityServiceCleanupDelegate(creds);
        delegate.removeUsersForMappingsBeingDeleted(mappingUuids);

        // Delete the mappings once the user cleanup has happened - this is kinda risky since
        // if the cleanup fails, the mappings will be gone already and some users may remain.
        //
        persistor.getCrudIF().deleteIdentityMappings(mappingUuids, creds);
    }

    /**
     * Deletes identity service
     *
     * @param serviceUuid
     * @throws dalveza.esp.exception.EspException
     */
    public void deleteIdentityService(Credentials creds, String serviceUuid)
            throws EspException {

        // Cascades to mappings, their users and LDAP objects are best effort. Their EspExceptions
        // are only logged, and the service itself is deleted regardless.
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        // Check for the existence of the service.
        //
        IdentityServiceDescription service = persistor.getCrudIF().readIdentityService(serviceUuid, creds);

        if (null == service) {
            throw new EspException("InvalidServiceDescription");
        }

        // Get the mappings associated with this service, if any, and attempt to clean up
        // the users which were added as a result of them.
        //
        try {
            // This call verifies the credentials again and rereads the service; it throws if the
            // service is gone.
            IdentityMapping[] mappings = getIdentityMappingsForService(creds, serviceUuid);

            Collection<String> mappingUuids = new HashSet<String>();

            if (mappings != null && mappings.length > 0) {

                // After the cleanup, we will proceed with removing the mappings from the database
                for (IdentityMapping mapToDelete : mappings) {
                    mappingUuids.add(mapToDelete.getUuid());
                }

                IdentityServiceCleanupDelegate delegate = new IdentityServiceCleanupDelegate(creds);
                delegate.removeUsersForServiceBeingDeleted(serviceUuid, mappings);
                persistor.getCrudIF().deleteIdentityMappings(mappingUuids.toArray(new String[0]), creds);
            }

        }
        catch (EspException ex1) {
            CoreServiceLog.warn("Error when attempting to cascade identity service deletion to mappings", ex1);
        }

        // Also clean up any LDAPObject records associated with this service.
        //
        try {
            Entity[] ldapObjs =
                    persistor.getCommonQueriesIF().getEntitiesWithAttributeValue("esp.ldap-object",
                                                                                 "esp.ldap-object.identityServiceUUID",
                                                                                 serviceUuid, new Entity(),
                                                                                 null, creds);
            if (null != ldapObjs && ldapObjs.length > 0) {
                for (Entity ldapObj : ldapObjs) {
                    persistor.getCrudIF().deleteEntity(ldapObj.getEntityDef(), ldapObj.getGUID(), creds);
                }
            }
        }
        catch (EspException ex2) {
            CoreServiceLog.warn("Error when attempting to cascade identity service deletion to ldap objects", ex2);
        }

        // Delete the service even if the cleanup above failed.
        //
        persistor.getCrudIF().deleteIdentityService(service, creds);
    }

    public IdentityMapping[] getIdentityMappingsForService(Credentials creds,
                                                           String serviceUuid)
            throws EspException {

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        // check the provided service UUID
        //
        IdentityServiceDescription desc = persistor.getCrudIF().readIdentityService(serviceUuid, creds);
        if (desc == null) {
            throw new EspException("UnknownIdentityService");
        }

        IdentityMapping[] results = null;

        Collection<IdentityMapping> mapColl = persistor.getCrudIF().readIdentityMappingsForService(serviceUuid, creds);

        if (mapColl != null) {
            results = mapColl.toArray(new IdentityMapping[0]);
        }

        return results;

    }

    public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds)
            throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        IdentityServiceDescription[] isda = new IdentityServiceDescription[1];
        IdentityServiceDescription isd;
        // At most one identity service is read. The local Kerberos SPN is added to the returned
        // description.
        isd = persistor.getCrudIF().readIdentityService(creds); // only 1 id service allowed;
        if (null != isd) {
            IdentityUtils.addLocalKerberosSPN(isd);
            isda[0] = isd;
        }
        return isda;
    }

    public IdentityServiceQueryResult queryIdentityService(Credentials creds,
                                                           IdentityServiceDescription service,
                                                           Attribute[] searchCriteria,
                                                           String[] restrictAttrs)
            throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        if (service == null || searchCriteria == null) {
            throw new InvalidParameterDataException("Required parameter was null");
        }

        // If the service is already stored, fill in its data from the database.
        if (service.getUuid() != null && service.getUuid().length() > 0) {
            IdentityServiceDescription dbService = persistor.getCrudIF().readIdentityService(service.getUuid(), creds);
            if (dbService == null) {
                throw new EspException("UnknownIdentityService");
            }

            // For a stored service, the database copy wins over the caller's non-credential
            // fields. Stored credentials replace the caller's only when the service caches them;
            // otherwise the caller's credentials are used.
            service.copyAllFieldsExceptCredentials(dbService);

            // copy over stored credentials only when the service caches them
            if (service.isCacheCredentials()) {
                service.copyCredentialsIfNonNull(dbService);
            }
        }

        // Use the search base given by the caller; if none was given, use the service's
        // default search base, or leave it "".

        boolean searchBaseSpecified = false;
        // Defaults: an empty base, an empty filter, and subtree scope. The base is replaced by the
        // service's default only when the caller gave no searchBaseDN at all; an explicitly empty
        // one is kept.
        String searchBaseDN = "";
        String searchFilter = "";
        Integer searchScope = SearchControls.SUBTREE_SCOPE;

        for (Attribute paramAttr : searchCriteria) {
            if (paramAttr.getName().equalsIgnoreCase("searchBaseDN")) {
                searchBaseDN = paramAttr.getValue();
                searchBaseSpecified = true;
            } else if (paramAttr.getName().equalsIgnoreCase("searchFilter")) {
                searchFilter = paramAttr.getValue();
            } else if (paramAttr.getName().equalsIgnoreCase("searchScope")) {
                // A non-numeric scope throws NumberFormatException here, before any connection is
                // made, and it is not wrapped in EspException.
                searchScope = Integer.valueOf(paramAttr.getValue());
            }
        }

        if (searchBaseSpecified) {
            CoreServiceLog.debug("IDLOGIC client query request, base: " + searchBaseDN + " filter: " + searchFilter);
        }
        else {
            CoreServiceLog.debug("IDLOGIC client query request, filter: " + searchFilter);
        }

        if (!searchBaseSpecified && service.getDefaultSearchBase() != null) {
            searchBaseDN = service.getDefaultSearchBase();
        }

        IdentityServiceQueryResult results = new IdentityServiceQueryResult();

        // Escape slashes with a backslash so they are not interpreted as name separators.
        if (null != searchBaseDN) {
            // Makes each '/' a literal "\/" so JNDI does not treat it as a name separator, e.g.
            // "ou=a/b" becomes "ou=a\/b".
            searchBaseDN = searchBaseDN.replaceAll("/", "\\\\/");
        }
        if (null != searchFilter) {
            searchFilter = searchFilter.replaceAll("/", "\\\\/");
        }

        IdentityServiceConnection serviceConn = new IdentityServiceConnection(service);
        Hashtable<String, String> env = serviceConn.makeConnectionHashtable();


        LdapContext context = null;
        try {
            context = new InitialLdapContext(env, null);
        }
        catch (NamingException e) {
            e.printStackTrace();
        }

        serviceConn.setContext(context);

        try {
            serviceConn.connect();

            // Request paged results so they are retrieved in batches.
            int pageSize = 100;
            byte[] cookie = null;
            Control[] ctls = {new PagedResultsControl(pageSize, false)};
            serviceConn.getContext().setRequestControls(ctls);
            int totalResults = 0;

            CoreServiceLog.debug("Performaing ldap query: searchBase " + searchBaseDN +
                    ", searchFilter " + searchFilter + ", searchScope " + searchScope.toString());

            // Each pass reissues the same search. The cookie set on the context tells the server
            // which page to send. The loop ends when parseControls yields an empty cookie, which
            // is what it returns when no paged-results response came back.
            do {
                NamingEnumeration<SearchResult> jndiResults =
                        serviceConn.search(searchBaseDN, searchFilter, restrictAttrs, searchScope);

                while (jndiResults != null && jndiResults.hasMoreElements()) {
                    SearchResult jndiResult = jndiResults.next();
                    if (jndiResult != null) {
                        IdentityServiceQueryResultItem entry =
                                IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResult);

                        if (entry != null) {
                            results.addItem(entry);
                        }
                    }
                    totalResults++;
                }

                // Examine the paged results control response 
                cookie = SystemManager.parseControls(serviceConn.getContext().getResponseControls());

                // Re-activate paged results
                serviceConn.getContext()
                        .setRequestControls(new Control[]{
                                new PagedResultsControl(pageSize, cookie, Control.CRITICAL)});


            } while ((cookie != null) && (cookie.length != 0));

            try {
                serviceConn.disconnect();
            }
            catch (Exception disconnectException) {
                // swallow exception
            }
            return results;
        }

        catch (Exception ex) {
            try {
                serviceConn.disconnect();
            }
            catch (Exception disconnectException) {
                // swallow exception
            }
            throw new EspException("Exception communicating with identity service", ex);
        }
    }

    /*
    * Examine a set of control responses returned from an LDAPv3 operation
    * and return the cookie of the last PagedResults response control, or an
    * empty array if there is none.
    * Unrecognized controls are ignored.
    */
    static byte[] parseControls(Control[] controls)
            throws NamingException {
        // Returns the cookie of the last paged-results response control found and never returns
        // null. An empty array means there are no more pages.
        byte[] cookie = null;

        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
                    cookie = prrc.getCookie();
                    System.out.println(">>Next Page \n");

                }
            }
        }
        // an empty cookie indicates that there are no more pages
        return (cookie == null) ? new byte[0] : cookie;
    }


    /**
     * Update a single identity mapping.
     * @param creds caller credentials
     * @param mapping
     * @throws dalveza.esp.exception.EspException
     */
    @SuppressWarnings("unchecked")
    public void updateIdentityMapping(Credentials creds, IdentityMapping mapping)
            throws EspException {
        CoreServiceLog.debug("DIRSYNCTA - updateIdentityMapping invoked with input:\n" + mapping);
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        if (mapping == null || mapping.getUuid() == null || mapping.getUuid().length() == 0) {
            throw new EspException("InvalidMapping");
        }

        // Each mapping entry cannot be referenced more than once.

        Set<String> entry_DN_UUID_TYPE_tuples = new HashSet<String>();
        StringBuffer tupleBuf = new StringBuffer();
        // Entries must be non-null here. Duplicates are keyed on DN, UUID and type together, so
        // the same DN may repeat with a different UUID or type, unlike the create path, which keys
        // on DN per type.
        for (IdentityMappingEntry entry : mapping.getEntries()) {
            if (entry.getSourceDN() == null || entry.getSourceDN().length() == 0) {
                throw new EspException("InvalidMapping - no source DN provided.");
            }
            if (entry.getSourceUUID() == null || entry.getSourceUUID().length() == 0) {
                throw new EspException("InvalidMapping - no source UUID provided.");
            }
            if (entry.getSourceType() == null || entry.getSourceType().intValue() == 0) {
                throw new EspException("InvalidMapping - valid source type not specified");
            }

            // Intention is to make the tuple unique enough - not necessarily the smallest and most concise by any means
            tupleBuf.setLength(0);
            tupleBuf.append(entry.getSourceDN());
            tupleBuf.append(":");
            tupleBuf.append(entry.getSourceUUID());
            tupleBuf.append(":");
            // Example key: "cn=x,dc=y:ABC:3".
            tupleBuf.append(entry.getSourceType().toString());

            String tupleStr = tupleBuf.toString();

            if (entry_DN_UUID_TYPE_tuples.contains(tupleStr)) {
                throw new EspException("InvalidMapping - duplicated mapping entry specified - " + tupleStr);
            }
            entry_DN_UUID_TYPE_tuples.add(tupleStr);

            if (null == entry.getRoleOverrideGuid()) {
                CoreServiceLog.debug("Mapping entry's role override guid is NULL, for " + entry.getSourceDN());
            }
            if ((entry.getRoleOverrideGuid() != null && entry.getRoleOverrideGuid().length() > 0 &&
                    !UUID.isValidUUID(entry.getRoleOverrideGuid()))) {
                throw new IllegalArgumentException("IllegalArgumentException: The role GUID is either not valid or not in the proper format.");
            }

        } // end - for

        persistor.getCrudIF().updateIdentityMapping(mapping, creds);

    }

    /**
     * Update the identity service description.  Old data is overwritten if
     * there are changes.
     *
     * @param creds
     * @param service
     * @throws EspException
     */
    public void updateIdentityService(Credentials creds, IdentityServiceDescription service)
            throws EspException {
        // Same checks and resolution as createIdentityService, but without the one-service limit,
        // and credentials are cleared on the caller's object without being restored.
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        if (service == null || service.getUuid() == null || service.getUuid().length() == 0 ||
                service.getHostname() == null || service.getHostname().length() == 0 ||
                service.getPort() == null || service.getPort().length() == 0 ||
                service.getServiceType() == null || service.getServiceType().length() == 0) {
            throw new EspException("InvalidServiceDescription");
        }

        verifyAndResolveIdentityService(service);
        verifyKerberos(service);

        // If this is a "Test" of the Identity Service's data and not an actual
        // attempt to save this information, then we are done.
        if (service.isValidateOnly()) {
            return;
        }

        // If client has chosen to not have credentials stored in the database,
        // clear these fields before storing
        if (!service.isCacheCredentials()) {
            // Cleared only for storage when the client opts out of caching credentials.
            service.setCredential(null);
            service.setLoginDN(null);
            service.setKerberosSPNCredential(null);
        }

        persistor.getCrudIF().updateIdentityService(service, creds);
    }

    /**
     * No longer supported; only logs a warning.
     *
     * @return an empty array
     * @throws EspException
     * @deprecated
     */
    public Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service)
            throws EspException {

        Entity[] results = new Entity[0];

        CoreServiceLog.warn("SOMEONE is calling deprecated updateWorkgroupsFromMappings here.");

        return results;
    }

    /**
     * Data Operations Added functionality
     */
    public void createDatastore(Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options) throws EspException {
        // The seat cache is reset only after the datastore call succeeds; a failure leaves it as
        // it was.
        DatastoreManager.getInstance().createDatastore(repositorySpec, databaseSpec, options);

        // reset the seats taken cache so seat info is read from the database again
        setUseSeatsTaken(false);
    }

    public void backupDatastore(Attribute[] backupSpec, Attribute[] options) throws EspException {
        DatastoreManager.getInstance().backupDatastore(backupSpec, options);
    }

    public void restoreDatastore(Attribute[] backupSpec, Attribute[] repositorySpec, Attribute[] databaseSpec, Attribute[] options) throws EspException {
        DatastoreManager.getInstance().restoreDatastore(backupSpec, repositorySpec, databaseSpec, options);

        // update the use seats taken cache to get seat info from the database now
        setUseSeatsTaken(false);
    }

    public void moveRepository(Attribute[] repositorySpec, Attribute[] options) throws EspException {
        DatastoreManager.getInstance().moveRepository(repositorySpec, options);
    }

    public Attribute[] checkDatastoreOperationStatus() throws EspException {
        return DatastoreManager.getInstance().checkDatastoreOperationStatus();
    }

    public void cancelDatastoreOperation() throws EspException {
        DatastoreManager.getInstance().cancelDatastoreOperation();
    }

    /**
     * Adds client supplied events.
     *
     * @param creds  - the request credentials
     * @param events - the array of new Events
     * @param clientTime - the time in the client's timezone/clock.
     * @throws dalveza.esp.exception.EspException - on exception
     */
    public void addEvents(Credentials creds,
                          Event[] events,
                          Long clientTime)   // this may be null
            throws EspException {
        // Event times are in seconds. Example: clientTime 1000 and server 990 give a difference of
        // 10, so an event stamped 995 is stored as 985.
        Long serverTime = new Date().getTime() / 1000;  // divide by 1000 ms/sec
        if (null == clientTime) {
            // - if no client time is specified, set all events to server time
            for (Event event : events) {
                event.setTime(serverTime);
            }
        } else {
            // - if client time is given, assume the event time specified is client side
            // and adjust it by the clock difference.
            Long timeDifference = clientTime - serverTime;
            for (Event event : events) {
                Long eventTime = event.getTime();
                // A null or 0 event time means "unset" and gets the server time. The events array
                // is modified in place.
                if (null != eventTime && eventTime != 0)  // if event time is specified, assume client time and make adjustment
                    event.setTime((event.getTime() - timeDifference));
                else
                    event.setTime(serverTime); // if no time given for event - make it the server side time
            }
        }
        // Each event is created with its own persistor call; a failure stops the loop and leaves
        // earlier events created.
        for (Event event : events) {
            persistor.getCrudIF().createEvent(event, creds);
        }
    }

    /***** code used to know if the user login/session is local *******/

    public boolean isLocal(LoginSession ls) {
        String ipAddress = ls.getMachineIP();
        if ("127.0.0.1".equals(ipAddress) || "localhost".equals(ipAddress)) {
            return true;
        } else {
            return false;
        }
    }

    // Check whether the login session of the given credentials belongs to a local admin
    public boolean isLocalAdmin(Credentials creds) {
        // No loginID, or a failed session read, means not a local admin.
        String loginId = creds.getValueForKey("credentials.esp.loginID");
        if (null != loginId) {
            try {
                LoginSession ls =
                        PersistorFactory.getPersistor().
                                getCrudIF().readLoginSession(loginId, creds);
                return isLocalAdmin(ls);
            } catch (PersistenceException pe) {
                return false;
            }
        }
        return false;
    }

    public boolean isLocalAdmin(LoginSession ls) {
        String userName = ls.getUserShortName();
        boolean retVal = false;
        // make sure user is local
        retVal = isLocal(ls);
        // users other than "administrator" must also be full administrators
        if (!"administrator".equalsIgnoreCase(userName)) {
            // "&&" short-circuits, so the permission lookup runs only for local sessions. It uses
            // empty Credentials rather than the caller's.
            try {
                retVal = retVal && isUserFullAdministrator(new Credentials(), userName);
            } catch (PersistenceException e) {
                CoreServiceLog.error("Problem determining if user is admin", e);
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Is the user a local admin or a full administrator?
     *
     * @param creds
     * @return
     */
    public boolean isAdmin(Credentials creds) {
        // A local admin passes without a permission lookup. Anyone else must be a full
        // administrator from any address.
        String userName = creds.getValueForKey("credentials.esp.user.name");

        if (isLocalAdmin(creds))
            return true;

        try {
            return isUserFullAdministrator(creds, userName);
        } catch (PersistenceException pe) {
            CoreServiceLog.error("Problem determining if user is admin", pe);
            return false;
        }
    }

    /**
     * True only when the user has exactly one user-specific permissions entity and its isFullAdmin
     * attribute is exactly "true". Zero or several entities give false.
     */
    private boolean isUserFullAdministrator(Credentials creds, String userName)
            throws PersistenceException {
        PermissionsQueriesIF permQueries = PersistorFactory.getPersistor().getPermissionsQueriesIF();

        String userGuid = permQueries.getGuidForUserName(userName, creds);

        List<Entity> perms = permQueries.getUserSpecificPerms(userGuid, "font.permissions");

        // only a single user-specific permission entity is considered
        if (perms.size() != 1)
            return false;
        Entity perm = perms.get(0);
        Attribute a = perm.getAttribute("font.permissions.isFullAdmin");
        if (a != null && "true".equals(a.getValue())) {
            return true;
        } else {
            return false;
        }
    }

    /***** seat usage caches *******/

    private AtomicInteger getSeatsTaken(SEAT_TYPE seatType, boolean addDefault) {
        // Returns null if the "seat.Usage" cache is absent, or if there is no entry and addDefault
        // is false. The lookup-then-put is not atomic; the constructor creates every seat type's
        // entry up front so later calls find one.
        AtomicInteger i = null;
        Cache c = CacheManagerFactory.getInstance().get("seat.Usage");
        if (null != c) {
            Object o = c.get(seatType);
            if (null != o) {
                i = (AtomicInteger) o;
            } else if (addDefault) {
                i = new AtomicInteger(0);
                c.put(seatType, i);
            }
        }
        return i;
    }

    /**
     * A new flag starts false, meaning "count not yet loaded from the database".
     */
    private AtomicBoolean getSeatRestriction(SEAT_TYPE seatType, boolean addDefault) {
        AtomicBoolean b = null;
        Cache c = CacheManagerFactory.getInstance().get("seat.Restrictions");
        if (null != c) {
            Object o = c.get(seatType);
            if (null != o) {
                b = (AtomicBoolean) o;
            } else if (addDefault) {
                b = new AtomicBoolean(false);
                c.put(seatType, b);
            }
        }
        return b;
    }


    /**
     * Handle changes to LDAP objects.
     *
     * @param creds          - the api caller's credentials
     * @param objectsChanged - the changed LDAP object entities
     * @throws EspException ...  if something goes wrong
     */
    public void handleLDAPObjectChanges(Credentials creds,
                                        Entity[] objectsChanged)
            throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        // Parameter validation first
        //
        if (null == objectsChanged) {
            throw new EspException("InvalidParameterData - objects array must be non-null");
        }

        StringBuffer objBuf = new StringBuffer();
        if (null == objectsChanged) {
            objBuf.append("(null)");
        } else {
            objBuf.append("<entity-list>\n");
            for (Entity obj : objectsChanged) {
                objBuf.append(obj.toXML(1));
            }
            objBuf.append("</entity-list>\n");
        }

        LDAPObjectChangeHandler changeHandler = new LDAPObjectChangeHandler(creds, persistor);
        changeHandler.handleChanges(objectsChanged);
    }


    /**
     * Triggers the synchronization process upon the given mappings.
     *
     * @param creds  - the user's Credentials object
     * @param mappingUuids - list of mapping uuids to synchronize, or "*" for all
     * @param options
     * @throws dalveza.esp.exception.EspException
     */
    public void synchronizeIdentityMappings(Credentials creds,
                                            String[] mappingUuids,
                                            Attribute[] options)
            throws EspException {

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        boolean performSynchronously = false;
        if (null != options) {
            for (Attribute option : options) {
                if (option.getName().equalsIgnoreCase("synchronous")
                        && option.getValue().equalsIgnoreCase("true")) {
                    performSynchronously = true;
                    break;
                }
            }
        }

        // "*" counts only as the sole element. It expands to the stored mapping UUIDs; if the read
        // returns null, the array stays {"*"}.
        if (null != mappingUuids && mappingUuids.length == 1 && mappingUuids[0].equals("*")) {
            Collection<IdentityMapping> mappings = persistor.getCrudIF().readAllIdentityMappings(creds);
            // Extract UUIDs and place in array for uniform handling farther below:
            Set<String> uuidSet = new HashSet<String>();

            if (null != mappings) {
                for (IdentityMapping mapping : mappings) {
                    uuidSet.add(mapping.getUuid());
                }
                mappingUuids = uuidSet.toArray(new String[0]);
            }

            // For an asynchronous synchronization of all mappings, reset the
            // global user deletion timer and flag once.
            //
            if (!performSynchronously) {
                // Reset only for an asynchronous sync of all mappings. The synchronous path
                // instead asks the delegate to check for global user deletions.
                DirectorySyncJob.resetGlobalUserDeletionTimerAndFlag();
            }
        }

        // Synchronous runs the sync now on this thread. Otherwise the mappings are only marked
        // dirty for a later sync.
        if (performSynchronously) {
            DirectorySyncDelegate delegate =
                    new DirectorySyncDelegate(creds);

            CoreServiceLog.debug("synchronizeIdentityMappings service method called - sync=true, mappings=" + mappingUuids.toString());

            delegate.setCheckForGlobalUserDeletions(true);
            delegate.synchronizeIdentityMappings(mappingUuids);

        } else {
            CoreServiceLog.debug("synchronizeIdentityMappings service method called - sync=false, mappings=" + mappingUuids.toString());

            // Just mark the mappings as dirty so they get synchronized later.
            //
            IdentityUtils.markMappingsAsDirty(mappingUuids, new EntityManager(true), creds);
        }
    }

    /*
    *   Gets the persistor used by this manager
    */
    public PersistorIF getPersistor() {
        return this.persistor;
    }
}
