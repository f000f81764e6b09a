package dalveza.esp.dao;

import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * This class is responsible for getting hold of the JNDI datasource, and for getting hold
 * of both flavors of JDBC templates used to access the database.
 *
 */
public class ConnectionUtils {
     
     private static JdbcTemplate utsTemplate;
     private static NamedParameterJdbcTemplate utsNamedParameterTemplate;
     
     private static DataSource dataSource;
     
     private static final Log LOG = LogFactory.getLog(ConnectionUtils.class);
     
     /**
      * Returns a JdbcTemplate. I did not make it a true singleton, but every call will return the same template.
      * @return
      */
     public static JdbcTemplate getUtsTemplate() {
          if (utsTemplate == null) {
               utsTemplate = setupUtsTemplate();
          }
          
          return utsTemplate;
          
     }
     
     
     private static JdbcTemplate setupUtsTemplate() {
          utsTemplate = new JdbcTemplate(getDataSource());
          return utsTemplate;
     }
     
     /**
      * Gets a NamedParameter template; every call will return the same template.
      * @return
      */
     public static NamedParameterJdbcTemplate getUtsNamedParameterTemplate() {
          if (utsNamedParameterTemplate == null) {
               utsNamedParameterTemplate = new NamedParameterJdbcTemplate(getDataSource());
          }
          
          return utsNamedParameterTemplate;
     }
     
     
     /**
      * This method will get a DataSource.
      * @return DataSource
      */
     public static DataSource getDataSource() {
          if (dataSource == null) {
               setupDataSource();
          }
          
          return dataSource;
     }
     
     /**
      * This method gets the current driver name from the Preferences.
      * If no driver name is set, or it is not a supported driver, an exception will be thrown.
      * @return String class Name
      * @throws EspException
      */
     public static String getCurrentDriver() throws EspException {
          
         PreferencesManager prefMgr = new PreferencesManager();
         String currentDriver = prefMgr.getDefaultPreference("db.driver.name");
         if (currentDriver==null || currentDriver.length()==0) throw new EspException("Cannot get current driver name from Preferences");
         if (!isValidDriver(currentDriver))
             throw new EspException("Invalid drivername in Preferences : "+currentDriver);
         return currentDriver;
     }

    /**
     * Validate a driver class name
     */
    private static boolean isValidDriver(String currentDriver) {
        return currentDriver.contains("PostgreSQL") 
            || currentDriver.contains("MySQL") 
            || currentDriver.contains("SQLServer");
    }

     /**
      * Returns the xref table name for the current database driver.
      * @return
      * @throws EspException
      */
     public static String getUserInGroupContextToWorkgroupTableName() throws EspException {
          String currentDriver = getCurrentDriver();
          
          String tableName = "";
          
          if (currentDriver.contains("PostgreSQL")) {
               tableName = "font__esp_user_in_group_context__esp_user_in_gro4812054b";
          } else if (currentDriver.contains("MySQL")) {
               tableName = "font__esp_user_in_group_context__esp_user_in_group_context_group";
          } else if (currentDriver.contains("SQLServer")) {
               tableName = "font__esp_user_in_group_context__esp_user_in_group_context_group";
          }
          
          return tableName;
     }
     
     public static String getUserinGroupRoleContextToWorkgroupTableName() throws EspException {
          String currentDriver = getCurrentDriver();
          
          String tableName = "";
          
          if (currentDriver.contains("PostgreSQL")) {
               tableName = "font__esp_user_in_group_role_context__esp_user_i0712d057";
          } else if (currentDriver.contains("MySQL")) {
               tableName = "font__esp_user_in_group_role_context__esp_user_in_group_00219be6";
          } else if (currentDriver.contains("SQLServer")) {
               tableName = "font__esp_user_in_group_role_context__esp_user_in_group_role_context_group";
          }      
          
          return tableName;
     }
     
     private static void setupDataSource() {
          InitialContext context;
          try {
               context = new InitialContext();
               dataSource = (DataSource)context.lookup("java:/jdbc/tx/EspDB");
          } catch (NamingException e) {
               LOG.error("Unable to acquire connection to datasource:  " + e);
          }
     }
     
}
