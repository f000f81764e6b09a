package dalveza.esp.core.db.persistor;

import dalveza.esp.core.manager.DatastoreOperation.DatastoreOperationIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;

import java.util.List;

/*
DatastoreIF encapsulates datastore specific code. it creates the datastore operations for backup, create,
move repository and restore, and supplies the connection provider used for database activity.
*/
public interface DatastoreIF
{
	public DatastoreOperationIF backupDatastoreOperation(PersistorIF persistor, Attribute[] inputAttributes, Attribute[] managerOptions);
	public DatastoreOperationIF createDatastoreOperation(PersistorIF persistor, Attribute[] inputAttributes, Attribute[] createOptions, Attribute[] managerOptions);
	public DatastoreOperationIF moveRepositoryDatastoreOperation(PersistorIF persistor, Attribute[] inputAttributes, Attribute[] managerOptions);
	/**
	 * Restore alone receives manager attributes from before and after an update, plus the updated
	 * migratable table names.
	 */
	public DatastoreOperationIF restoreDatastoreOperation(PersistorIF persistor, Attribute[] inputAttributes, Attribute[] postUpdateManagerAttributes, Attribute[] updatedMigratableTableNamesAttributes, Attribute[] preUpdateManagerAttributes);
	public ConnectionProviderIF getConnectionProvider()
		throws PersistenceException;
	/**
	 * Each descriptor pairs a table's full name with its munged name and may name a
	 * self-referential column.
	 */
	public List <MungedTableDescriptor> getTableNamesForBackupAndRestore()
		throws PersistenceException;


	/*
	MungedTableDescriptor pairs a full table name with a munged table name. the optional
	selfReferentialColumnName names a column of the table that refers back to the same table.
	*/
	public class MungedTableDescriptor
	{
		private String fullName = null;
		private String mungedName = null;
		private String selfReferentialColumnName = null;

	        /**
	         * The two-argument form leaves selfReferentialColumnName null.
	         */
	        public MungedTableDescriptor( String theFullName
					, String theMungedName )
        	{
			fullName = theFullName;
			mungedName = theMungedName;
			selfReferentialColumnName = null;
		}

	        public MungedTableDescriptor( String theFullName, String theMungedName, String theSelfReferentialColumnName )
        	{
			fullName = theFullName;
			mungedName = theMungedName;
			selfReferentialColumnName = theSelfReferentialColumnName;
		}

	public String getFullName()
	{
		return fullName;
	}

	public String getMungedName()
	{
		return mungedName;
	}

	public String getSelfReferentialColumnName()
	{
		// This is null when the descriptor was built with the two-argument constructor.
		return selfReferentialColumnName;
	}

	}

}
