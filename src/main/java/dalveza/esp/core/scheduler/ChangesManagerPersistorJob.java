/*
 * Runs ChangesManager.persistChangesWithTables on a repeating interval, in minutes, read from the
 * "cached.changes.persistor.frequency.minutes" preference. addJob schedules it and records it in
 * QuartzManager's job list. execute skips the run unless the server state is Started. Otherwise it
 * works under the CriticalOperationSemaphore, logs any failure, and leaves the retry to the next
 * firing.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

public class ChangesManagerPersistorJob 
implements Job
{

	public static final String JOB_NAME = "Cached Changes Persistor Job";
	public static final String TRIGGER_NAME = "Cached Changes Persistor Trigger";
	
	/**
	 * Interval in minutes used when the preference is absent or not an integer.
	 */
	private static int DEFAULT_FIRE_INTERVAL = 1;
	
	public static JobDetail getJobDetail() {
		return new JobDetail(JOB_NAME, null, ChangesManagerPersistorJob.class);
	}
	
	private static Trigger getTrigger() {
		int fireInterval = DEFAULT_FIRE_INTERVAL;
		PreferencesManager prefManager = new PreferencesManager();
		String interval = prefManager.getDefaultPreference("cached.changes.persistor.frequency.minutes");
		// For example "5" fires every five minutes, "five" fails parsing and falls back to 1, and
		// a missing preference keeps 1.
		if (interval != null) {
			try {
				fireInterval = Integer.parseInt(interval);
			} catch (NumberFormatException e) {
				fireInterval = DEFAULT_FIRE_INTERVAL;
			}
		}
		// The trigger is named after it is built, so it is registered under TRIGGER_NAME.
		Trigger trigger = TriggerUtils.makeMinutelyTrigger(fireInterval);
		trigger.setName(TRIGGER_NAME);
		return trigger;
	}
	
	
	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException 
	{
		// If the server state is NOT "Started" then skip.
		if (!StateManager.getInstance().getServerState().equalsIgnoreCase(State.Started.toString()))
		{
			CoreServiceLog.debug("Skipping " + JOB_NAME + " state is not 'started'");
			return;
		}			
		CoreServiceLog.debug("Starting scheduled cached changes persistor job.");
		try {
			CriticalOperationSemaphore.getInstance().enter();
			try {
				ChangesManager.getInstance().persistChangesWithTables();
			} finally {
				CriticalOperationSemaphore.getInstance().leave();
			}
		} catch(EspException e) {
			// The exception detail goes only to the debug log, while the warning is logged at warn
			// level. Nothing is rethrown, so Quartz sees a normal finish.
			CoreServiceLog.debug("Error persisting cached changes", e);
			CoreServiceLog.warn("Cached changes persistor failed - will retry at next scheduled time");
		}
		CoreServiceLog.debug("Finished cached changes persistor job.");
	}
	
	public static void addJob(Scheduler sched) {
		if (sched == null) {
			throw new IllegalArgumentException("Scheduler param cannot be null.");
		}
		JobDetail jD = getJobDetail();
		Trigger trigger = getTrigger();
		try {
			sched.scheduleJob(jD, trigger);
			QuartzManager.getInstance().addToJobList(ChangesManagerPersistorJob.class.getSimpleName(),jD);
		} catch (SchedulerException e) {
			CoreServiceLog.error("Could not schedule the cached changes persistor job", e);
		}
		CoreServiceLog.debug("Scheduled cached changes persistor job.");

	}


}
