/*
 * Drives directory synchronization for one set of credentials, either for identity mappings or for
 * the loose LDAP objects or global users of a single identity service. It opens and caches one
 * connection per service UUID and has DirectorySyncMappingState gather the state data. Transaction
 * builders then turn that state into a DirectorySyncTransactionData, and the built transactions
 * run in the order that container reports. A hard OperationTimer bounds each pass and is checked
 * after every executed transaction; the mapping path also checks it after each phase and each
 * builder, throwing EspException once the timer is in overtime. Service descriptions and
 * connections are cached per instance, while the license result is cached in a static flag shared
 * by all instances.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderFactory;
import dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.util.OperationTimer;
import dalveza.esp.util.ProductImplLookup;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Synchronizes identity mappings and LDAP objects with their identity services.
 *
 * Use one of the synchronize methods to build the state data, then the
 * DirectorySyncTransactionBuilderIF implementations build and execute the
 * transactions that apply the changes.
 */
public class DirectorySyncDelegate {
  //<editor-fold defaultstate="collapsed" desc="Private members">
  Credentials creds;
  /**
   * Built in the constructor with the flag true, then handed to every DirectorySyncMappingState
   * this delegate creates and used to reach the persistor for service and mapping reads.
   */
  EntityManager entityMgr;
  /**
   * Filled lazily by getIdentityModel on first call and reused afterwards.
   */
  IdentityModelIF identityModel;
  /**
   * Static, so once any instance passes validateLicensing, later calls from every instance skip
   * the license manager.
   */
  private static Boolean licenseVerified = false;
  /**
   * Holds only connections whose connect() succeeded; disconnect() walks exactly these.
   */
  Map<String, IdentityServiceConnectionIF> connectionsByUuid = 
    new HashMap<String, IdentityServiceConnectionIF>();
  /**
   * Caches only non-null reads, so a UUID with no stored service is read from the persistor again
   * on every call.
   */
  Map<String, IdentityServiceDescription> serviceDescsByUuid =
    new HashMap<String, IdentityServiceDescription>();
  /**
   * Zero until resetMappingSyncStartTime is called; hasTimeoutSet treats zero as a clock that has
   * not started.
   */
  Long mappingSyncStartTimeMs = 0L;
  /**
   * Null means no soft timeout is set, and isTimedOut then always returns false.
   */
  Long timeoutDurationMs = null;

  /**
   * Indicates whether this sync job has deferred work.
   */
  boolean hasDeferredWork = false;
  
  /**
   * Indicates whether this sync job should check for global users
   * that need to be deleted.
   */
  boolean checkForGlobalUserDeletions = false;
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Construction">
  public DirectorySyncDelegate(Credentials creds) {
    this.creds = creds;
    entityMgr = new EntityManager(true);
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Public querying of state">
  public double currentSyncTimeMs() {
    // Measured from resetMappingSyncStartTime; before that call the start is 0, so the result is
    // the raw epoch time, which is why isTimedOut also requires hasTimeoutSet.
    return System.currentTimeMillis() - mappingSyncStartTimeMs;
  }
  
  public Long getTimeoutDurationMs() {
    return timeoutDurationMs;
  }

  public void setTimeoutDurationMs(Long timeoutDurationMs) {
    this.timeoutDurationMs = timeoutDurationMs;
  }
  
  public boolean hasTimeoutSet() {
    // Needs a started clock (non-null and above zero) and a non-null duration; the null checks
    // also keep the unboxing in isTimedOut from throwing.
    return null != mappingSyncStartTimeMs && mappingSyncStartTimeMs > 0L && null != timeoutDurationMs;
  }
  
  public boolean isTimedOut() {
    // Example: start 1000, duration 5000, now 7000 gives elapsed 6000 > 5000, so true; at now 6000
    // the elapsed 5000 is not greater, so false.
    return hasTimeoutSet() && currentSyncTimeMs() > getTimeoutDurationMs();
  }

  public Long getMappingSyncStartTimeMs() {
    return mappingSyncStartTimeMs;
  }

  public void resetMappingSyncStartTime() {
    // Must be called before isTimedOut can ever report true.
    mappingSyncStartTimeMs = System.currentTimeMillis();
  }

  public boolean hasDeferredWork() {
    return hasDeferredWork;
  }

  protected void setHasDeferredWork(boolean tf) {
    hasDeferredWork = tf;
  }

  public IdentityModelIF getIdentityModel() throws EspException {
    if (identityModel == null) {
      try {
          // Any lookup or cast failure is wrapped in EspException and the field stays null, so the
          // next call tries the lookup again.
          identityModel = (IdentityModelIF)ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.IDENTITY_MODEL);
      } catch (Exception e){
        throw new EspException(e);
      }
    }
    return identityModel;
  }

