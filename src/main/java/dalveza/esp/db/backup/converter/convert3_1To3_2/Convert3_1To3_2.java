package dalveza.esp.db.backup.converter.convert3_1To3_2;

import dalveza.esp.db.backup.converter.AbstractConverter;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Converts a 3.1 backup to 3.2 by copying every table except the two usage-record tables. Those
 * two are left out of the new archive.
 */
public class Convert3_1To3_2 extends AbstractConverter
{
	//--------------------------------------------------------------------------
    // Constructors
	//--------------------------------------------------------------------------
    
	//Default is only one database pass, no repository passes
    public Convert3_1To3_2()
    {
    	super(1,0);
    }
    
    
    public Convert3_1To3_2(int databasePassesRequired, int repositoryPassesRequired)
    {
    	super(databasePassesRequired, repositoryPassesRequired);
    }

    
	//--------------------------------------------------------------------------
    // Conversion Actions
	//--------------------------------------------------------------------------
	
	// Custom conversion actions
	@Override
	public Object doDatabaseConversion(TarArchiveInputStream tis, TarArchiveOutputStream tos, int pass, Object data)
		throws DatastoreOperationFailedException, DatastoreOperationCancelledException 
	{
		
		// Copy the manifest, which has not changed:
		copyManifest(tis, tos);
		
		// Copy the table dir entry:
		copyTablesDirHeader(tis, tos);
		
		// Iterate through all other tar entries. There should only be files left
		// (each one representing a table)
		try {
			// The manifest and tables directory entries must be consumed first, in that order, so
			// that this loop sees only table entries.
			for (TarArchiveEntry teTable = tis.getNextTarEntry(); teTable != null; teTable = tis.getNextTarEntry()) 
			{
				String tableName = cleanTableName(teTable.getName());
							
				
				// If this table is one that we no longer handle, don't copy it over.
				if (tableName.equals("font__font.usage-record") ||
					tableName.equals("font__font.face__font.face.usage-record")) {
					// Skipping without reading is enough, because getNextTarEntry moves past the
					// unread body of the current entry.
					continue;
				} 
 				
				// Copy the table to the new db.
				copyTable(teTable, tis, tos);
			}
		} catch (IOException e) {
			throw new DatastoreOperationFailedException("Exception iterating through database tables directory.", e);
		} 
		return null;
    }
}
