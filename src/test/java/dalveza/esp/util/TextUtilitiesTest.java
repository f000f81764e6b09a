/*
 * Exercises TextUtilities under JUnit 3; the chomp test checks that runs of CR and LF at either
 * end are stripped as the two flags allow, while breaks between text are kept.
 */
package dalveza.esp.util;

import junit.framework.TestCase;

public class TextUtilitiesTest extends TestCase
{
	public void testReplaceCommonXmlEscapes()
	{
		
	}

	public void testEncodeCommonXmlEscapes()
	{
		
	}
	
	public void testIso8601ToLocalizedDateTimeString()
	{
		
	}
	
	public void testChompCRLFs()
	{
		final String preChomped = "foo";
		final String leadingNL = "\nfoo";
		final String trailingNL = "foo\n";
		final String leadingCR = "\rfoo";
		final String trailingCR = "foo\r";
		final String leadingCRLF = "\r\nfoo";
		final String trailingCRLF = "foo\r\n";
		final String multipleLeadingAndTrailing = "\n\n\r\r\nfoo\n\n\r\n";
		final String multipleLeadingStripped = "foo\n\n\r\n";
		final String multipleTrailingStripped = "\n\n\r\r\nfoo";
		final String unchompable = "foo\r\nfoo";

		assertTrue( TextUtilities.chompCRLFs("foo").equals("foo") );
		
		// Both scans stop at once on an 'f' or 'o', so the offsets equal 0 and the length, and the
		// input comes back unchanged.
		assertTrue( TextUtilities.chompCRLFs("foo\r\nfoo").equals("foo\r\nfoo") );

		assertTrue( TextUtilities.chompCRLFs("\nfoo").equals("foo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("foo\n").equals("foo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("\rfoo").equals("foo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("foo\r").equals("foo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("\r\nfoo").equals("foo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("foo\r\n").equals("foo") ); 
		
		// The left scan stops at index 5 and the right scan at index 7, then adds one, so
		// substring(5,8) yields foo.
		assertTrue( TextUtilities.chompCRLFs("\n\n\r\r\nfoo\n\n\r\n").equals("foo") ); 
		
		// With trailing chomping off, offsetEnd is set to the full length, so only the leading run
		// is removed.
		assertTrue( TextUtilities.chompCRLFs("\nfoo", true, false ).equals("foo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("foo\n", true, false ).equals("foo\n") ); 
		
		assertTrue( TextUtilities.chompCRLFs("\rfoo", true, false ).equals("foo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("foo\r", true, false ).equals("foo\r") ); 
		
		assertTrue( TextUtilities.chompCRLFs("\r\nfoo", true, false ).equals("foo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("foo\r\n", true, false ).equals("foo\r\n") ); 
	
		assertTrue( TextUtilities.chompCRLFs("\n\n\r\r\nfoo\n\n\r\n", true, false ).equals("foo\n\n\r\n") ); 
		
		// With leading chomping off, offsetStart stays 0, so only the trailing run is cut.
		assertTrue( TextUtilities.chompCRLFs("\nfoo", false, true ).equals("\nfoo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("foo\n", false, true ).equals("foo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("\rfoo", false, true ).equals("\rfoo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("foo\r", false, true ).equals("foo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("\r\nfoo", false, true ).equals("\r\nfoo") ); 
		
		assertTrue( TextUtilities.chompCRLFs("foo\r\n", false, true ).equals("foo") ); 
	
		// Here offsetStart is 0 and offsetEnd is 8, so substring(0,8) keeps all five leading break
		// characters.
		assertTrue( TextUtilities.chompCRLFs("\n\n\r\r\nfoo\n\n\r\n", false, true ).equals("\n\n\r\r\nfoo") ); 
		
	}
}