  public IdentityServiceDescription getIdentityServiceByUuid(String serviceUuid) throws EspException {
    IdentityServiceDescription desc = null;
    // Cache first; a miss reads through the persistor's CRUD interface with this delegate's
    // credentials.
    if (serviceDescsByUuid.containsKey(serviceUuid)) {
      desc = serviceDescsByUuid.get(serviceUuid);
    } else {
      desc = getEntityMgr().getPersistor().getCrudIF().readIdentityService(serviceUuid, getCreds());
      if (null != desc) {
        serviceDescsByUuid.put(serviceUuid, desc);
      }
    }
    return desc;
  }
  
  public IdentityServiceConnectionIF getIdentityConnectionByUuid(String serviceUuid) throws EspException {
    IdentityServiceConnectionIF connection = null;
    if (connectionsByUuid.containsKey(serviceUuid)) {
      connection = connectionsByUuid.get(serviceUuid);
    } else {
      // An unknown service UUID yields a warning and a null return, which the sync methods treat
      // as nothing to synchronize.
      IdentityServiceDescription desc = getIdentityServiceByUuid(serviceUuid);
      if (null == desc) {
        CoreServiceLog.warn("Could not load identity service with UUID " + serviceUuid);
      } else {
        connection = new IdentityServiceConnection(desc);
        try {
          // A failed connect is wrapped in EspException and nothing is cached, so a later call for
          // the same UUID tries a fresh connection.
          connection.connect();
        } catch(Exception e) {
          connection = null;
          throw new EspException(e);
        }
        if (null != connection) {
          connectionsByUuid.put(serviceUuid, connection);
        }
      }
    }
    return connection;
  }
  
  /**
   * Disconnects all cached identity service connections; called from finalize().
   * @throws Exception 
   */
  protected void disconnect() throws Exception {
    // Disconnects in map iteration order; the first exception stops the loop and propagates,
    // leaving the remaining connections open.
    Collection<IdentityServiceConnectionIF> connections = connectionsByUuid.values();
    for (IdentityServiceConnectionIF conn : connections) {
      conn.disconnect();
    }
  }
  
