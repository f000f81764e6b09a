package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;

/**
 * Writes standardjboss.xml from its pre-install copy with the
 * CachedConnectionInterceptor commented out, and writes the JBoss
 * run script with the RMI server hostname filled in.
 */
public class JbossConfigurator {

  /**
   * This must stay above CONF_DIR and JBOSS_BIN_DIR. Static fields initialise in source order, and
   * both of those read it.
   */
  private static PreferencesManager preferencesManager = new PreferencesManager();

  /**
   * The path is fixed at class load, so a later change to jboss.home is not seen.
   */
  private static final String CONF_DIR = preferencesManager.getDefaultPreference("jboss.home") + File.separator + "server" + File.separator + "default" + File.separator + "conf" + File.separator;

  /**
   * Replace the string in the original with the new string in the new file.
   */
  public static void configureStandardJboss() throws ConfigException {
    // The source is always the .orig copy, so repeated runs start from the same text and never
    // comment the interceptor twice.
    File oldFile = new File(CONF_DIR + "standardjboss.xml.orig");
    File newFile = new File(CONF_DIR + "standardjboss.xml");

    String oldString = "<interceptor>org.jboss.resource.connectionmanager.CachedConnectionInterceptor</interceptor>";
    String newString = "<!-- <interceptor>org.jboss.resource.connectionmanager.CachedConnectionInterceptor</interceptor> -->";
    JBossConfigFile.replaceInFile(oldString, newString, oldFile, newFile);
  }

  private static final String JBOSS_BIN_DIR = preferencesManager.getDefaultPreference("jboss.home") + File.separator + "bin" + File.separator;

  /**
   * If the run.sh.orig (or else run.bat.orig) file exists in the JBoss bin directory,
   * then copy it to run.sh (or run.bat), replacing the hostname with the one specified.
   */
  public static void configureJbossRunForRMI(String hostOrIpAddress) throws ConfigException {
    String oldString = "-Djava.rmi.server.hostname=";
    String newString = "-Djava.rmi.server.hostname=" + hostOrIpAddress;

    File oldFileMac = new File(JBOSS_BIN_DIR + "run.sh.orig");
    File oldFileWin = new File(JBOSS_BIN_DIR + "run.bat.orig");
    String newFileNameMac = JBOSS_BIN_DIR + "run.sh";
    String newFileNameWin = JBOSS_BIN_DIR + "run.bat";

    // run.sh wins when both copies exist. When neither exists, nothing is written and no error is
    // raised.
    if (oldFileMac.exists()) {
      JBossConfigFile.replaceInFile(oldString, newString, oldFileMac, new File(newFileNameMac));
    } else if (oldFileWin.exists()) {
      JBossConfigFile.replaceInFile(oldString, newString, oldFileWin, new File(newFileNameWin));
    }
  }

}
