/*
 * Runs the datastore jobs of AdminFacade against the running server: backup, restore, move
 * repository, create, cancel, scheduled backup and log reaping. The facade is looked up once
 * through JNDI, and a backup folder under target is emptied and registered before the tests. Jobs
 * run in the background: a test starts one, then polls checkDatastoreOperationStatus until the
 * state leaves running, using the error attribute as the failure message. Data is added and
 * checked over SOAP Core and Font, and by downloading vault files over HTTP. Each preference is
 * written through PreferencesManager and the facade is told separately; tests that change the
 * schedule or limits undo this in finally.
 */
package dalveza.esp.core.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.ejb.AdminFacadeHome;
import dalveza.esp.core.ejb.AdminFacadeRemote;
import dalveza.esp.core.service.ServerFixture;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The datastore jobs of the admin command line (which is not in this source), through AdminFacade's JNDI home in
 * the running server: backup, restore, move the repository, create, status and cancel, the scheduled backup and
 * the log reaper. The command line sets the preferences itself and tells the facade.
 */
public class DatastoreAdminTest {

    /**
     * The folder name carries DB, so each database gets its own backup folder.
     */
    private static final File BACKUPS = new File("target/it-backups-" + DB).getAbsoluteFile();
    /**
     * Font files are read from this folder, so they must be installed on the machine that runs the
     * tests.
     */
    private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";
    /**
     * Sets default preferences before the facade is told of them, and reads vault.home and
     * server.home.
     */
    private static final PreferencesManager PREFS = new PreferencesManager();