  @Override
  protected void finalize() throws Throwable {
    disconnect();
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Public mutating of state (sync)">
  public void synchronizeIdentityMappings(String[] mappingUuids) throws EspException {
    // Null or empty input is a no-op, before any licensing or persistence work.
    if (null == mappingUuids || mappingUuids.length == 0) {
      return;
    }
    // Validate the UUIDs; a malformed one throws
    for (String uuid : mappingUuids) {
      // UUID.fromString throws the unchecked IllegalArgumentException, not EspException, so one
      // malformed entry aborts the whole batch before any mapping is read.
      UUID.fromString(uuid);
    }
    Collection<IdentityMapping> mappings = 
        getEntityMgr().getPersistor().getCrudIF().readIdentityMappings(mappingUuids, creds);
    // A null result from the read means there is nothing to synchronize.
    if (mappings == null) {
      return;
    }
    for (IdentityMapping mapping : mappings) {
      // Mappings run one at a time, and an exception from one stops all that follow.
      synchronizeIdentityMapping(mapping);
    }
  }

  public void synchronizeIdentityMapping(IdentityMapping mapping) throws EspException {
    // Runs before any connection is opened, so an unlicensed install fails without touching the
    // directory.
    validateLicensing();
    IdentityServiceConnectionIF ldapConn = getIdentityConnectionByUuid(mapping.getIdentityServiceUuid());
    // A null connection means the service could not be loaded, and the mapping is skipped with
    // only the lookup's warning.
    if (null != ldapConn) {
      // Twelve times OperationTimer.ONE_MINUTE_IN_MILLIS; this one timer bounds all three phases
      // below, so time spent gathering state also counts against execution.
      OperationTimer hardTimeoutTimer = new OperationTimer(12L * OperationTimer.ONE_MINUTE_IN_MILLIS);
      hardTimeoutTimer.setDebugName("Directory Sync Transaction Time Limit");
      DirectorySyncMappingState mappingState = new DirectorySyncMappingState(mapping, getEntityMgr(), getCreds(), ldapConn);
      Long startTime = System.currentTimeMillis();
      // State gathering, transaction building and execution follow in that order, and the deadline
      // is asserted after each, so an overrun aborts before the next phase starts.
      mappingState.buildStateData();  // populate the state data for this mapping
      Long duration = System.currentTimeMillis() - startTime;
      CoreServiceLog.debug("DIRSYNCPROFILE: buildStateData ms: " + duration.toString());
      assertHardTransactionTimeoutDeadline (hardTimeoutTimer, mapping);
      startTime = System.currentTimeMillis();
      DirectorySyncTransactionData transactionData = buildTransactionData(mappingState, hardTimeoutTimer); // build from mappingState data.
      duration = System.currentTimeMillis() - startTime;
      CoreServiceLog.debug("DIRSYNCPROFILE: buildTransactionData total ms: " + duration.toString());
      assertHardTransactionTimeoutDeadline (hardTimeoutTimer, mapping);
      startTime = System.currentTimeMillis();
      dispatchTransactions(transactionData, mappingState, hardTimeoutTimer); // Run the transactions in the data container.
      duration = System.currentTimeMillis() - startTime;
      CoreServiceLog.debug("DIRSYNCPROFILE: dispatchTransactions total ms: " + duration.toString());
      assertHardTransactionTimeoutDeadline (hardTimeoutTimer, mapping);

      // Carry the global user deletion flag over from the transaction data.
      if (checkForGlobalUserDeletions) {
        // Only a set flag is replaced by the builders' value; because buildTransactionData seeded
        // the container with this flag, a false flag stays false and a true one can be cleared by
        // a builder.
        setCheckForGlobalUserDeletions(transactionData.isCheckForGlobalUserDeletions());
      }
      // Overwritten on every mapping rather than accumulated, so after synchronizeIdentityMappings
      // it reflects the last completed mapping only.
      setHasDeferredWork(transactionData.hasDeferredWork());
    }
  }

  /**
   * Synchronizes LDAP objects that are handled outside of an identity mapping.
   * The objects must carry their identity service UUID attribute.
   * 
   * @param ldapObjects
   * @throws EspException
   */
  public void synchronizeUnmappedLdapObjects(Collection<Entity> ldapObjects) throws EspException {
    CoreServiceLog.debug("DIRSYNCTA - synchronizeUnamppedLdapObjects:\n" + ldapObjects);
    if (null == ldapObjects || ldapObjects.size() == 0) {
      return;
    }

    // Can we initialize safely?
    String idServiceUuid = ldapObjects.iterator().next().getAttributeValueString("esp.ldap-object.identityServiceUUID");
    // Objects loaded without this attribute cannot be routed to a service, so the call returns
    // without error.
    if (null == idServiceUuid || idServiceUuid.length() == 0) {
      CoreServiceLog.debug("DEV WARNING - clients to synchronizeUnmappedLdapObjects should pass in objects with all their attributes.");
      return;
    }

    IdentityServiceConnectionIF ldapConn = getIdentityConnectionByUuid(idServiceUuid);
    if (null != ldapConn) {
      // 720000 ms is 720 seconds, twelve minutes, written as a literal instead of the constant
      // product used for mappings.
      OperationTimer hardTimeoutTimer = new OperationTimer(720000L);
      // With no mapping, the state comes from the given objects, and timeout messages from this
      // path print a null mapping.
      DirectorySyncMappingState mappingState = new DirectorySyncMappingState(null, getEntityMgr(), getCreds(), ldapConn);
      mappingState.buildLdapObjectStateData(ldapObjects);
      // Uses the fixed four-builder sequence instead of the factory list, and no deadline check
      // runs until dispatch.
      DirectorySyncTransactionData transactionData = buildOrphanedLdapObjectTransactions(mappingState);
      dispatchTransactions(transactionData, mappingState, hardTimeoutTimer); // Run the transactions in the data container.
    }
  }
  
  /**
   * Builds the global user state data for the identity service and runs the
   * resulting delete and update transactions.
   * @param idsvc
   * @param persistor
   * @param creds
   * @throws EspException 
   */
  public void synchronizeForGlobalLdapUserDeletions(IdentityServiceDescription idsvc, PersistorIF persistor, Credentials creds) throws EspException {
    CoreServiceLog.debug("DIRSYNCTA - synchronizeForGlobalLdapUserDeletions");
    // Any null argument logs a warning and returns before a connection is opened.
    if (null == idsvc || null == persistor || null == creds) {
      CoreServiceLog.warn("null parameter received by synchronizeForGlobalLdapUserDeletions");
      return;
    }

    IdentityServiceConnectionIF ldapConn = getIdentityConnectionByUuid(idsvc.getUuid());
    if (null != ldapConn) {
      OperationTimer hardTimeoutTimer = new OperationTimer(720000L);
      DirectorySyncMappingState mappingState = new DirectorySyncMappingState(null, getEntityMgr(), getCreds(), ldapConn);
      // Global user state takes the place of mapping or object state; the same four-builder
      // sequence then produces the deletes and updates.
      mappingState.buildGlobalUserStateData();
      DirectorySyncTransactionData transactionData = buildOrphanedLdapObjectTransactions(mappingState);
      dispatchTransactions(transactionData, mappingState, hardTimeoutTimer);
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Helpers and accessors">
  public static void validateLicensing() throws EspException {
    // Only a successful check sets the flag, so a missing license manager or an unlicensed module
    // throws again on every call.
    if (!licenseVerified) {
      LicenseManagerIF licenseMgr = ProductImplLookup.getLicenseManagerIF();
      if (licenseMgr == null) {
        throw new InternalServerException("Failed to retrieve license manager instance.");
      }
      if (!licenseMgr.isDirectoryIntegrationModuleLicensed()) {
        throw new EspException("InvalidLicense; directory services synchronization requires a professional or enterprise license.");
      }
      licenseVerified = true;
    }
  }

  /**
   * Builds the transaction data for a mapping with each of the transaction
   * builders from DirectorySyncTransactionBuilderFactory.
   * 
   * @param mappingState
   * @param hardTimeoutTimer
   * @throws EspException 
   */
  private DirectorySyncTransactionData buildTransactionData(DirectorySyncMappingState mappingState, OperationTimer hardTimeoutTimer) throws EspException {
    DirectorySyncTransactionData transactionData = new DirectorySyncTransactionData();
    // Starts the deferral clock at the hard timer's start, so both measure from when the mapping
    // began, including state-gathering time.
    transactionData.getWorkDeferralTimer().setStartTime(hardTimeoutTimer.getStartTime());
    // Seeds the container with the delegate's flag so builders can read and change it;
    // synchronizeIdentityMapping reads it back afterwards.
    transactionData.setCheckForGlobalUserDeletions(checkForGlobalUserDeletions);
    
    // Get the builders with which the transactions will be populated.
    List<DirectorySyncTransactionBuilderIF> builders = DirectorySyncTransactionBuilderFactory.getTransactionBuilders();

    // Build the transaction data with each builder in turn.
    for (DirectorySyncTransactionBuilderIF builder : builders) {
      // This timer only feeds the profile log; the hard timer is what can abort the build.
      OperationTimer profileTimer = new OperationTimer();
      Long startTime = System.currentTimeMillis();
      builder.buildTransactionData(transactionData, mappingState);
      CoreServiceLog.debug("DIRSYNCPROFILE - " + builder.getTransactionType().toString() + " buildTransactionData ms: " + Long.toString(profileTimer.getCurrentOperationTime()));
      // Checked after every builder, after which the deferral maximum gains one second, so after
      // five builders it stands five seconds above its starting maximum.
      assertHardTransactionTimeoutDeadline(hardTimeoutTimer, mappingState.getMapping());

      // Extend the work deferral limit by one second per builder.
      transactionData.getWorkDeferralTimer().appendSecondsToMaximum(1L);
    }
    return transactionData;
  }
  
  /**
   * Build the transaction data for orphaned LDAP objects.
   * @param mappingState
   * @return
   * @throws EspException 
   */
  private DirectorySyncTransactionData buildOrphanedLdapObjectTransactions(DirectorySyncMappingState mappingState) throws EspException {
    // A fresh container with no deferral start and no global-deletion seed; builders run as delete
    // LDAP objects, update LDAP objects, delete users, update users.
    DirectorySyncTransactionData transactionData = new DirectorySyncTransactionData();
    
    DirectorySyncTransactionBuilderIF builder = DirectorySyncTransactionBuilderFactory.getCoreBuilderByTransactionType(DirectorySyncTransactionType.DELETE_LDAP_OBJECTS);
    builder.buildTransactionData(transactionData, mappingState);
    builder = DirectorySyncTransactionBuilderFactory.getCoreBuilderByTransactionType(DirectorySyncTransactionType.UPDATE_LDAP_OBJECTS);
    builder.buildTransactionData(transactionData, mappingState);

    builder = DirectorySyncTransactionBuilderFactory.getCoreBuilderByTransactionType(DirectorySyncTransactionType.DELETE_USERS);
    builder.buildTransactionData(transactionData, mappingState);
    builder = DirectorySyncTransactionBuilderFactory.getCoreBuilderByTransactionType(DirectorySyncTransactionType.UPDATE_USERS);
    builder.buildTransactionData(transactionData, mappingState);
    
    return transactionData;
  }
  
  private DirectorySyncTransactionData buildGlobalLdapUserDeleteTransactions(DirectorySyncMappingState mappingState) throws EspException {
    // Builds the same four transaction types in the same order as
    // buildOrphanedLdapObjectTransactions.
    DirectorySyncTransactionData transactionData = new DirectorySyncTransactionData();

    DirectorySyncTransactionBuilderIF builder = DirectorySyncTransactionBuilderFactory.getCoreBuilderByTransactionType(DirectorySyncTransactionType.DELETE_LDAP_OBJECTS);
    builder.buildTransactionData(transactionData, mappingState);
    builder = DirectorySyncTransactionBuilderFactory.getCoreBuilderByTransactionType(DirectorySyncTransactionType.UPDATE_LDAP_OBJECTS);
    builder.buildTransactionData(transactionData, mappingState);

    builder = DirectorySyncTransactionBuilderFactory.getCoreBuilderByTransactionType(DirectorySyncTransactionType.DELETE_USERS);
    builder.buildTransactionData(transactionData, mappingState);
    builder = DirectorySyncTransactionBuilderFactory.getCoreBuilderByTransactionType(DirectorySyncTransactionType.UPDATE_USERS);
    builder.buildTransactionData(transactionData, mappingState);

    return transactionData;
  }
  
  /**
   * Executes the built transactions in their transaction order, checking the
   * hard time limit after each one.
   */
  private void dispatchTransactions(DirectorySyncTransactionData transactionData, DirectorySyncMappingState mappingState, OperationTimer hardTimeoutTimer) throws EspException {
    List<DirectorySyncTransactionType> transactionKeys = transactionData.getTransactionOrder();
    // A null order means nothing is run.
    if (null != transactionKeys) {
      for (DirectorySyncTransactionType transactionKey : transactionKeys) {
        DirectorySyncTransactionBuilderIF builder = transactionData.getBuilder(transactionKey);
        // Transaction types listed in the order but lacking a builder are skipped.
        if (null != builder) {
          OperationTimer profileTimer = new OperationTimer();
          // The builder receives this delegate, so during execution it can use its connections,
          // entity manager, credentials and flags.
          builder.executeTransaction(transactionData, this);
          CoreServiceLog.debug("DIRSYNCPROFILE - " + builder.getTransactionType().toString() + " executeTransaction ms: " + Long.toString(profileTimer.getCurrentOperationTime()));
          // after each transaction, assert that we aren't out of time
          assertHardTransactionTimeoutDeadline(hardTimeoutTimer, mappingState.getMapping());
        }
      }
    }
  }
  
  public void assertHardTransactionTimeoutDeadline(OperationTimer timer, IdentityMapping mapping) throws EspException {
    // if the hard limit is exceeded, fail
    if (timer.isInOvertime()) {
      // The mapping's text goes into the message; on the unmapped-object and global-user paths it
      // is null.
      throw new EspException("DIRSYNCTA " + timer.toString() + " for this mapping:\n" + mapping);
    }
  }

  public EntityManager getEntityMgr() {
    return entityMgr;
  }
  
  public Credentials getCreds() {
    return creds;
  }

  public void setCheckForGlobalUserDeletions(Boolean checkForGlobalUserDeletions) {
    // The Boolean is unboxed into the primitive field, so passing null throws
    // NullPointerException.
    this.checkForGlobalUserDeletions = checkForGlobalUserDeletions;
  }

  public Boolean isCheckForGlobalUserDeletions() {
    return checkForGlobalUserDeletions;
  }
  //</editor-fold>
  
}
