/*
 * JUnit tests that read the RepositoryFactoryOutlet singleton: listing must not throw or return
 * null, and exactly one entry, equal to the default Vault fixture, must be registered. Every test
 * shares the same class-level map, so any code in the same JVM that adds or deletes repositories
 * changes what these assertions see.
 */
package dalveza.esp.core.repository;

import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.dto.fixtures.RepositoryInfoFixtures;

import junit.framework.TestCase;

public class RepositoryFactoryOutletTest extends TestCase {

	public void testSingletonInstanceNotNull() {
		try {
			RepositoryFactoryOutlet.getAllRepositories();
		} catch (NullPointerException e) {
			fail("RepositoryFactoryOutlet is null.");
		} catch (Exception e) {
			fail("Getting all repositories threw exception: " + e.getClass());
		}
	}

	public void testGetAllRepositories() {
		RepositoryInfo[] repInfos = RepositoryFactoryOutlet.getAllRepositories();
		assertNotNull("Getting all repositories returned null.", repInfos);
	}

	/**
	 * JUnit 3 runs only public methods whose names start with test, so this method and the other
	 * DISABLED one are not run.
	 */
	public void DISABLEDtestGetRepositoryInstance() {
		RepositoryInfo[] repInfos = RepositoryFactoryOutlet.getAllRepositories();
		for (int i = 0; i < repInfos.length; i++) {
			RepositoryInfo repInfo = repInfos[i];
			assertNotNull("Getting all repositories returned a null RepositoryInfo.", repInfo);
			RepositoryIF rep = RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
			assertNotNull("Getting a Repository instance from a RepositoryInfo returned null.", rep);
		}
	}

	// only the default Vault is expected to be registered
	public void testIteration2GetAllRepositories() {
		RepositoryInfo[] repInfos = RepositoryFactoryOutlet.getAllRepositories();
		// Relies on the constructor registering only the default Vault info and on nothing else
		// having called addRepositoryInstance.
		assertTrue("Default Vault not registered with Outlet.",
				repInfos.length == 1);
		RepositoryInfo repInfo = repInfos[0];
		assertTrue("Default Vault not registered with Outlet.",
				repInfo.equals(RepositoryInfoFixtures.defaultVault()));
	}

	public void DISABLEDtestIteration2GetRepositoryInstance() {
		RepositoryInfo[] repInfos = RepositoryFactoryOutlet.getAllRepositories();
		assertTrue("Default Vault not registered with Outlet.",
				repInfos.length == 1);
		RepositoryInfo repInfo = repInfos[0];
		assertNotNull("Getting all repositories returned a null RepositoryInfo.", repInfo);
		RepositoryIF rep = RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
		assertNotNull("Getting a Repository instance from a RepositoryInfo returned null.", rep);
		assertTrue("Getting the default Vault instance returned a non-Vault.", rep instanceof Vault);
	}



}
