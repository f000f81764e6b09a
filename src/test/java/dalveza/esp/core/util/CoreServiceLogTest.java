/*
 * Checks only that CoreServiceLog returns a non-null shared logger.
 */
package dalveza.esp.core.util;

import junit.framework.TestCase;

public class CoreServiceLogTest extends TestCase
{
    public void testLogAccessor() 
    {
        assertNotNull( CoreServiceLog.getLog() );
    }
}
