/*
 * Runs directory synchronization as a self-rescheduling Quartz job: each execution fires from a
 * one-shot trigger and, in its final block, schedules the next run after 0, 8 or 30 seconds. A run
 * proceeds only if the server is Started, or in Standby with a restore state pending. It then
 * works inside the critical-operation semaphore and one persistor transaction, and takes at most
 * one of these steps: marking every mapping dirty at the daily scheduled hour, synchronizing one
 * dirty mapping through DirectorySyncDelegate, comparing stored LDAP objects' modification dates
 * with the directory, or checking for globally deleted LDAP users. Static fields carry state
 * between runs. These are the mapping whose sync was left unfinished, per-mapping failure records
 * that steer selection and back-off, the times of the last monitor, full sync and deletion check,
 * and the server state to restore once syncing settles.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.core.util.ServiceLocator;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.product.CredentialsValidator;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.OperationTimer;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * Quartz job whose execute method does one bounded step of directory sync and then reschedules
 * itself; static members hold what must survive from one run to the next, while the two instance
 * fields at the bottom are reset at the start of each execute.
 */
public class DirectorySyncJob implements Job
{
	/**
	 * Failure record for one mapping, kept in mappingUuidToExceptionInfoMap: the count starts at 1
	 * when the first failure creates the record and grows by one per further failure, and a count
	 * of 3 or more makes the mapping count as repeatedly failing for selection and back-off.
	 */
	class SyncExceptionInfo
	{
		String mappingUuid;
		Throwable latestException;
		Integer throwCount;
		Long lastSyncSystemTime;

		public SyncExceptionInfo(String mappingUuid, Throwable ex)
		{
			this.mappingUuid = mappingUuid;
			this.latestException = ex;
			this.throwCount = 1;
			updateLastSyncSystemTime();
		}

		public String getMappingUuid() {
			return mappingUuid;
		}

		public void setMappingUuid(String mappingUuid) {
			this.mappingUuid = mappingUuid;
		}

		public Throwable getLatestException() {
			return latestException;
		}

		public void setLatestException(Throwable latestException) {
			this.latestException = latestException;
			// Each new exception also refreshes the timestamp, so lastSyncSystemTime marks the
			// most recent failure rather than the first.
			this.updateLastSyncSystemTime();
		}

		public Integer getThrowCount() {
			return throwCount;
		}

		public void setThrowCount(Integer throwCount) {
			this.throwCount = throwCount;
		}

		public void incrementThrowCount() {
			throwCount++;
			// Logs only on the exact step from 2 to 3, so a mapping that keeps failing is reported
			// here once, not on every later failure.
			if (throwCount == 3)
			{
				CoreServiceLog.debug("DIRSYNCTA: third exception in a row encountered trying to sync mapping...\n" + this.toString());
			}
		}

		public Long getLastSyncSystemTime() {
			return lastSyncSystemTime;
		}

		public void setLastSyncSystemTime(Long lastSyncSystemTime) {
			this.lastSyncSystemTime = lastSyncSystemTime;
		}

		public void updateLastSyncSystemTime() {
			this.setLastSyncSystemTime(System.currentTimeMillis());
		}

		@Override
		public String toString()
		{
			// Null fields print as the word null, so the debug output in incrementThrowCount works
			// on a partly filled record.
			StringBuffer sb = new StringBuffer();
			sb.append("SyncExceptionInfo:");
			sb.append("\n- mappingUuid: ");
			sb.append( ( null == mappingUuid ? "null" : mappingUuid ) );
			sb.append("\n- throwCount: ");
			sb.append( ( null == throwCount ? "null" : throwCount ) );
			sb.append("\n- exception: ");
			sb.append( (null == latestException ? "null" : latestException));
			return sb.toString();
		}
	}

	private static final String GROUP_NAME = "Directory Synchronization";
	private static final String JOB_NAME = "Directory Synchronization Job";
	private static final String TRIGGER_NAME = "Directory Synchronization Trigger";
	/**
	 * Normal pause between runs in seconds; execute uses 0 instead when more work is waiting and
	 * 30 when it must back off.
	 */
	private static final Integer DEFAULT_DELAY_SECONDS = 8;
	
	/**
	 * Keyed by mapping UUID; static and synchronized so failure history outlives each job
	 * instance. Entries are added or updated only when a chosen mapping's sync fails, and removed
	 * only when that mapping later syncs without deferred work.
	 */
	private static Map<String, SyncExceptionInfo> mappingUuidToExceptionInfoMap = Collections.synchronizedMap(new HashMap<String, DirectorySyncJob.SyncExceptionInfo>());
	
	/**
	 * Epoch milliseconds of the last LDAP monitor start and the last full-sync dirtying; 0 means
	 * not yet in this process, which isPastTimeForFullSync treats specially.
	 */
	private static Long lastLdapMonitorTime = 0L;
	private static Long lastFullSyncTime = 0L;
	
