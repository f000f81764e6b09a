/*
 * Checks that the DBReader constructor rejects bad arguments with IllegalArgumentException. Each
 * test sets a flag only in that handler and asserts it afterwards. A
 * DatastoreOperationFailedException is caught and ignored, which leaves the flag false, so the
 * assertion fails.
 */
package dalveza.esp.db.backup;

import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.util.EspTestCase;

import java.io.StringReader;

public class DBReaderTest extends EspTestCase
{
    public void testNullTableNameConstructor()
    {
        // The content is never parsed, because the constructor throws first.
        StringReader stringReader = new StringReader("foo");
        boolean caughtExpectedException = false;
        try
        {
            // validateOnly is true, so a null connection provider is allowed and the null table
            // name is the only bad argument.
            new DBReader(null, stringReader, true, null, null);
        }
        catch (IllegalArgumentException argEx)
        {
            caughtExpectedException = true; // success
        }
        catch (DatastoreOperationFailedException dataEx)
        { /*ignore this exception*/
        }
        assertTrue(caughtExpectedException);
    }

    public void testNullReaderConstructor()
    {
        boolean caughtExpectedException = false;
        try
        {
            // Again in validate-only mode, so the null reader alone triggers the rejection.
            new DBReader("foo", null, true, null, null);
        }
        catch (IllegalArgumentException argEx)
        {
            caughtExpectedException = true; // success
        }
        catch (DatastoreOperationFailedException dataEx)
        { /*ignore this exception*/
        }
        assertTrue(caughtExpectedException);
    }

    public void testNullConnectionProviderConstructor()
    {
        StringReader stringReader = new StringReader("foo");
        boolean caughtExpectedException = false;
        try
        {
            // validateOnly is false with a null provider, which the constructor rejects before it
            // asks for a connection.
            new DBReader("foo", stringReader, false, null, null);
        }
        catch (IllegalArgumentException argEx)
        {
            caughtExpectedException = true; // success
        }
        catch (DatastoreOperationFailedException dataEx)
        { /*ignore this exception*/
        }

        assertTrue(caughtExpectedException);
    }
}
