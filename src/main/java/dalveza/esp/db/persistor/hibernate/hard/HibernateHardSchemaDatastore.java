/*
 * Builds the ordered list of tables to back up and restore for the hard-schema store. Core tables
 * come first, then the per-domain tables reported by DomainHelper, then further core tables, and
 * finally one table for each valid event category and code pair. Each descriptor repeats the same
 * table name for both of its fields.
 */
package dalveza.esp.db.persistor.hibernate.hard;

import dalveza.esp.core.db.persistor.DatastoreIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.common.HibernateCrud;
import dalveza.esp.db.persistor.hibernate.common.HibernateDatastore;
import dalveza.esp.dto.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class HibernateHardSchemaDatastore extends HibernateDatastore
{
    /**
     * Core tables placed ahead of the hard-schema tables in the backup order.
     */
    private static final String[] DATABASE_TABLES_BEFORE = {
            "authIdentity",
            "domainDef",
            "entityDef",
            "relationDef",
            "attributeDef" };
    
    /**
     * Core tables placed after the hard-schema tables and before the event tables.
     */
    private static final String[] DATABASE_TABLES_AFTER = {
            "accessControl",
            "identServiceDesc",
            "identMapping",
            "identMappingEntry" };
    
    public HibernateHardSchemaDatastore (PersistorIF persistor)
    {
        super(persistor);
    }
    
    @Override
    public List<DatastoreIF.MungedTableDescriptor> getTableNamesForBackupAndRestore () throws
            PersistenceException
    {
        List<DatastoreIF.MungedTableDescriptor> returnList = new ArrayList<DatastoreIF.MungedTableDescriptor>();
        
        // Add core tables...
        addTableArrayToList(DATABASE_TABLES_BEFORE, returnList);
        
        // Add hard schema tables...
        addHardSchemaTablesToList(returnList);
        
        // Add more core tables...
        addTableArrayToList(DATABASE_TABLES_AFTER, returnList);
        
        // Add event tables...
        for (Integer category : Event.validCategoryCodeMap.keySet())
        {
            Set<Integer> codes = Event.validCategoryCodeMap.get(category);
            // A category mapped to null contributes no event tables rather than failing.
            if (null != codes)
            {
                for (Integer code : codes)
                {
                    // For example, a category holding three codes yields three tables, one per
                    // code, each named by HibernateCrud from the category and code.
                    String tableName = HibernateCrud.buildEventTableName(category, code);
                    returnList.add(new DatastoreIF.MungedTableDescriptor(tableName, tableName));
                }
            }
        }
        
        return returnList;
    }
    
    private void addTableArrayToList (String [] array, List<DatastoreIF.MungedTableDescriptor> list)
    {
        for (String databaseTable : array)
        {
            list.add(new DatastoreIF.MungedTableDescriptor(databaseTable, databaseTable));
        }
    }
    
    private void addHardSchemaTablesToList (List<DatastoreIF.MungedTableDescriptor> list) throws
            PersistenceException
    {
        // Any PersistenceException from DomainHelper propagates out of
        // getTableNamesForBackupAndRestore.
        List<DatastoreIF.MungedTableDescriptor> tableList = DomainHelper.getInstance().getAllTables();
        list.addAll(tableList);
    }
}
