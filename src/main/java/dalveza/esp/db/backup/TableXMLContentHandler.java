/*
 * Parses the XML layout that DBWriter produces and hands each row to a subclass. SAX callbacks
 * track whether parsing is inside the column-list or the row-list. Header columns accumulate as
 * lowercase names with a type of "blob" or "", and each row's column texts accumulate in rowData,
 * with null for value="null". When a row ends, its first field is taken as the id: a row whose id
 * was already seen is logged and skipped, and otherwise insertRow() runs and reads the protected
 * lists. Cancellation is polled at every element boundary and surfaces as a SAXException.
 */
package dalveza.esp.db.backup;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.backup.DatastoreOperation.DatastoreOperation;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.util.ArrayList;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 *	Class which reads database table XML files.
 */ 
public abstract class TableXMLContentHandler extends DefaultHandler implements org.xml.sax.ContentHandler
{
    private String tableName;
    private DatastoreOperation datastoreOperation;

    // Parsing state
    private enum ParsingState { none, columnList, rowList };
    /**
     * Starts as none; column, row and text events that arrive outside a list are ignored.
     */
    private ParsingState parsingState = ParsingState.none;


    // Model for storing incoming data
    private StringBuffer columnName = new StringBuffer();
    private StringBuffer columnData = new StringBuffer();
    private String columnValueAttr = null;
    /**
     * Collects every id seen across the whole document, not just within one row-list.
     */
    private HashSet<Long> idSet = new HashSet<Long>();
    
    // Data for insertion statements
    protected ArrayList<String[]> columnNamesAndTypes = new ArrayList<String[]>();
    protected ArrayList<String> rowData = new ArrayList<String>();

	public TableXMLContentHandler (String tableName, DatastoreOperation datastoreOperation)
    {
		this.tableName = tableName;
        this.datastoreOperation = datastoreOperation;
	}

    
    /**
     * Hook for subclasses to release resources after parsing; it does nothing here.
     */
    public void cleanup() throws DatastoreOperationFailedException {
    }
    
    
    @Override
	public void startElement (String namespace, String localname, String type, Attributes attributes)
                             throws org.xml.sax.SAXException
    {
        checkIfCancelled();
        if (type.equals("column-list")) {
            parsingState = ParsingState.columnList;
        }
        else if (type.equals("row-list")) {
            parsingState = ParsingState.rowList;
        }
        else if (type.equals("column"))
        {
            switch (parsingState)
            {
                // Each buffer and the value attribute are reset at the start of every column, so
                // whitespace added by indentation between elements is discarded.
                case columnList: columnName = new StringBuffer(); 
                                 columnValueAttr = null;
                                 if (null != attributes) {
                                     columnValueAttr = attributes.getValue ("value");
                                 }
                                 break;
                case rowList:    columnData = new StringBuffer(); 
                                 columnValueAttr = null;
                                 if (null != attributes) {
                                     columnValueAttr = attributes.getValue ("value");
                                 }
                                 break;
            }
        } else if (type.equals("row")) {
            if (parsingState == ParsingState.rowList) {
                rowData = new ArrayList<String>();
            }
        }
    }
    
    
    @Override
	public void endElement (String namespace, String localname, String type)
                           throws org.xml.sax.SAXException
    {
        checkIfCancelled();
        if (type.equals("column-list")) {
            parsingState = ParsingState.none;
        }
        else if (type.equals("row-list")) {
            parsingState = ParsingState.none;
        }
        else if (type.equals ("column"))
        {
            switch (parsingState)
            {
                // Names are lowercased, so "Font_Name" is stored as "font_name"; the type is
                // "blob" only for the value="blob" marker and "" otherwise.
                case columnList: if ((null != columnValueAttr) && columnValueAttr.equalsIgnoreCase("blob")) {
                                     columnNamesAndTypes.add (new String[]{columnName.toString().toLowerCase(), "blob"});
                                 }
                                 else {
                                     columnNamesAndTypes.add (new String[]{columnName.toString().toLowerCase(), ""});
                                 }
                                 break;
                // Only value="null" becomes Java null. Any other attribute, such as blob, keeps
                // the text as it is, including Base64, and an element with no text and no
                // attribute yields "".
                case rowList: if ((null != columnValueAttr) && columnValueAttr.equalsIgnoreCase("null")) {
                                  rowData.add (null);
                              }
                              else {
                                  rowData.add (columnData.toString());
                              }
                              break;
            }
        } else if (type.equals("row")) {
            if (parsingState == ParsingState.rowList) {
                try {
                    // endElement may throw only SAXException, so insert failures are wrapped in
                    // one to travel out through the parser.
                    insertRowEx();
                } catch (DatastoreOperationFailedException dofe) {
                    throw new org.xml.sax.SAXException(dofe);
                }
            }
        }
    }

    
    public void characters (char[] ch, int start, int len)
    {
        String text = new String (ch, start, len);
        if (text.length() > 0)
        {
            switch (parsingState) 
            {
                case columnList: columnName.append (text); break;
                case rowList:    columnData.append (text); break;
            }
        }
    }


    private void checkIfCancelled() throws org.xml.sax.SAXException
    {
        if (null != this.datastoreOperation)
        {
            try {
                this.datastoreOperation.checkIfCancelled();
            }
            catch (DatastoreOperationCancelledException e) {
                // Cancellation is wrapped the same way so that it can propagate through the SAX
                // callback signature.
                throw new org.xml.sax.SAXException ("Operation cancelled", e);
            }
        }
    }


	// Filter duplicate IDs from the rowset
    private void insertRowEx() throws DatastoreOperationFailedException
	{
         // The first field is taken as the id because the writer always emits id first; a null or
         // non-numeric value makes the Long constructor throw NumberFormatException.
         Long id = new Long (rowData.get(0));
         // add returns false when the id is already present, which marks a repeated row.
         boolean duplicate = !(idSet.add (id));
		
		 if (!duplicate) {
		     insertRow();
		 }
         else {
             CoreServiceLog.error ("Duplicate data detected in table " + this.tableName + " (id=" + id + "). " +
                                   "This row will be skipped and the restore will attempt to continue.");
         }
    

	}
	
	// Function for abstract handlers
	public abstract void insertRow() throws DatastoreOperationFailedException;
}
