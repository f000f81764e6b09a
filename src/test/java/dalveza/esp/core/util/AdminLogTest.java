/*
 * Smoke tests that call AdminLog event methods with fixed strings and pass as long as no exception
 * is thrown. Nothing checks the logged text. The first call builds AdminLog's singleton, so the
 * admin bundle must be on the test classpath.
 */
package dalveza.esp.core.util;

import junit.framework.TestCase;

public class AdminLogTest extends TestCase
{
    private static String FOO = "foo";
    private static String BAR = "bar";

    public void testLogServerStateChange()
    {
        AdminLog.logServerStateChange( FOO );
    }


    public void testLogAutostartStateChange()
    {
        AdminLog.logAutostartStateChange( FOO );
    }


    public void testLogPortChange()
    {
        AdminLog.logPortChange( FOO );
    }


    public void testLogUserLoggedOn()
    {
        AdminLog.logUserLoggedOn( FOO, BAR );
    }


    public void testLogUserLoggedOff()
    {
        AdminLog.logUserLoggedOff( FOO );
    }


    public void testLogUserAdded()
    {
        AdminLog.logUserAdded( FOO );
    }


    public void testLogUserDeleted()
    {
        AdminLog.logUserDeleted( FOO );
    }


    public void testLogGroupAdded()
    {
        AdminLog.logGroupAdded( FOO );
    }


    public void testLogGroupDeleted()
    {
        AdminLog.logGroupDeleted( FOO );
    }
}
