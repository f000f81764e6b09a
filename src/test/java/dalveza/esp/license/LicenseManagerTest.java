/*
 * JUnit 3 tests for LicenseManager adding and deleting serial numbers and deciding whether a
 * product is a main product. setUp gives each test a fresh manager that writes to a scratch
 * license file and clears demo cookie files in the system temp directory, so no test sees
 * another's state; tearDown deletes the scratch file. The rejection tests pass only by catching
 * SerialNumberException.
 */
package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

import java.io.File;

import junit.framework.TestCase;

public class LicenseManagerTest extends TestCase
{
	public static String GOOD_SN = "TLXE-020E-BPIB-LVRA-SEAO-UGZN";
	/**
	 * Malformed input that both the add and delete tests expect to be rejected with
	 * SerialNumberException.
	 */
	public static String BAD_SN = "haha-haha-haha-haha-haha-haha";
	
    /**
     * testIsMainProduct expects the products of both the pro and the lite serial to count as main
     * products.
     */
    static String GOOD_PRO_SN = "TPXE-020E-AGFB-CBKT-IITM-RREB";
    static String GOOD_LITE_SN = "TLXE-020E-BPIB-LVRA-SEAO-UGZN";
    static String GOOD_EXT_DB_SN = "TMXE-020E-BPRB-IRFA-PASZ-CNLI";
    static String TRIAL_EXT_DB_SN_1 = "TMAE-020E-BDXC-MAIA-RSAP-BZSZ";
    static String TRIAL_EXT_DB_SN_2 = "TMAE-020E-BLXC-JAJA-RSAF-BQSZ";
	
	public File tempBallFile;
	
	public LicenseManager licenseManager;
	
	public void setUp()
	{	
		// Relative path, so the file is created in the working directory.
		tempBallFile = new File("testFile");
		
		try {
			licenseManager = new LicenseManager();
		} catch (Exception e) {
			e.printStackTrace();
			// fail throws, so setUp stops here instead of calling methods on a null manager below.
			fail("exception getting license manager");
		}
		licenseManager.setLicenseBallFile(tempBallFile);
		
		// The cookie directory is set before deleteDemoCookieFiles so that the delete acts on the
		// temp directory these tests use.
		licenseManager.setDemoCookieDirectory(System.getProperty("java.io.tmpdir"));
		licenseManager.deleteDemoCookieFiles();
	}
	
	protected void tearDown() throws Exception
	{
		tempBallFile.delete();
	}
	
	public void testAddBadSN()
	{
		try {
			licenseManager.addSerialNumber(BAD_SN);
		} catch (SerialNumberException e) {
			// Returning from the catch is the pass path; falling through to fail means the bad
			// serial was accepted.
			return;
		}
		fail("Did not get expected exception");	
	}

	public void testAddNullSN()
	{
		try {
			licenseManager.addSerialNumber(null);
		} catch (SerialNumberException e) {
			return;
		}
		fail("Did not get expected exception");	
	}

	public void testDeleteBadSerialNumber()
	{
		try {
			licenseManager.deleteSerialNumber(BAD_SN);
		} catch (SerialNumberException e) {
			return;
		}
		fail("Did not get expected exception");		
	}
	
	public void testDeleteNullSerialNumber()
	{
		try {
			licenseManager.deleteSerialNumber(null);
		} catch (SerialNumberException e) {
			return;
		}
		fail("Did not get expected exception");		
	}

	public void testAddGoodSerialNumber()
	{
		try {
			licenseManager.addSerialNumber(GOOD_SN);
		} catch (SerialNumberException e) {
			fail("Error adding serial number " + e);
			e.printStackTrace();
		}
	}

	public void testDeleteGoodSerialNumber()
	{	
		try {
			licenseManager.addSerialNumber(GOOD_SN);
		} catch (SerialNumberException e) {
			fail("Error adding serial number " + e);
			e.printStackTrace();
		}
		
		try {
			// Removes the serial added just above to the same manager, so deleting an existing
			// entry is what gets exercised.
			licenseManager.deleteSerialNumber(GOOD_SN);
		} catch (SerialNumberException e) {
			fail("Error removing serial number " + e);
			e.printStackTrace();
		}
	}
	
	public void testIsMainProduct() {
		try {
			// License parses the serial; the manager only receives the resulting ProductId.
			License l1 = new License(GOOD_PRO_SN);
			License l2 = new License(GOOD_LITE_SN);
			
			assertTrue(licenseManager.isMainProduct(l1.getProductId()));
			assertTrue(licenseManager.isMainProduct(l2.getProductId()));
		} catch (SerialNumberException e) {
			fail();
		}
	}
}
