/*
 * Trims rotated log files once a day by handing each file family to DirectoryTrimmer with a
 * retention count. The scheduler calls execute, which runs only when the server state is Started
 * and then hands off to reapLogs. reapLogs reads the log directory and retention count from
 * preferences and runs four DirectoryTrimmer passes, one per file-name pattern. addJob schedules
 * the job with its daily trigger on a given Scheduler and records the JobDetail in the
 * QuartzManager singleton under the class's simple name.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.DirectoryTrimmer;

import java.io.File;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

public class LogReaperJob implements Job
{
    public static final String JOB_NAME = "Log Reaper Job";
    public static final String TRIGGER_NAME = "Log Reaper Trigger";

    /**
     * Retention count used when log.max.logs is unset or is not a valid integer.
     */
    private static final int DEFAULT_LOGS_TO_RETAIN = 10;
    /**
     * Each pattern is a regular expression for one rotated file family, with three digit runs
     * joined by hyphens, such as server.log.1-2-3. All four families are trimmed independently
     * with the same count.
     */
    private static final String SERVERLOG_PATTERN = "server.log.\\p{Digit}+-\\p{Digit}+-\\p{Digit}+";
    private static final String EXTENSISSERVERLOG_PATTERN = "extensis.server.log.\\p{Digit}+-\\p{Digit}+-\\p{Digit}+";
    private static final String JETTYLOG_PATTERN = "\\p{Digit}+-\\p{Digit}+-\\p{Digit}+.jetty.log";
    private static final String JETTYREQUESTLOG_PATTERN = "\\p{Digit}+-\\p{Digit}+-\\p{Digit}+.jetty.request.log";

    public LogReaperJob()
    {
    }

    public static JobDetail getJobDetail()
    {
        // A null group puts the job in the Quartz default group.
        return new JobDetail(JOB_NAME, null, LogReaperJob.class);
    }

    public static Trigger getTrigger()
    {
        // Fires every day at 00:15, given as hour 0 and minute 15.
        Trigger trigger = TriggerUtils.makeDailyTrigger(TRIGGER_NAME, 0, 15);
        return trigger;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        // The state name is compared case-insensitively; in any other state this firing does
        // nothing, and the next chance is the following day's trigger.
        if (!StateManager.getInstance().getServerState().equalsIgnoreCase(State.Started.toString())) {
        	CoreServiceLog.debug("Skipping Log Reaper Job state is not 'started'");
        	return;
        }
        
        CoreServiceLog.debug("Starting scheduled log reaper job.");
        
        reapLogs();

        CoreServiceLog.debug("Ended scheduled log reaper job.");
    }
    
    /**
     * Public and static so it can be run directly, which bypasses the Started check in execute.
     */
    public static void reapLogs() {
    	CoreServiceLog.debug("Starting log reaping.");
        PreferencesManager preferences = new PreferencesManager();
        
        File currentLoggingDir = null;
        File defaultLoggingDir = null;
 
        String currentLoggingDirString = preferences.getDefaultPreference("log.dir");
        // Without a log.dir override, only server.home/logs is passed and the second directory
        // stays null. With an override, the override becomes the current directory and
        // server.home/logs is also passed as the default directory.
        if (null == currentLoggingDirString)
        {
        	// logging directory doesn't have an override, just use the default
        	currentLoggingDir = new File(preferences.getDefaultPreference("server.home"), "logs");
        }
        else
        {
        	// logging directory has an override, use it instead
        	currentLoggingDir = new File(currentLoggingDirString);
        	defaultLoggingDir = new File(preferences.getDefaultPreference("server.home"), "logs");
        }

        String logsToRetainString = preferences.getDefaultPreference("log.max.logs");
        int logsToRetain = DEFAULT_LOGS_TO_RETAIN;
        if (null != logsToRetainString)
        {
            // A value such as 5 replaces the default. A non-numeric value such as abc leaves 10,
            // and zero or negative numbers are passed on unchanged.
            try
            {
                logsToRetain = Integer.parseInt(logsToRetainString);
            }
            catch (NumberFormatException nfe)
            {
                // squash this - just use the default
            }
        }

        DirectoryTrimmer serverTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, SERVERLOG_PATTERN, logsToRetain);
        DirectoryTrimmer dalvezaServerTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, EXTENSISSERVERLOG_PATTERN, logsToRetain);
        DirectoryTrimmer jettyTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, JETTYLOG_PATTERN, logsToRetain);
        DirectoryTrimmer jettyRequestTrimmer = new DirectoryTrimmer(currentLoggingDir, defaultLoggingDir, JETTYREQUESTLOG_PATTERN, logsToRetain);
        
        // The passes run one after another on this thread, so an exception from one trimmer stops
        // the later ones.
        serverTrimmer.trim();
        dalvezaServerTrimmer.trim();
        jettyTrimmer.trim();
        jettyRequestTrimmer.trim();
        
        CoreServiceLog.debug("Ended log reaping.");
    }
    
    public static void addJob(Scheduler ourScheduler)
    {
    	if (ourScheduler == null) throw new IllegalArgumentException("Scheduler param cannot be null.");
        
        JobDetail jobDetail = getJobDetail();
        Trigger trigger = getTrigger();
        try {
			ourScheduler.scheduleJob(jobDetail, trigger);
			// Reached only if scheduleJob did not throw, so a failed schedule leaves no entry in
			// QuartzManager; if the name is already registered, the earlier entry is kept.
			QuartzManager.getInstance().addToJobList(LogReaperJob.class.getSimpleName(), jobDetail);
        } catch (SchedulerException e) {
			CoreServiceLog.error("Could not schedule the log reaper job", e);
		}
        
        CoreServiceLog.debug("Scheduled automatic log reaper job.");
    }
}
