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
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.product.CredentialsValidator;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.CollectionUtilities;
import dalveza.esp.util.OperationTimer;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

public class FontUsageCuller implements Job {

	private final static String GROUP_NAME = "Font Usage Culling";

	private static String JOB_NAME = "Font Usage Culling Job";
	private static String TRIGGER_NAME = JOB_NAME + " Trigger";

	public static int DEFAULT_INTERVAL_MINUTES = 5; // amount of time between total runs
	public static int OPERATION_TIMER_MAX_MINUTES = 5; // amount of time allowed for processing an incomplete work load.

	// maximum number of usage records handled in one run
	static int MAX_USAGE_RECORDS_TO_PROCESS = 15;

	public static JobDetail getJobDetail() {
		return new JobDetail(JOB_NAME, null, FontUsageCuller.class);
	}

	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {

		// When the server is not started, no transaction is opened; the job only re-arms for the
		// full interval and returns.
		if (!StateManager.getInstance().getServerState().equalsIgnoreCase(State.Started.toString())) {
			// don't touch the DB while it's being backed up or while its stopping, etc.
			//
			scheduleFontUsageCullerJob(DEFAULT_INTERVAL_MINUTES * 60, null);

			CoreServiceLog.debug("Skipping " + JOB_NAME + " state is not 'started'");

			return;
		}

		CoreServiceLog.info(JOB_NAME + " - scheduled job executing...");

		PersistorIF persistor = PersistorFactory.getPersistor();

		Credentials creds = Credentials.getAdministratorCreds();

		Attribute cookie = new Attribute("C3E5C2AD-57D2-EA4A-C316-5DDB90323F17",
				CredentialsValidator.INTERNAL_COOKIE_VALUE);

		creds.addOrReplaceAttribute(cookie); // use the cookie as payment!

		// mock login ID for the job's credentials
		//
		Attribute mockLoginID = new Attribute("credentials.esp.loginID",
				CredentialsValidator.INTERNAL_COOKIE_VALUE);

		creds.addOrReplaceAttribute(mockLoginID);

		boolean success = false;

		boolean moreWorkToDo = false;

		try {
			// Entered before the transaction begins and held until it ends, so a service stop
			// waits for commit or rollback.
			CriticalOperationSemaphore.getInstance().enter(); // we want service stop to block until we're done

			try {
				persistor.getTransactionIF().beginTransaction();

				moreWorkToDo = cullOrphanedFontUsageRecords(persistor, creds);

				// Set only after the cull returns, so any exception, checked or not, takes the
				// rollback branch below.
				success = true; // must get here before transaction cleanup

			} finally {
				try {
				if (success) {
					CoreServiceLog.debug(JOB_NAME + " - committing transaction.");
					persistor.getTransactionIF().commitTransaction();

				} else {
					CoreServiceLog.debug(JOB_NAME + " - rolling back transaction.");
					persistor.getTransactionIF().rollbackTransaction();
				}

				} finally {
					// Leaving happens in its own finally so the semaphore is released even when
					// commit or rollback throws.
					CriticalOperationSemaphore.getInstance().leave();
				}
			}

		} catch (EspException e) {
			CoreServiceLog.debug("Error updating " + JOB_NAME, e);
			CoreServiceLog.debug(e.toString());

			StackTraceElement stArray[] = e.getStackTrace();
			if (stArray != null) {
				for (StackTraceElement st : stArray) {
					CoreServiceLog.debug(st.toString());
				}
			}

			CoreServiceLog.warn(JOB_NAME + " failed; will attempt again after scheduled interval");
		}

		finally {
			// This runs on every exit path, including errors, so the job always re-arms itself.
			// Unfinished work retries in 60 seconds, otherwise after 300 (5 × 60); a failed run
			// leaves moreWorkToDo false and waits the full interval.
			int delayInSeconds = moreWorkToDo ? 60 : (60 * DEFAULT_INTERVAL_MINUTES); // schedule job sooner if unfinished
			scheduleFontUsageCullerJob(delayInSeconds, null);
		}

		CoreServiceLog.info(JOB_NAME + " finished.");

	}

