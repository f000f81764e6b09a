package dalveza.esp.db.backup.converter.convert4_0To4_1;

import dalveza.esp.db.backup.converter.AbstractConverter;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.jdom.Document;

/**
 * Converts a 4.0 backup to 4.1. It bumps the font domain version and appends new entityDef,
 * relationDef and attributeDef rows with ids above each table's existing maximum. Three new tables
 * are added after all copied ones.
 */
public class Convert4_0To4_1 extends AbstractConverter
{	
	//--------------------------------------------------------------------------
    // Constants
	//--------------------------------------------------------------------------
	
	private static final String COMMON_ID_COLUMN              	= "id";
	private static final String COMMON_ISREQUIRED_COLUMN      	= "isRequired";
	private static final String COMMON_LOCKVERSION_COLUMN     	= "lockVersion";
	private static final String COMMON_NAME_COLUMN            	= "name";
	private static final String COMMON_VERSION_COLUMN         	= "version";

	
	private static final String ENTITYDEF_DID_COLUMN                	= "did"; 
	private static final String ENTITYDEF_EMITSADDCHANGES_COLUMN    	= "emitsAddChanges"; 
	private static final String ENTITYDEF_EMITSDELETECHANGES_COLUMN 	= "emitsDeleteChanges"; 
	private static final String ENTITYDEF_ISCANONICALUSER_COLUMN     	= "isCanonicalUser"; 
	private static final String ENTITYDEF_ISCANONICALGROUP_COLUMN    	= "isCanonicalGroup"; 
	private static final String ENTITYDEF_ISCANONICALPERMISSION_COLUMN 	= "isCanonicalPermission"; 
	private static final String ENTITYDEF_ISCANONICALROLE_COLUMN     	= "isCanonicalRole"; 
	
	
	private static final String RELATIONDEF_EDID1_COLUMN         	= "edid1";
	private static final String RELATIONDEF_EDID2_COLUMN         	= "edid2";
	private static final String RELATIONDEF_ISPERMISSIONSET_COLUMN 	= "isPermissionSet";
	private static final String RELATIONDEF_SOURCEDEGREE_COLUMN     = "sourceDegree";
	private static final String RELATIONDEF_TARGETDEGREE_COLUMN     = "targetDegree";
	private static final String RELATIONDEF_TRACKAUDITDATA_COLUMN   = "trackAuditData";
	private static final String RELATIONDEF_CHANGESOURCE_COLUMN     = "changeSource";
	private static final String RELATIONDEF_CHANGETARGET_COLUMN     = "changeTarget";

	//--------------------------------------------------------------------------
    // Helper fields tracking the maximum ids seen and mapping the
    // string-based definition names to their database ids.
    //--------------------------------------------------------------------------
    private int maxAttributeDefId = 0;
    /**
     * These maxima and maps are filled as tables are read and are never reset, so a second call on
     * the same instance starts from the earlier values.
     */
    private int maxRelationDefId = 0;
    private Map<String, Integer> entityDefNameToIdMap = new HashMap<String, Integer>();
    private Map<String, Integer> attributeDefNameToIdMap = new HashMap<String, Integer>();
    private Map<String, Integer> relationDefNameToIdMap = new HashMap<String, Integer>();
    private Map<String, Integer> domainDefNameToIdMap = new HashMap<String, Integer>();
	
    //Allows us to match up the domain def entities with the data model code
	public static final String FONT_DOMAIN_NAME = "font";

	// Highest id seen while scanning the domainDef and entityDef tables
	private int maxEntityDefId = 0;
	
    //--------------------------------------------------------------------------
    // Constructors
	//--------------------------------------------------------------------------
    
