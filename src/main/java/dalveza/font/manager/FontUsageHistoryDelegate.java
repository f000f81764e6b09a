package dalveza.font.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.product.CredentialsValidator;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.ISO8601;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

/**
 * FontUsageHistoryDelegate.java
 * 
 * Class containing helper methods to interact with font usage history
 * entities.
 * 
 */
public class FontUsageHistoryDelegate implements Job {

	/**
	 * Quartz finds the job and trigger by these names, and startHistoryCullingJob checks for an
	 * existing trigger by TRIGGER_NAME in the default group, so renaming either changes what
	 * counts as already scheduled.
	 */
	private static String JOB_NAME 		= "Font History Data Culling Job";
	private static String TRIGGER_NAME 	= "Font History Data Culling Job";
	
	/**
	 * Static helper method for creating a new JobDetail in the context of this class
	 * Code is run in a new instance of FontUsageHistoryDelegate
	 * 
	 * @return	a JobDetailed for this instance.
	 */
	public static JobDetail getJobDetail(){
		// The group is passed as null here, while startHistoryCullingJob names
		// Scheduler.DEFAULT_GROUP explicitly.
		JobDetail jobDetail = new JobDetail(JOB_NAME, null, FontUsageHistoryDelegate.class);
		return jobDetail;
	}	
	
	/**
	 * Static helper method for creating a trigger for the hsitory data culling job.
	 * 
	 * @return	a Trigger
	 */
	private static Trigger getTrigger() {
		// 60*8 = 480 minutes, so the trigger repeats every 8 hours. The first firing comes 5
		// minutes (5*60*1000 = 300000 ms) after this call.
		int intervalInMinutes = (60*8);
		Trigger trigger = TriggerUtils.makeMinutelyTrigger(intervalInMinutes);
		long intervalInMillis = (long) 5*(60*1000);  // 5 minutes offset
		Date nowPlusInterval = new Date(System.currentTimeMillis() + intervalInMillis);
		trigger.setStartTime(nowPlusInterval);
		trigger.setName(TRIGGER_NAME);
		// The trigger carries JOB_NAME so that scheduling binds it to the JobDetail built under
		// that same name.
		trigger.setJobName(JOB_NAME);

		return trigger;
	}
	