	public static void addJob(Scheduler scheduler) {
		// A null scheduler is rejected here; scheduling errors are only logged.
		if (scheduler == null) {
			throw new IllegalArgumentException("Scheduler param cannot be null.");
		}

		try {
			scheduleFontUsageCullerJob(60 * DEFAULT_INTERVAL_MINUTES, scheduler);

		} catch (Exception e) {
			CoreServiceLog.error("Could not schedule " + JOB_NAME, e);
		}

		CoreServiceLog.debug("Scheduled " + JOB_NAME);
	}

	public static Trigger getTrigger(int secondsFromNowToRun) {

		// Repeat count 0 means the trigger fires once; each run schedules the next. The delay is
		// multiplied in int, so it must stay below 2,147,484 seconds for the start date to be
		// correct.
		SimpleTrigger trigger = new SimpleTrigger(TRIGGER_NAME,
				JOB_NAME,
				new Date(System.currentTimeMillis() + (secondsFromNowToRun * 1000)),
				null, 0, 0);

		trigger.setJobName(JOB_NAME);
		trigger.setJobGroup(GROUP_NAME);
		trigger.setGroup(GROUP_NAME);

		return trigger;
	}

	/**
	 * If Scheduler is null, will get from central Quartz manager. Null scheduler
	 * param is expected case.
	 */
	synchronized public static void scheduleFontUsageCullerJob(int secondsToDelay, Scheduler scheduler) {

		// Callers from execute pass null and use the central scheduler.
		if (scheduler == null) {
			// fall back to the central Quartz scheduler
			QuartzManager qm = QuartzManager.getInstance();
			scheduler = qm.getScheduler();
		}

		if (scheduler != null) {
			boolean jobPreviouslyScheduled = false;
			JobDetail jobDetail = null;

			try {
				// A failed lookup counts as not scheduled, so the job is scheduled fresh instead
				// of rescheduled.
				jobPreviouslyScheduled = (null != scheduler.getTrigger(TRIGGER_NAME, GROUP_NAME));

			} catch (Exception e) {
				jobPreviouslyScheduled = false;
			}

			jobDetail = new JobDetail(JOB_NAME, GROUP_NAME, FontUsageCuller.class);

			Trigger trigger = getTrigger(secondsToDelay);

			try {
				if (!jobPreviouslyScheduled) {
					scheduler.scheduleJob(jobDetail, trigger);

					// register the job detail with the Quartz manager
					QuartzManager.getInstance().addToJobList(FontUsageCuller.class.getSimpleName(), jobDetail);

				} else {
					// Replacing the trigger under the same name keeps at most one pending firing
					// of this job.
					scheduler.rescheduleJob(TRIGGER_NAME, GROUP_NAME, trigger);
				}

			} catch (SchedulerException e) {
				CoreServiceLog.error("Could not start directory synchronization job;", e);

			} catch (Exception e) {
				CoreServiceLog.error("Could not start directory synchronization job;", e);
			}

		} else {
			CoreServiceLog.error("Could not start directory synchronization job; scheduler was null.");

		}
	}

	/*
	 * =================================================================================
	 * Finds a batch of orphaned font usage records (see findUsageRecordsToDelete).
	 * Then:
	 * 1. Finds related fonts in which at least one of those usage records is referenced.
	 * 2. Constructs a relation removal param for each of those fonts, removing the
	 * references to the usage records being deleted, and removes them in batches.
	 * 3. Deletes the usage records.
	 * Returns true if work remains for a later run.
	 * =================================================================================
	 */

