/*
 * Holds placeholder tests: setUp and testConstructor do nothing, and the others assert only true.
 */
package dalveza.esp.core.manager;

import dalveza.esp.util.EspTestCase;

public class PermissionsHandlerTest extends EspTestCase
	{

	public void testConstructor()
		{
		}

	public void setUp ()
		{
		}
	
	
	public void testBasicSettersAndGetters ()
		{
		assertTrue(true);
		}
	
	public void testIsPermset ()
		{
		assertTrue(true);
		}
	}
