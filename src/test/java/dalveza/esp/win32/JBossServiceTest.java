package dalveza.esp.win32;

import static org.junit.Assert.*;

import dalveza.esp.preferences.EspPrefsTool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * JBossService, the Windows service wrapper, followed on this machine: started as the Tanuki wrapper's
 * application (without its native library) on a server home of its own, whose applications/esp-admin.bat is a
 * script answering the port check. It runs EspPrefsTool as the wrapped program here; regedit is absent.
 */
public class JBossServiceTest {

    @Test
    public void startAndStopAreWrittenToTheAdminLogUnlessThePortCheckFails() throws Exception {
        File dir = Files.createTempDirectory("jbossservice").toFile();
        // Both preferences roots point at the parent of this directory.
        File prefs = new File(dir, "prefs/.systemPrefs");
        prefs.mkdirs();
        File home = new File(dir, "home");
        File tool = new File(home, "applications/esp-admin.bat");
        tool.getParentFile().mkdirs();
        // server.home is written by the tool in its own JVM, into the preferences the service
        // reads.
        java(prefs.getParentFile(), EspPrefsTool.class.getName(), "add", "server.home", home.getPath());
        File adminLog = new File(home, "logs/admin.log");

        // The port check answers 3; the service must exit with that code and write no admin log.
        Files.writeString(tool.toPath(), "#!/bin/sh\nexit 3\n"); // ports taken
        // Set once: writeString below truncates the same file and keeps its permissions.
        tool.setExecutable(true);
        // The service gets EspPrefsTool and "get" as the program it wraps.
        assertEquals(3, java(prefs.getParentFile(), JBossService.class.getName(), EspPrefsTool.class.getName(), "get"));
        assertFalse(adminLog.exists());

        Files.writeString(tool.toPath(), "#!/bin/sh\nexit 0\n");
        assertEquals(0, java(prefs.getParentFile(), JBossService.class.getName(), EspPrefsTool.class.getName(), "get"));
        String log = Files.readString(adminLog.toPath());
        // Two INFO lines, starting then stopped, each after a timestamp of digits, dashes, spaces,
        // colons and commas.
        assertTrue(log, log.matches("(?s)[-0-9 :,]+ INFO  server state: starting\n[-0-9 :,]+ INFO  server state: stopped\n"));
    }

    private static int java(File prefsRoot, String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.util.prefs.systemRoot=" + prefsRoot, "-Djava.util.prefs.userRoot=" + prefsRoot,
            "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(Arrays.asList(mainAndArgs));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is drained and discarded, so a full pipe cannot block the child before
        // waitFor.
        new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }
}
