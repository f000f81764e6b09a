/*
 * Base for Quartz jobs that share one run sequence: subclasses implement execute and call
 * executePrep. executePrep checks the server state and an on/off preference, runs doTheJob inside
 * a persistor transaction while holding the CriticalOperationSemaphore, and reports the outcome
 * through finalizeJob. Two instance flags decide whether doTheJob receives the persistor and how
 * failures are logged. They are set by the three-argument executePrep or by the setters before the
 * one-argument form runs.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class EspQuartzJob 
implements Job
{
	public static final String JOB_GROUP_NAME = "ESP_QUARTZ_JOBS";
	private String JOB_NAME;
	private String ESP_PREFERENCE_KEY_FOR_JOB;
	private boolean needsPersistor = false;
	private boolean hasDetailedException = false;
	
	/**
	 * @param persistor [may be null] 
	 * @throws EspException
	 */
	public abstract void doTheJob(Object persistor) throws EspException;
	/**
	 * call when job is finished
	 */
	public abstract void finalizeJob(boolean successful);	
	/**
	 * jobs should always implement this method and first call executePrep(jec)
	 */
	public abstract void execute(JobExecutionContext jec) throws JobExecutionException ;

	public EspQuartzJob(String jobName, String espJobPrefsKey)
	{
		JOB_NAME = jobName;
		ESP_PREFERENCE_KEY_FOR_JOB = espJobPrefsKey;
	}
	
	/**
	 * Stores both flags on the instance before running the sequence, so they also apply to later
	 * calls of the one-argument form on this instance.
	 */
	public void executePrep(JobExecutionContext jec, boolean needsPers, boolean needsDetailedStackTrace)
	throws JobExecutionException
	{
		needsPersistor = needsPers;
		hasDetailedException = needsDetailedStackTrace;
		executePrep(jec);
	}
	
	
	public void executePrep(JobExecutionContext jec) 
	throws JobExecutionException
	{
		// When the state is not Started, or the preference below is "-1", the method returns
		// before the try, so finalizeJob is not called for a skipped run.
		if (!StateManager.getInstance().getServerState().equalsIgnoreCase(State.Started.toString())) {
			CoreServiceLog.debug("Skipping " + JOB_NAME + " state is not 'started'");
			return;
		}
		PreferencesManager prefs 	= new PreferencesManager();
		String onOrOff = prefs.getDefaultPreference(ESP_PREFERENCE_KEY_FOR_JOB);	
		// Only the value "-1" (in any case) disables the job; a missing preference or any other
		// value lets it run.
		if (onOrOff != null && onOrOff.equalsIgnoreCase("-1")) {
			// should NOT do the job
			return;
		}
		boolean jobCompleted = false;
		PersistorIF persistor = PersistorFactory.getPersistor();	
		try {
			CriticalOperationSemaphore.getInstance().enter();
			try {
				persistor.getTransactionIF().beginTransaction();
				boolean success = false;
				try {
					if (needsPersistor) {
						doTheJob( persistor);
					} else {
						doTheJob(null);
					}
					success = true;
				} finally {
					if (success) {
						persistor.getTransactionIF().commitTransaction();
					} else {
						persistor.getTransactionIF().rollbackTransaction();
					}		
				}
			} finally {
				CriticalOperationSemaphore.getInstance().leave();
			}
			// Reached only when the work, the commit and leaving the semaphore all finished
			// without an exception, so finalizeJob gets true only for a full run.
			jobCompleted = true;
		}
		catch (EspException ex)
		{
			// Detailed mode logs the exception and each stack frame at debug level only; otherwise
			// it logs at info with a warning that the next scheduled run retries.
			if (hasDetailedException) {
				// job needs all of the debug output
				CoreServiceLog.debug("Error updating " + JOB_NAME, ex);
				CoreServiceLog.debug(ex.toString());
				StackTraceElement[] stArray = ex.getStackTrace();
				if (stArray != null) {
					for (StackTraceElement st : stArray) {
						CoreServiceLog.debug(st.toString());
					}
				}
			} else  {
				CoreServiceLog.info("Error running " + JOB_NAME, ex);
				CoreServiceLog.warn(JOB_NAME + " failed - will retry at next scheduled time");					
			}
		} finally {
			// Also runs when an exception other than EspException escapes, passing false, after
			// which that exception still propagates.
			finalizeJob(jobCompleted);
		}
	}

	/**
	 * @param needsPersistor the needsPersistor to set
	 */
	public void setNeedsPersistor(boolean needsPersistor) {
		this.needsPersistor = needsPersistor;
	}
	/**
	 * @param needsDetailedStackTrace the needsDetailedStackTrace to set
	 */
	public void setNeedsDetailedException(boolean needsDetailedStackTrace) {
		hasDetailedException = needsDetailedStackTrace;
	}	
	

}