	//Default is only one database pass, no repository passes
    public Convert4_0To4_1()
    {
    	super(1,0);
    }
    
    
    public Convert4_0To4_1(int databasePassesRequired, int repositoryPassesRequired)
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
			// Tables are handled in archive order, and each conversion reads maps filled by
			// earlier ones. domainDef must come before entityDef, and entityDef before relationDef
			// and attributeDef. Otherwise a lookup returns null and the toString call on it throws
			// NullPointerException.
			for (TarArchiveEntry teTable = tis.getNextTarEntry(); teTable != null; teTable = tis.getNextTarEntry()) 
			{
				String tableName = cleanTableName(teTable.getName());
							
				// There are some changes to domainDef (font domain version), entityDef,
				// relationDef and attributeDef (new definitions).
				// None of the other tables change.
				if (tableName.equals("domainDef")) {
					convertDomainDefTable(teTable, tis, tos);
				} else if (tableName.equals("entityDef")) {
					convertEntityDefTable(teTable, tis, tos);
				} else if (tableName.equals("relationDef")) {
					convertRelationDefTable(teTable, tis, tos);
				} else if (tableName.equals("attributeDef")) {
					convertAttributeDefTable(teTable, tis, tos);
				} else {
					copyTable(teTable, tis, tos);
				}
			}
		} catch (IOException e) {
			throw new DatastoreOperationFailedException("Exception iterating through database tables directory.", e);
		} 
		
		// The new entity and relation defs also need new tables.
		
		addNewTables(tos);
		
		return null;
    }
    
    
	//--------------------------------------------------------------------------
    // domainDef 
	//--------------------------------------------------------------------------
   
	// Scan the domainDef rows for the maximum id, populate the domainDefNameToIdMap map
	// so that we can provide domainDef ids for the new entityDefs, and update the font domain.
	private void convertDomainDefTable(	TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
	        throws DatastoreOperationFailedException 
	{
		Document domainDefDoc;
	
		// Pull the table information into memory (so that it can be modified.)
		domainDefDoc = loadTableXMLIntoMemory(tis);		
	
		// Inspect each row for the maximum existing id. During this process, populate the
		// domainDefNameToIdMap used by the conversion of entityDefs.
		DomainDefConverter domainDefConverter = new DomainDefConverter();
		traverseRows(domainDefDoc, domainDefConverter);
	
		// Write the updated table
		writeTableXMLFromMemory(te.getName(), domainDefDoc, tos);
	}
	 
	
	private class DomainDefConverter implements RowProcessorIF
	{
		/**
		 * This visitor is used for three things:
		 *   1) Find the max existing id.
		 *   2) Populate the domainDefNameToIdMap so it can be used for the new entityDefs.
		 *   3) Set the version of the font domain to 12.
		 */
		public boolean processRow(List<String> columnNames, List<String> values) 
		    throws DatastoreOperationFailedException
	    {
	        boolean changed = false;
	        // A non-numeric id throws NumberFormatException, which is not wrapped in
	        // DatastoreOperationFailedException.
	        int id = Integer.parseInt(getColumnValue(	COMMON_ID_COLUMN, columnNames, values));
	        // Domain ids raise maxEntityDefId too, so the new entityDef ids start above the
	        // highest id of either table.
	        if (id > maxEntityDefId) {
	        	maxEntityDefId = id;
	        }
	        
	        String name = getColumnValue(COMMON_NAME_COLUMN, columnNames, values);
	        // If two rows share a name, the later row's id is kept.
	        domainDefNameToIdMap.put(name, new Integer(id));
	        
	        if (FONT_DOMAIN_NAME.equals(name)) {
	        	// The version is written as a string. Only the font domain row is changed.
	        	setColumnValue(COMMON_VERSION_COLUMN, "12", columnNames, values); 
	        	changed = true;
	        }
	        
	        return changed;
	    }
	}
	
	
	//--------------------------------------------------------------------------
    // entityDef 
	//--------------------------------------------------------------------------

	// Scan the entityDef rows for the maximum id and populate the entityDefNameToIdMap map
	// so that we can provide entityDef ids for the relationDefs and attributeDefs,
	// then append the new entityDefs.
	private void convertEntityDefTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
	        throws DatastoreOperationFailedException 
	{
		Document entityDefDoc;
	
		// Pull the table information into memory (so that it can be modified.)
		entityDefDoc = loadTableXMLIntoMemory(tis);		
	
		// Inspect each row for the maximum existing id. During this process, populate the
		// entityDefNameToIdMap used by the relationDef conversion.
		EntityDefScanner entityDefScanner = new EntityDefScanner();
		traverseRows(entityDefDoc, entityDefScanner);
	
	
		// Append the fontDigest and dbSnapshot entityDefs
		int currentMaxId = maxEntityDefId;
		// appendRow pairs values with these names by position, so each value list must keep the
		// same order and length as its column list.
		List<String> columnNames = Arrays.asList(COMMON_ID_COLUMN, 
				COMMON_LOCKVERSION_COLUMN, 
				ENTITYDEF_DID_COLUMN,
				COMMON_NAME_COLUMN,
				ENTITYDEF_EMITSADDCHANGES_COLUMN,
				ENTITYDEF_EMITSDELETECHANGES_COLUMN,
				ENTITYDEF_ISCANONICALUSER_COLUMN, 
				ENTITYDEF_ISCANONICALGROUP_COLUMN,
				ENTITYDEF_ISCANONICALPERMISSION_COLUMN,
				ENTITYDEF_ISCANONICALROLE_COLUMN);
		
		List<String> columnNamesWithParent = Arrays.asList(COMMON_ID_COLUMN, 
				COMMON_LOCKVERSION_COLUMN, 
				ENTITYDEF_DID_COLUMN,
				COMMON_NAME_COLUMN,
				"parentDef",
				ENTITYDEF_EMITSADDCHANGES_COLUMN,
				ENTITYDEF_EMITSDELETECHANGES_COLUMN,
				ENTITYDEF_ISCANONICALUSER_COLUMN, 
				ENTITYDEF_ISCANONICALGROUP_COLUMN,
				ENTITYDEF_ISCANONICALPERMISSION_COLUMN,
				ENTITYDEF_ISCANONICALROLE_COLUMN);

		// Both ids are registered before the rows are added, so the relationDef and attributeDef
		// conversions can resolve these names.
		Integer fontFontDigestId = ++currentMaxId;
		entityDefNameToIdMap.put("font.fontDigest", fontFontDigestId);
		Integer dbSnapshotId = ++currentMaxId;
		entityDefNameToIdMap.put("font.dbSnapshot", dbSnapshotId);
		
		// Both new rows take the font domain id as did. lockVersion starts at 0, and the flags are
		// "T"/"F" strings.
		appendRow(entityDefDoc, columnNames,
				Arrays.asList(fontFontDigestId.toString(),
						"0",
						domainDefNameToIdMap.get(FONT_DOMAIN_NAME).toString(),
						"font.fontDigest",
						"T",
						"T",
						"F",
						"F",
						"F",
						"F"));

		// Only font.dbSnapshot carries parentDef, given as the entity name "esp.asset" rather than
		// an id.
		appendRow(entityDefDoc, columnNamesWithParent,
				Arrays.asList(dbSnapshotId.toString(),
						"0",
						domainDefNameToIdMap.get(FONT_DOMAIN_NAME).toString(),
						"font.dbSnapshot",
						"esp.asset",
						"T",
						"T",
						"F",
						"F",
						"F",
						"F"));
						
		
		writeTableXMLFromMemory(te.getName(), entityDefDoc, tos);
	}
	 
	
	private class EntityDefScanner implements RowProcessorIF
	{
		/**
		 * This visitor is used for two things:
		 *   1) Find the max existing id.
		 *   2) Populate the entityDefNameToIdMap so it can be used to convert the ids for relationDefs.
		 */
		public boolean processRow(List<String> columnNames, List<String> values) 
		    throws DatastoreOperationFailedException
	    {
	        boolean changed = false;
	        int id = Integer.parseInt(getColumnValue(	COMMON_ID_COLUMN, columnNames, values));
	        if (id > maxEntityDefId) {
	        	maxEntityDefId = id;
	        }
	        
	        String name = getColumnValue(COMMON_NAME_COLUMN, columnNames, values);
	        entityDefNameToIdMap.put(name, new Integer(id));
	        
	        return changed;
	    }
	}
	
	

	/**
	 * To complete this conversion, we need to add the three new tables to the exported tar export.
	 * The three tables are:
	 * 		font__font.fontDigest
	 * 		font__font.user__font.user.favorite-font
	 * 		font__font.dbsnapshot
	 * @param tos
	 * @throws DatastoreOperationFailedException
	 */
	private void addNewTables(TarArchiveOutputStream tos)
			throws DatastoreOperationFailedException 
	{
		
		// Add the fontDigest entity table.
		String[] columnNames = {"id", "lockVersion",
				"guid", "version", 
				"font.fontDigest.name",
				"font.fontDigest.query", 
				"font.fontDigest.font-user",
				"rel_font_fontdigest_font_user_guid"};
		// Column lists are positional. Each new table gets exactly these columns in this order.
		addNewTable("font__font.fontDigest", columnNames, tos);

		// Add the font.user.favorite-font relation table.
		columnNames = new String[] {"id", "lockVersion", 
				"eid1", "eid2", 
				"addedby", "dateadded"};
		addNewTable("font__font.user__font.user.favorite-font", columnNames, tos);

		// Add the font.dbsnapshot entity table.
		columnNames = new String[] {"id", "lockVersion", 
				"guid", "version",
				"font_dbsnapshot_changelistnumber", "font_dbsnapshot_datetaken", 	
				"esp_asset_unmanagedurl", "esp_asset_filestatus", "esp_asset_rep", 
				"esp_asset_uploadurl", "esp_asset_downloadurl", "esp_asset_sha1", 
				"esp_asset_filename", "esp_asset_mime_type","esp_asset_unmanaged_status", 
				"esp_asset_filesize", "esp_asset_fuid"};
		addNewTable("font__font.dbsnapshot", columnNames, tos);
	}
	
	


	//--------------------------------------------------------------------------
    // relationDef 
	//--------------------------------------------------------------------------
	
	// Scan the relationDef rows for the maximum id and populate the relationDefNameToIdMap map,
	// then append the new relationDefs.
	private void convertRelationDefTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
	        throws DatastoreOperationFailedException 
	{
		Document relationDefDoc;
		
		
		// Pull the table information into memory (so that it can be modified.)
		relationDefDoc = loadTableXMLIntoMemory(tis);		
	
		// Inspect each row for the maximum existing id. During this process, populate the
		// relationDefNameToIdMap.
		RelationDefScanner relationDefScanner = new RelationDefScanner();
		traverseRows(relationDefDoc, relationDefScanner);
	
		// The first new relation takes the next id: with a maximum of 20,
		// font.fontDigest.font-user gets 21.
		int currentMaxId = maxRelationDefId;

		// Columns of the new relationDef rows
		List<String> columnNames = Arrays.asList(COMMON_ID_COLUMN, 
				COMMON_LOCKVERSION_COLUMN, 
				RELATIONDEF_EDID1_COLUMN,
				RELATIONDEF_EDID2_COLUMN,
				COMMON_NAME_COLUMN,
				COMMON_ISREQUIRED_COLUMN, 
				RELATIONDEF_ISPERMISSIONSET_COLUMN,
				RELATIONDEF_SOURCEDEGREE_COLUMN,
				RELATIONDEF_TARGETDEGREE_COLUMN,
				RELATIONDEF_TRACKAUDITDATA_COLUMN,
				RELATIONDEF_CHANGESOURCE_COLUMN, 
				RELATIONDEF_CHANGETARGET_COLUMN);
		
		

		// font.fontDigest.font-user relation
		relationDefNameToIdMap.put("font.fontDigest.font-user", new Integer(++currentMaxId));
		// Needs font.fontDigest, added by the entityDef conversion, and font.user from the
		// existing rows. Degrees are written as "*" and "1".
		appendRow(relationDefDoc, columnNames,
				Arrays.asList(Integer.toString(currentMaxId),
						"0",
						entityDefNameToIdMap.get("font.fontDigest").toString(),
						entityDefNameToIdMap.get("font.user").toString(),
						"font.fontDigest.font-user",
						"T",
						"F",
						"*",
						"1",
						"F",
						"T",
						"F"));

		// font.user.favorite-font relation
		relationDefNameToIdMap.put("font.user.favorite-font", new Integer(++currentMaxId));
		appendRow(relationDefDoc, columnNames,
				Arrays.asList(Integer.toString(++currentMaxId),
						"0",
						entityDefNameToIdMap.get("font.user").toString(),
						entityDefNameToIdMap.get("font.face").toString(),
						"font.user.favorite-font",
						"F",
						"F",
						"*",
						"*",
						"F",
						"T",
						"F"));
		
		
		writeTableXMLFromMemory(te.getName(), relationDefDoc, tos);
	}
	 
	
	private class RelationDefScanner implements RowProcessorIF
	{
		/**
		 * This visitor is used for two things:
		 *   1) Find the max existing id.
		 *   2) Populate the relationDefNameToIdMap.
		 */
		public boolean processRow(List<String> columnNames, List<String> values) 
		    throws DatastoreOperationFailedException
	    {
	        boolean changed = false;
	        int id = Integer.parseInt(getColumnValue(	COMMON_ID_COLUMN, columnNames, values));
	        if (id > maxRelationDefId) {
	        	maxRelationDefId = id;
	        }
	        
	        String name = getColumnValue(COMMON_NAME_COLUMN, columnNames, values);
	        relationDefNameToIdMap.put(name, new Integer(id));
	        
	        return changed;
	    }
	}

		

	//--------------------------------------------------------------------------
    // attributeDef 
	//--------------------------------------------------------------------------

	// Scan the attributeDef rows for the maximum id and populate the attributeDefNameToIdMap map,
	// then append the new attributeDefs for font.fontDigest and font.dbSnapshot.
	private void convertAttributeDefTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
			throws DatastoreOperationFailedException 
	{
		Document attributeDefDoc;
	
		// Pull the table information into memory (so that it can be modified.)
		attributeDefDoc = loadTableXMLIntoMemory(tis);			
		
		// Inspect each row for the maximum existing id. During this process, populate the
		// attributeDefNameToIdMap.
		AttributeDefScanner attributeDefScanner = new AttributeDefScanner();
		traverseRows(attributeDefDoc, attributeDefScanner);
	
	
		// With a maximum of 100, the four new attributes get 101 to 104 in the order they are
		// added.
		int currentMaxId = maxAttributeDefId;
		
		// Append the new attributes 	
		currentMaxId++;
		// Flags follow the parameter order required, readOnly, unique. The two font.dbSnapshot
		// attributes are the only read-only ones.
		addAttributeDef(attributeDefDoc,"font.fontDigest.name","font.fontDigest", currentMaxId, "string", true, false, false);
		currentMaxId++;
		addAttributeDef(attributeDefDoc,"font.fontDigest.query", "font.fontDigest",currentMaxId, "blob", true, false, false);
		currentMaxId++;
		addAttributeDef(attributeDefDoc,"font.dbSnapshot.changelistNumber", "font.dbSnapshot",currentMaxId, "integer", true, true, false);
		currentMaxId++;
		addAttributeDef(attributeDefDoc,"font.dbSnapshot.dateTaken", "font.dbSnapshot",currentMaxId, "timestamp", true, true, false);

		writeTableXMLFromMemory(te.getName(), attributeDefDoc,tos);
	}


	
	/**
	 * Must keep the same order as the values list built in addAttributeDef, since appendRow pairs
	 * them by position.
	 */
	private final String[] ORDERED_ATTRIBUTE_DEF_COLUMNS = {
			COMMON_ID_COLUMN,
			COMMON_LOCKVERSION_COLUMN,  
			"edid",
			"valueType",
			COMMON_NAME_COLUMN,
			COMMON_ISREQUIRED_COLUMN,
			"isReadOnly",
			"isUnique"};
	
	private final List<String> ORDERED_ATTRIBUTE_DEF_COLUMNLIST = 
			Arrays.asList(ORDERED_ATTRIBUTE_DEF_COLUMNS);
	
	/**
	 * Registers the new id under attrDefName and appends one row. entityDefName must already be in
	 * entityDefNameToIdMap, or toString on the null lookup throws NullPointerException.
	 */
	private void addAttributeDef(Document attributeDefDoc, String attrDefName, 
			String entityDefName, int attrDefId,
			String attributeType, boolean required,
			boolean readOnly, boolean unique) 
		throws DatastoreOperationFailedException
	{
		attributeDefNameToIdMap.put(attrDefName, new Integer(attrDefId));

		List<String> values = Arrays.asList(Integer.toString(attrDefId),
				"0",
				entityDefNameToIdMap.get(entityDefName).toString(),
				attributeType,
				attrDefName,
				required ? "T" : "F",
				readOnly ? "T" : "F",
				unique ? "T" : "F");
		
		appendRow(attributeDefDoc, ORDERED_ATTRIBUTE_DEF_COLUMNLIST, values);
	}
	
	
	private class AttributeDefScanner implements RowProcessorIF
	{
		/**
		 * This visitor is used for two things:
		 *   1) Find the max existing id.
		 *   2) Populate the attributeDefNameToIdMap.
		 */
		public boolean processRow(List<String> columnNames, List<String> values) 
		    throws DatastoreOperationFailedException
	    {
	        boolean changed = false;
	        int id = Integer.parseInt(getColumnValue(	COMMON_ID_COLUMN, columnNames, values));
	        if (id > maxAttributeDefId) {
	        	maxAttributeDefId = id;
	        }
	        
	        String name = getColumnValue(COMMON_NAME_COLUMN, columnNames, values);
	        attributeDefNameToIdMap.put(name, new Integer(id));
	        
	        return changed;
	    }
	}
}