	private boolean cullOrphanedFontUsageRecords(PersistorIF persistor, Credentials creds)
			throws EspException {

		OperationTimer timer = new OperationTimer(JOB_NAME,
				OPERATION_TIMER_MAX_MINUTES * OperationTimer.ONE_MINUTE_IN_MILLIS);

		boolean moreWorkToDo = false;

		Set<Entity> usageRecsToDelete = new HashSet<Entity>();

		boolean someUsageRecordsSkipped = findUsageRecordsToDelete(
				usageRecsToDelete,
				persistor, creds, timer, MAX_USAGE_RECORDS_TO_PROCESS);

		// With nothing to delete, no font query runs and no follow-up is requested.
		if (usageRecsToDelete.size() == 0) {
			CoreServiceLog.debug(JOB_NAME + " - found no usage records to delete.");
			return false;
		}

		// Find all fonts that reference any of these usage records. Remove the relations.
		//

		Query usedFontsQuery = new Query("font.face");

		// A single source needs no or-group; several sources are combined so a font matching any
		// of them is returned.
		if (1 == usageRecsToDelete.size()) {
			usedFontsQuery.relationSources(
					"font.face.usage-record", usageRecsToDelete.iterator().next().getGUID());
		} else {
			usedFontsQuery.or();

			for (Entity usageRecToDelete : usageRecsToDelete) {
				usedFontsQuery.relationSources("font.face.usage-record", usageRecToDelete.getGUID());
			}

			usedFontsQuery.end();
		}

		Set<Entity> fontsDeleteRelationsParam = new HashSet<Entity>();

		Entity fontReturnFormat = new Entity();
		// All usage-record relations are requested so each font's target GUIDs can be compared
		// with this batch.
		fontReturnFormat.addRelation(new Relation("font.face.usage-record", "*"));

		CoreServiceLog.debug(JOB_NAME + " - querying for related fonts.");

		Entity fonts[] = persistor.getQueryIF().queryForEntities(
				usedFontsQuery.toQueryTerm(), fontReturnFormat, null, creds);

		if (null != fonts) {

			for (Entity font : fonts) {

				Collection<String> usageGuids = font.getRelationTargetGuidsByDefName("font.face.usage-record");

				Entity removeParamFont = new Entity();
				removeParamFont.setEntityDef("font.face");
				removeParamFont.setVersion(-1);
				removeParamFont.setGUID(font.getGUID());

				boolean thisFontHasUsageReference = false;

				// Only relations to records in this batch are removed; a font's other usage
				// references stay.
				for (Entity usageRec : usageRecsToDelete) {
					if (usageGuids.contains(usageRec.getGUID())) {
						removeParamFont.addRelation(
								new Relation("font.face.usage-record", usageRec.getGUID()));

						thisFontHasUsageReference = true;
					}
				}

				if (thisFontHasUsageReference) {
					fontsDeleteRelationsParam.add(removeParamFont);
				}
			}
		}

		EntityManager entityMgr = new EntityManager(persistor, true);

		if (null != fontsDeleteRelationsParam && fontsDeleteRelationsParam.size() > 0) {

			// Relations are removed 100 fonts at a time, with a flush and a time check after each
			// batch.
			Collection<Collection<Entity>> fontRelationPartitions =
					CollectionUtilities.partitionEntityCollection(fontsDeleteRelationsParam, 100);

			// now remove all those relations from fonts
			//

			for (Collection<Entity> deleteAttrsParam : fontRelationPartitions) {

				CoreServiceLog.debug(JOB_NAME + " deleting relations from font.face batch.");
				entityMgr.deleteAttributesFromEntities(deleteAttrsParam, creds);
				persistor.getSessionIF().flushCurrentSession();

				// Returning here commits the relation removals already flushed but leaves the
				// usage records in place; they are still orphans, so the next run finds them
				// again.
				if (timer.isInOvertime()) {
					CoreServiceLog.debug(timer.toString() + " - this work will resume later.");
					return true;
				}
			}
		}

		// finally, delete these usage records
		//
		CoreServiceLog.debug(JOB_NAME + " deleting font.usage records.");

		entityMgr.deleteEntities(usageRecsToDelete, creds);

		// Even after a complete delete, running past the time limit requests the short 60-second
		// follow-up.
		moreWorkToDo = someUsageRecordsSkipped || timer.isInOvertime();

		return moreWorkToDo;
	}

