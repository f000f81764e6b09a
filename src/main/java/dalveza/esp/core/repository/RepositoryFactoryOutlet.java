/*
 * Keeps one process-wide map from RepositoryInfo to repository instance, seeded when the class
 * loads with the default Vault, and lets callers list, look up, add and remove entries. Every
 * accessor is a static synchronized method, so all of them lock on the class object and work on
 * the same map through the single private instance.
 */
package dalveza.esp.core.repository;

import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.dto.fixtures.RepositoryInfoFixtures;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

    /**
 * <p> This class defines a SINGLETON object which dispenses
 * Repositories based on a requested RepositoryInfo.
 * </p>
 */
public class RepositoryFactoryOutlet {

	// ***************************************************
	// stuff for supporting being a singleton:
	// ***************************************************

	private static RepositoryFactoryOutlet repositoryFactoryOutlet =
			new RepositoryFactoryOutlet();

	/**
	 * Copies the current keys into a new array whose order follows HashMap iteration and is not
	 * fixed; with nothing registered the result is an empty array.
	 */
	public static synchronized RepositoryInfo[] getAllRepositories() {
		Set<RepositoryInfo> keySet = repositoryFactoryOutlet.repositories.keySet();
		RepositoryInfo[] ret = new RepositoryInfo[keySet.size()];
		int i = 0;
		Iterator<RepositoryInfo> iter = keySet.iterator();
		while (iter.hasNext()) {
			RepositoryInfo repInfo = iter.next();
			ret[i++] = repInfo;
		}
		return ret;
	}

	/**
	 * Scans the keys one by one, comparing each key's ruid with the argument, and returns null
	 * when none matches.
	 */
	public static synchronized RepositoryInfo getRepositoryInfo(String ruid) {
		Set<RepositoryInfo> keySet = repositoryFactoryOutlet.repositories.keySet();
		Iterator<RepositoryInfo> iter = keySet.iterator();
		while (iter.hasNext()) {
			RepositoryInfo repInfo = iter.next();
			if (repInfo.getRuid().equals(ruid)) {
				return repInfo;
			}
		}
		return null;
	}

	/**
	 * Returns null both when info is not registered and when it is registered with a null
	 * instance.
	 */
	public static synchronized RepositoryIF getRepositoryInstance(RepositoryInfo info) {
		Map<RepositoryInfo, RepositoryIF> reps = repositoryFactoryOutlet.repositories;
		RepositoryIF ret = reps.get(info);
		return ret;
	}

	/**
	 * An info equal to an existing key replaces that key's instance instead of adding a second
	 * entry.
	 */
	public static synchronized void addRepositoryInstance(RepositoryInfo info, RepositoryIF rep) {
		Map<RepositoryInfo, RepositoryIF> reps = repositoryFactoryOutlet.repositories;
		reps.put(info, rep);
	}

	public static synchronized void deleteRepositoryInstance(RepositoryInfo info) {
		Map<RepositoryInfo, RepositoryIF> reps = repositoryFactoryOutlet.repositories;
		reps.remove(info);
	}

	private RepositoryFactoryOutlet() {
		RepositoryInfo defaultVaultInfo = RepositoryInfoFixtures.defaultVault();
		Vault defaultVault = null; // stays null if the Vault cannot be created
		try {
			defaultVault = new Vault();
		} catch (InternalRepositoryException e) {
			e.printStackTrace();
		}
		// If the Vault could not be built, defaultVault is null here, so setHost throws, the catch
		// below prints it, and the default info is still registered with a null value.
		try {
			// getHostAddress gives the local IP address as text, to which the fixed port 8080 is
			// appended.
			String hostname = InetAddress.getLocalHost().getHostAddress();
			// HACK: hardcoded port could result in incorrect host:port address for remote Vault
			defaultVault.setHost(hostname + ":" + "8080");
		} catch (Exception e) {
			e.printStackTrace();
		}
		repositories.put(defaultVaultInfo, defaultVault);
	}

	private Map<RepositoryInfo, RepositoryIF> repositories =
			new HashMap<RepositoryInfo, RepositoryIF>();



}
