/*
 * Exports one database table as an XML document. The constructor uses JDBC metadata to check that
 * the table exists, and that the self-referential column exists when one is given, then obtains a
 * vendor DBEngine. write() streams a table element holding a column-list and a row-list through a
 * SAX TransformerHandler into the caller's Writer. writeColumnList fixes the column order, with id
 * first, and both row writers select columns in exactly that order, so positional result-set
 * indexes line up with it. Rows come either from one query ordered by id or, for tree-shaped
 * tables, level by level from the roots down, so each row follows its parent. Blob values are
 * emitted as Base64 text, SQL nulls as a value="null" attribute, and cancellation is polled after
 * each row.
 */
package dalveza.esp.db.backup;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.util.Base64;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.backup.DatastoreOperation.DatastoreOperation;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.db.engine.DBEngineFactory;
import dalveza.esp.db.persistor.hibernate.hard.DomainHelper;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.io.InputStreamReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes table to output stream in XML format.
 */
public class DBWriter
{
    /**
     * Used both for metadata lookups and directly inside generated SQL text; the constructor
     * matches it against real table names ignoring case.
     */
    private String tableName;
    /**
     * Null selects the single-query mode; otherwise it names the column that holds a row's parent
     * id, which drives the level-by-level export.
     */
    private String selfReferentialColumnName;

    private DatabaseMetaData databaseMetadata;
    private Writer outputWriter;
    /**
     * Supplies column names and type codes and converts identifier names; the constructor refuses
     * to finish without one.
     */
    private DBEngine dbEngine;
    /**
     * May be null, in which case cancellation is never checked.
     */
    private DatastoreOperation datastoreOperation;
	/**
	 * Taken once from the provider in the constructor and used for every metadata call and query;
	 * this class never closes it.
	 */
	private Connection connection;

    /**
     * DBEngine reports column types as strings in the second slot of each pair, so the BLOB code
     * is kept as its decimal string and compared with equals.
     */
    private static final String BLOB_TYPE = String.valueOf (java.sql.Types.BLOB);


    /**
	 * Creates a DBWriter object for writing a specified table to the given
	 * output writer.
	 */
	public DBWriter (String tableName, Writer outputWriter,
                     ConnectionProviderIF connectionProvider, DatastoreOperation datastoreOperation)
                    throws DatastoreOperationFailedException
	{
        // A null self-referential column makes write() use one flat query ordered by id.
        this (tableName, null, outputWriter, connectionProvider, datastoreOperation);
	}


