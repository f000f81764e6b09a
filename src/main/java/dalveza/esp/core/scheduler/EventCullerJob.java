/*
 * Runs the persistor's event culling once a day at a fixed early-morning time. execute checks that
 * the server state is Started and then delegates to cullEvents. cullEvents holds the
 * CriticalOperationSemaphore and runs the culling in a transaction, committing on success and
 * rolling back on any exception. addJob registers the job and its daily trigger with the scheduler
 * and QuartzManager's job list.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.exception.EspException;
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

public class EventCullerJob 
implements Job
{

	public static final String JOB_NAME = "Event Culler Job";
	public static final String TRIGGER_NAME = "Event Culler Trigger";
	
	
	public static JobDetail getJobDetail() {
		return new JobDetail(JOB_NAME, null, EventCullerJob.class);
	}
	
	public static Trigger getTrigger() {
		Trigger trigger
				= TriggerUtils.makeDailyTrigger(TRIGGER_NAME, 
												0, // 12:30 AM
												30);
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
		CoreServiceLog.debug("Starting scheduled event culler job.");
		//the actual CULLING
		cullEvents();
		CoreServiceLog.debug("Ended scheduled event culler job.");
	}
	
	/**
	 * Static and without the server-state check, so it can run outside the scheduler; only execute
	 * applies that check.
	 */
	public static void cullEvents() 
	{
		CoreServiceLog.debug("Starting event cullinging.");
		PersistorIF persistor = PersistorFactory.getPersistor();	
		try 
		{
			CriticalOperationSemaphore.getInstance().enter();
			try {
				persistor.getTransactionIF().beginTransaction();
				boolean success = false;
				try {
					persistor.getUtilsIF().cullEvents();
					// Set only after cullEvents returns, so an exception leaves it false and the
					// finally below rolls back instead of committing.
					success = true;
				} finally {
					if (success) {
						persistor.getTransactionIF().commitTransaction();
					} else {
						persistor.getTransactionIF().rollbackTransaction();
					}					
				}
			} finally {
				// Left after the commit or rollback, so the transaction is closed while the
				// semaphore is still held.
				CriticalOperationSemaphore.getInstance().leave();
			}
		} 
		catch (EspException ex)
		{
			// Errors end up only in the log, and the method returns normally either way.
			CoreServiceLog.error("Error culling events", ex);
		}
		CoreServiceLog.debug("Ended event culling.");
	}
	
	public static void addJob(Scheduler sched) {
		if (sched == null) {
			throw new IllegalArgumentException("Scheduler param cannot be null.");
		}
		JobDetail jD = getJobDetail();
		Trigger trigger = getTrigger();
		try {
			sched.scheduleJob(jD, trigger);
			QuartzManager.getInstance().addToJobList(EventCullerJob.class.getSimpleName(),jD);
		}
		catch (SchedulerException ex) 
		{
			CoreServiceLog.error("Could not schedule the event culler job", ex);
		}
		CoreServiceLog.debug("Scheduled automatic event culler job.");
	}
	
	
}
