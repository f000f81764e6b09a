package dalveza.esp.log;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.EspPreferenceKeys;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes to the admin log file directly, for programs that run outside the
 * server (such as the Windows service wrapper). The file is admin.log in the
 * logging directory: the log.dir preference, else the server's logs directory.
 */
public class FileLogging
{
    private static final String ADMIN_LOG_FILE_NAME = "admin.log";

    private static File getAdminLogFile()
    {
        String logDir = new PreferencesManager().getDefaultPreference(EspPreferenceKeys.logDirectoryPreferenceKey);
        File dir = (logDir == null) ? Manifest.getDefaultLoggingDirectory() : new File(logDir);
        return new File(dir, ADMIN_LOG_FILE_NAME);
    }

    /**
     * Appends a time-stamped line to the admin log.
     */
    public static synchronized void writeToAdminLog(String msg) throws IOException
    {
        File file = getAdminLogFile();
        file.getParentFile().mkdirs();
        PrintWriter out = new PrintWriter(new FileWriter(file, true));
        try
        {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + " INFO  " + msg);
        }
        finally
        {
            out.close();
        }
    }
}
