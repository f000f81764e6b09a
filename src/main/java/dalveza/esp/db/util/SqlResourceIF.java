package dalveza.esp.db.util;

import dalveza.esp.exception.EspException;

import java.util.List;

/**
 * Interface for the object that provides 
 * the sql scripts from a resource jar 
 * file or other transport mechanism. 
 * 
 */
public interface SqlResourceIF {
    
    /**
     * Get the list of sql script names for the 
     * scripts that will create the schema for 
     * the given dialect. 
     * @param simpleDialectName
     */
    public List<String> getListOfCreateSQLScripts(String simpleDialectName) throws EspException;
    
    /**
     * Script names for the initial domain and data inserts of the given dialect.
     */
    public List<String> getListOfInsertSQLScripts(String simpleDialectName) throws EspException;
    
    /**
     * Script names that drop the schema of the given dialect.
     */
    public List<String> getListOfDeleteSQLScripts(String simpleDialectName) throws EspException;

    /**
     * Returns the whole text of the named script.
     */
    public StringBuffer loadSQLScriptFromResource(String scriptName) throws EspException;
        
}