	private static Long lastGlobalUserDeleteCheckTime = 0L;
	/**
	 * Setting the timer to 0 and the flag to true makes the next eligible run check for global
	 * LDAP user deletions, since either condition alone already triggers that check in execute.
	 */
	public static synchronized void resetGlobalUserDeletionTimerAndFlag() {
		setGlobalUserDeletionTimer(0L);
		setGlobalUserDeletionFlag(true);
	}
	private static synchronized void setGlobalUserDeletionTimer(Long newTime) { lastGlobalUserDeleteCheckTime = newTime; }
	private static Boolean checkForGlobalUserDeletions = false;
	private static synchronized void setGlobalUserDeletionFlag(Boolean tf) { checkForGlobalUserDeletions = tf; }
	
	/**
	 * Mapping whose delegate reported unfinished work; selectMappingToUpdate resumes it before any
	 * other dirty mapping and then clears it.
	 */
	private static IdentityMapping mappingWithDeferredWork = null;
	/**
	 * True when the last monitor pass stopped at its cap of changed objects, which lets the next
	 * run start the monitor again without waiting 60 seconds.
	 */
	private static Boolean ldapMonitorHitMaximumChanges = false;
	
	/**
	 * Server state to apply once syncing has nothing more it can do; while it is set, a server in
	 * Standby is allowed to run sync jobs.
	 */
	private static DatastoreManager.ServerState restoreStateAfterSync = null;
	public static synchronized DatastoreManager.ServerState getRestoreStateAfterSync() { return restoreStateAfterSync; }
	public static synchronized void setRestoreStateAfterSync(DatastoreManager.ServerState restoreStateAfterSync) { DirectorySyncJob.restoreStateAfterSync = restoreStateAfterSync; }

	public static synchronized Boolean getLdapMonitorHitMaximumChanges() {
		return ldapMonitorHitMaximumChanges;
	}

	public static synchronized void setLdapMonitorHitMaximumChanges(Boolean ldapMonitorHitMaximumChanges) {
		DirectorySyncJob.ldapMonitorHitMaximumChanges = ldapMonitorHitMaximumChanges;
	}

	// Schedules the job, or reschedules the existing trigger if one is already registered.
	public static synchronized void scheduleDirectorySynchronizationJob(int secondsToDelay, Scheduler scheduler) {
		// A null scheduler falls back to the QuartzManager one; if that is also null nothing is
		// scheduled and only an error is logged.
		if(scheduler == null)
		{
			QuartzManager qm = QuartzManager.getInstance();
			scheduler = qm.getScheduler();
		}

		if (scheduler != null)
		{
			boolean jobPreviouslyScheduled = false;
			JobDetail jobDetail = null;

			try {
				// Looking up the fixed trigger name tells whether this job was registered before;
				// a lookup failure counts as not registered, so scheduling is attempted from
				// scratch.
				jobPreviouslyScheduled = (scheduler.getTrigger(TRIGGER_NAME, GROUP_NAME) != null);
			} catch (Exception ex) {
				jobPreviouslyScheduled = false;
			}

			// The job detail is used only on first registration; a reschedule swaps the trigger of
			// the existing job.
			jobDetail = new JobDetail(JOB_NAME,GROUP_NAME,DirectorySyncJob.class);
			Trigger trigger = getTrigger(secondsToDelay);

			try
			{
				if ( ! jobPreviouslyScheduled )
				{
					scheduler.scheduleJob(jobDetail,trigger);
					// Only first registrations are added to the QuartzManager job list, so
					// repeated reschedules add no duplicate entries.
					QuartzManager.getInstance().addToJobList(DirectorySyncJob.class.getSimpleName(), jobDetail);
				}
				else
				{
					scheduler.rescheduleJob(TRIGGER_NAME, GROUP_NAME, trigger);
				}
			}
			catch (SchedulerException e)
			{
				CoreServiceLog.error("Could not start directory synchronization job;",e);
			}
			catch (Exception e)
			{
				// catching all exceptions here so a scheduling failure is only logged.
				CoreServiceLog.error("Could not start directory synchronization job;",e);
			}
		}
		else
		{
			CoreServiceLog.error("Could not start directory synchronization job; scheduler was null.");
		}
	}
	
	public static JobDetail getJobDetail()
	{
		return new JobDetail(JOB_NAME, null, DirectorySyncJob.class);
	}

	/**
	 * Copies the scheduler's job group names into a set; a null array from the scheduler yields an
	 * empty set.
	 */
	private static Collection<String> getGroupNames(Scheduler scheduler)	throws SchedulerException
	{
		HashSet<String> groupNames = new HashSet<String>();
		String[] temp = scheduler.getJobGroupNames();
		if(null != temp)
		{
			for(String name : temp)
			{
				groupNames.add(name);
			}
		}
		return groupNames;
	}
	/**
	 * One-shot trigger: repeat count and interval are both 0, so it fires once at now plus the
	 * given seconds, e.g. 8 gives about 8000 ms from now; running again depends on execute
	 * scheduling the next trigger.
	 */
	public static Trigger getTrigger(int secondsFromNowToRun) {
		SimpleTrigger trigger = new SimpleTrigger(TRIGGER_NAME,
												  JOB_NAME,
												  new Date(System.currentTimeMillis() + secondsFromNowToRun * 1000),
												  null,
												  0,
												  0);
		trigger.setJobName(JOB_NAME);
		trigger.setJobGroup(GROUP_NAME);
		trigger.setGroup(GROUP_NAME);
		return trigger;
	}

