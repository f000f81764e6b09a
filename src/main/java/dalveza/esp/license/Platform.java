/*
 * Maps each license platform, including three timed demo kinds, to one character returned by
 * platformChar().
 */
package dalveza.esp.license;

enum Platform
{
	Unknown('\0'),
	Macintosh('M'),
	Windows('W'),
	Crossplatform('X'), 
	
	// Demo characters
	Demo30Day('A'),
	Demo60Day('B'),
	Demo90Day('C');

	private char platformChar;

	Platform(char c) {
		this.platformChar = c;
	}

	/**
	 * @return the platformChar
	 */
	public char platformChar() {
		return platformChar;
	}    
}