	/**
	 * Creates a DBWriter object for writing a specified table to the given
	 * output writer. This constructor accepts a column name which refers to
     * another column within the table. This other column is used to keep 
     * track of which row IDs have been found in each iteration of reading the
     * table. This provides a means of linearly sorting the rows in the table
     * based upon their tree-like parent-child relationships.
	 */
	public DBWriter (String tableName, String selfReferentialColumnName,
                     Writer outputWriter, ConnectionProviderIF connectionProvider,
                     DatastoreOperation datastoreOperation)
                     throws DatastoreOperationFailedException
    {
		// Check for errors
		if (null == tableName) {
			// Arguments are checked before a connection is requested; datastoreOperation is
			// deliberately not checked because null just disables cancellation.
			throw new IllegalArgumentException ("tableName cannot be null");
		}
		if (null == outputWriter) {
			throw new IllegalArgumentException ("outputWriter cannot be null");
		}
		if (null == connectionProvider) {
            throw new IllegalArgumentException ("connectionProvider cannot be null");
        }

		// Store fields
		this.tableName = tableName;
        this.selfReferentialColumnName = selfReferentialColumnName;
		this.outputWriter = outputWriter;
        // The connection is needed before the table check, since the metadata used for that check
        // comes from it.
        this.connection = connectionProvider.getConnection();
        this.datastoreOperation = datastoreOperation;

        // Get DatabaseMetaData instance
        try {
            this.databaseMetadata = this.connection.getMetaData();
        }
        catch (java.sql.SQLException e)
        {
            throw new DatastoreOperationFailedException ("Exception retrieving database metadata via JDBC", e);
        }

        // Make sure table exists
        try {
            // A null catalog with "%" as the schema and table patterns, restricted to type TABLE,
            // lists every plain table in every schema. The match ignores case because databases
            // may fold identifier case, so "Users" matches a reported "USERS".
            ResultSet tableNames = databaseMetadata.getTables (null, "%", "%", new String[]{"TABLE"});
            try {
                boolean found = false;
                while (tableNames.next()) {
                    String match = tableNames.getString ("TABLE_NAME");
                    if (match.equalsIgnoreCase (this.tableName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new DatastoreOperationFailedException ("Unable to locate table name \"" + this.tableName + "\"");
                }
            }
            finally {
                // Closing sits in finally so the result set is released even when the not-found
                // exception is thrown from inside the try.
                tableNames.close();
            }
        }
        catch (java.sql.SQLException e)
        {
            throw new DatastoreOperationFailedException ("Exception retrieving database table names via JDBC", e);
        }

        // Create DBEngine instance for accessing vendor specific functionality
        this.dbEngine = DBEngineFactory.getInstance (this.connection);
        // Every later step, including the column check just below and all of write(), calls the
        // engine, so a missing one fails construction.
        if (null == this.dbEngine) {
            throw new DatastoreOperationFailedException ("Unable to create DBEngine instance");
        }

        // If necessary, make sure table has specified column name
        if (null != this.selfReferentialColumnName)
        {
            boolean found = false;
            try {
                // This is the same engine lookup that writeColumnList uses; element 0 of each pair
                // is the column name and element 1 the type code as a string.
                String[][] columnNamesAndTypes = this.dbEngine.getColumnNamesAndTypes (this.databaseMetadata, this.tableName);
                for (String[] columnNameAndType : columnNamesAndTypes) {
                    if (columnNameAndType[0].equalsIgnoreCase (this.selfReferentialColumnName)) {
                        found = true;
                        break;
                    }
                }
            }
            catch (java.sql.SQLException e) {
                throw new DatastoreOperationFailedException ("Exception retrieving column names and types", e);
            }
            if (!found) {
                throw new DatastoreOperationFailedException ("Unable to locate column name \"" + this.selfReferentialColumnName
                                                             + "\" in table \"" + this.tableName + "\"");
            }
        }
	}


	/**
	 * Writes the table to XML.
	 */
	public void write() throws DatastoreOperationFailedException, DatastoreOperationCancelledException
	{
		// Initialize the transform handler
		StreamResult streamResult = new StreamResult (this.outputWriter);
		// The cast requires the configured factory to support SAXTransformerFactory; otherwise it
		// throws ClassCastException before anything is written.
		SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
		TransformerHandler hd = null;
        try
        {
    	    // A handler created without a stylesheet is an identity transform, so the SAX events
    	    // sent to it are serialized unchanged.
    	    hd = tf.newTransformerHandler();
        }
        catch (javax.xml.transform.TransformerConfigurationException tce) {
            throw new DatastoreOperationFailedException ("SAX transformer factory was unable to create new transformer handler", tce);
        }
        
		Transformer serializer = hd.getTransformer();
		// The result wraps a Writer, so this property sets the encoding declared in the XML
		// header, while the Writer decides the actual bytes. Indentation adds whitespace text
		// between elements, which the reader must tolerate.
		serializer.setOutputProperty (javax.xml.transform.OutputKeys.ENCODING,"UTF-8");
		serializer.setOutputProperty (javax.xml.transform.OutputKeys.INDENT,"yes");		            
		// The result must be attached before startDocument, or the handler has nowhere to send
		// output.
		hd.setResult (streamResult);

        // Begin document writing
        try
        {
            hd.startDocument();
            startElement (hd, "table");
        }
        catch (SAXException se) {
            throw new DatastoreOperationFailedException ("SAX transformer handler could not create a new document", se);
        }

        // Write column list
        String[][] columnNamesAndTypes = writeColumnList (hd);

        // Write rows
        writeRowList (hd, columnNamesAndTypes);
        
        // Finish document writing
        try {
            // Elements are closed in the reverse order they were opened; the Writer itself is left
            // open for the caller.
            endElement (hd, "table");
    		hd.endDocument();
        }
        catch (SAXException se) {
            throw new DatastoreOperationFailedException ("SAX transformer handler could not end the current document", se);
        }
    }


    /**
     * Writes the column-list header and returns name/type pairs in output order. id is always
     * first and typed INTEGER, whatever its real position or type, and the remaining columns
     * follow in engine order with id filtered out ignoring case. For example, table columns NAME,
     * ID, DATA yield id, NAME, DATA. The header text may use a mapped attribute name, but the
     * returned array keeps the raw database names, because those are what the queries select.
     */
    private String[][] writeColumnList (TransformerHandler hd) throws DatastoreOperationFailedException
    {
        // Get array of column names and types
        ArrayList<String[]> returnArrayList = new ArrayList<String[]>();

        // Output column element data
        startElement (hd, "column-list");
        // The id column is emitted unconditionally; the constructor never checks that it exists,
        // and the SELECT t.id queries rely on it being there.
        writeStringElement (hd, "column", "id");
        returnArrayList.add (new String[]{"id", String.valueOf (java.sql.Types.INTEGER)});
        try
        {
            String[][] columnNamesAndTypes = this.dbEngine.getColumnNamesAndTypes (this.databaseMetadata, this.tableName);
            for (String[] columnNameAndType : columnNamesAndTypes)
            {
                if (!columnNameAndType[0].equalsIgnoreCase ("id"))
                {
                    // Retrieve fully-qualified column name which will preserve any
                    // case-sensitive characters, if any
                    String fullColumnName = columnNameAndType[0];
                    // When the table maps to an entity and the column maps to one of its
                    // attributes, the header shows the attribute name run through
                    // convertIdentifierName with false. In every other case it keeps the raw
                    // column name.
                    DomainHelper dh = DomainHelper.getInstance();
                    String entityDefName = dh.getEntityDefNameForTableName (this.tableName);
                    if (null != entityDefName)
                    {
                        String attributeDefName = dh.getAttributeDefNameForFieldName (entityDefName, columnNameAndType[0]);
                        if (null != attributeDefName) {
                            fullColumnName = this.dbEngine.convertIdentifierName (attributeDefName, false);
                        }
                    }
                    // Flagging blob columns with value="blob" in the header lets a reader tell
                    // which row values hold Base64 text rather than plain text.
                    if (columnNameAndType[1].equals(this.BLOB_TYPE)) {
                        writeStringElement (hd, "column", "blob", fullColumnName);
                    }
                    else {
                        writeStringElement (hd, "column", fullColumnName);
                    }
                    // The raw column name is stored here, not fullColumnName, so the generated
                    // SELECT refers to the real database column.
                    returnArrayList.add (new String[]{columnNameAndType[0], columnNameAndType[1]});
                }
            }
        }
        catch (java.sql.SQLException e) {
            throw new DatastoreOperationFailedException ("Exception retrieving column names and types", e);
        }
        endElement (hd, "column-list");
        
        return returnArrayList.toArray (new String[0][0]);
    }


    /**
     * Wraps the rows in a row-list element and picks the flat or the level-by-level strategy
     * depending on whether a self-referential column was given.
     */
    private void writeRowList (TransformerHandler hd, String[][] columnNamesAndTypes)
                              throws DatastoreOperationFailedException, DatastoreOperationCancelledException
    {
        // Begin writing row list
        startElement (hd, "row-list");

        // If this is a non-self referential table, just gather up all the rows at once
        if (null == this.selfReferentialColumnName) {
            writeRowsNonSelfReferential (hd, columnNamesAndTypes);
        }
        else {
            writeRowsSelfReferential (hd, columnNamesAndTypes);
        }

        // Finish writing row list
        endElement (hd, "row-list");
    }

    
    /**
     * Builds one query over all columns in header order. For columns id, name and data on table T
     * it produces SELECT t.id,t.name,t.data FROM T t ORDER BY t.id, and streams every resulting
     * row.
     */
    private void writeRowsNonSelfReferential (TransformerHandler hd, String[][] columnNamesAndTypes)
                                             throws DatastoreOperationFailedException, DatastoreOperationCancelledException
    {
        // Construct query string
        StringBuffer queryString = new StringBuffer();
        queryString.append ("SELECT t.id");
        for (String[] columnNameAndType : columnNamesAndTypes) {
            // This skips the leading id pair, which is already selected as t.id. The other pairs
            // never match id, because writeColumnList filtered those names out.
            if ("id" != columnNameAndType[0]) {
                queryString.append (",t." + columnNameAndType[0]);
            }
        }
        queryString.append ("\nFROM " + this.tableName + " t");
        // Ordering by id gives the ascending-id check in writeRows its baseline.
        queryString.append ("\nORDER BY t.id");

        // Execute query and output to stream as XML
        try
        {
            // The nested finally blocks close the result set and then the statement, even when
            // writeRows throws for an SQL error or a cancel.
            Statement stmt = this.connection.createStatement();
            try {
                ResultSet rows = stmt.executeQuery (queryString.toString());
                try {
                    // Passing null for levelIds tells writeRows not to collect ids.
                    writeRows (rows, hd, columnNamesAndTypes, null);
                }
                finally {
                    rows.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (java.sql.SQLException e) {
            throw new DatastoreOperationFailedException ("Exception executing query to retrieve row data", e);
        }
    }


    /**
     * Exports a tree-shaped table one level per query: first the rows whose parent column is null,
     * then the rows whose parent is among the ids just written, and so on until a level comes back
     * empty. With rows 1 (no parent), 2 (parent 1) and 3 (parent 2), the queries use IS NULL, then
     * IN (1), IN (2) and IN (3), and the last one returns nothing and ends the loop.
     */
    private void writeRowsSelfReferential (TransformerHandler hd, String[][] columnNamesAndTypes)
                                          throws DatastoreOperationFailedException, DatastoreOperationCancelledException
    {
        // keep track of which id's we've gotten so far
        HashSet<Long> levelIds = new HashSet<Long>();
        // keep fetching data until we've found all id's
        while (true)
        {
            // construct query string
            StringBuffer queryString = new StringBuffer();
            queryString.append ("SELECT t.id");
            for (String[] columnNameAndType : columnNamesAndTypes) {
                if ("id" != columnNameAndType[0]) {
                    queryString.append (",t." + columnNameAndType[0]);
                }
            }
            queryString.append ("\nFROM " + this.tableName + " t");
            queryString.append ("\nWHERE t." + this.selfReferentialColumnName);
            // The empty set only occurs on the first pass, because any later pass that produced no
            // rows has already returned.
            if (levelIds.isEmpty()) {
                queryString.append (" IS NULL");
            }
            else {
                queryString.append (" IN (");
                boolean needsDelimiter = false;
                // The IN list is built from Long values, so only digits and commas enter the SQL;
                // a set of {4,7} gives " IN (4,7)" in hash order.
                for (Long levelId : levelIds) {
                    if (needsDelimiter) {
                        queryString.append (",");
                    }
                    queryString.append (levelId);
                    needsDelimiter = true;
                }
                queryString.append (")");
            }
            queryString.append ("\nORDER BY t.id");

            // execute query
            boolean emptyResultSet = false;
            try
            {
                Statement stmt = this.connection.createStatement();
                try {
                    ResultSet rows = stmt.executeQuery (queryString.toString());
                    try {
                        // The set is cleared only after the query string has been built from the
                        // old level, and writeRows then refills it with this level's ids.
                        levelIds.clear();
                        emptyResultSet = writeRows (rows, hd, columnNamesAndTypes, levelIds);
                        if (emptyResultSet) {
                            // Returning from inside the try still runs both finally blocks, so the
                            // result set and statement are closed.
                            return;
                        }
                    }
                    finally {
                        rows.close();
                    }
                }
                finally {
                    stmt.close();
                }
            }
            catch (java.sql.SQLException e) {
                throw new DatastoreOperationFailedException ("Exception executing query to retrieve row data", e);
            }
        }
    }


    /**
     * Writes each result row as a row element containing one column element per pair and returns
     * true when the result set had no rows. Result-set index i matches pair i-1, because the query
     * selected t.id followed by the pairs in the same order.
     */
    private boolean writeRows (ResultSet rows, TransformerHandler hd, String[][] columnNamesAndTypes,
                               HashSet<Long> levelIds)
                              throws DatastoreOperationFailedException, DatastoreOperationCancelledException
    {
        boolean emptyResultSet = true;
        Long mostRecentId = null;

        // Output rows of data
        try
        {
            while (rows.next())
            {
                emptyResultSet = false;
                startElement (hd, "row");
                for (int i = 1; i <= columnNamesAndTypes.length; i++)
                {
                    // Blob columns are read as Blob objects and streamed, rather than fetched with
                    // getString.
                    if (columnNamesAndTypes[i-1][1].equals (this.BLOB_TYPE)) {
                        writeBinaryElement (hd, "column", rows.getBlob (i));
                    }
                    else {
                        String value = rows.getString (i);
                        // mostRecentId is local to this call, so the ordering check restarts with
                        // every query; in level mode ids are only compared within one level.
                        if (columnNamesAndTypes[i-1][0].equalsIgnoreCase("id"))
                        {
                            Long id = new Long (value);
                            if (null != mostRecentId) {
                                // An id equal to or below the previous one, such as 5 followed by
                                // 5, is logged as an error and the export carries on.
                                if (id <= mostRecentId) {
                                    CoreServiceLog.error ("CORRUPT DATABASE LIKELY: rows returned out of order "
                                                          + "during query of table " + this.tableName
                                                          + "(backup will attempt to continue).");
                                }
                            }
                            mostRecentId = id;
                            // levelIds is null in flat mode, so ids are collected only for the
                            // level-by-level export.
                            if (null != levelIds) {
                                levelIds.add (id);
                            }
                        }
                        // The id is written as text like any other column; a null value becomes an
                        // empty element with value="null".
                        writeStringElement (hd, "column", value);
                    }
                }
                // Cancellation is polled after each complete row; a cancel exception leaves
                // write() with the document unfinished.
                endElement (hd, "row");

                // Check for cancel
                checkIfCancelled();
            }
        }
        catch (java.sql.SQLException e) {
            throw new DatastoreOperationFailedException ("Exception iterating through result rows", e);
        }

        // Return indication of whether result set was empty
        return emptyResultSet;
    }


    // Transformer handler utility method
    private void startElement (TransformerHandler hd, String elemName) throws DatastoreOperationFailedException
    {
        startElement (hd, elemName, null);
    }


    // Transformer handler utility method
    private void startElement (TransformerHandler hd, String elemName, Attributes attrs) throws DatastoreOperationFailedException
    {
        try {
            // Only the qualified name is passed, with an empty namespace URI and local name, so
            // the output uses no namespaces.
            hd.startElement ("", "", elemName, attrs);
        }
        catch (SAXException se) {
            throw new DatastoreOperationFailedException ("Exception starting \"" + elemName + "\" element", se);
        }
    }


    // Transformer handler utility method
    private void endElement (TransformerHandler hd, String elemName) throws DatastoreOperationFailedException
    {
        try {
            hd.endElement ("", "", elemName);
        }
        catch (SAXException se) {
            throw new DatastoreOperationFailedException ("Exception ending \"" + elemName + "\" element", se);
        }
    }


    // Transformer handler utility method
    private void writeStringElement (TransformerHandler hd, String elemName, String data) throws DatastoreOperationFailedException
    {
        // For null data, the four-argument overload's null branch writes value="null" on its own,
        // so the "null" passed here has no further effect.
        if (null == data) {
            writeStringElement (hd, elemName, "null", data);
        }
        else {
            writeStringElement (hd, elemName, null, data);
        }
    }


    /**
     * Produces one of three shapes: null data gives an empty element with value="null"; a null
     * valueAttr gives a plain element holding the data; otherwise the element carries
     * value="valueAttr" and holds the data. The attribute is declared as NMTOKEN.
     */
    private void writeStringElement (TransformerHandler hd, String elemName, String valueAttr, String data) throws DatastoreOperationFailedException
    {
        try
        {
            if (null == data)
            {
                AttributesImpl attrs = new AttributesImpl();
                attrs.addAttribute("", "", "value", "NMTOKEN", "null");
                startElement (hd, elemName, attrs);
            }
            else if (null == valueAttr) {
                startElement (hd, elemName);
                // The serializer escapes markup characters in the text, so column values
                // containing < or & stay well-formed.
                hd.characters (data.toCharArray(), 0, data.length());
            }
            else
            {
                AttributesImpl attrs = new AttributesImpl();
                attrs.addAttribute("", "", "value", "NMTOKEN", valueAttr);
                startElement (hd, elemName, attrs);
                hd.characters (data.toCharArray(), 0, data.length());
            }
            endElement (hd, elemName);
        }
        catch (SAXException se) {
            throw new DatastoreOperationFailedException ("Exception writing XML element \"" + elemName + "\"", se);
        }
    }


    /**
     * Writes a blob column in one of three ways: a null blob gives value="null"; a zero-length
     * blob goes through the four-argument overload with null data and so is also written as
     * value="null", the same as SQL null; any other blob gives value="blob" with its Base64 text.
     */
    private void writeBinaryElement (TransformerHandler hd, String elemName, java.sql.Blob blob) throws DatastoreOperationFailedException
    {
        if (null == blob) {
            writeStringElement (hd, elemName, null);
        }
        else
        {
            try {
                if (0 == blob.length()) {
                    writeStringElement (hd, elemName, "blob", null);
                }
                else
                {
                    AttributesImpl attrs = new AttributesImpl();
    				attrs.addAttribute ("", "", "value", "NMTOKEN", "blob");
    				startElement (hd, elemName, attrs);

                    // Stream the blob contents out as Base64 text
                    Base64.InputStream b64is = new Base64.InputStream (blob.getBinaryStream(), 1);
                    // The reader decodes the Base64 stream with the platform default charset;
                    // Base64 output consists of ASCII characters only.
                    InputStreamReader isr = new InputStreamReader (b64is);
                    // Text is forwarded in chunks of up to 4096 characters as parts of the same
                    // element, so this method never builds the whole value as one string.
                    char[] buffer = new char[4096];
                    int length = isr.read (buffer);
                    while (length != -1) {
                        hd.characters (buffer, 0, length);
                        length = isr.read (buffer);
                    }
                    isr.close();
                    b64is.close();

    				endElement (hd, elemName);
                }
            }
            catch (java.io.IOException ioe) {
                throw new DatastoreOperationFailedException ("Exception retrieving blob data", ioe);
            }
            catch (SAXException se) {
                throw new DatastoreOperationFailedException ("Exception outputting blob data", se);
            }
            catch (java.sql.SQLException sqle) {
                throw new DatastoreOperationFailedException ("Exception retrieving blob data", sqle);
            }
        }
    }


    /**
     * Delegates to the operation, which throws DatastoreOperationCancelledException when
     * cancelled; without an operation nothing is ever cancelled.
     */
    private void checkIfCancelled() throws DatastoreOperationCancelledException
    {
        if (null != this.datastoreOperation) {
            this.datastoreOperation.checkIfCancelled();
        }
    }

}
