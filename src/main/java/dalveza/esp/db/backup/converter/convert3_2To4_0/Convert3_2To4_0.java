package dalveza.esp.db.backup.converter.convert3_2To4_0;

import dalveza.esp.db.backup.converter.AbstractConverter;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.jdom.Document;

/**
 * Converts a 3.2 backup to 4.0. The entityDef and relationDef tables are rewritten in memory to
 * set change flags, and all other tables are copied unchanged.
 */
public class Convert3_2To4_0 extends AbstractConverter
{
	//--------------------------------------------------------------------------
    // Constructors
	//--------------------------------------------------------------------------
    
	//Default is only one database pass, no repository passes
    public Convert3_2To4_0()
    {
    	super(1,0);
    }
    
    
    public Convert3_2To4_0(int databasePassesRequired, int repositoryPassesRequired)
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
			// Table names are matched case-sensitively after cleanTableName. Each entry body is
			// read by the branch that handles it.
			for (TarArchiveEntry teTable = tis.getNextTarEntry(); teTable != null; teTable = tis.getNextTarEntry()) 
			{
				String tableName = cleanTableName(teTable.getName());
							
				// Special processing depending on the table.
				if (tableName.equals("entityDef")) {
					convertEntityDefTable(teTable, tis, tos);	
				} else if (tableName.equals("relationDef")) {
					convertRelationDefTable(teTable, tis, tos);	
				} else {
					// No conversion, simply pass through	
					copyTable(teTable, tis, tos);
				}
			}
		} catch (IOException e) {
			throw new DatastoreOperationFailedException("Exception iterating through database tables directory.", e);
		} 
		// pass and data are not read, so every pass does the same work.
		return null;
    }
	
	
	/**
	 * The whole table is loaded, each row is passed to the scanner, and the document is written
	 * back under the same entry name.
	 */
	private void convertEntityDefTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
	   		throws DatastoreOperationFailedException 
	{
		Document doc = loadTableXMLIntoMemory(tis);

		// Inspect each row and update it if necessary
		EntityDefScanner entityDefScanner = new EntityDefScanner();
		traverseRows(doc, entityDefScanner);
		
		writeTableXMLFromMemory(te.getName(), doc,tos);
	}

	
	private class EntityDefScanner implements RowProcessorIF 
	{
		/**
		 * entityDef conversion action. For the font.licenseDocument entry,
		 * set it to emitsAddChanges to true and emitsDeleteChanges to true.
		 */
		public boolean processRow(List<String> columnNames, List<String> values)
			throws DatastoreOperationFailedException 
		{
			boolean changed = false;
			
			String name = getColumnValue("name", columnNames, values);
			// Row names match ignoring case, unlike the table names in doDatabaseConversion. Flags
			// are stored as the strings "T" and "F".
			if (name.equalsIgnoreCase("font.licenseDocument")) {
				setColumnValue("emitsAddChanges", "T", columnNames, values);
				setColumnValue("emitsDeleteChanges", "T", columnNames, values);
				// Returning true marks the row as modified. Rows that don't match are left as they
				// are and return false.
				changed = true;
			}			
			
			return changed;
		}
	}
	
	
	private void convertRelationDefTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
		throws DatastoreOperationFailedException 
	{
		Document doc = loadTableXMLIntoMemory(tis);

		// Inspect each row and update it if necessary
		RelationDefScanner relationDefScanner = new RelationDefScanner();
		traverseRows(doc, relationDefScanner);
		
		writeTableXMLFromMemory(te.getName(), doc, tos);
	}


	private class RelationDefScanner implements RowProcessorIF 
	{
		/**
		 * relationDef conversion action. For the font.licenseDocument.license entry,
		 * set its changeSource to true. For the font.license.license-restriction entry,
		 * set its changeTarget to true.
		 */
		public boolean processRow(List<String> columnNames, List<String> values)
			throws DatastoreOperationFailedException 
		{
			boolean changed = false;
			
			String name = getColumnValue("name", columnNames, values);
			if (name.equalsIgnoreCase("font.licenseDocument.license")) {
				setColumnValue("changeSource", "T", columnNames, values);
				changed = true;
			} else if (name.equalsIgnoreCase(("font.license.license-restriction"))) {
				setColumnValue("changeTarget", "T", columnNames, values);
				changed = true;
			}
			
			return changed;
		}
	}
}
