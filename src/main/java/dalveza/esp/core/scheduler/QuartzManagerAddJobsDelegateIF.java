package dalveza.esp.core.scheduler;

import dalveza.esp.exception.EspException;

/**
 * This interface is meant for product specific implementations to add jobs to the
 * scheduler in the which ever manner they want to. 
 */

public interface QuartzManagerAddJobsDelegateIF 
{
	/**
	 * Allows subclasses to add jobs to the scheduler in which ever manner they want to.
	 * @param ourQuartzManager, the QuartzManager which has the scheduler.
	 * @throws EspException
	 */
	public void addQuartzManagerJobs(QuartzManager ourQuartzManager) throws EspException;
}
