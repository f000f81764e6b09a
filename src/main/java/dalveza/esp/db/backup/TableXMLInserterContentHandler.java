/*
 * Restores rows parsed by TableXMLContentHandler into a table over JDBC. On the first row it
 * checks every header column against the table's real columns and prepares a single INSERT with
 * one placeholder per column. That statement is reused for each later row and closed by cleanup().
 * Values are bound by position: nulls as VARCHAR nulls, the font_smartset_query column as bytes
 * from Base64, from \x-prefixed hex or from raw text, and everything else as strings that the
 * driver converts.
 */
package dalveza.esp.db.backup;

import dalveza.esp.core.util.Base64;
import dalveza.esp.db.backup.DatastoreOperation.DatastoreOperation;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;

/**
 *	Class which reads database table XML files.
 */ 
public class TableXMLInserterContentHandler extends TableXMLContentHandler
{
    /**
     * Kept here as well because the parent's copy is private and is needed for the SQL text.
     */
    private String tableName;
    private Connection connection;
    private DBEngine dbEngine;
    /**
     * Stays null until the first row arrives, so the column names are known before the SQL is
     * built.
     */
    private PreparedStatement insertStatement = null;

	public TableXMLInserterContentHandler (String tableName, Connection connection,
                                           DatastoreOperation datastoreOperation, DBEngine dbEngine)
    {
        super (tableName, datastoreOperation);
		this.tableName = tableName;
		this.connection = connection;
        this.dbEngine = dbEngine;
	}

    
    @Override
    public void cleanup() throws DatastoreOperationFailedException {
        // Closes the statement only if a row was ever inserted; the field is not reset afterwards.
        if (insertStatement != null) {
            try {
                insertStatement.close();
            } catch (java.sql.SQLException e) {
                throw new DatastoreOperationFailedException ("Error closing cached prepared statement", e);                
            }
        }
    }




    /**
     * Turns each pair of hex digits into one character code, so "414243" becomes "ABC". A trailing
     * odd digit is dropped, because the loop stops before the last index, and a non-hex pair
     * throws NumberFormatException.
     */
    protected String convertHexToDecimal(String fieldValue){
          StringBuilder sb = new StringBuilder();
          String field = fieldValue;
          if ( fieldValue.startsWith("\\x")){
                  field=fieldValue.substring(2);
          }
          for (int j = 0; j < field.length() - 1; j += 2) {
              String output = field.substring(j, (j + 2));
              int decimal = Integer.parseInt(output, 16);
              sb.append((char)decimal);
          }
      return sb.toString();
  }

    @Override
	public void insertRow() throws DatastoreOperationFailedException
	{
        // Verify that sizes match
        if (this.columnNamesAndTypes.size() != this.rowData.size()) {
             throw new DatastoreOperationFailedException ("The number of fields (" + this.rowData.size() +
                                                          ") does not equal the number of columns (" +  this.columnNamesAndTypes.size() + ").");
        }
		
		// Initialize the prepared statement
		if (insertStatement == null) {
			verifyColumnNames();
			StringBuffer queryString = new StringBuffer();
			queryString.append ("INSERT INTO ");
			queryString.append (tableName);
			queryString.append (" (");
			for (int i=0; i < columnNamesAndTypes.size(); i++) {
				if (i != 0) queryString.append (',');
				// Header names arrive lowercased and pass through the engine's identifier
				// conversion; for id and name on table T the result is INSERT INTO T (id,name)
				// VALUES (?,?), after conversion.
				queryString.append (dbEngine.convertIdentifierName (columnNamesAndTypes.get(i)[0]));
			}
			queryString.append (")");
			queryString.append (" VALUES (");
			for (int i=0; i < columnNamesAndTypes.size(); i++) {
				if (i != 0) queryString.append (',');
				queryString.append ('?');
			}
			queryString.append (")");

			try {
				insertStatement = connection.prepareStatement (queryString.toString());
			}
			catch (java.sql.SQLException se) {
				throw new DatastoreOperationFailedException ("Exception preparing insert statement", se);
			}
		}
		
		// Index i in rowData matches header column i, and JDBC parameters are 1-based, hence i +
		// 1.
		for (int i=0; i < rowData.size(); i++) {
			try {				
				String fieldValue = rowData.get(i);
                if (null == fieldValue) {
                    // Nulls are bound as VARCHAR whatever the real column type is.
                    insertStatement.setNull (i + 1, java.sql.Types.VARCHAR);
                }
                else if (columnNamesAndTypes.get(i)[0].equalsIgnoreCase("font_smartset_query")) {

                    if ( columnNamesAndTypes.get(i)[1].equalsIgnoreCase("blob")){
                         // The blob flag comes from the value="blob" header attribute, and the row
                         // text is Base64.
                         byte[] blobArray = Base64.decode(fieldValue);
                         insertStatement.setBytes (i+1, blobArray);
                    }
                    else{
                        if ( fieldValue.startsWith("\\x")){
                              // The prefix is stripped here before conversion. ISO_8859_1 maps
                              // each character code from 0 to 255 back to one byte, so hex "0aff"
                              // becomes the bytes 0x0A and 0xFF.
                              String field = fieldValue.substring(2);
                              String hexToString =  convertHexToDecimal(field);
                              insertStatement.setBytes (i+1, hexToString.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                        }
                        else{
                            // Plain text is encoded with the platform default charset.
                            insertStatement.setBytes (i+1, fieldValue.getBytes());
                        }
                    }
                }
				else{
                    insertStatement.setString (i+1, fieldValue);
                }
			}
			catch (java.sql.SQLException se) {
				throw new DatastoreOperationFailedException ("Exception inserting value into prepared statement", se);
			}
		}

		try
		{
			// Runs once per row on the shared statement; committing is left to whoever owns the
			// connection.
			insertStatement.executeUpdate();
		}
		catch (java.sql.SQLException se) {
			throw new DatastoreOperationFailedException ("Exception inserting row into table \"" + tableName + "\"", se);
		}
	}

    // Make sure every column named in the XML exists in the target table
    private void verifyColumnNames() throws DatastoreOperationFailedException
    {
        // Table column names are lowercased so they can be compared with the lowercase header
        // names.
        HashSet<String> tableColumns = new HashSet<String>();
        try {
            String[][] existing = dbEngine.getColumnNamesAndTypes (connection.getMetaData(), tableName);
            for (String[] columnNameAndType : existing) {
                tableColumns.add (columnNameAndType[0].toLowerCase());
            }
        }
        catch (java.sql.SQLException se) {
            throw new DatastoreOperationFailedException ("Exception retrieving column names and types", se);
        }
        for (String[] columnNameAndType : columnNamesAndTypes) {
            if (!tableColumns.contains (columnNameAndType[0].toLowerCase())) {
                throw new DatastoreOperationFailedException ("Unable to locate column name \"" + columnNameAndType[0]
                                                             + "\" in table \"" + tableName + "\"");
            }
        }
    }

}
