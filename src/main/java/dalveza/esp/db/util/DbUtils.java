package dalveza.esp.db.util;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.db.engine.DBEngineFactory;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.util.UUID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection of utility methods for running 
 * sql scripts from files, streams or packaged 
 * resources. 
 * 
 */
public class DbUtils {
    
    /**
     * Each occurrence is replaced by its own fresh UUID, so two occurrences never share a value.
     */
    private static final String GENERATE_GUID_FLAG = "${generate_guid}";
    
    /**
     * Only the opening is matched. The marker runs to the next '}', and the text up to it is the
     * key for reuse.
     */
    private static final String PLACEHOLDER_GUID_START = "${placeholder_guid:";
    
    /**
     * Held as an int so that indexOf(int) searches for the character.
     */
    private static final int OPEN_SQUARE_BRACKET = '[';
    
    private static final int CLOSE_SQUARE_BRACKET = ']';
    
    /**
     * Get the provider of packaged sql scripts. 
     * @return The sql script handler interface object. 
     * @throws EspException Wrapping any exception that 
     *         may have been thrown. 
     */
    public static SqlResourceIF getSqlResourceIF() throws EspException {
        SqlResourceIF impl = null; 
        try {
            // Any lookup failure, including a failed cast, surfaces as an EspException.
            impl = (SqlResourceIF)ProductImplLookup.getInstance(
                    ProductImplLookup.ImplObjectID.SQL_RESOURCE_PROVIDER);
        } catch (Exception e) {
            throw new EspException(e);
        }
        return impl; 
    }
    
    /**
     * Load the sql script from the jar that is on
     * the class path of this class.  
     * @param scriptName
     * @return a buffer containing the loaded script (or part 
     *         of it).  Will contain whatever content was able 
     *         to be read, irrespective of error conditions. 
     */
    public static StringBuffer loadSQLScriptFromResource(String scriptName) {
        CoreServiceLog.debug("Preparing to excute: " + scriptName);
        StringBuffer sb = new StringBuffer();
        InputStream is = null;
        try {
            is = DbUtils.class.getResourceAsStream(scriptName);
            sb = loadSQLScript(is);
        } finally {
            if (null != is) {
                // Close failures are ignored, and the content already read is still returned.
                try {
                    is.close();
                } catch (IOException ioe) {} 
            }
        }
        return sb;
    }
    
    /** 
     * Load a sql script from disk into a single 
     * buffer. 
     * @param filePath Script file disk path. 
     * @return a buffer containing the loaded script (or part 
     *         of it).  Will contain whatever content was able 
     *         to be read, irrespective of error conditions. 
     */
    public static StringBuffer loadSQLScriptFromFile(String filePath) {
        File f = new File(filePath);
        return loadSQLScriptFromFile(f);
    }
    
