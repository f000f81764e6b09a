/*
 * Holds the process-wide Quartz Scheduler and the maps used to look up jobs and their default
 * triggers by name. startSchedulerService creates and starts the scheduler, then asks a
 * product-specific QuartzManagerAddJobsDelegateIF, obtained through ProductImplLookup, to add
 * jobs. Job classes such as LogReaperJob register their JobDetail back here through addToJobList.
 * rescheduleJob and defaultSchedule take a preference key containing .frequency, cut it at that
 * suffix to get the job name, and swap the job's trigger in the ESP_QUARTZ_JOBS group.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.util.ProductImplLookup;

import java.util.HashMap;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzManager 
{
	private Scheduler scheduler = null;
	/**
	 * Created eagerly at class load, so getInstance never returns null; scheduler stays null until
	 * startSchedulerService assigns it.
	 */
	private static QuartzManager instance = new QuartzManager();
	
	/**
	 * Keyed by a short job name, which the shown jobs set to their class's simple name. The
	 * trigger map holds the default triggers that defaultSchedule restores.
	 */
	private HashMap<String, JobDetail> jobNameList = new HashMap<String, JobDetail>();
	private HashMap<String, Trigger> jobNameTriggerList = new HashMap<String, Trigger>();
    
    public static QuartzManager getInstance()
    {
        return instance;
    }
    
    private QuartzManager()
    {
    }
    
    public Scheduler getScheduler()
    {
        return scheduler;
    }
    
    public void startSchedulerService()
    {
        SchedulerFactory schedulerFactory = new StdSchedulerFactory();
        try
        {
            // A failure here is logged rather than rethrown, and addJobs still runs afterwards.
            scheduler = schedulerFactory.getScheduler();
            getScheduler().start();
        }
        catch (SchedulerException se)
        {
        	CoreServiceLog.error("Error starting Quartz scheduler service: ", se);
        }
        
        CoreServiceLog.info("Started Quartz scheduler service.");
       
        addJobs();
    }
    
    public void stopSchedulerService()
    {
        try
        {
        	// The null check lets shutdown be called even when the scheduler was never created.
        	if (null != getScheduler()) {
        		getScheduler().shutdown();
        	}
        }
        catch (SchedulerException se)
        {
        	CoreServiceLog.error("Error stopping Quartz scheduler service: ", se);
        }
        
        CoreServiceLog.info("Stopped Quartz scheduler service.");
    }
    
    public void triggerJob(String jobName, String groupName) throws EspException
    {
    	try
    	{
        	// Any SchedulerException is rethrown as InternalServerException carrying the job name.
        	getScheduler().triggerJob(jobName, groupName);
        }
        catch (SchedulerException se)
        {
            throw new InternalServerException("Unable to trigger job '" + jobName + "'", se);
        }
    }
    
    private void addJobs()
    {
    	try{
    	// Catching Exception also covers a failed lookup or a failed cast, so a missing delegate
    	// only logs an error and adds no jobs.
    	QuartzManagerAddJobsDelegateIF impl =
    		(QuartzManagerAddJobsDelegateIF)ProductImplLookup.getInstance(
    				ProductImplLookup.ImplObjectID.QUARTZ_MGR_ADD_JOBS_DEL);
    	impl.addQuartzManagerJobs(QuartzManager.getInstance());
    	}
    	catch (Exception e)
    	{
    		CoreServiceLog.error("Error adding jobs", e);
    	}
    }
    
    public void addToJobList(String shortName, JobDetail jobDetail)
    {
    	// Only the first JobDetail stored under a name is kept; later ones are ignored. The
    	// trigger map below follows the same rule.
    	if(!jobNameList.containsKey(shortName))
    		jobNameList.put(shortName, jobDetail);
    }
    
    public JobDetail getJobDetailForJob(String jobShortName)
    {
    	if(jobNameList.containsKey(jobShortName))
    		return jobNameList.get(jobShortName);
    	return null;
    }
    
    public void addDefaultJobTriggerList(String jobName, Trigger defaultTrigger)
    {
    	if(!jobNameTriggerList.containsKey(jobName))
    		jobNameTriggerList.put(jobName, defaultTrigger);
    }
    
    public Trigger getTriggerForJobName(String jobShortName)
    {
    	if(jobNameTriggerList.containsKey(jobShortName))
    		return jobNameTriggerList.get(jobShortName);
    	return null;
    }
    
    /**
     * Replaces the job's single trigger with a TriggerUtils minutely trigger that repeats every
     * minutesFromNow minutes, keeping the old trigger's name. Returns false if the job has more
     * than one trigger or if any scheduler call fails.
     */
    public boolean rescheduleJob(String jobName, int minutesFromNow)
    {
    	// This call sits outside the try, so a key without .frequency throws
    	// StringIndexOutOfBoundsException to the caller instead of returning false.
    	jobName =  getJobNameFromPreferenceKey(jobName);
    	
    	boolean success = false;
    	
    	try{
    	
	    	// The detail is fetched before unscheduling because Quartz deletes a non-durable job
	    	// once its last trigger is removed; scheduleJob(jobDetail, trigger) then stores the
	    	// job again.
	    	JobDetail jobDetail = this.scheduler.getJobDetail(jobName, "ESP_QUARTZ_JOBS");
	    	
	    	// Unschedule the job so we can reschedule it.
			Trigger[] triggerForJob = this.scheduler.getTriggersOfJob(jobName, "ESP_QUARTZ_JOBS");
			if(triggerForJob.length > 1)
			{
				CoreServiceLog.error("ERROR - More than one trigger found when trying to re-schedule job : " + jobName);
				return false;
			}
			// If the job has no triggers, the [0] index throws and the catch returns false.
			this.scheduler.unscheduleJob(triggerForJob[0].getName(), triggerForJob[0].getGroup());
			
			// Reschedule the job 
			Trigger trigger = TriggerUtils.makeMinutelyTrigger(minutesFromNow);
			trigger.setName(triggerForJob[0].getName());
			this.scheduler.scheduleJob(jobDetail, trigger);
			success = true;
    	} catch(Exception e) {
    		CoreServiceLog.error("ERROR - While trying to re-schedule " + jobName + ".  " + e.getMessage());
    	}
    	
    	return success;
    }
    
    private String getJobNameFromPreferenceKey(String jobname) throws StringIndexOutOfBoundsException
    {
    	int indexOfFrequency = jobname.indexOf(".frequency");
    	// For example, x.frequency gives x. Without the suffix, indexOf returns -1 and substring
    	// throws.
    	return jobname.substring(0, indexOfFrequency);
    }
    
    public boolean defaultSchedule(String jobName)
    {
    	jobName =  getJobNameFromPreferenceKey(jobName);
    	
    	boolean success = false;    	
    	    	
    	try
    	{
    		JobDetail jobDetail = this.scheduler.getJobDetail(jobName, "ESP_QUARTZ_JOBS");
    		
    		// The default trigger must have been registered through addDefaultJobTriggerList under
    		// the cut name; otherwise EspException is caught and false is returned. Unscheduling
    		// by the default trigger's name removes the current trigger only when the two share a
    		// name, which rescheduleJob preserves.
    		Trigger trigger = getDefaultTriggerForJob(jobName);
	        this.scheduler.unscheduleJob(trigger.getName(), trigger.getGroup());
	        this.scheduler.scheduleJob(jobDetail, trigger);
	        success = true;
	        
	        return success;
    	}
    	catch(Exception e)
    	{
    		CoreServiceLog.error("ERROR - while trying to set job : " + jobName + " to default schedule.");
    		return false;
    	}    	
    }
    
    private Trigger getDefaultTriggerForJob(String jobName) throws EspException
    {
    	if(jobNameTriggerList.containsKey(jobName))
    		return jobNameTriggerList.get(jobName);
    	
    	throw new EspException("No default trigger found for job name : " + jobName);
    }
}
