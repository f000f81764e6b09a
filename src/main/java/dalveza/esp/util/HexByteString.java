package dalveza.esp.util;

/**
 * A class which can convert binary values (a byte[] array) to hex, and can convert
 * hex strings to binary byte[] arrays
 *
 */
public class HexByteString 
{
	/**
	 * One of these starts null. Each getter fills its side once from the other and caches it.
	 */
	String	hexString;
	byte[] 	byteArray;


	/**
	 * Construct a HexByteString instance using a hex string
	 * 
	 * @param hexString - the hex string
	 */
	public HexByteString(String hexString)
	{
		this.hexString = hexString;
	}


	/**
	 * Construct a HexByteString instance using a byte[]
	 * 
	 * @param byteArray - the byte[]
	 */
	public HexByteString(byte[] byteArray)
	{
		this.byteArray = byteArray;
	}


	/**
	 * get the hex string
	 * 
	 * @return the hex string
	 */
	public String getHexString()
	{
		// A hex string given to the constructor is returned unchanged, with no case normalization.
		if (hexString == null)
			makeHexString();

		return hexString;
	}	

	/**
	 * get the hex string broken into individual bytes (with the 2 chars for each byte prepended by the
	 * escape substring passed (generally something like "$" or "!" or something which
	 * a callback function, such as a javascript function, may want to use to break
	 * the substring into individual items.)
	 * 
	 * @param escapeSubstr - the delimiter substring to prepend to all byte substrings
	 * @return the exploded hex string
	 */
	public String getEscapedHexString(String escapeSubstr)
	{

		StringBuffer escapedString = new StringBuffer();

		String hexStr = getHexString();

		// Splits into two-character groups, each preceded by escapeSubstr: "0aff" with "$" gives
		// "$0a$ff". An odd trailing character forms its own group. A null or empty hex string
		// gives "".
		if (null != hexStr && hexStr.length() > 0) {		
			int offset = 0;
			while (offset < hexStr.length()) {
				int endOffset = offset + 2;
				if (endOffset > hexStr.length()) {
					endOffset = hexStr.length();
				}
				String byteStr = hexStr.substring(offset,endOffset);
				escapedString.append(escapeSubstr);
				escapedString.append(byteStr);
				offset += 2;
			}
		}
		return escapedString.toString();
	}	


	/**
	 * get the byte[]
	 * 
	 * @return the byte[]
	 */
	public byte[] getByteArray()
	{
		if (byteArray == null)
			makeByteArray();

		return byteArray;
	}


	/**
	 * convert this HexByteString to a hex string
	 * 
	 * @return the hex string
	 */
	public String toString()
	{
		return(getHexString());
	}


	/**
	 * create the hex string from the initialized byte[]
	 * 
	 */
	private void makeHexString() 
	{
		if (byteArray == null) {
			hexString = null;
		} else if (hexString == null) {
			StringBuffer buf = new StringBuffer();
			for (byte b: byteArray) {
				// Masking with 0xFF gives 0 to 255 instead of a negative value, and single digits
				// are zero-padded: byte 10 becomes "0a" and -1 becomes "ff".
				String s = Integer.toHexString(b & 0xFF);
				if (s.length() == 1)
					buf.append("0");
				buf.append(s);
			}
			hexString = buf.toString();
		}
	}


	/**
	 * create the byte[] from the initialized hex string
	 * 
	 */
	private void makeByteArray() 
	{
		if (hexString == null) {
			byteArray = null;
		} else if (byteArray == null) {
			if (hexString.length() < 2) {
				byteArray = new byte[0];
			} else {
				// An odd trailing character is ignored: "abc" gives one byte, 0xab. Non-hex
				// characters throw NumberFormatException.
				byte[] tempArray = new byte[hexString.length()/2];
				int offset = 0;
				int singleByteStringLength = 2;
				while ((offset + singleByteStringLength) <= hexString.length()) {
					String substr = hexString.substring(offset,(offset + singleByteStringLength));
					tempArray[(offset/2)] = (byte) (Integer.parseInt(substr,16) & 0xFF);
					offset += singleByteStringLength;
				}
				byteArray = tempArray; 
			}
		}
	}

}
