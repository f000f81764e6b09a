package dalveza.esp.db.backup;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.backup.DatastoreOperation.DatastoreOperation;
import dalveza.esp.db.engine.DBEngine;
import dalveza.esp.db.engine.DBEngineFactory;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A DBReader is a helper class responsible for restoring the rows to 
 * an incoming table.
 */
public class DBReader
{
    // database connection obtained from the connection provider
    //
    private Connection connection; 

    // the database metadata (only used during a restore to extract
    // the names of the tables in the supporting database)
    //
    private DatabaseMetaData databaseMetadata;

	// the name of the table that we're currently reading
	//
	private String tableName;

	// the reader to read table data from
	//
	private Reader inputReader;

	// true if we're parsing the XML for syntax checking and not
	// writing data to the database
	//
	private boolean validateOnly;
	
	/**
	 * May be null. checkIfCancelled then does nothing, and null is passed on to the content
	 * handlers as given.
	 */
	private DatastoreOperation datastoreOperation;

    /**
     * Constructs a DBReader object for use in reading XML output
     * containing all the rows from an individual table.
     * 
     * @param tableName the table that we're reading rows to
     * @param inputReader the input reader to read table data from
     * @param validateOnly true, if we're only going to parse the XML
     *             (and not write anything to the underlying database)
     * @param connectionProvider is used to get a database connection
     *             from the connection pool
     * @throws DatastoreOperationFailedException if a problem occurred
     */
    public DBReader(String tableName, Reader inputReader, boolean validateOnly, ConnectionProviderIF connectionProvider, DatastoreOperation datastoreOperation)
    throws DatastoreOperationFailedException
    {
        // Checks run in this order, so a null table name is reported even when other arguments are
        // also bad.
        if (tableName == null)
            throw new IllegalArgumentException("tableName cannot be null");
        if (inputReader == null)
            throw new IllegalArgumentException("inputReader cannot be null");
        // A connection provider is needed only for a restore; validation can run without a
        // database.
        if (validateOnly == false && null == connectionProvider)
            throw new IllegalArgumentException("connectionProvider cannot be null");

        if (validateOnly)
        {
            CoreServiceLog.debug("DBReader validating table " + tableName);
        }
        else
        {
            CoreServiceLog.debug("DBReader restoring table " + tableName);
        }
        
        this.tableName = tableName;
        this.inputReader = inputReader;
        this.validateOnly = validateOnly;
        
        // A provider is still used in validate-only mode if one is given. Nothing in this class
        // closes the connection or inputReader, so the caller keeps that duty.
        if (connectionProvider != null)
            connection = connectionProvider.getConnection();
        
        this.datastoreOperation = datastoreOperation;
        
        // A restore fails here, before any XML is read, unless the target table already exists.
        if (!this.validateOnly)
        {
        	try
        	{
	            databaseMetadata = connection.getMetaData();
        	}
        	catch (SQLException e)
        	{	            
	            throw new DatastoreOperationFailedException("Exception retrieving database metadata via JDBC", e);
        	}
            
            String[] tableNames = new String[] {"TABLE"};
            ResultSet resultSet = null;
            try
            {
	            // All catalogs and schemas are searched, and only type TABLE counts, so a view
	            // with a matching name is not accepted.
	            resultSet = databaseMetadata.getTables(null, "%", "%", tableNames);
            }
        	catch (SQLException e)
        	{	            
	            throw new DatastoreOperationFailedException("Exception retrieving database table names via JDBC", e);
        	}
            
            boolean found = false;
            try
            {
            	try
            	{
		            while(resultSet.next())
		            {
		                String name = resultSet.getString("TABLE_NAME");
		                // Case-insensitive because the database may report identifiers in a
		                // different case than the backup uses. The first match in any schema ends
		                // the search.
		                if (name.equalsIgnoreCase(this.tableName))
		                {
		                	found = true;
		                	break;
		                }
		            }
            	}
            	finally
            	{
	                // Closed even when next() throws; a close failure is reported like a lookup
	                // failure.
	                resultSet.close(); 
            	}
            }
        	catch (SQLException e)
        	{	            
	            throw new DatastoreOperationFailedException("Exception attempting to locate table name", e);
        	}
            
            if (found != true)
            {	            
            	throw new DatastoreOperationFailedException("Unable to locate table name \"" + this.tableName + "\"");
            }
        }
        
    }

