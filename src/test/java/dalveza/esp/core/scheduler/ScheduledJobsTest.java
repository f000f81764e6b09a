/*
 * Tests the server's Quartz jobs by triggering each once and checking its effect in the database
 * or in files. A global job listener, added in the class setup, records each finished job under
 * its full name with an empty string on success or the failure's cause, and run() triggers a job,
 * waits on that record for up to two minutes and fails unless it is empty. Data is put in place by
 * add(), which composes an addEntities request, or by direct SQL through value(), count() and
 * update(). Preferences that tune a job are set as defaults and removed in finally blocks so later
 * tests see the usual settings.
 */
package dalveza.esp.core.scheduler;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.util.ISO8601;
import dalveza.font.manager.FamilyGroupOrphanSweeperJob;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.listeners.JobListenerSupport;
import org.w3c.dom.Document;

/**
 * The Quartz jobs as the running server schedules them, each triggered through QuartzManager
 * after data was put in place over SOAP (or, for what no operation sets, straight in the database).
 */
public class ScheduledJobsTest {

    /**
     * Machine of the administrator login behind add() and addEvents, also used as the machine id
     * of the usage records.
     */
    private static final String MACHINE = "0E3F1C2A-0000-4000-8000-0000000000A1";
    /**
     * Keyed by group and job name joined with a dot; a concurrent map because the listener writes
     * from scheduler threads while the test thread reads.
     */
    private static final Map<String, String> finished = new ConcurrentHashMap<String, String>();
    /**
     * One administrator login shared by every request in this class.
     */
    private static String loginId;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        // Global so it sees every job, including those in groups other than the default.
        QuartzManager.getInstance().getScheduler().addGlobalJobListener(new JobListenerSupport() {
            public String getName() {
                return "ScheduledJobsTest";
            }

            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                // An empty value marks success; for a failure the cause is stored, and even a null
                // cause becomes the string "null", so any exception counts as failed.
                finished.put(context.getJobDetail().getFullName(), e == null ? "" : String.valueOf(e.getCause()));
            }
        });
        loginId = login("administrator", ADMIN_PASSWORD, MACHINE);
    }

    /** Triggers a job through QuartzManager and waits until it has run. */
    private static void run(String job, String group) throws Exception {
        // Clearing the entry first keeps a record from an earlier run of the same job from ending
        // the wait at once.
        finished.remove(group + "." + job);
        QuartzManager.getInstance().triggerJob(job, group);
        // Two-minute deadline, checked every 100 ms.
        long end = System.currentTimeMillis() + 120000;
        while (!finished.containsKey(group + "." + job)) {
            assertTrue(job + " did not run", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // An empty entry means the job ended without a JobExecutionException; otherwise the stored
        // cause fails the test.
        assertEquals(job + " failed", "", finished.get(group + "." + job));
    }

    /**
     * Answers the first column of the first row as a string; the result of next() is not checked,
     * so the queries given here are ones that always yield a row.
     */
    private static String value(String sql) throws Exception {
        try (Connection c = db();
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }

    private static long count(String sql) throws Exception {
        // For count, max and version queries; a null result would make parseLong throw
        // NumberFormatException.
        return Long.parseLong(value(sql));
    }

    private static void update(String sql) throws Exception {
        try (Connection c = db();
             Statement s = c.createStatement()) {
            s.executeUpdate(sql);
        }
    }

    /** Adds entities over SOAP; each is an entity def, then attribute (or "rel:"-prefixed relation) name/value pairs; answers the guids. */
    private static String[] add(String[]... entities) throws Exception {
        StringBuilder b = new StringBuilder("<arg1>");
        for (String[] e : entities) {
            b.append("<item entityDef='").append(e[0]).append("'>");
            // Pairs start at index 1, after the entity def, so each array needs an odd length or
            // e[i + 1] runs past its end.
            for (int i = 1; i < e.length; i += 2) {
                if (e[i].startsWith("rel:")) {
                    // substring(4) drops the "rel:" prefix, so
                    // "rel:font.face.scanned-family-group" gives the relation name
                    // font.face.scanned-family-group.
                    b.append("<relations name='").append(e[i].substring(4)).append("' targetEntityGuid='").append(e[i + 1]).append("'/>");
                } else {
                    b.append("<attributes><name>").append(e[i]).append("</name><value>").append(e[i + 1]).append("</value></attributes>");
                }
            }
            b.append("</item>");
        }
        Document d = call("Core", "addEntities", adminCreds("arg0", loginId) + b + "</arg1>");
        String[] guids = new String[entities.length];
        for (int i = 0; i < guids.length; i++) {
            // XPath positions count from 1, hence i + 1; guids are read back in request order.
            guids[i] = text(d, "//return/item[" + (i + 1) + "]/@guid");
        }
        return guids;
    }

    @Test
    public void cachedChangesArePersistedAndTheChangelistIsSliced() throws Exception {
        // Three keywords, so the persistor has three cached changes to write.
        String[] guids = add(new String[] {"font.keyword", "font.keyword.name", "kw-a"},
            new String[] {"font.keyword", "font.keyword.name", "kw-b"}, new String[] {"font.keyword", "font.keyword.name", "kw-c"});
        run(ChangesManagerPersistorJob.JOB_NAME, Scheduler.DEFAULT_GROUP);
        // After persisting, changelist_log is empty and each added guid has its changelist row.
        assertEquals(0, count("select count(*) from changelist_log"));
        assertEquals(3, count("select count(*) from changelist where guid in ('" + String.join("','", guids) + "')"));

        PreferencesManager prefs = new PreferencesManager();
        // The size and newest id are taken before slicing, as the yardsticks for what the slicer
        // keeps.
        long size = count("select count(*) from changelist");
        long newest = count("select max(id) from changelist");
        try {
            // With the maximum equal to the current size, nothing is removed.
            prefs.addDefaultPreference("esp.changelist.max.size", Long.toString(size));
            run(ChangelistSlicerJob.JOB_NAME, Scheduler.DEFAULT_GROUP);
            assertEquals(size, count("select count(*) from changelist"));

            // A maximum of 2 trims the changelist to two rows, and since max(id) is unchanged, the
            // newest rows are the ones kept.
            prefs.addDefaultPreference("esp.changelist.max.size", "2");
            run(ChangelistSlicerJob.JOB_NAME, Scheduler.DEFAULT_GROUP);
            assertEquals(2, count("select count(*) from changelist"));
            assertEquals(newest, count("select max(id) from changelist"));
        } finally {
            // Removing the default restores the slicer's usual limit for later tests.
            prefs.removeDefaultPreference("esp.changelist.max.size");
        }
    }

    @Test
    public void staleLoginSessionsAreReaped() throws Exception {
        // Three fresh machine UUIDs, so each login makes a session row of its own that the counts
        // below can pick out.
        String[] machines = {UUID.randomUUID().toString().toUpperCase(), UUID.randomUUID().toString().toUpperCase(),
            UUID.randomUUID().toString().toUpperCase()};
        for (String m : machines) {
            login("administrator", ADMIN_PASSWORD, m);
        }
        // First session: old and inactive, expected to be deleted.
        update("update loginSession set loginTime = '2000-01-01', isActive = 'F' where machineUUID = '" + machines[0] + "'");
        // Second session: old but active, expected to be kept but deactivated; the third stays
        // fresh and must remain active.
        update("update loginSession set loginTime = '2000-01-01' where machineUUID = '" + machines[1] + "'");

        run(SeatReaperJob.JOB_NAME, Scheduler.DEFAULT_GROUP);

        assertEquals(0, count("select count(*) from loginSession where machineUUID = '" + machines[0] + "'"));
        assertEquals(1, count("select count(*) from loginSession where isActive = 'F' and machineUUID = '" + machines[1] + "'"));
        assertEquals(1, count("select count(*) from loginSession where isActive = 'T' and machineUUID = '" + machines[2] + "'"));
    }

    /** Adds, over SOAP, an event of 40 days ago and one of yesterday, tagged with the answer. */
    private static String addOldAndNewEvents() throws Exception {
        // Unix seconds; the events lie 40 days (40 * 86400 s) and one day (86400 s) before now.
        long now = new Date().getTime() / 1000;
        String tag = UUID.randomUUID().toString();
        // Category 2, code 1 events, read back from event_2_1 below; the tag suffix tells this
        // run's rows from others.
        String events = "<arg1><item><category>2</category><code>1</code><data1>old-" + tag + "</data1><time>" + (now - 40 * 86400)
            + "</time></item><item><category>2</category><code>1</code><data1>new-" + tag + "</data1><time>" + (now - 86400)
            + "</time></item></arg1>";
        // arg2 sends the current time in seconds along with the events.
        call("Core", "addEvents", adminCreds("arg0", loginId) + events + "<arg2>" + now + "</arg2>");
        return tag;
    }

    @Test
    public void eventsOlderThanTheCullingAgeAreCulled() throws Exception {
        String tag = addOldAndNewEvents();
        // Matching the tag as a suffix counts both the old- and the new- row.
        assertEquals(2, count("select count(*) from event_2_1 where data1 like '%" + tag + "'"));

        // With the default culling age the 40-day event goes and the one-day event stays.
        run(EventCullerJob.JOB_NAME, Scheduler.DEFAULT_GROUP);

        assertEquals(0, count("select count(*) from event_2_1 where data1 = 'old-" + tag + "'"));
        assertEquals(1, count("select count(*) from event_2_1 where data1 = 'new-" + tag + "'"));
    }

    @Test
    public void jobsSkipTheirWorkUnlessTheServerIsStartedAndCullingFollowsItsDefinition() throws Exception {
        String tag = addOldAndNewEvents();
        String old = "select count(*) from event_2_1 where data1 = 'old-" + tag + "'";
        PreferencesManager prefs = new PreferencesManager();
        try {
            // While the server is marked as starting, the job runs but must leave the old event;
            // the transitional state is cleared in finally so later jobs work again.
            StateManager.getInstance().setServerTransitionalState(State.Starting);
            run(EventCullerJob.JOB_NAME, Scheduler.DEFAULT_GROUP);
            assertEquals(1, count(old));
        } finally {
            StateManager.getInstance().setServerTransitionalState(null);
        }
        try {
            // event.culling.2.1 overrides the culling for category 2, code 1; neither "0" nor
            // "1:50" lets this run remove the 40-day event.
            prefs.addDefaultPreference("event.culling.2.1", "0");
            run(EventCullerJob.JOB_NAME, Scheduler.DEFAULT_GROUP);
            assertEquals(1, count(old));

            prefs.addDefaultPreference("event.culling.2.1", "1:50");
            run(EventCullerJob.JOB_NAME, Scheduler.DEFAULT_GROUP);
            assertEquals(1, count(old));
        } finally {
            prefs.removeDefaultPreference("event.culling.2.1");
        }
        // Back on the default definition the old event goes, which shows the two runs above left
        // it because of the preference.
        run(EventCullerJob.JOB_NAME, Scheduler.DEFAULT_GROUP);
        assertEquals(0, count(old));
    }

    @Test
    public void oldLogFilesAreTrimmed() throws Exception {
        PreferencesManager prefs = new PreferencesManager();
        // Log directory under the server home that ServerFixture set; it is created in case the
        // server has not written logs yet.
        File logs = new File(prefs.getDefaultPreference("server.home"), "logs");
        logs.mkdirs();
        // Three server log names plus one file whose name is not a server log.
        String[] names = {"server.log.2020-01-01", "server.log.2020-01-02", "server.log.2020-01-03", "notes.txt"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(logs, names[i]);
            f.createNewFile();
            // Modification times one day (86400000 ms) apart, so the first name is the oldest.
            f.setLastModified(1577836800000L + i * 86400000L);
        }
        try {
            // Keeping at most 2 logs removes only the oldest of the three server logs; notes.txt
            // is left alone.
            prefs.addDefaultPreference("log.max.logs", "2");
            run(LogReaperJob.JOB_NAME, Scheduler.DEFAULT_GROUP);
        } finally {
            prefs.removeDefaultPreference("log.max.logs");
        }
        assertFalse(new File(logs, names[0]).exists());
        assertTrue(new File(logs, names[1]).exists());
        assertTrue(new File(logs, names[2]).exists());
        assertTrue(new File(logs, names[3]).exists());
    }

    @Test
    public void oldFontUsageHistoryAndOrphanedUsageRecordsAreCulled() throws Exception {
        // One history entry 200 days old and one from now, both as ISO 8601 strings.
        String old = ISO8601.dateToString(new Date(System.currentTimeMillis() - 200L * 86400000));
        String recent = ISO8601.dateToString(new Date());
        // Usage records: one for a random user name, which the culling removes as orphaned, and
        // one for the administrator, which it keeps.
        String[] guids = add(new String[] {"font.usage-history", "font.usage-history.time", old, "font.usage-history.event-type", "t"},
            new String[] {"font.usage-history", "font.usage-history.time", recent, "font.usage-history.event-type", "t"},
            new String[] {"font.usage-record", "font.usage-record.user-shortname", "nobody-" + UUID.randomUUID(),
                "font.usage-record.machine-id", MACHINE},
            new String[] {"font.usage-record", "font.usage-record.user-shortname", "administrator",
                "font.usage-record.machine-id", MACHINE});

        // These two jobs are addressed by name; the usage culler sits in a group of its own.
        run("Font History Data Culling Job", Scheduler.DEFAULT_GROUP);
        run("Font Usage Culling Job", "Font Usage Culling");

        assertEquals(0, count("select count(*) from font__font_usage_history where guid = '" + guids[0] + "'"));
        assertEquals(1, count("select count(*) from font__font_usage_history where guid = '" + guids[1] + "'"));
        assertEquals(0, count("select count(*) from font__font_usage_record where guid = '" + guids[2] + "'"));
        assertEquals(1, count("select count(*) from font__font_usage_record where guid = '" + guids[3] + "'"));
    }

    @Test
    public void anOrphanedFamilyGroupIsSwept() throws Exception {
        // The sweeper's trigger repeats every configured number of minutes, one minute when the
        // preference is unset; 5 minutes, for example, gives 300000 ms.
        SimpleTrigger trigger = (SimpleTrigger) QuartzManager.getInstance().getScheduler()
            .getTrigger(FamilyGroupOrphanSweeperJob.TRIGGER_NAME, Scheduler.DEFAULT_GROUP);
        String minutes = new PreferencesManager().getDefaultPreference(FamilyGroupOrphanSweeperJob.familyGroupOrphanSweeperIntervalPreferenceKey);
        assertEquals((minutes == null ? 1 : Integer.parseInt(minutes)) * 60000L, trigger.getRepeatInterval());

        // Two family groups; only "Used" gets a face related to it, so the sweeper deletes the
        // other.
        String[] groups = add(new String[] {"font.family-group", "font.family-group.scannedName", "Orphan"},
            new String[] {"font.family-group", "font.family-group.scannedName", "Used"});
        add(face("Used-Regular", "rel:font.face.scanned-family-group", groups[1]));

        run(FamilyGroupOrphanSweeperJob.JOB_NAME, Scheduler.DEFAULT_GROUP);

        assertEquals(0, count("select count(*) from font__font_family_group where guid = '" + groups[0] + "'"));
        assertEquals(1, count("select count(*) from font__font_family_group where guid = '" + groups[1] + "'"));
    }

    /**
     * Minimal font.face pairs for add() followed by any extra pairs; "Used-Regular" gets the
     * font-sense-id "FS-Used-Regular".
     */
    private static String[] face(String postscriptName, String... more) {
        String[] base = {"font.face", "font.face.postscript-name", postscriptName, "font.face.font-version", "1.0",
            "font.face.font-sense-id", "FS-" + postscriptName, "font.face.type", "OpenType"};
        // Copies base then more, so the entity def stays at index 0.
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    public void turboSyncSnapshotHoldsTheFonts() throws Exception {
        String font = add(face("TurboSync-Bold"))[0];
        // The update raises the face's version; the stored version is read back to compare with
        // the snapshot.
        call("Core", "updateEntities", adminCreds("arg0", loginId) + "<arg1><item entityDef='font.face' guid='" + font
            + "' version='0'><attributes><name>font.face.display-name</name><value>TurboSync Bold</value></attributes></item></arg1>");
        long version = count("select version from font__font_face where guid = '" + font + "'");
        PreferencesManager prefs = new PreferencesManager();
        String snapshots = "select count(*) from font__font_dbsnapshot";
        try {
            // With threshold 1 the build job writes a snapshot now, and the table must then hold
            // exactly one.
            prefs.addDefaultPreference("turbosync.db.snapshot.threshold", "1");
            run("turbosync.db.building.job", EspQuartzJob.JOB_GROUP_NAME);
            assertEquals(1, count(snapshots));
            long first = count("select id from font__font_dbsnapshot");

            // A high threshold must not rebuild, so the single snapshot keeps its id.
            prefs.addDefaultPreference("turbosync.db.snapshot.threshold", "100000");
            run("turbosync.db.building.job", EspQuartzJob.JOB_GROUP_NAME);
            assertEquals(first, count("select id from font__font_dbsnapshot"));
        } finally {
            prefs.removeDefaultPreference("turbosync.db.snapshot.threshold");
        }

        // The snapshot's asset is fetched from the vault by its fuid, gunzipped into a temp file
        // and opened as SQLite.
        String fuid = value("select esp_asset_fuid from font__font_dbsnapshot");
        File db = File.createTempFile("turbosync", ".db");
        try (InputStream in = new GZIPInputStream(new URL("http://127.0.0.1:" + PORT + "/vault?fuid=" + fuid).openStream())) {
            Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The snapshot must hold the face under its guid with the updated display name and the
        // server's version.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select display_name, serverAssignedVersion from FontFace where serverAssignedUuid = '" + font + "'")) {
            assertTrue(rs.next());
            assertEquals("TurboSync Bold", rs.getString(1));
            assertEquals(version, rs.getLong(2));
        } finally {
            // The temp file is removed whether or not the checks pass.
            db.delete();
        }
    }
}
