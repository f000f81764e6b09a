/*
 * Unit tests for the hex conversion helper of TableXMLInserterContentHandler, built with a table
 * name and null for its other three arguments.
 */
package dalveza.esp.db.backup;

import junit.framework.TestCase;

public class TableXMLInserterContentHandlerTest extends TestCase {
	public void testValidHexEncodedString() {
		String toEncode="3c637573746f6d2d66696e642063726974657269613d22416e79223e20093c71756572792d7465726d207461726765743d22706f73747363726970742d6e616d6522206f70657261746f723d22436f6e7461696e73222076616c75653d22416c6c6567726f22202f3e3c2f637573746f6d2d66696e643e";
		TableXMLInserterContentHandler tableXMLContentHandler = new TableXMLInserterContentHandler("tableName",null,null,null);
		// Only a non-null result is checked for a long hex-digit input, not its content.
		String hexToString = tableXMLContentHandler.convertHexToDecimal(toEncode);
		assertNotNull(hexToString);
	}
	
	public void testinvalidString() {
		String invalidString = "Some String expected to fail";
		boolean numberFormatException = false;
		
		TableXMLInserterContentHandler tableXMLContentHandler = new TableXMLInserterContentHandler("tableName",null,null,null);
		try {
			// Text with non-hex characters must raise NumberFormatException; any other outcome
			// leaves the flag false and fails the test.
			tableXMLContentHandler.convertHexToDecimal(invalidString);
		}catch(NumberFormatException e) {
			numberFormatException=true;
		}
		assertTrue(numberFormatException);
	}
	
}