	/**
	 * Entry point for first scheduling with the default 8-second delay; the info line is logged
	 * even when scheduling failed, because those failures are only logged inside.
	 */
	public static void addJob(Scheduler scheduler) {
		try
		{
			scheduleDirectorySynchronizationJob(DEFAULT_DELAY_SECONDS, scheduler);
		}
		catch (Exception e)
		{
			CoreServiceLog.error("Could not schedule Directory Synchronization Job",e);
		}

		CoreServiceLog.info("Scheduled Directory Synchronization Job");
	}

	/**
	 * Decides whether this run must be skipped: Started proceeds, Standby proceeds only when a
	 * restore state is pending, and every other state waits. execute calls it again in its finally
	 * block to choose the 30-second back-off.
	 */
	private boolean waitForServerStateChange()
	{
		boolean shouldWait = true;
		
		State serverState = State.getState(StateManager.getInstance().getServerState());
		switch(serverState)
		{
			case Started:
				shouldWait = false; // Started is go.
				break;
		
			case Standby:
				shouldWait = (getRestoreStateAfterSync() == null);
				break;
				
			default:
				shouldWait = true;
				break;
		}
				
		if(shouldWait)
		{
			CoreServiceLog.debug("Directory Synchronization Job executing but server is not in started state - deferring for 30 seconds");
		}
		
		return shouldWait;
	}
	
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		// Skipping still reschedules in 30 seconds, so the job keeps polling until the server
		// state allows a run.
		if(waitForServerStateChange())
		{
			scheduleDirectorySynchronizationJob(30, null);
			return;
		}

		PersistorIF persistor = PersistorFactory.getPersistor();

		boolean hasIdentityServices = false;
		boolean immediateContinuation = false;
		boolean directoryLicenseError = false;
		boolean ranLdapMonitor = false;
		boolean connectionError = false;
		boolean allRemainingMappingsAre3xExceptions = false;

