/*
 * Resolves the server's directory layout from one preference, server.home, which is read once when
 * the class is initialised. Every other path is built from it: the JBoss home lies under
 * applications/jboss, its deploy and conf folders lie under server/default, and logs and data sit
 * directly under the server home.
 */
package dalveza.esp.deployment;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.FileNotFoundException;

public class Manifest {

	/**
	 * Fixed at class initialisation, so a change to the server.home preference afterwards is not
	 * seen by any method here.
	 */
	private static final String serverHome;

	static {
		PreferencesManager preferencesManager = new PreferencesManager();
		serverHome = preferencesManager.getDefaultPreference("server.home");
	}

	public static File getJbossHome() {
		String path = serverHome + File.separator + "applications"
				+ File.separator + "jboss";
		return new File(path);
	}

	public static File getServerHome() {
		return new File(Manifest.serverHome);
	}

	public static File getDeployDirectory() {
		String child = "server" + File.separator + "default" + File.separator
				+ "deploy";
		return new File(getJbossHome(), child);
	}
	
	/**
	 * Only the last name component of fileName is kept, so any directory part is ignored; for
	 * example "x/app.ear" resolves to deploy/app.ear, and if that file is absent a
	 * FileNotFoundException naming its absolute path is thrown.
	 */
	public static File getDeployedFile(String fileName) throws FileNotFoundException {
		
		File f = new File(fileName);
		
		String realFileName = f.getName();
		
		File realFile = new File(Manifest.getDeployDirectory(), realFileName);
		
		if (!realFile.exists()) {
			throw new FileNotFoundException(realFile.getAbsolutePath() + " does not exist.");
		}
		
		return realFile;
		
	}

	public static File getConfigDirectory() {
		String child = "server" + File.separator + "default" + File.separator
				+ "conf";
		return new File(getJbossHome(), child);
	}

	public static File getDefaultLoggingDirectory() {
		return new File(getServerHome(), "logs");
	}

	public static File getTomcatConfigurationDirectory() {
		return new File(getDeployDirectory(), "jbossweb-tomcat50.sar");
	}

	public static File getDefaultRepositoryDirectory() {
		File data = new File(getServerHome(), "data");
		return new File(data, "database");
	}

	public static File getDataDirectory() {
		return new File(getServerHome(), "data");
	}

}
