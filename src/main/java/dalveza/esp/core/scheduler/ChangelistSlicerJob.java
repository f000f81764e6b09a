/*
 * Runs SystemManager.truncateChangelist once a day at a fixed time, passing a maximum size read
 * from the "esp.changelist.max.size" preference or a built-in default. addJob registers the job
 * and its daily trigger with the scheduler and with QuartzManager's job list. execute does nothing
 * unless the server state is Started. Otherwise it holds the CriticalOperationSemaphore and runs
 * the truncation inside a persistor transaction, committing on success and rolling back when it
 * throws.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.SystemManager;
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

public class ChangelistSlicerJob 
implements Job
{

	public static final String JOB_NAME = "Changelist Slicer Job";
	public static final String TRIGGER_NAME = "Changelist Slicer Trigger";
	
	private static final int TRIGGER_HOUR		= 23; //11:00pm
	private static final int TRIGGER_MINUTE		= 11; //11:11pm
	
	/**
	 * Used whenever the preference is missing, unparsable or negative.
	 */
	private static final Integer DEFAULT_MAX_SIZE = 10001;	
	
	public static JobDetail getJobDetail() {
		return new JobDetail(JOB_NAME, null, ChangelistSlicerJob.class);
	}
	
	public static Trigger getTrigger() {
		Trigger trigger
				= TriggerUtils.makeDailyTrigger(TRIGGER_NAME, 
												TRIGGER_HOUR, 
												TRIGGER_MINUTE);
		return trigger;
	}
	
	
	public void execute(JobExecutionContext jec) throws JobExecutionException 
	{
		// If the server state is NOT "Started" then skip.
		if (!StateManager.getInstance().getServerState().equalsIgnoreCase(State.Started.toString()))
		{
			CoreServiceLog.debug("Skipping " + JOB_NAME + " state is not 'started'");
			return;
		}
		CoreServiceLog.debug("Starting scheduled changelist slicer job.");
		// Null from the lookup means the value was absent or rejected; for example "abc" and "-5"
		// both fall back to DEFAULT_MAX_SIZE.
		Integer maxSize = getMaxSizeFromPrefs();
		if (maxSize == null) {
			maxSize = DEFAULT_MAX_SIZE;
		}
		PersistorIF persistor = PersistorFactory.getPersistor();	
		try 
		{
			CriticalOperationSemaphore.getInstance().enter();
			try 
			{
				persistor.getTransactionIF().beginTransaction();
				// Starts false, so an exception from truncateChangelist, checked or unchecked,
				// skips the assignment and the finally rolls the transaction back.
				boolean success = false;
				try 
				{
					SystemManager.getInstance().truncateChangelist(maxSize);
					success = true;	// reached only if no exception was thrown
				} 
				finally 
				{
					if (success) {
						persistor.getTransactionIF().commitTransaction();
					} else {
						persistor.getTransactionIF().rollbackTransaction();
					}					
				}
			} 
			finally 
			{
				// Released only after the transaction is closed, so the commit or rollback also
				// runs under the semaphore.
				CriticalOperationSemaphore.getInstance().leave();
			}
		} 
		catch (EspException e) 
		{
			// Any EspException raised inside is logged rather than passed on to Quartz, so the run
			// ends normally and the next daily firing proceeds as usual.
			CoreServiceLog.error("Error slicing the changelist", e);
		}
		CoreServiceLog.debug("Finished scheduled changelist slicer job.");
	}
	
	public static void addJob(Scheduler sched) {
		if (sched == null) {
			throw new IllegalArgumentException("Scheduler param cannot be null.");
		}
		JobDetail jD = getJobDetail();
		Trigger trigger = getTrigger();
		try {
			sched.scheduleJob(jD, trigger);
			QuartzManager.getInstance().addToJobList(ChangelistSlicerJob.class.getSimpleName(),jD);
		} catch (SchedulerException e) {
			CoreServiceLog.error("Could not schedule the changelist slicer job", e);
		}
		CoreServiceLog.info("Scheduled automatic changelist slicer job.");

	}
	
    private static Integer getMaxSizeFromPrefs()
    {
        PreferencesManager prefs 	= new PreferencesManager();
        String maxSize 				= prefs.getDefaultPreference("esp.changelist.max.size");
        if (maxSize == null) {
            return null;
        } 
        Integer maxSizeAsInteger = null;
        try {
            maxSizeAsInteger = Integer.parseInt(maxSize);
        } catch (NumberFormatException ex) {
            CoreServiceLog.warn("Max changelist size preference is malformed - must be a positive integer");
            return null;
        }
        // Only values below zero are rejected here, and zero passes. For example "12" gives 12,
        // while "-3" gives null with a warning.
        if (maxSizeAsInteger != null && maxSizeAsInteger < 0) {
            CoreServiceLog.warn("Max changelist size preference is malformed - must be a positive integer");
            return null;
        }
        return maxSizeAsInteger;
    }

}