		try
		{
			// Matched by leave() in the outer finally, so the semaphore is released whichever way
			// the work below ends.
			CriticalOperationSemaphore.getInstance().enter();
			
			boolean success = false;
			// Reset per run: totalDirtyMappingCount decides whether ChangesManager commits and
			// whether to continue immediately, and lastSyncMappingUUID names the mapping to charge
			// if the run fails.
			totalDirtyMappingCount = 0;
			lastSyncMappingUUID = null;

			try
			{
				// All reads and writes of this run share one transaction, committed or rolled back
				// in the finally below depending on success.
				persistor.getTransactionIF().beginTransaction();
				Collection<IdentityServiceDescription> idServices =
				persistor.getCrudIF().realAllIdentityServiceDescriptions(null);
				// With no identity services nothing is done, success is still set, and the finally
				// schedules the next run 30 seconds out.
				hasIdentityServices = (null != idServices && idServices.size() > 0);
				
				if (hasIdentityServices)
				{

					CoreServiceLog.debug("Directory Synchronization Job running.");

					// Work below runs as administrator credentials tagged with the internal marker
					// attributes.
					Credentials creds = Credentials.getAdministratorCreds();

					// Tag the administrator credentials with the internal background service marker.
					Attribute cookie = new Attribute("C3E5C2AD-57D2-EA4A-C316-5DDB90323F17", CredentialsValidator.INTERNAL_COOKIE_VALUE);
					creds.addOrReplaceAttribute(cookie);

					// use the same marker value as the login id.
					Attribute mockLoginID = new Attribute("credentials.esp.loginID", CredentialsValidator.INTERNAL_COOKIE_VALUE);
					creds.addOrReplaceAttribute(mockLoginID);

					// Continuous sync enables the LDAP monitor path; otherwise a daily full sync
					// at the scheduled hour is possible, both decided only from the first service
					// description.
					boolean ldapMonitoringEnabled = false;
					boolean fullSyncMappingsDirtied = false;

					// we only check for the first item in the list of Directory Services.
					IdentityServiceDescription idsvc = idServices.iterator().next();

					// we can run the continuous sync job here.
					if ( idsvc.isContinuousSync() )
					{
						// -- this will result in the ldap sync checks that are run for continuous monitor to occur below.
						ldapMonitoringEnabled = true;
					}
					else
					{
						// we can run the scheduled sync here.
						Calendar currentTime = Calendar.getInstance();

						// -- if is past time for sync, dirty all mappings.
						if( isPastTimeForFullSync(currentTime, idsvc.getScheduledSyncTime()) )
						{
							// -- this will result in the delegates sync methods being run for ALL mappings.
							dirtyAllMappings(persistor, creds, idsvc);
							// Setting this skips mapping sync for this run; the dirtied mappings
							// are then picked up one per run, starting at once because of
							// immediateContinuation.
							fullSyncMappingsDirtied = true;
							
							immediateContinuation = true; // because lots of mappings were just marked as dirty.
							
							// Recording the time stops isPastTimeForFullSync from firing again
							// until the next day's scheduled hour has passed.
							lastFullSyncTime = currentTime.getTimeInMillis();
							
							// A full sync also requests the global user deletion check for the
							// next mapping sync.
							checkForGlobalUserDeletions = true;							
						}
					}
					
					if(fullSyncMappingsDirtied == false) // only run one type of sync per loop.
					{ 
						DirectorySyncDelegate delegate = new DirectorySyncDelegate(creds);

						IdentityMapping mappingToUpdate = null;
						Collection<IdentityMapping> mappings = persistor.getCrudIF().readDirtyMappings(creds);

						// True only for a non-empty list where every mapping has failed at least
						// three times; with a pending restore state, the server is restored now
						// rather than waiting on mappings that keep failing.
						allRemainingMappingsAre3xExceptions = areAllMappingsPastThreeExceptions(mappings);
						if(allRemainingMappingsAre3xExceptions && null != getRestoreStateAfterSync())
						{
							DatastoreManager.getInstance().setServerState(DirectorySyncJob.getRestoreStateAfterSync());
						}
						
						// Null when no mapping is dirty and none was deferred, which leads to the
						// LDAP monitor or deletion-check branch.
						mappingToUpdate = selectMappingToUpdate(mappings, persistor,creds);

						if(null != mappingToUpdate)
						{
							lastSyncMappingUUID = mappingToUpdate.getUuid();
							
							// The deletion check rides along with this mapping sync when it was
							// requested or the last check is more than 30 minutes old, e.g. 31
							// minutes since the last check gives true even with the flag off.
							boolean didCheckForUserDeletions = checkForGlobalUserDeletions || (System.currentTimeMillis() - lastGlobalUserDeleteCheckTime) > (30 * OperationTimer.ONE_MINUTE_IN_MILLIS);

							CoreServiceLog.debug("DIRSYNCTA - synchronizeIdentityMapping(" + mappingToUpdate.getUuid() + ") START");
							delegate.setCheckForGlobalUserDeletions(didCheckForUserDeletions);
							delegate.synchronizeIdentityMapping(mappingToUpdate);
							CoreServiceLog.debug("DIRSYNCTA - synchronizeIdentityMapping(" + mappingToUpdate.getUuid() + ") FINISH");

							// need to have some way back to this guy at the beginning next time.
							if(delegate.hasDeferredWork())
							{
								// The next run starts at once, and selectMappingToUpdate resumes
								// this same mapping before any other.
								immediateContinuation = true;
								mappingWithDeferredWork = mappingToUpdate;
								
								// Flag and timer are reset only if the delegate turned its own
								// flag off during this pass; otherwise the request stays open for
								// the resumed sync.
								if(didCheckForUserDeletions && (delegate.isCheckForGlobalUserDeletions() == false))
								{
									setGlobalUserDeletionFlag(false);
									setGlobalUserDeletionTimer(System.currentTimeMillis());
								}
							}
							else // we know we're done with this one.
							{
								// With the mapping finished, a deletion check it carried counts as
								// handled. The continuation below uses this run's count: e.g. 3
								// dirty mappings gives 3 > 1 and a 0-second delay, while a single
								// one gives the normal 8 seconds.
								if(didCheckForUserDeletions)
								{
									setGlobalUserDeletionFlag(false);
									setGlobalUserDeletionTimer(System.currentTimeMillis());
								}
								
								// there were multiple dirty mappings - so we cycle through them all before looking at users.
								immediateContinuation = ( totalDirtyMappingCount > 1 && !allRemainingMappingsAre3xExceptions );
								
								// if it was there before and went through ok - remove it.
								if(mappingUuidToExceptionInfoMap.containsKey(mappingToUpdate.getUuid()))
								{
									// A sync that finishes without deferred work clears the
									// mapping's failure record, so later selection treats it like
									// any other mapping.
									mappingUuidToExceptionInfoMap.remove(mappingToUpdate.getUuid());
								}
							}
						}
						else
						{
							// Nothing is left to sync, so a pending restore state is applied now.
							if(null != getRestoreStateAfterSync())
							{
								DatastoreManager.getInstance().setServerState(DirectorySyncJob.getRestoreStateAfterSync());
							}

							boolean runLdapMonitorNow = false;
							boolean checkOrphanLdapUserDeletesNow = false;

							// no mappings to sync - now let's look at ldap
							if(ldapMonitoringEnabled)
							{
								// The monitor runs at most once a minute, unless the previous pass
								// hit its cap, in which case it runs again at once; e.g. 45
								// seconds after the last pass with no cap hit, it is skipped.
								runLdapMonitorNow = (getLdapMonitorHitMaximumChanges() || (System.currentTimeMillis() - lastLdapMonitorTime) > 60000L);
							}

							if(!runLdapMonitorNow)
							{
								// we've previously set the flag that an event warranting this happened or 30 minutes have passed
								checkOrphanLdapUserDeletesNow = checkForGlobalUserDeletions || 
																(System.currentTimeMillis() - lastGlobalUserDeleteCheckTime) > (30 * OperationTimer.ONE_MINUTE_IN_MILLIS);
							}

							if(runLdapMonitorNow)
							{
								ranLdapMonitor = true;
								// The time is stamped before the pass, so a failing pass still
								// waits a full minute before the next try.
								lastLdapMonitorTime = System.currentTimeMillis();
								runLDAPMonitorJob(persistor,creds,idServices);
							}
							else if(checkOrphanLdapUserDeletesNow)
							{
								// The orphan deletion check runs only when the monitor did not;
								// its flag and timer are reset only when it returns without
								// throwing.
								delegate.synchronizeForGlobalLdapUserDeletions(idsvc, persistor, creds);
								setGlobalUserDeletionFlag(false);
								setGlobalUserDeletionTimer(System.currentTimeMillis());
							}
							else
							{
								CoreServiceLog.debug("No mappings marked for update.");
							}
						}
					}
				}

				// Reached only if no exception escaped, including runs that did nothing.
				success = true;
			}
			catch (ConnectException connectExc)
			{
				CoreServiceLog.error("LDAP connection error - please check directory credentials and network connection to the directory server.",connectExc);
				// Connection failures are not charged to a mapping and leave immediateContinuation
				// as it was.
				connectionError = true;
			}
			catch (EspException espExcept)
			{
				Throwable cause = espExcept.getCause();
				// An EspException whose cause's message names a connection-type failure is handled
				// like a ConnectException and not recorded against the mapping.
				if(null != cause && null != cause.getMessage() && (cause.getMessage().contains("ServiceUnavailableException") || cause.getMessage().contains("ConnectException")))
				{
					CoreServiceLog.error("LDAP connection error - please check directory credentials and network connection to the directory server.",espExcept);
					connectionError = true;
				}
				else
				{
					immediateContinuation = false;
					// A license error forces the 30-second back-off in the outer finally.
					if(null != espExcept.getMessage() &&  espExcept.getMessage().contains("InvalidLicense"))
						{ directoryLicenseError = true; }
					CoreServiceLog.debug("DIRSYNCTA EXCEPTION - " + espExcept.getMessage());
					CoreServiceLog.error("Unexpected directory sync error: ", espExcept);
					// Failures are charged only to the mapping chosen this run; runs that chose no
					// mapping or ran the monitor record nothing. E.g. a mapping's third recorded
					// failure raises its count from 2 to 3 and marks it past three exceptions.
					if(!ranLdapMonitor && (null != lastSyncMappingUUID))
					{
						if(mappingUuidToExceptionInfoMap.containsKey(lastSyncMappingUUID))
						{
							SyncExceptionInfo info = mappingUuidToExceptionInfoMap.get(lastSyncMappingUUID);
							info.setLatestException(espExcept);
							info.incrementThrowCount();
						}
						else
						{
							mappingUuidToExceptionInfoMap.put(lastSyncMappingUUID, new SyncExceptionInfo(lastSyncMappingUUID,espExcept));
						}
					}
				}
			}
			catch (Throwable e)
			{
				// Same recording as the EspException branch, for any other throwable, without the
				// connection or license checks.
				immediateContinuation = false;
				CoreServiceLog.debug("DIRSYNCTA EXCEPTION - " + e.getMessage());
				CoreServiceLog.error("Unexpected directory sync error: ", e);
				if(!ranLdapMonitor && (null != lastSyncMappingUUID))
				{
					if(mappingUuidToExceptionInfoMap.containsKey(lastSyncMappingUUID))
					{
						SyncExceptionInfo info = mappingUuidToExceptionInfoMap.get(lastSyncMappingUUID);
						info.setLatestException(e);
						info.incrementThrowCount();
					}
					else
					{
						mappingUuidToExceptionInfoMap.put(lastSyncMappingUUID, new SyncExceptionInfo(lastSyncMappingUUID,e));
					}
				}
			}
			finally
			{
				// On success ChangesManager commits only when dirty mappings were read this run,
				// then the session is flushed before the transaction commits; a failure in either
				// rolls back and is rethrown to the outer catch.
				if(success)
				{
					try
					{
						if(totalDirtyMappingCount > 0) ChangesManager.getInstance().commit();
						persistor.getSessionIF().flushCurrentSession();
					}
					catch (Throwable commitExc)
					{
						CoreServiceLog.debug("DIRSYNCTA - rollbackTransaction");
						persistor.getTransactionIF().rollbackTransaction();
						throw commitExc;
					}
					// a failed commit rolls the transaction back itself
					persistor.getTransactionIF().commitTransaction();
				}
				else
				{
					CoreServiceLog.debug("DIRSYNCTA - rollbackTransaction");
					persistor.getTransactionIF().rollbackTransaction();
				}
			}
		}
		catch (Throwable e)
		{
			// Catches the rethrown commit failure and anything from the transaction calls, logging
			// the whole stack at debug level without rethrowing.
			CoreServiceLog.debug("Error in Directory Synchronization Job", e);
			CoreServiceLog.debug(e.toString());
			StackTraceElement[] stArray = e.getStackTrace();
			if(stArray != null) {
				for(StackTraceElement st : stArray)
				{
					CoreServiceLog.debug(st.toString());
				}
			}
			CoreServiceLog.warn("Scheduled identity-service update failed; will attempt again after scheduled interval");
		}
		finally
		{
			CriticalOperationSemaphore.getInstance().leave();

			// Delay choice: 0 when more work is queued, otherwise 8; any of the four back-off
			// conditions overrides both with 30, e.g. a deferred mapping on a server that has left
			// Started still waits 30 seconds.
			int delay = (immediateContinuation ? 0 : DEFAULT_DELAY_SECONDS);

			if( !hasIdentityServices || directoryLicenseError || waitForServerStateChange() || allRemainingMappingsAre3xExceptions )
			{
				delay = 30;
			}

			if(hasIdentityServices) CoreServiceLog.debug("Scheduling next sync job - delay=" + Integer.toString(delay));
			// Every run ends by scheduling the next, which is what keeps the chain of one-shot
			// triggers going.
			scheduleDirectorySynchronizationJob(delay, null);
		}
	}

	private void checkOrphanLdapUserDeletesNow(PersistorIF persistor,
											   Credentials creds,
											   Collection<IdentityServiceDescription> idServices)
	{

	}

	/**
	 * Chooses the single mapping to sync this run. With no dirty mappings it can only resume the
	 * deferred one, re-read by UUID; otherwise a deferred mapping wins, and failing that a random
	 * mapping without a failure record, so mappings with recorded failures do not hold up the
	 * rest.
	 */
	private IdentityMapping selectMappingToUpdate(Collection<IdentityMapping> mappings,
												  PersistorIF persistor,
												  Credentials creds) throws EspException
	{
		IdentityMapping mappingToUpdate = null;
		if(null == mappings || mappings.size() == 0)
		{
			if(null != mappingWithDeferredWork)
			{
				mappingToUpdate = persistor.getCrudIF().readIdentityMapping(mappingWithDeferredWork.getUuid(), creds);
				mappingWithDeferredWork = null;
			}
		}
		else
		{
			// Set only for a non-empty list, so it stays at the 0 from execute when a deferred
			// mapping is resumed from an empty list.
			totalDirtyMappingCount = mappings.size();

			// -- if there isn't a mapping deferred, pick a random mapping without recorded exceptions.  otherwise, continue the deferred one.
			if(null == mappingWithDeferredWork)
			{
				// randomly pick among mappings so that no single mapping starves the others.
				List<IdentityMapping> mappingsList = new ArrayList<IdentityMapping>();
				mappingsList.addAll(mappings);
				Collections.shuffle(mappingsList);

				for(IdentityMapping tryMapping : mappingsList)
				{
					// a mapping without a recorded exception gets sync time first.
					if(!isMappingInExceptionCache(tryMapping.getUuid()))
					{
						mappingToUpdate = tryMapping;
						break; // found one!
					}
				}

				// if we still don't have one here, we're just going to sync the first available
				if(null == mappingToUpdate)
				{
					// Every dirty mapping has a failure record here, so the first in the
					// collection's own order is retried.
					mappingToUpdate = mappings.iterator().next();
				}
			}
			else
			{
				for (IdentityMapping readMapping: mappings)
				{
					// UUIDs are compared ignoring case; if several match, the last one in
					// iteration order is kept.
					if(readMapping.getUuid().equalsIgnoreCase(mappingWithDeferredWork.getUuid()))
					{
						mappingToUpdate = readMapping;
					}
				}

				if(null == mappingToUpdate)
				{
					// The deferred mapping may no longer be in the dirty list, so it is read
					// directly to finish its work.
					mappingToUpdate = persistor.getCrudIF().readIdentityMapping(mappingWithDeferredWork.getUuid(),creds);
				}

				// reset
				mappingWithDeferredWork = null;
			}
		}
		
		return mappingToUpdate;
	}

	private boolean isMappingInExceptionCache(String mappingUuid)
	{
		return mappingUuidToExceptionInfoMap.containsKey(mappingUuid);
	}

	/**
	 * Three or more recorded failures count; a mapping with no record is never past the limit.
	 */
	private boolean isMappingPastThreeExceptions(String mappingUuid)
	{
		if(mappingUuidToExceptionInfoMap.containsKey(mappingUuid))
		{
			SyncExceptionInfo info = mappingUuidToExceptionInfoMap.get(mappingUuid);
			return (info.getThrowCount() >= 3);
		}

		return false;
	}

	/**
	 * Returns false for a null or empty list, so having no dirty mappings never triggers the
	 * failure back-off.
	 */
	private boolean areAllMappingsPastThreeExceptions(Collection<IdentityMapping> mappings)
	{
		if(null != mappings && mappings.size() > 0)
		{
			for(IdentityMapping mapping : mappings)
			{
				if(!isMappingPastThreeExceptions(mapping.getUuid()))
				{
					return false;
				}
			}

			// every remaining mapping has failed at least three times.
			return true;
		}

		return false;
	}

	/**
	 * Decides whether the daily full sync is due, from syncHour as an hour of day and the static
	 * lastFullSyncTime.
	 */
	private boolean isPastTimeForFullSync(Calendar currentTime, Integer syncHour)
	{
		/*
		 * Take Time...
		 * 			is that time past for "today"???
		 * 			YES: then time to sync  -- **** greater than.  close enough ****
		 * 			No:  then check it against time for "yesterday"
		 * 						   YES:  then time to sync
		 * 						   NO:	 then not time to sync
		 */
		/* Set up for is it past Time Today?? */
		boolean timeToSync = false;

		// Both calendars are built from the clock rather than from currentTime, then moved to
		// syncHour:00:00.000 of today and of yesterday.
		Calendar todaysScheduledSync = Calendar.getInstance();
		todaysScheduledSync.set(Calendar.HOUR_OF_DAY, syncHour); // sync "today" at the scheduled hour.
		todaysScheduledSync.set(Calendar.MINUTE, 0);
		todaysScheduledSync.set(Calendar.SECOND, 0);
		todaysScheduledSync.set(Calendar.MILLISECOND, 0);

		/* Setup for is it after last night's Time?	*/
		Calendar yesterdaysScheduledSync = Calendar.getInstance();
		yesterdaysScheduledSync.set(Calendar.HOUR_OF_DAY, syncHour);
		yesterdaysScheduledSync.set(Calendar.MINUTE, 0);
		yesterdaysScheduledSync.set(Calendar.SECOND, 0);
		yesterdaysScheduledSync.set(Calendar.MILLISECOND, 0);
		yesterdaysScheduledSync.add(Calendar.DAY_OF_YEAR, -1); // Take off a day.

		Long todaysScheduledSyncMs = todaysScheduledSync.getTimeInMillis();
		Long yesterdaysScheduledSyncMs = yesterdaysScheduledSync.getTimeInMillis();
		Long currentTimeMs = currentTime.getTimeInMillis();

		// Main case: due once now is past today's sync hour and the last full sync was before it,
		// e.g. syncHour 2, now 03:15, last sync yesterday gives true, and once lastFullSyncTime is
		// 03:15 it stays false for the day. Second case: syncHour 23, now 01:00, last sync before
		// yesterday 23:00 gives true, but only after a full sync already ran in this process.
		if ( (lastFullSyncTime < todaysScheduledSyncMs) && (currentTimeMs > todaysScheduledSyncMs) )
		{
			// last time < today at sync hour && time now > today at sync hour
			timeToSync = true;
		}
		else if ( (lastFullSyncTime != 0L) && (lastFullSyncTime < yesterdaysScheduledSyncMs) &&
				  (syncHour >= 22 && 2 >= currentTime.get(Calendar.HOUR_OF_DAY)) )
		{
			// (last time < yesterday at sync hour) && (sync hour >= 10pm) && (current hour <= 2)
			timeToSync = true;
		}

		return timeToSync;
	}

	/**
	 * Marks every mapping dirty by UUID so later runs sync them one at a time; the set collapses
	 * duplicate UUIDs, and a null or empty mapping list marks nothing.
	 */
	private void dirtyAllMappings(PersistorIF persistor, Credentials creds, IdentityServiceDescription idsvc) throws EspException
	{
		String[] mappingUuids = null;

		CoreServiceLog.info("Fully scheduled directory sync - marking all mappings for update.");
		CoreServiceLog.debug("DIRSYNCTA - marking all mappings for update.");

		Collection<IdentityMapping> mappings = persistor.getCrudIF().readAllIdentityMappings(creds);

		Set<String> uuidSet = new HashSet<String>();
		if(null != mappings)
		{
			for(IdentityMapping mapping : mappings)
			{
				uuidSet.add(mapping.getUuid());
			}

			mappingUuids = uuidSet.toArray(new String[0]);
		}

		if(null != mappingUuids && mappingUuids.length > 0)
		{
			IdentityUtils.markMappingsAsDirty(mappingUuids, new EntityManager(persistor, true), creds);
		}
	}
	// !!TODO why is there no check to see if we should execute or not????????????????
	private void runLDAPMonitorJob(PersistorIF persistor,
								   Credentials creds,
								   Collection<IdentityServiceDescription> idServices)
								   throws EspException,
								   	      ConnectException
	{
		// Gathers changed LDAP objects from every service description, each capped at 100, and
		// hands the combined array to the system facade in one call; the cap flag left by
		// getAndCompareModDates reflects only the last service examined.
		CoreServiceLog.debug("DIRSYNCTA - Starting to monitor for LDAP changes.");
		Entity[] ldapObjsNeedingSync = null;
		IdentityServiceConnection ldapConn = null;
		try
		{
			List<Entity> allObjsNeedingSync = new ArrayList<Entity>();
			for(IdentityServiceDescription service : idServices)
			{
				ldapConn = new IdentityServiceConnection(service);
				ldapObjsNeedingSync = getAndCompareModDates(ldapConn, service, persistor, creds, 100);
				if(ldapObjsNeedingSync != null)
				{
					Collections.addAll(allObjsNeedingSync, ldapObjsNeedingSync);
				}
			}
			ldapObjsNeedingSync = allObjsNeedingSync.toArray(new Entity[0]);
			
			if(ldapObjsNeedingSync != null && ldapObjsNeedingSync.length > 0)
			{
				ServiceLocator.getSystemFacade().handleLDAPObjectChanges(creds, ldapObjsNeedingSync);
			}
		}
		catch (ConnectException connectExc)
		{
			// ConnectException passes through unwrapped so execute's connection handler sees it;
			// every other failure is wrapped in EspException.
			throw connectExc;
		}
		catch(Throwable e)
		{
			CoreServiceLog.error("Exception caught while trying to call handleLDAPObjectChanges() " + e.getMessage());
			throw new EspException(e);
		}
		CoreServiceLog.debug("DIRSYNCTA - Done monitoring for LDAP changes.");
	}

	// !!TO DO: move this to DirectorySyncDelegate
	private Entity[] getAndCompareModDates(IdentityServiceConnection ldapConnection,
										   IdentityServiceDescription description,
										   PersistorIF persistor,
										   Credentials creds,
										   int maxEntities)
										   throws EspException, ConnectException
	{
		try
		{
			// Loads the stored LDAP objects for this service; a group-type object that no mapping
			// references is deleted and skipped.
			Entity[] ents = IdentityUtils.getAllLdapObjects(description.getUuid(), persistor, creds);
			Set<Entity> ldapObjectsToUpdate = new HashSet<Entity>();
			HashMap<String, Date> uuidWithLastKnownModDate = new HashMap<String, Date>();
			Hashtable<String, String> uuidWithCurrentLdapModDate = new Hashtable<String, String>();
			HashMap<String, Entity> ldapObjectsToCheck = new HashMap<String, Entity>();
			for(Entity ent : ents)
			{
				String uuid = ent.getAttribute("esp.ldap-object.uuid").getValue();
				// A type value that is not an integer makes parseInt throw, which ends up wrapped
				// in EspException below.
				int ldapObjectType = Integer.parseInt( ent.getAttribute("esp.ldap-object.type").getValue() );
				if(ldapObjectType == IdentityMappingEntry.SOURCE_TYPE_GROUP || ldapObjectType == IdentityMappingEntry.SOURCE_TYPE_SAME_NAMED_GROUP)
				{
					Collection<IdentityMapping> mappingsAffected = persistor.getCrudIF().readIdentityMappingsWithEntriesOfSourceUuid(uuid, creds);
					if( mappingsAffected == null || mappingsAffected.size() == 0 )
					{
						//We have determined that there are no mappings associated with this source userid/policyid so get rid of
						//the ldap object now.
						persistor.getCrudIF().deleteEntity("esp.ldap-object", ent.getGUID(), creds);
						continue;
					}
				}
				// Objects kept here are indexed by UUID with their last known modification date,
				// for comparison with what LDAP reports now.
				Date moddate = ISO8601.stringToDate( ent.getAttribute("esp.ldap-object.lastModified").getValue() );
				uuidWithLastKnownModDate.put(uuid, moddate);
				ldapObjectsToCheck.put(uuid, ent);
			}

			boolean maxEntitiesCeilingHit = false;

			// Only UUIDs that survived the loop above are queried.
			uuidWithCurrentLdapModDate = IdentityUtils.getCurrentLdapModDates(ldapConnection, uuidWithLastKnownModDate.keySet().toArray());
			for(String keyUUID : uuidWithCurrentLdapModDate.keySet())
			{
				String ldapDate = uuidWithCurrentLdapModDate.get(keyUUID);
				// A missing or empty LDAP date cannot be compared, so the object is queued for
				// update anyway.
				if(ldapDate != null && ldapDate.length() != 0)
				{
					Date ldapModDate = ISO8601.formatLdapDateIntoISO8601(ldapDate);
					Date espModDate = uuidWithLastKnownModDate.get(keyUUID);

					// only objects modified in LDAP after the last known modification date are queued for update.
					if ( ldapModDate.after(espModDate) )
					{
						Entity changed = ldapObjectsToCheck.get(keyUUID);
						String dn = changed.getAttributeValueString("esp.ldap-object.dn");

						String prevDate = espModDate.toString();
						String recentDate = ldapModDate.toString();
						CoreServiceLog.info("LDAP-Object: " + dn + " has changed.  Old change date: " + prevDate + " Recent change date: " + recentDate);

						ldapObjectsToUpdate.add( changed );
						// Stops at maxEntities: with 100, the 100th queued object ends the loop
						// and sets the cap flag, so the next run monitors again without the
						// one-minute wait.
						if(ldapObjectsToUpdate.size() >= maxEntities)
						{
							maxEntitiesCeilingHit = true;
							CoreServiceLog.debug("DIRSYNCTA: Found maximum number of ldap-objects to update in one transaction, others deferred.");
							break;
						}
					}
					else
					{
						ldapObjectsToCheck.remove(keyUUID);
					}
				}
				else
				{
					ldapObjectsToUpdate.add(ldapObjectsToCheck.get(keyUUID));
					if(ldapObjectsToUpdate.size() >= maxEntities)
					{
						maxEntitiesCeilingHit = true;
						CoreServiceLog.debug("DIRSYNCTA: Found maximum number of ldap-objects to update in one transaction, others deferred.");
						break;
					}
				}
			}
			setLdapMonitorHitMaximumChanges(maxEntitiesCeilingHit);
			// The result comes from a HashSet, so its order is not that of the LDAP query.
			return ldapObjectsToUpdate.toArray(new Entity[0]);
		}
		catch (ConnectException connectExc)
		{
			throw connectExc;
		}
		catch (Exception e)
		{
			throw new EspException(e);
		}
	}

	/**
	 * Per-instance fields reset at the start of each execute; selectMappingToUpdate sets the
	 * count, and the failure handlers use the UUID.
	 */
	private Integer totalDirtyMappingCount = 0;
	private String lastSyncMappingUUID = null;
}
