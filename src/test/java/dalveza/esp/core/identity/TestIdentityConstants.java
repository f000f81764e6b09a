/*
 * Checks that constructing IdentityConstants succeeds and yields a non-null instance.
 */
package dalveza.esp.core.identity;

import dalveza.esp.util.EspTestCase;

public class TestIdentityConstants extends EspTestCase {

	public void testConstructor() {
		IdentityConstants constants = new IdentityConstants();
		assertNotNull(constants);
	}
}