    /**
     * Starts reading and processing XML output from the underlying reader
     * for the table this instance was created for.
     * @throws DatastoreOperationFailedException if a problem occurred
     * @throws DatastoreOperationCancelledException
     */
    public void read(String fullTableName) throws DatastoreOperationFailedException, DatastoreOperationCancelledException
    {
        // A new parser is built for each call, so one DBReader can read again only if inputReader
        // can be read again.
        XMLReader xmlReader = null;
        try
        {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Keep the parser from resolving external entities
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = parserFactory.newSAXParser();
    
            xmlReader = parser.getXMLReader();
        }
        catch(ParserConfigurationException pce)
        {
            throw new DatastoreOperationFailedException(
                    "Exception building an XML reader for table "
                            + fullTableName, pce);
        }
        catch (SAXException se)
        {
            throw new DatastoreOperationFailedException(
                    "Exception building an XML reader for table "
                            + fullTableName, se);
        }
    
        DBEngine dbEngine = null;
        TableXMLContentHandler tableXMLContentHandler = null;
        if (validateOnly)
        {
            // Validate the data only
            tableXMLContentHandler = new TableXMLValidaterContentHandler(
                    tableName, datastoreOperation);
        }
        else
        {
        	try
        	{
	            // Validate and insert the data
	            dbEngine = DBEngineFactory.getInstance(connection.getMetaData()
	                    .getDriverName());
        	}
        	catch (SQLException e)
        	{	            
	            throw new DatastoreOperationFailedException("Exception retrieving DBEngine instance", e);
        	}
        	
            tableXMLContentHandler = new TableXMLInserterContentHandler(
                    tableName, connection, datastoreOperation, dbEngine);
        }
        try
        {
            xmlReader.setContentHandler(tableXMLContentHandler);
    
            // Set up and let the engine know that we're about to restore
            if (validateOnly == false)
            {
                try
                {
	                dbEngine.beforeTableRestore(connection, tableName);
                }
            	catch (SQLException e)
            	{	            
    	            throw new DatastoreOperationFailedException(
    	                "Exception preparing table " + fullTableName
    	                        + " for restore", e);
            	}
            }
            try
            {
            	// Checked once before parsing starts, so a cancel that arrives earlier stops the
            	// table before any row is read.
            	checkIfCancelled();
            	
                try
                {
                    CoreServiceLog.debug("DBReader parsing XML for table "
                            + tableName);
                    xmlReader.parse(new InputSource(inputReader));
                }
                catch (SAXException se)
                {
                    // A cancel raised inside the content handler comes out wrapped in a
                    // SAXException. It is unwrapped so callers see a cancellation, not a failure.
                    if (null != se.getException()
                            && se.getException() instanceof DatastoreOperationCancelledException)
                        throw (DatastoreOperationCancelledException) se
                                .getException();
                    throw new DatastoreOperationFailedException(
                            "Exception parsing the XML stream for table "
                                    + fullTableName, se);
                }
                catch (IOException ioe)
                {	            
    	            throw new DatastoreOperationFailedException(
    	                "Exception parsing the XML stream for table "
    	                        + fullTableName, ioe);
                }
            }
            finally
            {
                // Runs even when parsing failed or was cancelled. If it throws, its exception
                // replaces the one from parsing.
                if (validateOnly == false)
                {
                    try
                    {
        				dbEngine.afterTableRestore(connection, tableName);
                    }
                	catch (SQLException e)
                	{	            
        	            throw new DatastoreOperationFailedException(
        	                "Exception unpreparing table " + fullTableName
        	                        + " after restore", e);
                	}
                }
            }
        }
        finally
        {
            // The handler is never null here, since both branches assign it or throw before this
            // try.
            tableXMLContentHandler.cleanup();
        }
    }
    
    private void checkIfCancelled() throws DatastoreOperationCancelledException
    {
        if (null != datastoreOperation)
            datastoreOperation.checkIfCancelled();
    }    
}
