/*
 * Validates a table's XML rows without writing them. It reuses the parsing of
 * TableXMLContentHandler and replaces insertRow with a check that the row carries exactly as many
 * fields as the column list declares, throwing DatastoreOperationFailedException otherwise.
 */
package dalveza.esp.db.backup;

import dalveza.esp.db.backup.DatastoreOperation.DatastoreOperation;
import dalveza.esp.exception.DatastoreOperationFailedException;

public class TableXMLValidaterContentHandler extends TableXMLContentHandler
{
    //=========================================================================
    // Constructors
    //=========================================================================
    public TableXMLValidaterContentHandler(String tableName, DatastoreOperation parentDatastoreOperation)
    {
        super(tableName, parentDatastoreOperation);
    }

    //=========================================================================
    // Public Methods
    //=========================================================================
    @Override
    public void insertRow() throws DatastoreOperationFailedException
    {
        // compare actual number of column tags w/ number of column names/types
        if (columnNamesAndTypes.size() != rowData.size())
        {
            // For three declared columns and a two-field row the message reads: The number of
            // fields (2) does not equal the number of columns (3).
            throw new DatastoreOperationFailedException("The number of fields (" + rowData.size() + ") does not equal the number of columns (" + columnNamesAndTypes.size() + ").");
        }
    }    
}
