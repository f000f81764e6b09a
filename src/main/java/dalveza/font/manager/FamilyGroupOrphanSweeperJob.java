/*
 * Runs a Quartz job that removes empty families and family groups with administrator credentials.
 * addJob builds the job detail and a minutely trigger, whose interval comes from a default
 * preference and falls back to 1 minute, and registers both with the given scheduler. execute
 * holds the critical-operation semaphore around a database transaction. It commits only if the
 * delete returns normally and otherwise rolls back. Any Throwable is logged rather than rethrown,
 * so the scheduler always sees the run finish.
 */
package dalveza.font.manager;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.dto.Credentials;
import dalveza.esp.preferences.PreferencesManager;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

/**
 * Scheduled job that deletes empty families and family groups.
 */

public class FamilyGroupOrphanSweeperJob implements Job
{
	/*Constants.*/

	public static final String JOB_NAME = "Family Group Orphan Sweeper Job";
	public static final String TRIGGER_NAME = "Family Group Orphan Sweeper Trigger";
	/**
	 * The preference value is read as a whole number of minutes between runs.
	 */
	public static final String familyGroupOrphanSweeperIntervalPreferenceKey = "familygroup.orphan.sweep.frequency.minutes";

	/*Methods.*/

	public static JobDetail getJobDetail()
	{
		return new JobDetail(JOB_NAME, null, FamilyGroupOrphanSweeperJob.class);
	}

	public static Trigger getTrigger()
	{
		// The default is kept when the preference is missing or not an integer. Example: "15"
		// fires every 15 minutes, while "abc" falls back to 1.
		int fireInterval = DEFAULT_FIRE_INTERVAL;
		
		String interval = new PreferencesManager().getDefaultPreference(familyGroupOrphanSweeperIntervalPreferenceKey);
		
		if (interval != null)
		{
			try
			{
				fireInterval = Integer.parseInt(interval);
			}
			catch (NumberFormatException e)
			{
				//Assume default.
				fireInterval = DEFAULT_FIRE_INTERVAL;
			}
		}

		// Quartz repeats this trigger indefinitely every fireInterval minutes; the name set next
		// lets it be identified in the scheduler.
		Trigger trigger = TriggerUtils.makeMinutelyTrigger(fireInterval);
		trigger.setName(TRIGGER_NAME);

		return trigger;
	}

	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		CoreServiceLog.info("Starting scheduled Family Group Orphan Sweeper job.");

		PersistorIF persistor = PersistorFactory.getPersistor();

		try
		{
			// enter() runs outside the inner try/finally, so leave() is only reached once enter
			// has returned.
			CriticalOperationSemaphore.getInstance().enter();

			try
			{
				persistor.getTransactionIF().beginTransaction();
				// success turns true only after the delete returns, so any exception from it leads
				// to a rollback before it reaches the outer catch.
				boolean success = false;

				try
				{
					new FontManager().deleteEmptyFamiliesAndFamilyGroups(Credentials.getAdministratorCreds(), 1000);
					success = true;
				}
				finally
				{
					if (success)
					{
						persistor.getTransactionIF().commitTransaction();
					}
					else
					{
						persistor.getTransactionIF().rollbackTransaction();
					}
				}
			}
			finally
			{
				CriticalOperationSemaphore.getInstance().leave();
			}
		}
		catch (Throwable t)
		{
			// Catching Throwable means a failed sweep is only logged and the next scheduled run
			// still happens.
			CoreServiceLog.error("Error sweeping orphaned family groups", t);
		}
		
		CoreServiceLog.info("Finished scheduled Family Group Orphan Sweeper job.");
	}

	public static void addJob(Scheduler scheduler)
	{
		if (scheduler == null)
		{
			throw new IllegalArgumentException("Scheduler param cannot be null.");
		}

		JobDetail jobDetail = FamilyGroupOrphanSweeperJob.getJobDetail();
		Trigger trigger = FamilyGroupOrphanSweeperJob.getTrigger();
		
		try
		{
			// A scheduling failure is logged and not rethrown; the info log that follows runs
			// either way.
			scheduler.scheduleJob(jobDetail, trigger);
		}
		catch (SchedulerException e)
		{
			CoreServiceLog.error("Could not schedule the Family Group Orphan Sweeper job", e);
		}

		CoreServiceLog.info("Scheduled automatic Family Group Orphan Sweeper job with trigger: " + trigger.toString());
	}

	/*Statics.*/

	private static int DEFAULT_FIRE_INTERVAL = 1;
}
