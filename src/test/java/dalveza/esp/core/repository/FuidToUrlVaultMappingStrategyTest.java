/*
 * JUnit tests for FuidToUrlVaultMappingStrategy covering both constructors, UrlForFuid's rejection
 * of null and non-UUID input, a non-empty path for a random upper-case UUID, and FuidForUrl's
 * behaviour on null and on input with no separator.
 */
package dalveza.esp.core.repository;

import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.util.EspTestCase;

import java.util.UUID;

public class FuidToUrlVaultMappingStrategyTest extends EspTestCase {

    /*
   	 * Test method for 'dalveza.esp.core.repository.FuidToUrlVaultMappingStrategy.FuidToUrlVaultMappingStrategy()'
   	 */
    public void testDefaultConstructor() {

        FuidToUrlVaultMappingStrategy f2uvms
                = new FuidToUrlVaultMappingStrategy();
           assertNotNull(f2uvms);
    }
    
    /*
   	 * Test method for 'dalveza.esp.core.repository.FuidToUrlVaultMappingStrategy.FuidToUrlVaultMappingStrategy(int)'
   	 */
    public void testDepthConstructor () {
    	// Only checks that construction succeeds; depth 9 is never used to map a FUID.
    	FuidToUrlVaultMappingStrategy f2uvms
    			= new FuidToUrlVaultMappingStrategy(9);
    	assertNotNull(f2uvms);
    }

    /*
	 * Test method for 'dalveza.esp.core.repository.FuidToUrlVaultMappingStrategy.UrlForFuid(String)'
	 */
	public void testUrlForBadFuid() {

		FuidToUrlVaultMappingStrategy f2uvms
				= new FuidToUrlVaultMappingStrategy();
		   
		//test null
		boolean caughtExpectedException = false;
		try {   
			f2uvms.UrlForFuid(null);
		} catch (InvalidUuidException e) {
			caughtExpectedException = true;
		}
		assertTrue(caughtExpectedException);
		
		//test non-null but non-uuid String
		caughtExpectedException = false;
		try {   
			// "foo-id" fails UUID.isValidUUID, so UrlForFuid throws before any path is built.
			f2uvms.UrlForFuid("foo-id");
		} catch (InvalidUuidException e) {
			caughtExpectedException = true;
		}
		assertTrue(caughtExpectedException);
	}
	/*
	 * Test method for 'dalveza.esp.core.repository.FuidToUrlVaultMappingStrategy.UrlForFuid(String)'
	 */
	public void testUrlForGoodFuid() {
		FuidToUrlVaultMappingStrategy f2uvms
				= new FuidToUrlVaultMappingStrategy();
		   
		// java.util.UUID generates the value, while the strategy checks it with
		// dalveza.esp.util.UUID.
		String uuidString =	UUID.randomUUID().toString().toUpperCase();

		String url = null; 
		try
		{
			// With the default depth of 4, a FUID starting 840D maps to 8, 4, 0 and D, each
			// followed by the platform separator, then the full FUID; the test only checks that
			// the result is non-empty.
			url = f2uvms.UrlForFuid(uuidString);
		} catch(InvalidUuidException e){
			e.printStackTrace();
			fail();
		}
		assertNotNull(url);   
	    assertFalse((0 == url.length()));
	}
	
	/*
	 * Test method for 'dalveza.esp.core.repository.FuidToUrlVaultMappingStrategy.FuidForUrl(String)'
	 */
	public void testFuidForBadUrl() {
		FuidToUrlVaultMappingStrategy f2uvms = new FuidToUrlVaultMappingStrategy();
		 
		//null handling
		boolean caughtExpectedException = false;
		try {
			// FuidForUrl calls lastIndexOf on its argument with no null check, so null comes out
			// as a NullPointerException.
			f2uvms.FuidForUrl(null);
		} catch (NullPointerException npe) {
			caughtExpectedException = true;
		}	
		assertTrue(caughtExpectedException);
		
		// "foo" has no separator, so lastIndexOf gives -1, substring(0) returns "foo" unchanged,
		// and that string is not a valid UUID.
		String badFuid=f2uvms.FuidForUrl("foo");
		assertFalse(dalveza.esp.util.UUID.isValidUUID(badFuid));
	}
}