	/**
	 * Simple helper method to start the history data culling job.
	 * Job will first run 5 minutes after scheduling, then once every 8 hours 
	 * 
	 * @throws EspException
	 */
	public static void startHistoryCullingJob() throws EspException {
		QuartzManager qmInstance = QuartzManager.getInstance();
		Scheduler scheduler = qmInstance.getScheduler();
		// With no scheduler the method only logs and returns, so callers get no exception and
		// nothing is scheduled.
		if(scheduler == null) {
			CoreServiceLog.error("Scheduler was null in startHistoryCullingJob().");
			return;
		}
		boolean jobPreviouslyScheduled = false;
		try{
			// Any failure while looking up the trigger counts as not scheduled, so the job is then
			// scheduled fresh.
			jobPreviouslyScheduled = null != scheduler.getTrigger(TRIGGER_NAME, Scheduler.DEFAULT_GROUP);
		}catch(Exception e){ jobPreviouslyScheduled = false; }
		
		
		JobDetail jobDetail = new JobDetail(JOB_NAME, Scheduler.DEFAULT_GROUP, FontUsageHistoryDelegate.class);
		// These settings match getTrigger: a 480-minute repeat, with the first run 300000 ms after
		// this call.
		int intervalInMinutes = (60*8); // only executing this job once every 8 hours...
		Trigger trigger = TriggerUtils.makeMinutelyTrigger(intervalInMinutes);
		long intervalInMillis = (long) 5*(60*1000); // 5 minutes after scheduling
		Date nowPlusInterval = new Date(System.currentTimeMillis() + intervalInMillis);
		trigger.setStartTime(nowPlusInterval);
		trigger.setName(TRIGGER_NAME);
		trigger.setJobName(JOB_NAME);
		
		try {
			// On the first start both job and trigger are registered. Later starts only replace
			// the trigger under the same name, because Quartz rejects scheduling a job whose name
			// already exists. Each call restarts the 5-minute delay.
			if (!jobPreviouslyScheduled) {
				scheduler.scheduleJob(jobDetail,trigger);
			}
			else {
				scheduler.rescheduleJob(TRIGGER_NAME, Scheduler.DEFAULT_GROUP, trigger);
			}
		}
		catch(SchedulerException e) {
			// Scheduling failures are logged and not thrown.
			CoreServiceLog.error("Could not schedule " + JOB_NAME, e);
		}
		CoreServiceLog.info("Scheduled automatic " + JOB_NAME);
	}
	
	
	/* (non-Javadoc)
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// check special case: server side shutdown - stop processing now
		if (!StateManager.getInstance().getServerState().equalsIgnoreCase(State.Started.toString())) { // server not running -> skip immediately
			// Any state other than Started, ignoring case, skips the whole run. Firings during
			// startup or shutdown do nothing and wait for the next interval.
			CoreServiceLog.debug("Skipping " + JOB_NAME + " state is not 'started'");
			return;
		}
		// do work
		CoreServiceLog.info(JOB_NAME + " - scheduled job executing...");
		
		PersistorIF persistor = PersistorFactory.getPersistor();
		// The run uses administrator credentials with an internal cookie and login ID added, so
		// the persistor calls below carry internal credentials.
		Credentials creds = Credentials.getAdministratorCreds();
		// make mock cookie...
		Attribute cookie = new Attribute("C3E5C2AD-57D2-EA4A-C316-5DDB90323F17", // cookie
				 						CredentialsValidator.INTERNAL_COOKIE_VALUE); // token
		creds.addOrReplaceAttribute(cookie);
		// and mock login ID...
		Attribute mockLoginID = new Attribute("credentials.esp.loginID", CredentialsValidator.INTERNAL_COOKIE_VALUE);
		creds.addOrReplaceAttribute(mockLoginID);
		
		boolean success = false;
		try {
			// The semaphore is entered before the transaction begins and left in the outer
			// finally. It is released even if begin, commit or rollback throws.
			CriticalOperationSemaphore.getInstance().enter();
			try {
				persistor.getTransactionIF().beginTransaction();
				// success becomes true only after the delete returns normally. Any exception,
				// checked or not, leaves it false and the finally rolls back, so a partial cull is
				// never committed.
				success = false;
				try {
					// get comparison date
					Calendar calendar = Calendar.getInstance();
					// 3*35 = 105 days before now, not three calendar months. Records with an
					// earlier time are deleted.
					calendar.add(Calendar.DATE, -(3*35));  // ~3 months
					// make call to delete old history records
					deleteHistoryRecordsOlderThanDate(calendar.getTime(), persistor, creds);
					success = true;
				}
				finally {
					// commit transaction if successful, otherwise roll back
					if (success) {
						CoreServiceLog.debug(JOB_NAME + " - committing transaction.");
						persistor.getTransactionIF().commitTransaction();
					}
					else {
						CoreServiceLog.debug(JOB_NAME + " - rolling back transaction.");
						persistor.getTransactionIF().rollbackTransaction();
					}
				}
			}
			finally {
				// and leave the critical operation in all cases
				CriticalOperationSemaphore.getInstance().leave();
			}
		} catch (EspException e) {
			/*
			 * Log a message and continue - don't want this job to die if things blip
			 * at some point.
			 */
			CoreServiceLog.debug("Error updating " + JOB_NAME, e);
			// Only EspException is caught here. It is logged with each stack frame at debug level,
			// plus a warning, and execute returns normally so the trigger stays for the next
			// 8-hour run.
			CoreServiceLog.debug(e.toString());
			StackTraceElement[] stArray = e.getStackTrace();
			if(stArray != null) {
				for(StackTraceElement st : stArray ) {
					CoreServiceLog.debug(st.toString());
				}
			}
			CoreServiceLog.warn(JOB_NAME + " failed; will attempt again after scheduled interval");
		}								
		CoreServiceLog.info(JOB_NAME + " finished.");

	}
	
	/**
	 * Add new history font usage entities.
	 * 
	 * @param historyEnts	the new history entities
	 * @param creds			credentials
	 * @param entityMgr		entityMgr instance to use for the operation.
	 * @return				the added entities.
	 * @throws EspException
	 */
	public static Collection<Entity>  addNewHistoryEntities(Collection<Entity> historyEnts, Credentials creds, EntityManager entityMgr) throws EspException { 
		// false keeps events from firing for the added history records.
		return entityMgr.addEntities(historyEnts, creds, false); // do not fire events
	}
	
	/**
	 * Delete older history records
	 * 
	 * @param oldDate		date of records to delete
	 * @param persistor		persistor instance
	 * @param creds			credentials
	 * @return				true if old records found and deleted
	 * @throws EspException
	 */
	public static boolean deleteHistoryRecordsOlderThanDate(final Date oldDate, final PersistorIF persistor, final Credentials creds) throws EspException { 
		boolean culledSomeRecords = false;
		// The cutoff uses the same ISO8601 format that the make methods write into
		// font.usage-history.time.
		String dateString = ISO8601.dateToString(oldDate);
	
		Query oldHistoryQuery = new Query("font.usage-history")
			.lt("font.usage-history.time", dateString);
		Entity[] entsToDelete = persistor.getQueryIF().queryForEntities(oldHistoryQuery.toQueryTerm(), new Entity(), null, creds);
		// Returns false when the query yields null or no rows. Otherwise every match is deleted
		// one by one and the result is true.
		if (null != entsToDelete && entsToDelete.length > 0) { // then need to delete them!
			for (Entity oldEnt : entsToDelete) {
				persistor.getCrudIF().deleteEntity(oldEnt.getEntityDef(), oldEnt.getGUID(), creds);
			}
			culledSomeRecords = true;
		}
		return culledSomeRecords;
		
	}
	
	/**
	 * Create new font usage history record - for compliance out-of-compliance scenario.
	 * 
	 * @param fontGuid						the font guid
	 * @param fontName						the font name
	 * @param fontVersion					the font version
	 * @param fontSenseId					the fontSenseID
	 * @param userName						user name
	 * @param machineId						machine ID
	 * @param machineIp						machine IP
	 * @param enforcementMode				the enforcement mode
	 * @param licenseNames					license name(s)
	 * @param licenseSeatCount				license seats from range
	 * @param licenseUsageCount				license seats in use from range
	 * @return								the new font usage entity
	 */
	public static Entity makeNewFontComplianceHistoryEntity(String fontGuid, String fontName, String fontVersion, String fontSenseId, 
			String userName, String machineId, String machineIp, int enforcementMode, String licenseNames, int licenseSeatCount, int licenseUsageCount) {
		Entity ent = new Entity();
		ent.setEntityDef("font.usage-history");

		// Only an exact match of usage and seat count is recorded as max compliance. Any other
		// count, above or below, is out of compliance. With 10 seats, 10 in use gives
		// FONT_REACHED_MAX_COMPLIANCE and 11 in use gives FONT_OUT_OF_COMPLIANCE.
		FontUsageHistoryEventType eventType = FontUsageHistoryEventType.FONT_OUT_OF_COMPLIANCE; // out of compliance by default
		if (licenseUsageCount == licenseSeatCount) { // all seats in use
			eventType = FontUsageHistoryEventType.FONT_REACHED_MAX_COMPLIANCE;
		}
		
		// The time is stamped now. The int counts autobox to Integer, so they are always written,
		// even 0. userGuid, workgroup fields and license guid are null and left off.
		return makeFontUsageHistoryEntity(eventType, ISO8601.dateToString(new Date()), fontGuid, fontName, fontVersion, fontSenseId, userName, null, machineId, machineIp, 
				null, null, enforcementMode, licenseNames, null, licenseSeatCount, licenseUsageCount);
	}

	/**
	 * Create new font usage history record - for workgroup addition/removal.
	 * 
	 * @param addToWorkgroup				boolean flag indicating whether font was added (true) or removed (false)
	 * @param fontGuid						the font guid
	 * @param fontName						the font name
	 * @param fontVersion					the font version
	 * @param fontSenseID					the fontSenseID
	 * @param workgroupName					the workgroup name
	 * @param workgroupGuid					the workgroup guid
	 * @param userName						user name
	 * @param machineIP						machine IP
	 * @param machineID						machine ID
	 * @return								the new font usage entity
	 */
	public static Entity makeNewFontWorkgroupHistoryEntity(boolean addToWorkgroup, String fontGuid, String fontName, String fontVersion, String fontSenseID, 
			String workgroupName, String workgroupGuid, String userName, String machineIP, String machineID) {
		FontUsageHistoryEventType eventType = FontUsageHistoryEventType.FONT_REMOVED_FROM_WORKGROUP; // removal by default
		if (addToWorkgroup) {
			eventType = FontUsageHistoryEventType.FONT_ADDED_TO_WORKGROUP;
		}

		// Workgroup records pass null for enforcement mode and all license fields, so none of
		// those attributes are written.
		return makeFontUsageHistoryEntity(eventType, ISO8601.dateToString(new Date()), fontGuid, fontName, fontVersion, fontSenseID, userName, null, machineID, machineIP, 
				workgroupName, workgroupGuid, null, null, null, null, null);
	}
		
	/**
	 * Create new font usage history record - for font add/remove to server.
	 * 
	 * @param addedToServer					boolean flag indicating whether font was added (true) or removed (false)
	 * @param fontGuid						the font guid
	 * @param fontName						the font name
	 * @param fontVersion					the font version
	 * @param fontSenseID					the fontSenseID
	 * @param userName						user name
	 * @param machineIP						machine IP
	 * @param machineID						machine ID
	 * @return								the new font usage entity
	 */
	public static Entity makeNewFontAddRemoveHistoryEntity(boolean addedToServer, String fontGuid, String fontName, String fontVersion, String fontSenseID, 
			String userName, String machineIP, String machineID) {
		FontUsageHistoryEventType eventType = FontUsageHistoryEventType.FONT_DELETED_FROM_SERVER; // removal by default
		if (addedToServer) {
			eventType = FontUsageHistoryEventType.FONT_ADDED_TO_SERVER;
		}

		return makeFontUsageHistoryEntity(eventType, ISO8601.dateToString(new Date()), fontGuid, fontName, fontVersion, fontSenseID, userName, null, machineID, machineIP, 
				null, null, null, null, null, null, null);
	}
	
	
	/**
	 * Master method to make a font usage history entity
	 * Null or empty fields are skipped.
	 * @param eventType						event type enum
	 * @param timeString					ISO8601 string
	 * @param fontGuid						font guid string
	 * @param fontName						font name string
	 * @param fontVersion					font version string
	 * @param fontSenseID					fontSense ID string
	 * @param userName						user name string
	 * @param userGuid						user guid string
	 * @param machineId						machine id string
	 * @param machineIp						machine IP string
	 * @param workgroupName					workgroup name string
	 * @param workgroupGuid					workgroup guid string
	 * @param enforcementMode				enforcement mode integer
	 * @param licNames						license name(s)
	 * @param licGuid						license guid
	 * @param licSeatCount					license seat count integer
	 * @param licSeatsInUse					license seats in use integer
	 * @return								the new font usage entity
	 */
	public static Entity makeFontUsageHistoryEntity(FontUsageHistoryEventType eventType, String timeString, String fontGuid, String fontName, String fontVersion, String fontSenseID, 
			String userName, String userGuid, String machineId, String machineIp, String workgroupName, String workgroupGuid, Integer enforcementMode, String licNames, 
			String licGuid, Integer licSeatCount, Integer licSeatsInUse) { 
		// A string field is added only when it is non-null and non-empty. An Integer field is
		// added whenever it is non-null, so 0 is stored as "0".
		Entity ent = new Entity();
		ent.setEntityDef("font.usage-history");

		if (null != eventType) { // event type
			// The event type is stored by enum name, not ordinal, so renaming a constant changes
			// what new records hold.
			ent.addAttribute(new Attribute("font.usage-history.event-type", eventType.toString()));
		}
		if (null != timeString && timeString.length() > 0) { // time string
			ent.addAttribute(new Attribute("font.usage-history.time", timeString));
		}
		if (null != fontGuid && fontGuid.length() > 0) { // font guid
			ent.addAttribute(new Attribute("font.usage-history.font-guid", fontGuid));
		}
		if (null != fontName && fontName.length() > 0) { // font name
			ent.addAttribute(new Attribute("font.usage-history.font-name", fontName));
		}
		if (null != fontVersion && fontVersion.length() > 0) { // font version
			ent.addAttribute(new Attribute("font.usage-history.font-version", fontVersion));
		}
		if (null != fontSenseID && fontSenseID.length() > 0) { // font sense ID
			ent.addAttribute(new Attribute("font.usage-history.fontsense-id", fontSenseID));
		}
		if (null != fontGuid && fontGuid.length() > 0) { // font GUID
			ent.addAttribute(new Attribute("font.usage-history.font-guid", fontGuid));
		}
		if (null != userName && userName.length() > 0) { // user name
			ent.addAttribute(new Attribute("font.usage-history.user-name", userName));
		}
		if (null != userGuid && userGuid.length() > 0) { // user guid
			ent.addAttribute(new Attribute("font.usage-history.user-guid", userGuid));
		}
		if (null != machineId && machineId.length() > 0) { // machine id
			ent.addAttribute(new Attribute("font.usage-history.machine-id", machineId));
		}
		if (null != machineIp && machineIp.length() > 0) { // machine ip
			ent.addAttribute(new Attribute("font.usage-history.machine-ip", machineIp));
		}
		if (null != workgroupName && workgroupName.length() > 0) { // workgroup name
			ent.addAttribute(new Attribute("font.usage-history.workgroup-name", workgroupName));
		}
		if (null != workgroupGuid && workgroupGuid.length() > 0) { // workgroup guid
			ent.addAttribute(new Attribute("font.usage-history.workgroup-guid", workgroupGuid));
		}
		if (null != enforcementMode) { // enforcement mode
			ent.addAttribute(new Attribute("font.usage-history.enforcement-mode", enforcementMode.toString()));
		}
		if (null != licNames && licNames.length() > 0) { // license name(s)
			ent.addAttribute(new Attribute("font.usage-history.license-name", licNames));
		}
		if (null != licGuid && licGuid.length() > 0) { // license guid
			ent.addAttribute(new Attribute("font.usage-history.license-guid", licGuid));
		}
		if (null != licSeatCount) { // license seats in range
			ent.addAttribute(new Attribute("font.usage-history.license-seats", licSeatCount.toString()));
		}
		if (null != licSeatsInUse) { // license seats in usage
			ent.addAttribute(new Attribute("font.usage-history.license-seats-in-use", licSeatsInUse.toString()));
		}
		
		return ent;
	}

	/**
	 * Unlike startHistoryCullingJob, this throws on a null scheduler and never checks for an
	 * existing trigger. The job is added to the QuartzManager list only if scheduling succeeded.
	 */
	public static void addJob(Scheduler scheduler) {
		if(scheduler == null) {
			throw new IllegalArgumentException("Scheduler param cannot be null.");
		}
		JobDetail jobDetail = getJobDetail();
		Trigger trigger = getTrigger();

		try {
			scheduler.scheduleJob(jobDetail, trigger);
			QuartzManager.getInstance().addToJobList(FontUsageHistoryDelegate.class.getSimpleName(), jobDetail);
		} catch (SchedulerException e) {
			CoreServiceLog.error("Could not schedule the FontUsageHistoryDelegate job", e);
		}
		CoreServiceLog.debug("Scheduled FontUsageHistoryDelegate job.");
	}
}
