/*
 * Schedules and runs a recurring Quartz job that builds the TurboSync database through
 * TurboSyncWorkerDelegate. addJob pairs the JobDetail from getJobDetail with a minutely trigger
 * from getTrigger, whose interval comes from a preference, and records that trigger with
 * QuartzManager. When the job fires, execute skips the run if the static JOB_IS_RUNNING flag is
 * set. doTheJob sets that flag, passes a snapshot threshold read from preferences to the delegate,
 * runs the worker on the supplied persistor, and clears the flag in a finally block.
 */
package dalveza.font.manager;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.scheduler.EspQuartzJob;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

public class TurboSyncDbBuilder extends EspQuartzJob 
{
    private static String JOB_NAME = "turbosync.db.building.job";
    private static String TRIGGER_NAME = "TurboSync Db Building Trigger";
    /**
     * Static, so it is shared by every instance of this job class; execute and finalizeJob read
     * it, and doTheJob sets and clears it.
     */
    private static boolean JOB_IS_RUNNING = false;
    private static int DEFAULT_FIRE_INTERVAL = 60;  // minutes between firings

    public TurboSyncDbBuilder()
    {
        // Passes the job name and a preference key to the base job class.
        super(JOB_NAME, "turbosync.db.builder.job.frequency");
    }

    public static JobDetail getJobDetail() {
        return new JobDetail(JOB_NAME, "ESP_QUARTZ_JOBS", TurboSyncDbBuilder.class);
    }
    
    /**
     * Reads the interval in minutes and falls back to DEFAULT_FIRE_INTERVAL for a missing,
     * non-numeric or non-positive value: "15" gives 15, while "0" or "abc" give 60.
     */
    public static Trigger getTrigger() {
        int fireInterval = DEFAULT_FIRE_INTERVAL;

        PreferencesManager prefsManager = new PreferencesManager();
        String interval = prefsManager.getDefaultPreference("turbosync.db.builder.frequency.minutes");
        if (interval != null) {
            try {
                fireInterval = Integer.parseInt(interval);
                if (fireInterval < 1) {
                    fireInterval = DEFAULT_FIRE_INTERVAL;
                }
            } catch (NumberFormatException e) {
                // invalid value; ignore the exception
                // and continue with the default value
                fireInterval = DEFAULT_FIRE_INTERVAL;
            }
        }

        // Builds a trigger that repeats every fireInterval minutes with no end; the fixed name is
        // set afterward.
        Trigger trigger = TriggerUtils.makeMinutelyTrigger(fireInterval);
        trigger.setName(TRIGGER_NAME);
        return trigger;
    }
    
    /**
     * Throws IllegalArgumentException on a null scheduler. A SchedulerException is logged rather
     * than rethrown, and in that case the trigger is not added to the QuartzManager list.
     */
    public static void addJob(Scheduler scheduler) {
        if (scheduler == null) {
            throw new IllegalArgumentException("Scheduler param cannot be null.");
        }

        JobDetail jobDetail = getJobDetail();
        Trigger trigger = getTrigger();
        
        // Schedule the job
        try {
            scheduler.scheduleJob(jobDetail, trigger);
            
            // Add to quartzmanager job list
            QuartzManager.getInstance().addDefaultJobTriggerList(JOB_NAME, trigger);
            
        } catch (SchedulerException e) {
            CoreServiceLog.error("Could not schedule the TurboSync Db Builder job", 
                    e);
        }
        
        CoreServiceLog.debug("Scheduled TurboSync Db Builder job.");
    }

    @Override
    public void finalizeJob(boolean success) {
        if (!JOB_IS_RUNNING) {
            CoreServiceLog.info(JOB_NAME + " finished.");
        }
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        if (!JOB_IS_RUNNING) {
            // Hands the context to the base class preparation only when the flag is clear;
            // otherwise this firing is logged and dropped.
            super.executePrep(context, true, false);
        }
        else
            CoreServiceLog.info("TurboSync already executing, skipping this scheduled execution.");
    }

    @Override
    public void doTheJob(Object obj) throws EspException {
        CoreServiceLog.info(JOB_NAME + " - scheduled job executing...");
        JOB_IS_RUNNING = true;
        //
        // get a threshold parameter from properties if we have one
        // or use a default if we don't
        long snapshotThreshold = 5000L;
        String snapshotThresholdPreference =
                new PreferencesManager().getDefaultPreference("turbosync.db.snapshot.threshold");
        // A null or empty preference keeps the default of 5000. Otherwise a non-numeric value
        // throws NumberFormatException and a value of zero or less throws the explicit exception;
        // both land in the catch, which logs a warning and keeps 5000, so "12000" gives 12000
        // while "-5" gives 5000.
        if(null != snapshotThresholdPreference && snapshotThresholdPreference.length() > 0)
        {
            try
            {
                // if the value from the preferences is <= 0 this will throw an exception
                // and the default value will be used
                if(Long.parseLong(snapshotThresholdPreference) <= 0)
                    throw new Exception("The turbosync threshold value must be greater than 0.");
                snapshotThreshold = Long.parseLong(snapshotThresholdPreference);
            }
            catch(Exception e)
            {
                CoreServiceLog.warn("Exception caught : " + e.getMessage() +
                        ".  Using default threshold value.");
            }
        }

        // The threshold is set on the delegate class itself, before the worker is built.
        TurboSyncWorkerDelegate.setSnapshotThreshold(snapshotThreshold);
        // The job argument is cast to PersistorIF, the persistor the worker operates on.
        PersistorIF persistor = (PersistorIF)obj;
        TurboSyncWorkerDelegate worker = new TurboSyncWorkerDelegate(persistor);
        // The finally block clears the flag even when doWork throws, so a failed run does not
        // block later firings.
        try {
            worker.doWork();
        } finally {
            JOB_IS_RUNNING = false;
        }
    }
}
