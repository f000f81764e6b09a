/*
 * JUnit 3 tests that generate secure UUIDs repeatedly and check each passes UUID validation.
 */
package dalveza.esp.util;

import junit.framework.TestCase;

public class UUIDTest extends TestCase
{
	public void testMakeUUIDs()
	{
		// No tests yet
	}
	
	public void testMakeSecureUUIDs()
	{
		for(int i=0;i<1000;i++ )
		{
			UUID uuid = new UUID(true);
			assertTrue(UUID.isValidUUID(uuid.toString()));
		}
	}
}