    /** 
     * Load a sql script from disk into a single 
     * buffer. 
     * @param file File containg the script. 
     * @return a buffer containing the loaded script (or part 
     *         of it).  Will contain whatever content was able 
     *         to be read, irrespective of error conditions. 
     */
    public static StringBuffer loadSQLScriptFromFile(File file) {
        CoreServiceLog.debug("Preparing to excute: " + file.getPath());
        StringBuffer sb = new StringBuffer();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            sb = loadSQLScript(fis);
        } catch (FileNotFoundException fnf) {
            // A missing file is only logged, so the caller gets an empty buffer, the same as for
            // an empty file.
            CoreServiceLog.error("The file '" + file.getPath() + 
                    "' for loading the sql script was not found.");
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException ioe) {} 
            }
        }
        return sb; 
    }
    
    /** 
     * Load a sql script from an input stream into a single 
     * buffer. 
     * @param is Inputstream containing the script.
     * @return a buffer containing the loaded script (or part 
     *         of it).  Will contain whatever content was able 
     *         to be read, irrespective of error conditions. 
     */
    public static StringBuffer loadSQLScript(InputStream is) {
        StringBuffer src  = new StringBuffer();
        InputStreamReader is_reader = null;
        try {
            // Script bytes are always decoded as UTF-8, whatever the platform default is.
            is_reader = new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(null != is_reader){
            int bite =  0;
            do {
                try {
                    bite =  is_reader.read();
                } catch (IOException ioe) {
                    // A read failure ends the load with an unchecked exception, and nothing read
                    // so far is returned.
                    throw new RuntimeException(ioe);
                }
                // read() returns -1 only at the end of the stream, so every non-negative value is
                // one decoded char.
                if(bite >=0) src.append((char)bite);
            } while (bite != -1);
        } else {
            CoreServiceLog.error("The inputstream for loading the sql script was null.");
        }
        return src;
    }
    
    /**
     * Run the sql script contained in the supplied 
     * string buffer. 
     * @param sqlScript String buffer holding the 
     *        entire script (with multiple sql statements, each 
     *        terminated by a ';'). 
     * @param commit Flag indicating if the sql statements should 
     *               be committed with the specified connection. 
     * @param ignoreExceptions Flag indicating if exceptions during 
     *               execution should be ignored or if it should 
     *               be logged and thrown. 
     * @throws SQLException Any exception that was thrown but not ignored. 
     */
    public static void runSQLScript(DBEngine dbEngine,
            Connection conn, 
            StringBuffer sqlScript, 
            boolean commit, 
            boolean ignoreExceptions) throws SQLException, EspException {
        
        // loop over all sql statements in file
        String sqlStatementString;
        Statement sqlStatement;
        // Guid markers are replaced across the whole script before it is split, so one placeholder
        // gets the same guid in every statement of this script.
        replacePlaceholderGuids(sqlScript);
        // Every ';' ends a statement, even one inside a string literal or a comment, and text
        // after the last ';' is never run. For example, "a;b;c" runs only "a" and "b".
        Pattern sqlPattern = Pattern.compile("[^;]*;");
        Matcher sqlMatcher = sqlPattern.matcher(sqlScript);
        while (sqlMatcher.find()) {
            // get sql statement string (enforce termination with semicolon)
            sqlStatementString = sqlMatcher.group();
            // Drop the terminating ';'. Leading whitespace and newlines between statements stay in
            // the text.
            sqlStatementString = sqlStatementString.substring(0, sqlStatementString.length() - 1);
            
            // Identifiers are converted only when an engine is given. With a null dbEngine, the
            // brackets reach the database as written.
            if (null != dbEngine)
            {
                // Substitute identifier name,
                // enclosed in square brackets,
                // as per the dialect.
                sqlStatementString = mungeIdentifierNames(dbEngine, sqlStatementString);
            }
            
            
            // create sql statement construct
            sqlStatement = conn.createStatement();
            if (sqlStatement != null) {
                try {
                    // execute the sql statement
                    CoreServiceLog.debug("Attempting to execute the following SQL:");
                    CoreServiceLog.debug(sqlStatementString);
                    sqlStatement.executeUpdate(sqlStatementString);
                } catch (SQLException e) {
                    CoreServiceLog.error("SQL statement execution failed.");
                    CoreServiceLog.error("exception message: " + e.getMessage());
                    // With ignoreExceptions set, a failing statement is logged and skipped, and
                    // the later statements still run.
                    if (!ignoreExceptions) {
                        throw e;
                    }
                } finally {
                    // Each statement is closed whether or not it failed.
                    sqlStatement.close();
                }
            }
        }
        // One commit after all statements. With ignoreExceptions set, this also commits the
        // statements that succeeded. Without commit, the caller owns the transaction.
        if (commit) {
            try {
                conn.commit();
            } catch (SQLException e) {
                throw e;
            }
        }
    }
    
    /**
     * Replaces each "[name]" with dbEngine.convertIdentifierName("name") and keeps the other text.
     * "select [id] from [t]" becomes "select ", the converted "id", " from ", the converted "t". A
     * '[' with no later ']' throws EspException. A lone ']' is kept, and "[]" passes an empty
     * name.
     */
    public static String mungeIdentifierNames(DBEngine dbEngine, 
            String sql) throws EspException
    {
        int openIndex = sql.indexOf(OPEN_SQUARE_BRACKET);
        if (-1 == openIndex)
        {
            return sql;
        }
        int currentIndex = 0;
        StringBuffer sqlBuffer = new StringBuffer();
        while (openIndex != -1)
        {
            // Searching from openIndex means a nested '[' becomes part of the name, so "[a[b]]"
            // yields the name "a[b" followed by a stray ']'.
            int closeIndex = sql.indexOf(CLOSE_SQUARE_BRACKET, openIndex);
            if (-1 == closeIndex)
            {
                throw new EspException("Unbalanced square brackets in sql statement: " + sql);
            }
            String identifier = sql.substring(openIndex + 1, closeIndex);
            identifier = dbEngine.convertIdentifierName(identifier);
            sqlBuffer.append(sql.substring(currentIndex, openIndex));
            sqlBuffer.append(identifier);
            // Skip past the ']' so the next search starts after this identifier.
            currentIndex = closeIndex + 1;
            openIndex = sql.indexOf(OPEN_SQUARE_BRACKET, currentIndex);
        }
        // Copy the text after the last identifier.
        sqlBuffer.append(sql.substring(currentIndex));
        return sqlBuffer.toString();
    }
    
    /**
     * Run the sql scripts that create the schema. 
     * The scripts will be run in identical fashion, 
     * as they will from a stand-alone sql client, where 
     * each statement is terminated by a ';'. 
     * @param commit Flag indicating if the sql statements should 
     *               be committed with the specified connection.  
     */
    public static void runSchemaCreateScripts(DBEngine dbEngine, 
            Connection conn,
            boolean commit) throws SQLException, EspException {
        
        // Get sql resources provider
        SqlResourceIF sqlResources = getSqlResourceIF();
        if (sqlResources == null) {
            throw new EspException("SEVERE DATA ERROR: sqlResources " +
                    "interface instance is null");
        }
        // get the dialect specific table creation scripts
        String dialect = getSimpleDialectName();
        // Scripts run in list order, each in its own runSQLScript call. Any failure stops the
        // loop, so later scripts do not run. With commit set, each script commits after its own
        // statements.
        List<String> sqlScriptList = sqlResources.getListOfCreateSQLScripts(dialect);
        StringBuffer script = null;
        for (String scriptName : sqlScriptList) {
            script = sqlResources.loadSQLScriptFromResource(scriptName);
            runSQLScript(dbEngine, conn, script, commit, false); 
        }
        return;
    }
    
    public static void runSchemaDeleteScripts(DBEngine dbEngine, 
            Connection conn, boolean commit,
            boolean ignoreDeleteExceptions) throws SQLException, EspException {
        
        // Get sql resources provider
        SqlResourceIF sqlResources = getSqlResourceIF();
        if (sqlResources == null) {
            throw new EspException("SEVERE DATA ERROR: sqlResources " +
                    "interface instance is null");
        }
        // get the dialect specific table deletion scripts
        String dialect = getSimpleDialectName();
        List<String> sqlScriptList = sqlResources.getListOfDeleteSQLScripts(dialect);
        StringBuffer script = null;
        for (String scriptName : sqlScriptList) {
            script = sqlResources.loadSQLScriptFromResource(scriptName);
            runSQLScript(dbEngine, conn, script, commit, ignoreDeleteExceptions); 
        }
        return;
    }
    
    /**
     * Run the sql scripts that do the initial insert of the 
     * domains and data. 
     * The scripts will be run in identical fashion, 
     * as they will from a stand-alone sql client, where 
     * each statement is terminated by a ';'. 
     * @param commit Flag indicating if the sql statements should 
     *               be committed with the specified connection.  
     */
    public static void runDomainAndDataInsertScripts(DBEngine dbEngine,
            Connection conn,
            boolean commit) throws SQLException, EspException {
        
        SqlResourceIF sqlResources = getSqlResourceIF();
        
        // get the domain insert sql scripts. 
        String dialect = getSimpleDialectName();
        List<String> sqlScriptList = sqlResources.getListOfInsertSQLScripts(dialect);
        StringBuffer script = null;
        for (String scriptName : sqlScriptList) {
            script = sqlResources.loadSQLScriptFromResource(scriptName);
            runSQLScript(dbEngine, conn, script, commit, false); 
        }
        
        return;
    }
    
    /**
     * Rewrites the script in place. Each ${generate_guid} gets its own fresh UUID. Each
     * ${placeholder_guid:name} gets a UUID shared by identical names, but only within this call,
     * since the map is local. Two "${placeholder_guid:a}" and one "${placeholder_guid:b}" yield
     * two equal guids and one different guid.
     */
    public static void replacePlaceholderGuids(StringBuffer script)
    {
        int generateLoc = 0;
        generateLoc = script.indexOf(GENERATE_GUID_FLAG, generateLoc);
        while (generateLoc >= 0)
        {
            script.replace(generateLoc, generateLoc + GENERATE_GUID_FLAG.length(), 
                new UUID().toString());
            // The search resumes where the flag was, since the replacement shifts the later text.
            generateLoc = script.indexOf(GENERATE_GUID_FLAG, generateLoc);
        }

        // identical placeholders map to the same generated guid
        Map<String, String> placeholderMap = new HashMap<String, String>();
        int placeholderStart = 0;
        int placeholderEnd = 0;
        placeholderStart = script.indexOf(PLACEHOLDER_GUID_START, placeholderStart);
        while (placeholderStart >= 0)
        {
            // The first '}' after the start ends the marker, so a name cannot contain '}'.
            placeholderEnd = script.indexOf("}", placeholderStart);
            // indexOf returns -1 when no '}' follows, which is below the start.
            if (placeholderEnd <= placeholderStart)
            {
                throw new IllegalArgumentException("Unterminated placeholder-guid marker in sql script, offset " + Integer.toString(placeholderStart));
            }

            // The key excludes the closing '}', for example "${placeholder_guid:a".
            String placeholderGuid = script.substring(placeholderStart, placeholderEnd);
            String newGuid = placeholderMap.get(placeholderGuid);
            if (newGuid == null)
            {
                newGuid = new UUID().toString();
                placeholderMap.put(placeholderGuid, newGuid);
            }
            // Replacing through placeholderEnd + 1 also removes the '}'.
            script.replace(placeholderStart, placeholderEnd + 1, 
                newGuid);
            placeholderStart = script.indexOf(PLACEHOLDER_GUID_START, placeholderStart);
        }
    }
    
    /**
     * Drops and recreates the schema, optionally reloading domains and data while keeping the
     * server UUID. In non-standalone mode the whole run holds the critical-operation lock and
     * clears caches afterwards. In standalone mode, failures reading the UUID or running delete
     * scripts are ignored.
     */
    public static void deleteAndRecreateSchema(Connection conn, 
            boolean commit,
            boolean insertDomainsAndData,
            boolean standalone) throws SQLException, EspException
    {
        DBEngine dbEngine = DBEngineFactory.getInstance(conn);
        
        if (!standalone)
        {
            // Locked before the try, so if lock() throws, unlock() is not called.
            CriticalOperationSemaphore.getInstance().lock();
        }
        
        try
        {
            try
            {
                String serverUUID = null;
                if (insertDomainsAndData)
                {
                    try
                    {
                        // Read the UUID before the delete scripts run, so it can be written back
                        // after the insert scripts.
                        serverUUID = getServerUUID(dbEngine, conn);
                    }
                    catch (SQLException e)
                    {
                        // In standalone mode a failed read only means no UUID is restored.
                        if (!standalone)
                        {
                            throw e;
                        }
                    }
                }
                // Passing standalone as ignoreDeleteExceptions lets a standalone run continue when
                // delete statements fail.
                runSchemaDeleteScripts(dbEngine, conn, commit, standalone);
                runSchemaCreateScripts(dbEngine, conn, commit);
                if (insertDomainsAndData)
                {
                    runDomainAndDataInsertScripts(dbEngine, conn, commit);
                    // Restored only after the insert scripts. They must create a row in
                    // esp_core__esp_server_id, or setServerUUID throws because zero rows were
                    // updated.
                    if (null != serverUUID)
                    {
                        setServerUUID(dbEngine, conn, serverUUID, commit);
                    }
                }
            }
            finally
            {
                // Caches are cleared even when a script failed, and while the lock is still held.
                if (!standalone)
                {
                    //Invalidate all CacheManagers. After restoring clients' cache managers must send request for getting up to date data.
                    CacheManagerFactory.getInstance().invalidateAll();
                    /*  
                        Invalidate all changes manager. After restoring changes managers cannot get info 
                        from undeleted tables. Clients must send file request full after restoring to 
                        resync their cache data
                    */
                    ChangesManager.getInstance().invalidate();
                    // After restoring there is no need to hold 2nd level cache info. 
                    clearSecondLevelCache();
                }
            }
        }
        finally
        {
            if (!standalone)
            {
                // it's important that we unlock this in all possible cases, even exception ones 
                CriticalOperationSemaphore.getInstance().unlock();
            }
        }
    }
    
    /**
     * Returns the guid of the first row, or null if the table is empty, the column is null, or the
     * value fails UUID.isValidUUID.
     */
    private static String getServerUUID(DBEngine dbEngine, Connection conn) throws SQLException
    {
        String serverUUID = null;
        String sqlStatementString; 
        Statement stmt; 
        ResultSet rs; 
        
        stmt = conn.createStatement();
        try
        {
            sqlStatementString = "select guid from esp_core__esp_server_id";
            CoreServiceLog.debug("Attempting to execute the following SQL:");
            CoreServiceLog.debug(sqlStatementString);
            rs = stmt.executeQuery(sqlStatementString);
            try
            {
                if (rs.next())
                {
                    serverUUID = rs.getString(1);
                    if ((serverUUID != null) && !UUID.isValidUUID(serverUUID))
                    {
                        CoreServiceLog.debug("Invalid UUID:" + serverUUID);
                        serverUUID = null;
                    }
                }
            }
            finally
            {
                rs.close();
            }
        }
        catch (SQLException e)
        {
            CoreServiceLog.error("SQL statement execution failed.");
            CoreServiceLog.error("exception message: " + e.getMessage());
            // Logged and rethrown. The caller decides whether to ignore it.
            throw e;
        } 
        finally
        {
            stmt.close();
        }
        return serverUUID;
    }
    
    private static void setServerUUID(DBEngine dbEngine, 
            Connection conn, String serverUUID, boolean commit) throws SQLException
    {
        // There is no where clause, so every row of the table gets the guid.
        String sqlStatementString = "update esp_core__esp_server_id set guid=?"; 
        PreparedStatement sqlPreparedStatement = conn.prepareStatement(sqlStatementString);
        try
        {
            CoreServiceLog.debug("Attempting to execute the following SQL:");
            CoreServiceLog.debug(sqlStatementString);
            sqlPreparedStatement.setString(1, serverUUID);
            // Zero updated rows means no server row exists, which is treated as an error.
            if (sqlPreparedStatement.executeUpdate() == 0)
            {
                throw new SQLException("Zero rows updated when attempting to set server UUID.");
            }
        }
        catch (SQLException e)
        {
            CoreServiceLog.error("SQL statement execution failed.");
            CoreServiceLog.error("exception message: " + e.getMessage());
            throw e;
        } 
        finally
        {
            sqlPreparedStatement.close();
        }
        // Committed only after the update succeeded; otherwise the caller's transaction holds it.
        if (commit)
        {
            conn.commit();
        }
    }
    
    public static void clearSecondLevelCache() throws PersistenceException {
        PersistorFactory.getPersistor().getSessionIF().clearSecondLevelCache();
    }
    
    /**
     * Get the simple name of this database dialect.  It 
     * is the part of the expanded dialect name right 
     * after the last dot.  The expanded name is something 
     * like 'esp.database.driver.PostgreSQL'.  
     * So what we want is the part after the last dot, so 
     * in the example: 'PostgreSQL'. 
     * @return the simple name, or the whole driver name if it 
     *         contains no dot. 
     */
    public static String getSimpleDialectName() {
        String simpleName = null;
        // When the preference is unset, the PostgreSQL driver name is used.
        String dbDriverName = new PreferencesManager().getDefaultPreference("db.driver.name");
        if (null == dbDriverName)
        {
            dbDriverName = "esp.database.driver.PostgreSQL";
        }
        int offset = dbDriverName.lastIndexOf('.');
        if (-1 == offset) {
            simpleName = dbDriverName;
        } else {
            simpleName = dbDriverName.substring(offset + 1);
        }
        return simpleName;        
    }
}
