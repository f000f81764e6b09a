/*
 * Runs an hourly Quartz job that reaps seats through SystemManager inside a database transaction.
 * execute does nothing unless the server state is Started. Otherwise it takes the
 * CriticalOperationSemaphore, opens a transaction, calls reapSeats, commits or rolls back, and
 * then releases the semaphore. After a fully successful run it tells SystemManager to stop using
 * seats taken. addJob schedules the job and records it in QuartzManager under the class's simple
 * name.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.exception.EspException;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

public class SeatReaperJob implements Job
{
    public static final String JOB_NAME = "Seat Reaper Job";
    public static final String TRIGGER_NAME = "Seat Reaper Trigger";

    public SeatReaperJob()
    {
    }

    public static JobDetail getJobDetail()
    {
        return new JobDetail(JOB_NAME, null, SeatReaperJob.class);
    }

    public static Trigger getTrigger()
    {
        Trigger trigger = TriggerUtils.makeHourlyTrigger();
        // getEvenHourDate gives the start of the next whole hour, so firings land on the hour and
        // repeat hourly with no end.
        trigger.setStartTime(TriggerUtils.getEvenHourDate(new Date()));
        trigger.setName(TRIGGER_NAME);

        return trigger;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
    	if (!StateManager.getInstance().getServerState().equalsIgnoreCase(State.Started.toString())) {
    		CoreServiceLog.debug("Skipping Seat Reaper Job state is not 'started'");
    		return;
    	}
    	   	
    	CoreServiceLog.debug("Starting scheduled seat reaper job.");

        boolean success = false;

        
        PersistorIF persistor = PersistorFactory.getPersistor();
        int numSeatsReaped = 0;
        try
        {
        	// enter sits outside the try, so leave is called only after enter has returned.
        	CriticalOperationSemaphore.getInstance().enter();
        	try
        	{
	        	persistor.getTransactionIF().beginTransaction();
	        	// commit becomes true only if reapSeats returns normally. Any exception, checked
	        	// or unchecked, leads to the rollback in finally.
	        	boolean commit = false;
	            try
	            {
	            	numSeatsReaped = SystemManager.getInstance().reapSeats();
	            	commit = true;
	            }
	            finally
	            {
	            	if (commit)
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

            // Reached only when the commit and the semaphore release finish without an
            // EspException.
            success = true;
        }
        catch (EspException ee)
        {
        	// The EspException is logged and not rethrown, so the job keeps its schedule.
        	// Exceptions of other types still propagate out of execute after the rollback and
        	// release.
        	CoreServiceLog.debug("Error reaping seats", ee);
            CoreServiceLog.warn("Seat reaper failed - will retry at next scheduled time");
        }
        finally
        {
            // If we were successful, set the flag so that we don't use seats taken anymore.
            if (success)
            {
            	// Runs only after a fully successful reap; on failure the seats-taken setting is
            	// left unchanged.
            	SystemManager.getInstance().setUseSeatsTaken(false);
            }
        }

        CoreServiceLog.debug("Finished scheduled seat reaper job.  Reaped " + numSeatsReaped + " seats.");
    }
    
    public static void addJob(Scheduler ourScheduler)
    {
        if (ourScheduler == null) throw new IllegalArgumentException("Scheduler param cannot be null.");
        
        JobDetail jobDetail = getJobDetail();
        Trigger trigger = getTrigger();
        try {
			ourScheduler.scheduleJob(jobDetail, trigger);
			// Reached only if scheduleJob did not throw; if the name is already registered, the
			// earlier JobDetail is kept.
			QuartzManager.getInstance().addToJobList(SeatReaperJob.class.getSimpleName(), jobDetail);
        } catch (SchedulerException e) {
			CoreServiceLog.error("Could not schedule the seat reaper job", e);
		}
        
        CoreServiceLog.debug("Scheduled automatic seat reaper job.");
    }
}
