package dalveza.esp.db;

import dalveza.esp.util.EspTestCase;

/**
 * JUnit Test Case for ConnectionStringFormat.java.
 */
public class ConnectionStringFormatTest extends EspTestCase {
    
    /**
     * Specific driver class names. isKnownDriver accepts them only as keys of
     * connection.properties, since the built-in map is keyed by generic names.
     */
    public String[] driverNames = {"org.postgresql.Driver", "com.mysql.jdbc.Driver", "net.sourceforge.jtds.jdbc.Driver"};
    
    
    /**
     * Test the getConnectionStringForDriver method with illegal driver name.
     *
     */
    public void testGetConnectionStringForDriverUnknownName(){
        
        try{
              // The name is unknown to both lookups, so the exception comes before any token is
              // replaced.
              ConnectionStringFormat.getConnectionStringForDriver("unknown.driver.name", "host", null, null,null,null);
              
        } catch ( IllegalArgumentException e){
            //If Exception caught, that means, we test Passed.
            return;
        }
        
        fail("Did not get expected exception"); 
    }
    

    /**
     * Test the isKnownDriver method.
     *
     */
    public void testIsKnownDriver(){
        
        for (String driverName : driverNames){
            assertEquals(ConnectionStringFormat.isKnownDriver(driverName),true);
        }
        
        assertEquals(ConnectionStringFormat.isKnownDriver("unknown driver name"),false);        
    }
    
        
}
