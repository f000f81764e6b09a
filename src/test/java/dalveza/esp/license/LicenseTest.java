/*
 * JUnit 3 tests for License built from a serial string. They check that the serial is returned
 * unchanged, that a null serial raises SerialNumberException, that the feature setter and getter
 * agree, and that the added date falls between two timestamps taken around construction and is
 * handed out as a copy. They also check that two licenses from one serial are equal and the same
 * product, and that toString includes the serial.
 */
package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

import java.util.Date;

import junit.framework.TestCase;

public class LicenseTest extends TestCase
{
	
    static String GOOD_PRO_SN = "TPXE-010E-BQTR-UCIW-RTAJ-BJBT";
    static String GOOD_LITE_SN = "TLXE-010E-BTQB-ERDA-NETY-ZJFL";
    
	static String FEATURE = "SOME FEATURE";
	
	public void testLicense()
	{
		License l = null;
		try {
			l = new  License(GOOD_PRO_SN);
		} catch (Exception e) {
			fail("Unexpected IllegalSerialNumberException");
		}
		assertEquals(l.getSerialNumber(), GOOD_PRO_SN);
	}
	
	public void testLicenseNullSN()
	{
		try {
			new  License(null);
		} catch (SerialNumberException e) {
			// Only SerialNumberException passes; any other exception or a normal return fails.
			return;
		} catch (Exception e) {
			fail("Expected IllegalSerialNumberException");
		}
		fail("Expected IllegalSerialNumberException");
	}


	public void testGetFeature()
	{
		License l = null;
		try {
			l = new  License(GOOD_PRO_SN);
		} catch (Exception e) {
			fail("Unexpected IllegalSerialNumberException");
		}
		
		l.setFeature(FEATURE);
		assertEquals(l.getFeature(), FEATURE);
	}
	
	public void testGetDateAdded()
	{
		Date oldDate = new Date();
		
		License l = null;
		try {
			l = new  License(GOOD_PRO_SN);
		} catch (Exception e) {
			fail("Unexpected IllegalSerialNumberException");
		}
		
		Date dateAdded = l.getDateAdded();
		
		// oldDate is taken before construction and a second Date after it, bracketing the moment
		// the license was created.
		assert(dateAdded.after(oldDate));
		assert(dateAdded.before(new Date()));
	}
	
	public void testModifyDateAdded()
	{
		License l = null;
		try {
			l = new  License(GOOD_PRO_SN);
		} catch (Exception e) {
			fail("Unexpected IllegalSerialNumberException");
		}
		
		Date dateAdded = l.getDateAdded();
		Date now = new Date( System.currentTimeMillis() );
		
		// Changes only the returned Date; if it were the license's own field, the next
		// getDateAdded would equal now and the check below would fail.
		dateAdded.setTime(now.getTime());
		
		// test that internal date was not changed
		Date dateAdded2 = l.getDateAdded();
		assert(dateAdded2.before(now));
	}
	
	public void testEquals() {
		try {
			License l1 =  new  License(GOOD_PRO_SN);
			License l2 = new License(GOOD_PRO_SN);
			
			// Two distinct objects built from the same serial string must compare equal.
			assertTrue(l1.equals(l2));
			
		} catch (SerialNumberException e) {
			fail();
		}
	}
	
	public void testIsSameProduct() {
		try {
			License l1 =  new  License(GOOD_PRO_SN);
			License l2 = new License(GOOD_PRO_SN);
			
			assertTrue(l1.isSameProduct(l2));
			
		} catch (SerialNumberException e) {
			fail();
		}
	}
	
	public void testToString() {
		try {
			License l1 =  new  License(GOOD_PRO_SN);
			String s = l1.toString();

			// Requires only that the serial appears somewhere in the output, not any exact format.
			assertTrue(s.indexOf(GOOD_PRO_SN) != -1);
			
		} catch (SerialNumberException e) {
			fail();
		}		
	}

}
