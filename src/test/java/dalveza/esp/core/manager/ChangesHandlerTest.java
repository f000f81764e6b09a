/*
 * Test case holding a static table of expected change types and a shared Entity fixture, which a
 * static block sets up once when the class loads.
 */
package dalveza.esp.core.manager;

import dalveza.esp.dto.Entity;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

public class ChangesHandlerTest extends EspTestCase
{

    static String[][] expected = { { "MOD ATTR", "ADD",
                    "ADD" } };

    static Entity entFixture = new Entity();

    static {
        entFixture.setEntityDef("foo");
        // A new UUID is generated at class load, so the fixture's GUID differs on each run.
        entFixture.setGUID((new UUID()).toString());
    }

    public ChangesHandlerTest()
    {}

    public void testObserveChangeForEntity() {
    }

}
