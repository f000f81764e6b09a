/*
 * JUnit 3 tests of PathUtilities covering null input, slash-to-backslash conversion and creation
 * of an instance.
 */
package dalveza.esp.util;

import junit.framework.TestCase;

/**
 * Tests for the dalveza.esp.util.PathUtilities class
 *
 */
public class PathUtilitiesTest extends TestCase {

	
///////////////////////////////////////////////////////////////////////////////
// tests for makeWindowsFriendly(String)
///////////////////////////////////////////////////////////////////////////////	
	public void testMakeWindowsFriendlyNull() {
		String result = PathUtilities.makeWindowsFriendly(null);
		assertEquals(result,null);
	}	
	
	public void testMakeWindowsFriendlySimple() {
		// The Java literal "\\" is one backslash character, so a lone "/" becomes a lone
		// backslash.
		String result = PathUtilities.makeWindowsFriendly("/");
		assertEquals(result,"\\");
	}	
	
	public void testMakeWindowsFriendlyComplex() {
		// Every slash is replaced, while spaces and other characters stay unchanged.
		String result = PathUtilities.makeWindowsFriendly("/Applications/Dalveza/Universal Type Server/data/NEWvault");
		assertEquals(result,"\\Applications\\Dalveza\\Universal Type Server\\data\\NEWvault");
	}

///////////////////////////////////////////////////////////////////////////////
// tests for makeFriendlyForMyPlatform(String)
///////////////////////////////////////////////////////////////////////////////	
	public void testMakeFriendlyForMyPlatformNull() {
		// The null check runs before the separator test, so this result is null on any platform.
		String result = PathUtilities.makeFriendlyForMyPlatform(null);
		assertEquals(result,null);
	}

///////////////////////////////////////////////////////////////////////////////
// tests for constructor
///////////////////////////////////////////////////////////////////////////////		
	public void testConstructPathUtilities() {
		// PathUtilities declares no constructor, so Java supplies a public default one, which this
		// test calls.
		PathUtilities pu = new PathUtilities();
		assertNotNull(pu);
	}
}
