/*
 * Backs up the datastore through Quartz on a cron schedule taken from the "backup.schedule"
 * default preference. At startup addJob builds the trigger from that preference and schedules the
 * job only when a schedule is set. Later, updateCronTrigger applies a new expression by creating,
 * rescheduling or deleting the job. Each run goes through execute, which acts only while the
 * server state is Started and holds the CriticalOperationSemaphore for the whole backup.
 * Scheduling and backup failures are logged rather than thrown.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;

import java.text.ParseException;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class AutomaticDatastoreBackupJob 
implements Job
{

	public static final String JOB_NAME = "Automatic Datastore Backup Job";
	public static final String TRIGGER_NAME = "Automatic Datastore Backup Trigger";
	
	/**
	 * A null group puts the job in Quartz's default group, the same group that removeJob and
	 * updateCronTrigger use.
	 */
	public static JobDetail getJobDetail() {
		return new JobDetail(JOB_NAME, null, AutomaticDatastoreBackupJob.class);
	}
	
	public static Trigger getTrigger() {
		CronTrigger trigger = new CronTrigger();
		trigger.setName(TRIGGER_NAME);
		PreferencesManager prefManager = new PreferencesManager();
		String cron = prefManager.getDefaultPreference("backup.schedule");
		// A null or whitespace-only preference means automatic backup is off; returning null tells
		// addJob to skip scheduling.
		if (cron == null || cron.trim().equals("")) {
			return null;
		} else {
        	try {
				trigger.setCronExpression(cron);
			} catch (ParseException e) {
				CoreServiceLog.error("Bad cron expression: " + cron, e);
			}
			return trigger;
		}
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
		CoreServiceLog.info("Starting scheduled automatic datastore backup job.");
		try {
			// The semaphore is entered before the backup and left in the finally below, so it is
			// released even when backupDatastore throws.
			CriticalOperationSemaphore.getInstance().enter();
			try {
				DatastoreManager.getInstance().backupDatastore(null, null);
			} finally {
				CriticalOperationSemaphore.getInstance().leave();
			}
		} catch (DatastoreOperationFailedException e) {
			CoreServiceLog.error("Error backing up datastore", e);
		}
		CoreServiceLog.info("Completed automatic datastore backup job.");
	}
	
	/**
	 * Unlike the static helpers, this needs an instance of the job class. A null or blank
	 * expression removes the job and its trigger. Any other expression is applied to the named
	 * trigger in the default group, and if that trigger does not exist it is created together with
	 * the job.
	 */
	public void updateCronTrigger(String cron) {
		 Scheduler scheduler = QuartzManager.getInstance().getScheduler();
		 if (cron == null || cron.trim().equals("")) {
			 // remove job and trigger
			 removeJob();
		 } else {
			 // update or create trigger
			 try {
               CronTrigger trigger = (CronTrigger) scheduler.getTrigger(TRIGGER_NAME, null);

				// No trigger under this name means the job was never scheduled, for example
				// because addJob found no preference at startup, so job and trigger are created
				// here together.
				if (trigger == null) {
					trigger = new CronTrigger();
					trigger.setName(TRIGGER_NAME);
					trigger.setCronExpression(cron);
					JobDetail jD = getJobDetail();
					scheduler.scheduleJob(jD, trigger);
					QuartzManager.getInstance().addToJobList(AutomaticDatastoreBackupJob.class.getSimpleName(), jD);
					CoreServiceLog.info("Scheduled automatic datastore backup job.");
				} else {
					trigger.setCronExpression(cron);
					// the scheduler hands out a copy of its trigger: give the changed one back
					scheduler.rescheduleJob(TRIGGER_NAME, null, trigger);
				}
			} catch (SchedulerException e) {
				CoreServiceLog.error("Could not get automatic datastore backup trigger", e);
			} catch (ParseException e) {
				CoreServiceLog.error("Bad cron expression: " + cron, e);
			}
		 }
	}
	
	public static void addJob(Scheduler sched) {
		if (sched == null) {
			throw new IllegalArgumentException("Scheduler param cannot be null.");
		}
		JobDetail jD = getJobDetail();
		Trigger trigger = getTrigger();
		// Null comes from getTrigger when the backup.schedule preference is empty, so no job is
		// registered now; updateCronTrigger can still add one later.
		if (trigger == null)
		{
			CoreServiceLog.info("No automatic datastore backup preference: not creating scheduled job.");
			return;
		}
		try {
			sched.scheduleJob(jD, trigger);
			QuartzManager.getInstance().addToJobList(AutomaticDatastoreBackupJob.class.getSimpleName(),jD);
		} catch (SchedulerException e) {
			CoreServiceLog.error("Could not schedule the automatic datastore backup job", e);
		}
		CoreServiceLog.info("Scheduled automatic datastore backup job.");

	}
	
	public static void removeJob() {
		
        Scheduler sched = QuartzManager.getInstance().getScheduler();
        try {
			// Quartz deletes a job together with the triggers that point to it, so this also
			// removes TRIGGER_NAME.
			sched.deleteJob(JOB_NAME, null);
		} catch (SchedulerException e) {
			CoreServiceLog.info("Error removing automatic datastore backup job: ", e);
		}
		CoreServiceLog.info("Removed automatic datastore backup job.");

	}


}