    private static AdminFacadeRemote admin;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        Object home = new InitialContext().lookup("java:comp/env/ejb/AdminFacade");
        admin = ((AdminFacadeHome) PortableRemoteObject.narrow(home, AdminFacadeHome.class)).create();
        BACKUPS.mkdirs();
        // Files left by earlier runs are removed, so the checks on file existence and counts start
        // from an empty folder.
        for (File old : BACKUPS.listFiles()) {
            old.delete();
        }
        // The stored preference and the facade's own copy are both set; later preference changes
        // here are paired the same way.
        PREFS.addDefaultPreference("backup.dir", BACKUPS.getPath());
        admin.setBackupDirectory(BACKUPS.getPath());
    }

    private static String status(String name) throws Exception {
        // Status is a list of name and value attributes; answers null when the name is absent.
        for (Attribute a : admin.checkDatastoreOperationStatus()) {
            if (a.getName().equals(name)) {
                return a.getValue();
            }
        }
        return null;
    }

    /** Waits for the running operation to end and answers its final state. */
    private static String waitForOperation() throws Exception {
        // Polls every 100 ms at most 600 times, about a minute. If the job still runs after that,
        // running is answered and the caller's assert fails with the error text as its message.
        for (int i = 0; i < 600 && "running".equals(status("esp.datastore.operation.state")); i++) {
            Thread.sleep(100);
        }
        return status("esp.datastore.operation.state");
    }

    private static Attribute[] backupSpec(String fileName) {
        return new Attribute[] {new Attribute("esp.backup.location", BACKUPS.getPath()),
            new Attribute("esp.backup.filename", fileName)};
    }

    private static String creds() throws Exception {
        // A fresh login on each call; tests call it again after a restore or create, so later
        // calls use a session made against the new data.
        return adminCreds("arg0", login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-0000000DA7A0"));
    }


    /**
     * Adds a font over SOAP Font, as a client sends it, under a PostScript name and font sense of its own (other
     * tests add the same files), and answers the fuid of its file.
     */
    private static String addFont(String creds, String fileName, String psName) throws Exception {
        // The whole font file is read into memory and sent base64-encoded inside the request.
        byte[] data = Files.readAllBytes(new File(DEJAVU + fileName).toPath());
        StringBuilder sense = new StringBuilder();
        // The sense id is the SHA-1 of psName followed by fileName, as 40 upper-case hex digits,
        // so the same file under another psName gets a different id.
        for (byte b : MessageDigest.getInstance("SHA-1").digest((psName + fileName).getBytes())) {
            sense.append(String.format("%02X", b));
        }
        // Every face is related to the workgroup whose guid createDatastore's test finds among the
        // seed data.
        String face = "<item entityDef='font.face' version='0'>" + attr("font.face.postscript-name", psName)
            + attr("font.face.font-version", "2.37") + attr("font.face.font-sense-id", sense.toString())
            + attr("font.face.type", "TrueType") + attr("font.face.full-name", psName)
            + attr("font.face.scanned-family", fileName) + attr("font.face.scanned-foundry", "DejaVu")
            + attr("font.face.scanned-classification", "Sans Serif") + attr("font.face.file.name", fileName)
            + attr("font.face.file.mime-type", "application/x-font-ttf") + attr("font.face.file.size", "" + data.length)
            + attr("font.face.file", Base64.getEncoder().encodeToString(data))
            + "<relations name='font.face.workgroup' targetEntityGuid='55BD3AC3-CEC6-4635-B799-2B4C176392E1'/></item>";
        Document added = call("Font", "addFonts", creds + "<arg1>" + face + "</arg1>");
        // The answer holds items of several entity definitions; the fuid is taken from the
        // font.file item.
        return text(added, "//return/item[@entityDef='font.file']/attributes[name='esp.asset.fuid']/value");
    }

    private static String addRestriction(String creds, String text) throws Exception {
        call("Core", "addEntities", creds + "<arg1><item entityDef='font.license-restriction'>"
            + attr("font.license-restriction.text", text) + "</item></arg1>");
        // Answers the text so the caller can count matching restrictions later.
        return text;
    }

    private static int restrictions(String creds, String text) throws Exception {
        // Counts restrictions whose text equals the given text exactly.
        return nodes(call("Core", "queryForGuids", creds + "<arg1><entityDefName>font.license-restriction</entityDefName>"
            + "<operator>query.criterion.attribute.value-eq</operator><criteriaDefName>font.license-restriction.text"
            + "</criteriaDefName><values>" + text + "</values></arg1><arg2/>"), "//return/item").getLength();
    }

    /** The size of the vault file served for the fuid, or -1 if it is not served. */
    private static long download(String fuid) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/vault?fuid=" + fuid)
            .openConnection();
        // Any status other than 200 counts as not served, so a fuid lost in a restore yields -1
        // rather than an exception.
        if (con.getResponseCode() != 200) {
            return -1;
        }
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void restoreBringsBackTheDataOfTheBackup() throws Exception {
        String creds = creds();
        // The random name lets the snapshot check below find this face alone.
        String psName = "Restored-" + UUID.randomUUID();
        String fuid = addFont(creds, "DejaVuSans.ttf", psName);
        assertTrue(download(fuid) > 0);
        // The name and query contain é, so the check after the restore shows whether that text
        // came back unchanged.
        String query = "font.face.full-name contains caf\u00e9";
        String smartSet = text(call("Core", "addEntities", creds + "<arg1><item entityDef='font.smartSet'>"
            + attr("font.smartSet.name", "Caf\u00e9s") + attr("font.smartSet.query", query) + "</item></arg1>"), "//return/item/@guid");
        admin.backupDatastore(backupSpec("restore.tar"), null);
        // backupDatastore returns at once, with the job still running.
        assertEquals("running", status("esp.datastore.operation.state"));
        assertEquals("backup", status("esp.datastore.operation"));
        assertEquals(status("esp.datastore.operation.error"), "completed", waitForOperation());
        assertTrue(new File(BACKUPS, "restore.tar").length() > 0);

        // Added after the backup, so the restore must remove it.
        String later = addRestriction(creds, "added after the backup " + UUID.randomUUID());
        String laterFuid = addFont(creds, "DejaVuSerif.ttf", "Later-" + UUID.randomUUID());
        admin.restoreDatastore(backupSpec("restore.tar"), null, null, null);
        assertEquals(status("esp.datastore.operation.error"), "completed", waitForOperation());

        // A new login after the restore.
        creds = creds();
        assertEquals(0, restrictions(creds, later));
        // The font added before the backup is served again at the full size of its source file.
        assertEquals(new File(DEJAVU + "DejaVuSans.ttf").length(), download(fuid));
        // The font added after the backup is no longer served.
        assertEquals(-1, download(laterFuid));
        // Only the query attribute of smart sets is asked for; the value is read from the item
        // with the saved guid.
        assertEquals(query, text(call("Core", "queryForEntities", creds + "<arg1><entityDefName>font.smartSet</entityDefName>"
            + "<operator>query.criterion.entity.defname</operator><criteriaDefName>font.smartSet</criteriaDefName></arg1>"
            + "<arg2 entityDef='font.smartSet'><attributes><name>font.smartSet.query</name></attributes></arg2><arg3/>"),
            "//return/item[@guid='" + smartSet + "']/attributes[name='font.smartSet.query']/value"));

        // UTSBackupRestoreHandler rebuilt the TurboSync snapshot: a gzipped SQLite file holding the restored font
        Document snapshot = call("Core", "queryForEntities", creds + "<arg1><entityDefName>font.dbSnapshot</entityDefName>"
            + "<operator>query.criterion.entity.defname</operator><criteriaDefName>font.dbSnapshot</criteriaDefName></arg1>"
            + "<arg2 entityDef='font.dbSnapshot'><attributes><name>esp.asset.fuid</name></attributes></arg2><arg3/>");
        // The SQLite driver opens a file path, so the snapshot is copied to a temporary file
        // first.
        File db = File.createTempFile("TurboSync", ".db");
        try (InputStream in = new GZIPInputStream(new URL("http://127.0.0.1:" + PORT + "/vault?fuid="
                + text(snapshot, "//return/item/attributes[name='esp.asset.fuid']/value")).openStream())) {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file.
            Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
             ResultSet rs = c.createStatement().executeQuery("SELECT postscript_name FROM FontFace")) {
            List<String> names = new ArrayList<String>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            // Checks that the restored font is listed and that no name anywhere contains Later-.
            assertTrue(names.toString(), names.contains(psName) && !names.toString().contains("Later-"));
        } finally {
            // The temporary file is deleted even when the query fails.
            db.delete();
        }
    }

    @Test
    public void moveRepositoryMovesTheVaultFiles() throws Exception {
        String fuid = addFont(creds(), "DejaVuSans-Bold.ttf", "Moved-" + UUID.randomUUID());
        // vault.home is read before the move, so the new vault can be placed beside the old one.
        File oldVault = new File(PREFS.getDefaultPreference("vault.home"));
        // A random name, so the target directory is new.
        File newVault = new File(oldVault.getParentFile(), "vault-" + UUID.randomUUID());
        admin.moveRepository(new Attribute[] {new Attribute("esp.repository.directory", newVault.getPath())}, null);
        assertEquals(status("esp.datastore.operation.error"), "completed", waitForOperation());

        // The job updates the preference itself and removes the old directory, and the font stays
        // downloadable from the new place.
        assertEquals(newVault.getPath(), PREFS.getDefaultPreference("vault.home"));
        assertFalse(oldVault.exists());
        assertTrue(download(fuid) > 0);
    }

    @Test
    public void createDatastoreLeavesAFreshDatastoreWithItsSeedData() throws Exception {
        String earlier = addRestriction(creds(), "before the create " + UUID.randomUUID());
        admin.createDatastore(null, null, null);
        assertEquals(status("esp.datastore.operation.error"), "completed", waitForOperation());

        String creds = creds();
        // Data added before the create is gone.
        assertEquals(0, restrictions(creds, earlier));
        // The seed workgroup is found by its guid.
        Document workgroup = call("Core", "queryForGuids", creds + "<arg1><entityDefName>font.workgroup</entityDefName>"
            + "<operator>query.criterion.entity.guids</operator><values>55BD3AC3-CEC6-4635-B799-2B4C176392E1</values>"
            + "</arg1><arg2/>");
        assertEquals(1, nodes(workgroup, "//return/item").getLength());
    }

    @Test
    public void oneOperationAtATimeAndARunningBackupIsCancelled() throws Exception {
        // Not waited for, so the next call comes while this job runs.
        admin.backupDatastore(backupSpec("cancelled.tar"), null);
        try {
            // A second job is refused with DatastoreOperationFailedException; its file name
            // differs, so any file it made would show below.
            admin.backupDatastore(backupSpec("second.tar"), null);
            fail("a second operation started while one was running");
        } catch (DatastoreOperationFailedException expected) {
        }
        admin.cancelDatastoreOperation();
        assertEquals("cancelled", waitForOperation());
        // A cancelled backup leaves no partial tar.
        assertFalse(new File(BACKUPS, "cancelled.tar").exists());
        assertFalse(new File(BACKUPS, "second.tar").exists());
        try {
            // Cancelling with nothing running throws too.
            admin.cancelDatastoreOperation();
            fail("cancelled with nothing running");
        } catch (DatastoreOperationFailedException expected) {
        }
    }

    @Test
    public void restoringFromAFileThatIsNotABackupFails() throws Exception {
        // A .tar name holding plain text.
        Files.writeString(new File(BACKUPS, "not-a-backup.tar").toPath(), "just some text");
        admin.restoreDatastore(backupSpec("not-a-backup.tar"), null, null, null);
        assertEquals("error", waitForOperation());
        assertTrue(status("esp.datastore.operation.error"),
            status("esp.datastore.operation.error").startsWith("Backup file is not a valid format"));
        // The server still accepts logins after the failed restore; this login uses its own
        // machine id.
        assertTrue(login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-0000000DA7A1").matches("[0-9A-F-]{36}"));
    }

    @Test
    public void scheduledBackupRunsAndKeepsTheMaximumOfBackups() throws Exception {
        // The name matches the pattern of scheduled backup files, and modification time 0 makes it
        // the oldest, so a limit of 1 must remove it.
        File stale = new File(BACKUPS, "2001_01_01T00_00_00_000Z.tar");
        Files.writeString(stale.toPath(), "an old backup");
        stale.setLastModified(0);
        PREFS.addDefaultPreference("backup.max.backups", "1");
        admin.setMaxBackups(1);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 15);
        // Fields are seconds, minutes, hours, then any day and month. Example: at 10:04:50 the
        // time plus 15 s is 10:05:05, which gives 5 5 10 * * ?; Calendar.add carries into the
        // minute and hour.
        String cron = at.get(Calendar.SECOND) + " " + at.get(Calendar.MINUTE) + " " + at.get(Calendar.HOUR_OF_DAY)
            + " * * ?";
        try {
            // a schedule is set (far ahead), then changed to one a few seconds ahead
            PREFS.addDefaultPreference("backup.schedule", "0 0 0 1 1 ? 2099");
            admin.setBackupSchedule("0 0 0 1 1 ? 2099");
            PREFS.addDefaultPreference("backup.schedule", cron);
            admin.setBackupSchedule(cron);
            String[] made = new String[0];
            // Polling ends once a new backup file exists and no job is running, or after 600
            // polls; the filter leaves out the stale 2001 file.
            for (int i = 0; i < 600 && (made.length == 0 || "running".equals(status("esp.datastore.operation.state"))); i++) {
                Thread.sleep(100);
                made = BACKUPS.list((dir, name) -> name.matches("\\d+_\\d+_\\d+T.*Z\\.tar") && !name.startsWith("2001"));
            }
            // Exactly one new backup file.
            assertEquals(Arrays.toString(made), 1, made.length);
            assertEquals("completed", waitForOperation());
            // The stale backup was removed to stay within the limit of 1.
            assertFalse(stale.exists());
        } finally {
            PREFS.removeDefaultPreference("backup.schedule");
            // The facade gets an empty schedule after the preference is removed.
            admin.setBackupSchedule("");
            PREFS.removeDefaultPreference("backup.max.backups");
        }
    }

    @Test
    public void reapLogsKeepsTheNewestLogs() throws Exception {
        // Logs are reaped in the logs folder under server.home.
        File logs = new File(PREFS.getDefaultPreference("server.home"), "logs");
        logs.mkdirs();
        File[] made = new File[12]; // two more than log.max.logs' default
        try {
            for (int i = 0; i < made.length; i++) {
                made[i] = new File(logs, String.format("server.log.2019-01-%02d", i + 1));
                Files.writeString(made[i].toPath(), "log");
                // File i is 30 minus i days old, so made[0] (30 days) and made[1] (29 days) are
                // the two oldest, and made[11] is 19 days old.
                made[i].setLastModified(System.currentTimeMillis() - (30 - i) * 86400000L);
            }
            admin.reapLogs();
            // The two oldest files are gone, and the ten newest remain.
            assertFalse(made[0].exists() || made[1].exists());
            assertTrue(made[2].exists() && made[11].exists());
        } finally {
            for (File f : made) {
                // Entries stay null when a failure stops the loop above early.
                if (f != null) {
                    f.delete();
                }
            }
        }
    }
}
