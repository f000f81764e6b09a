/*
 * Runs the server as a Windows service through the Tanuki wrapper, guarding startup with a port
 * check. start first runs the admin batch tool; if that check fails, it marks the registry as
 * stopping via a .reg import and returns 3. Otherwise it imports the starting .reg, logs the
 * starting state to the admin log and hands off to the wrapper's normal start. stop lets the
 * wrapper stop first, then logs the stopped state.
 */
package dalveza.esp.win32;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.log.FileLogging;

import java.io.File;
import java.io.IOException;

import org.tanukisoftware.wrapper.WrapperSimpleApp;

public class JBossService extends WrapperSimpleApp {

    protected JBossService(String args[]) {
        super(args);
    }

    @Override
    public Integer start(String[] args) {
        try {
            //Test the cli tool to see if we can start
            String appDir = Manifest.getServerHome().getAbsolutePath()
                    + File.separator + "applications";
            String toolPath = appDir + File.separator + "esp-admin.bat";
            // The batch file lives in the applications folder under the server home, and waitFor
            // blocks until it exits so exitValue can be read.
            Process p = new ProcessBuilder(toolPath, "-assertportsavailable").start();
            p.waitFor();
            // Exit value 3 from the tool means startup is refused, and the same 3 is returned as
            // the start result.
            if (p.exitValue() == 3) 
            {
                try {
                    Runtime rt = Runtime.getRuntime();
                    Process pr = rt.exec("regedit /S stopping.reg");
                } 
                catch (Exception e) 
                {
                    System.out.println("There was an error writing stopping to the registry, you will " +
                            "need to remove \"starting\" manualy." + e.getMessage());
                }  
                return 3;
            }     
        } 
        catch (Exception e) 
        {
            System.out.println ("Error starting server: " + e.getMessage());
            // Any failure while running the check, such as a missing batch file, also ends startup
            // with 3.
            return 3;
        }
        try 
        {
            Runtime rt = Runtime.getRuntime();
            Process pr = rt.exec("regedit /S starting.reg");
        } 
        catch (IOException e) 
        {
            // A failed registry import is only printed, so startup still goes on.
            System.out.println("Error writing starting to registry: " + e.getMessage());
        }
        writeStartingToAdminLog();
        return super.start(args);
    }

    @Override
    public int stop(int exitcode) {
        int code = super.stop(exitcode);
        writeStoppedToAdminLog();

        return code;
    }

    public static void main(String[] args) {
        new JBossService(args);
    }

    public void writeStartingToAdminLog() {
        writeToAdminLog("server state: starting");
    }

    public void writeStoppedToAdminLog() {
        writeToAdminLog("server state: stopped");
    }

    private void writeToAdminLog(String msg) {
        // Logging errors are printed and swallowed, so neither start nor stop can fail because of
        // the admin log.
        try {
            FileLogging.writeToAdminLog(msg);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
