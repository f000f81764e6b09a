package dalveza.esp.product;

import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.scheduler.QuartzManagerAddJobsDelegateIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;

/**
 * Registers the product's scheduled jobs with the Quartz scheduler, in the order listed here.
 */
public class QuartzManagerAddJobsDelegateImpl implements QuartzManagerAddJobsDelegateIF {
	// Each job is added on its own so that one failure does not keep the others from starting.
	public void addQuartzManagerJobs(QuartzManager quartzMgr) throws EspException {
		// A failed registration is only logged and never rethrown, so the caller cannot tell which
		// jobs are missing.
		try {
			// fire some new cron-ish jobs
			dalveza.esp.core.scheduler.SeatReaperJob.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting seat reaper job: ", e);
		}

		// fire off directory sync monitors
		try {
			// getScheduler() is called inside each try, so a failure to obtain the scheduler is
			// also caught and logged per job rather than ending the method.
			dalveza.esp.core.identity.DirectorySyncJob.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting directory sync job: ", e);
		}


		try {
			dalveza.esp.core.scheduler.AutomaticDatastoreBackupJob.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting automatic datastore backup job: ", e);
		}



		try {
			dalveza.esp.core.scheduler.ChangelistSlicerJob.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting changelist slicer job: ", e);
		}

		// fire new log reaper job
		try {

			dalveza.esp.core.scheduler.LogReaperJob.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting log reaper job: ", e);
		}

		// persists the contents of the ChangesManager component
		try {

			dalveza.esp.core.scheduler.ChangesManagerPersistorJob.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting cached changes persistor job: ", e);
		}

		// starts the event culler job
		try {
			dalveza.esp.core.scheduler.EventCullerJob.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting event culler: ", e);
		}

		// starts the font usage history job
		try {
			dalveza.font.manager.FontUsageHistoryDelegate.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting FontUsageHistoryDelegate Job", e);
		}

		// starts the font usage culler
		try {
			dalveza.font.manager.FontUsageCuller.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting FontUsageCuller job: ", e);
		}

    // starts the TurboSync database builder
    try {
			dalveza.font.manager.TurboSyncDbBuilder.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting TurboSyncDbBuilder job: ", e);
		}

		// builds the font compliance data; FontReportManager triggers it by name
		try {
			// The job has to be registered here before FontReportManager can trigger it by name.
			dalveza.esp.core.scheduler.FontComplianceDataBuilderJob.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting FontComplianceDataBuilderJob job: ", e);
		}

		// starts the sweeper of empty families and family groups
		try {
			dalveza.font.manager.FamilyGroupOrphanSweeperJob.addJob(quartzMgr.getScheduler());
		} catch (Exception e) {
			CoreServiceLog.error("Error starting FamilyGroupOrphanSweeperJob job: ", e);
		}
	}
}