	/*
	 * =================================================================================
	 * Populate usageRecsToDelete, which can contain Orphan Usage Records.
	 *
	 * Stops once the output holds maxRecordsToReturn records.
	 *
	 * A usage record is an orphan if it has no user name, if no user with that name
	 * exists, or if the user has no login session on the record's machine.
	 *
	 * RETURNS true if work was deferred.
	 * =================================================================================
	 */
	boolean findUsageRecordsToDelete(
			Set<Entity> usageRecsToDelete,
			PersistorIF persistor,
			Credentials creds,
			OperationTimer timer,
			int maxRecordsToReturn) throws EspException {

		boolean someUsageRecordsSkipped = false;

		// this is like a negative cache, to make sure we don't go thru all the logins
		// for each and every usage record...
		Set<String> missingUserNamesLowercase = new HashSet<String>();

		if (null == usageRecsToDelete) {
			throw new IllegalArgumentException("usageRecsToDelete was null");
		}

		// The output is emptied first, so earlier contents never get deleted.
		usageRecsToDelete.clear();

		Set<Entity> allUsageRecs = persistor.getCommonQueriesIF().getEntitiesForDefname(
				"font.usage-record", Query.makeReturnTemplate(true, false), creds);

		if (null == allUsageRecs || 0 == allUsageRecs.size()) {
			return false;
		}

		CoreServiceLog.debug(JOB_NAME + " - verifying "
				+ Integer.toString(allUsageRecs.size()) + " usage records.");

		for (Entity usageRec : allUsageRecs) {

			// Records gathered before the time limit stay in the output and are still processed by
			// the caller.
			if (timer.isInOvertime()) {
				CoreServiceLog.debug("FontUsageCuller timer in overtime, deferring some work...");
				return true;
			}

			// Checked before each record, so true is returned only when a record is left
			// unexamined. With a cap of 15 and 15 orphans, reaching the cap on the last record
			// ends the loop and returns false.
			if (usageRecsToDelete.size() == maxRecordsToReturn) {
				CoreServiceLog.debug("FontUsageCuller found max orphaned usage records "
						+ "to handle in one batch, deferring some work...");
				return true;
			}

			String usageRecUserName = usageRec.getAttributeValueString(
					"font.usage-record.user-shortname");

			if (null == usageRecUserName) {

				// something wrong with this one, don't let it hang around...
				//
				CoreServiceLog.warn("No user name in usage record:\n" + usageRec.toString());
				usageRecsToDelete.add(usageRec);

			} else if (missingUserNamesLowercase.contains(usageRecUserName.toLowerCase())) {
				usageRecsToDelete.add(usageRec);

			} else {
				// look up the user by name, ignoring case
				//
				Attribute caseInsensitiveAttr[] = new Attribute[] { // be a little flexible
						new Attribute("query.option.case-sensitive", "false") };

				Entity userEnt = null;
				String userEntShortName = usageRecUserName;

				Entity userResults[] =
						persistor.getCommonQueriesIF().getEntitiesWithAttributeValue(
								"font.user",
								"esp.user.shortname",
								usageRecUserName, Query.makeReturnTemplate(true, false),
								caseInsensitiveAttr, creds
								);

				if (null != userResults && 0 != userResults.length) {

					// user found; keep the usage record only while a login session exists
					//
					userEnt = userResults[0];

					if (userResults.length > 1) {
						CoreServiceLog.warn(JOB_NAME + " got more than one user back for user name " + usageRecUserName);
					}

					userEntShortName = userEnt.getAttributeValueString(
							"esp.user.shortname");

					// Falls back to the record's own name so the session lookup still has a user
					// name.
					if (null == userEntShortName) {
						// fall back to the usage record's user name
						CoreServiceLog.debug(JOB_NAME + " - userEntShortName came back null.");
						userEntShortName = usageRecUserName;
					}

					// see if this login is current; if not, we get to destroy the usage record.
					//
					String machineUUID = usageRec.getAttributeValueString(
							"font.usage-record.machine-id");

					Set<LoginSession> logins = persistor.getCommonQueriesIF().getLoginSessionsForUserAndMachine(
							userEntShortName, machineUUID, creds);

					if (null == logins || 0 == logins.size()) {
						CoreServiceLog.debug(JOB_NAME + " found user/machine log out: "
								+ userEntShortName + "/" + machineUUID);

						usageRecsToDelete.add(usageRec);
					}

				} else {
					CoreServiceLog.debug(JOB_NAME + " found missing user: " + usageRecUserName);

					// user could have been deleted, not just renamed. let's not look again
					//
					missingUserNamesLowercase.add(usageRecUserName.toLowerCase());
					usageRecsToDelete.add(usageRec);
				}
			}
		}

		return someUsageRecordsSkipped;
	}
}
