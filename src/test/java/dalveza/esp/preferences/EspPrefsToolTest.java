package dalveza.esp.preferences;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** EspPrefsTool run as its own program, on the preferences the server (this JVM) reads. */
public class EspPrefsToolTest {

    private static final String KEY = "esp.prefs-tool.test";

    /** Runs EspPrefsTool in a new JVM on this JVM's preferences root; answers its exit code and output. */
    public static String[] run(String... args) throws Exception {
        // Prefers surefire's test class path, as java.class.path may not hold the test classes
        // under surefire.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot"),
            "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
            "-cp", cp, EspPrefsTool.class.getName()));
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a full pipe cannot block the child.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code as text at [0], output at [1].
        return new String[] {Integer.toString(p.waitFor()), out};
    }

    @Test
    public void addGetAndDeleteChangeWhatTheServerReads() throws Exception {
        assertEquals("0", run("add", KEY, "one")[0]);
        assertEquals("one", serverReads(KEY));
        assertTrue(run("get")[1].contains(KEY + "=one"));

        assertEquals("0", run("delete", KEY)[0]);
        assertNull(serverReads(KEY));
        assertFalse(run("get")[1].contains(KEY));
    }

    /**
     * What the server's PreferencesManager reads. The JDK's file preferences skip reloading on the first sync
     * after another process has synced (it only updates its root time stamp), so the server sees a change
     * from the tool from its second read on, as it does on its own 30-second sync.
     */
    private static String serverReads(String key) {
        // The first read only brings the sync up to date; its result is discarded.
        new PreferencesManager().getDefaultPreference(key);
        return new PreferencesManager().getDefaultPreference(key);
    }

    @Test
    public void aWrongArgumentPrintsTheUsageAndExits1() throws Exception {
        // None of these lists is accepted: no command, add without a value, get with a key, and an
        // unknown command.
        for (String[] args : new String[][] {{}, {"add", KEY}, {"get", KEY}, {"list"}}) {
            String[] r = run(args);
            assertEquals("1", r[0]);
            // Trimmed to drop the trailing line break.
            assertEquals(EspPrefsTool.USAGE, r[1].trim());
        }
    }
}
