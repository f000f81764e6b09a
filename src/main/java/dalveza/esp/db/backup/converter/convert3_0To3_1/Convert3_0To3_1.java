/*
 * Converts a database backup held in a tar archive to a newer schema in one database pass,
 * streaming each table entry from the input archive to the output archive and rewriting only the
 * tables it recognises. Scanner classes run over each loaded table's rows, record the highest id
 * and name-to-id maps in instance fields, and may edit rows in place. The convert methods then
 * append new definition rows whose ids continue after those maxima. Later definitions look up ids
 * recorded earlier, so domainDef must come before entityDef, and entityDef before attributeDef and
 * relationDef, in the archive. Font license locations collected while reading become new license
 * document and relation tables after the last entry.
 */
package dalveza.esp.db.backup.converter.convert3_0To3_1;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.backup.converter.AbstractConverter;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.DatastoreOperationCancelledException;
import dalveza.esp.exception.DatastoreOperationFailedException;
import dalveza.esp.util.WebUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.jdom.Document;

public class Convert3_0To3_1 extends AbstractConverter
	{
	public static final String FONT_DOMAIN_NAME = "font";

	/**
	 * Requests one database pass and no repository passes, going by the parameter names of the
	 * other constructor.
	 */
	public Convert3_0To3_1()
		{
		super(1,0);
		}

	public Convert3_0To3_1(int databasePassesRequired, int repositoryPassesRequired)
		{
		super(databasePassesRequired,repositoryPassesRequired);
		}

	/**
	 * Every tar entry after the manifest and tables directory header is treated as a table and
	 * dispatched on its cleaned name, compared case-sensitively; names that match no branch are
	 * copied unchanged. Returns null.
	 */
	@Override
	public Object doDatabaseConversion(TarArchiveInputStream tis, TarArchiveOutputStream tos, int pass, Object data)
	  throws DatastoreOperationFailedException, DatastoreOperationCancelledException
		{
		// These two reads must come first because the tar stream is sequential; the loop below
		// treats every entry left after them as a table.
		copyManifest(tis,tos);
		copyTablesDirHeader(tis,tos);
		try
			{
			for (TarArchiveEntry teTable = tis.getNextTarEntry(); teTable != null; teTable = tis.getNextTarEntry())
				{
				String tableName = cleanTableName(teTable.getName());
				if (tableName.equals("domainDef"))
					{
					convertDomainDefTable(teTable,tis,tos);
					}
				else if (tableName.equals("entityDef"))
					{
					convertEntityDefTable(teTable,tis,tos);
					}
				else if (tableName.equals("attributeDef"))
					{
					convertAttributeDefTable(teTable,tis,tos);
					}
				else if (tableName.equals("relationDef"))
					{
					convertRelationDefTable(teTable,tis,tos);
					}
				else if (tableName.equals("identMapping"))
					{
					convertIdentityMappingTable(teTable,tis,tos);
					}
				else if (tableName.equals("font__font.license"))
					{
					convertFontLicenseTable(teTable,tis,tos);
					}
				else if (tableName.equals("font__font.protectedSystemFontV2"))	{ convertProtectedSystemFontV2Table(teTable,tis,tos); }
				else if (tableName.equals("font__font.permissions"))
					{
					convertFontPermissionsTables(teTable, tis,tos);
					}
				else
					{
					copyTable(teTable,tis,tos);
					}
				}
			}
		catch (IOException ex)
			{
			// A read failure on the tar stream aborts the whole conversion, wrapped in the
			// datastore exception type.
			throw new DatastoreOperationFailedException("Exception iterating through database tables directory.",ex);
			}

		// Runs only after all entries are read, because the license document tables depend on
		// locations gathered by FontLicenseRowConverter, and the new tables are written after the
		// existing ones.
		addNewTables(tos);

		return null;
		}

	/**
	 * Loads the whole font permissions table, rewrites it in memory and writes it back under its
	 * original entry name.
	 */
	private void convertFontPermissionsTables(TarArchiveEntry teTable, TarArchiveInputStream tis, TarArchiveOutputStream tos) throws DatastoreOperationFailedException
		{
		Document doc = loadTableXMLIntoMemory(tis);
		FontPermissionsScanner fontPermissionsScanner = new FontPermissionsScanner();
		traverseRows(doc,fontPermissionsScanner);
		writeTableXMLFromMemory(teTable.getName(), doc, tos);
		}

	/**
	 * Sets font_permissions_isfulladmin to null in every row where it holds a value other than "T".
	 */
	private class FontPermissionsScanner implements AbstractConverter.RowProcessorIF
		{

		/**
		 * Only non-null values other than T, in any letter case, are cleared: "F" becomes null,
		 * "t" stays "t", and a missing value stays null. Returns true for every row.
		 */
		@Override
		public boolean processRow(List<String> columnNames, List<String> values) throws DatastoreOperationFailedException
			{
			String isFullAdmin = getColumnValue("font_permissions_isfulladmin", columnNames, values);
			if (null != isFullAdmin)
				{
				if (!isFullAdmin.equalsIgnoreCase("T"))
					{
					setColumnValue("font_permissions_isfulladmin", null, columnNames, values);
					}
				}

			return true;
			}
		}

	/**
	 * Highest ids seen by the scanners. They start at 0, so for an empty table the first appended
	 * row gets id 1.
	 */
	private int maxEntityDefId = 0;
	private int maxAttributeDefId = 0;
	private int maxRelationDefId = 0;
	private int maxProtectedSysFontId = 0;
	/**
	 * Name-to-id maps filled by the scanners and by the rows this class appends. Later tables look
	 * up parent ids here, and nothing in this class clears them, so one instance serves one
	 * archive.
	 */
	private Map<String, Integer> domainDefNameToIdMap = new HashMap<String, Integer>();
	private Map<String, Integer> entityDefNameToIdMap = new HashMap<String, Integer>();
	private Map<String, Integer> attributeDefNameToIdMap = new HashMap<String, Integer>();
	private Map<String, Integer> relationDefNameToIdMap = new HashMap<String, Integer>();
	/**
	 * File names of existing protected system fonts whose os column is Mac; they are matched
	 * case-sensitively against UPGRADE_MAC_SYSFONT_TUPLES.
	 */
	private Set<String>macProtectedSysFontNames = new HashSet<String>();

	/**
	 * Also fills domainDefNameToIdMap, which convertEntityDefTable needs for the domain ids of its
	 * new rows.
	 */
	private void convertDomainDefTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
	  throws DatastoreOperationFailedException
		{
		Document doc = loadTableXMLIntoMemory(tis);
		DomainDefConverter domainDefConverter = new DomainDefConverter();
		traverseRows(doc,domainDefConverter);
		writeTableXMLFromMemory(te.getName(),doc,tos);
		}


	/**
	 * Records the domain def ids by name and updates the versions of the font and esp.core domains.
	 */
	private class DomainDefConverter implements AbstractConverter.RowProcessorIF
		{

		/**
		 * The id is parsed as a decimal int, so a missing or non-numeric id throws
		 * NumberFormatException. Every row's name is mapped to its id, but only the font and
		 * esp.core rows are changed, and true is returned only for them.
		 */
		@Override
		public boolean processRow(List<String> columnNames, List<String> values) throws DatastoreOperationFailedException
			{
			int id = Integer.parseInt(getColumnValue("id",columnNames,values));
			if (id > maxEntityDefId)
				{
				maxEntityDefId = id;
				}
			String name = getColumnValue("name",columnNames,values);
			domainDefNameToIdMap.put(name,new Integer(id));
			if (FONT_DOMAIN_NAME.equals(name))
				{
				setColumnValue("version", "11", columnNames, values);
				return true;
				}
			else if ("esp.core".equals(name))
				{
				setColumnValue("version", "3", columnNames, values);
				return true;
				}
			return false;
			}
		}

	/**
	 * Column order for new entity def rows without a parent; each values array appended below must
	 * follow it position by position.
	 */
	private static final String[] ORDERED_ENTITY_DEF_COLUMNS = {
	  "id","lockVersion","did","name","emitsAddChanges","emitsDeleteChanges",
	  "isCanonicalUser","isCanonicalGroup","isCanonicalPermission","isCanonicalRole"
		};

	/**
	 * The same order with parentDef inserted after name, for entity types that extend another.
	 */
	private static final String[] ORDERED_ENTITY_DEF_COLUMNS_WITH_PARENT = {
	  "id","lockVersion","did","name","parentDef","emitsAddChanges","emitsDeleteChanges",
	  "isCanonicalUser","isCanonicalGroup","isCanonicalPermission","isCanonicalRole"
		};

	/**
	 * Scans the existing rows first so maxEntityDefId and the name map are complete, then appends
	 * esp.ldap-object and font.licenseDocument with the next two ids. For example, a highest
	 * existing id of 40 gives them 41 and 42. A missing domain row would make the toString call
	 * throw NullPointerException.
	 */
	private void convertEntityDefTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
	  throws DatastoreOperationFailedException
		{
		Document doc = loadTableXMLIntoMemory(tis);

		EntityDefScanner entityDefScanner = new EntityDefScanner();
		traverseRows(doc,entityDefScanner);

		int entityDefId = maxEntityDefId;
		List<String> columnNames = Arrays.asList(ORDERED_ENTITY_DEF_COLUMNS);
		List<String> columnNamesWithParentDef = Arrays.asList(ORDERED_ENTITY_DEF_COLUMNS_WITH_PARENT);

		// The name map is updated before the row is appended so that addAttributeDef and
		// convertRelationDefTable can find the new id.
		entityDefNameToIdMap.put("esp.ldap-object",new Integer(++entityDefId));
		appendRow(doc,columnNames,
			  Arrays.asList(new String[]{
				Integer.toString(entityDefId),"0",
				domainDefNameToIdMap.get("esp.core").toString(),
				"esp.ldap-object",
				"F","F",
				"F","F","F","F"
			}));

		entityDefNameToIdMap.put("font.licenseDocument",new Integer(++entityDefId));
		// The parentDef column holds the parent entity's name, esp.asset, not an id.
		appendRow(doc,columnNamesWithParentDef,
			Arrays.asList(new String[]{
			Integer.toString(entityDefId),"0",
			domainDefNameToIdMap.get("font").toString(),
			"font.licenseDocument",
			"esp.asset",
			"F","F",
			"F","F","F","F"
			}));
		writeTableXMLFromMemory(te.getName(),doc,tos);
		}

	/**
	 * Scanner to find max id value in the entity def table.
	 */
	private class EntityDefScanner implements AbstractConverter.RowProcessorIF
		{

		/**
		 * Tracks the highest id and records every existing name. Returns false because no row is
		 * changed.
		 */
		@Override
		public boolean processRow(List<String> columnNames, List<String> values) throws DatastoreOperationFailedException
			{
			int id = Integer.parseInt(getColumnValue("id",columnNames,values));
			if (id > maxEntityDefId)
				{
				maxEntityDefId = id;
				}
			String name = getColumnValue("name",columnNames,values);
			entityDefNameToIdMap.put(name,new Integer(id));

			return false;
			}
		}

	/**
	 * After the scan, appends six attribute defs with consecutive ids after the highest existing
	 * one, in the order listed; a maximum of 100 gives 101 to 106. Owner ids come from
	 * entityDefNameToIdMap, including the two entity defs that convertEntityDefTable added.
	 */
	private void convertAttributeDefTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
	  throws DatastoreOperationFailedException
		{
		Document doc = loadTableXMLIntoMemory(tis);
		AttributeDefScanner attributeDefScanner = new AttributeDefScanner();
		traverseRows(doc, attributeDefScanner);

		int attributeDefId = maxAttributeDefId;
		attributeDefId++;
		// The three flags are required, read-only and unique, in that order; the uuid attribute is
		// the only one set to all three.
		addAttributeDef(doc,"esp.ldap-object.dn","esp.ldap-object",attributeDefId,"string",true,false,false);
		attributeDefId++;
		addAttributeDef(doc,"esp.ldap-object.uuid","esp.ldap-object",attributeDefId,"string",true,true,true);
		attributeDefId++;
		addAttributeDef(doc,"esp.ldap-object.lastModified","esp.ldap-object",attributeDefId,"timestamp",true,false,false);
		attributeDefId++;
		addAttributeDef(doc,"esp.ldap-object.identityServiceUUID","esp.ldap-object",attributeDefId,"string",false,false,false);
		attributeDefId++;
		addAttributeDef(doc,"esp.ldap-object.type","esp.ldap-object",attributeDefId,"integer",true,true,false);
		attributeDefId++;
		addAttributeDef(doc,"font.licenseDocument.name","font.licenseDocument",attributeDefId,"string",true,false,false);

		writeTableXMLFromMemory(te.getName(),doc,tos);

		}

	/**
	 * Must stay in the same order as the values list built in addAttributeDef.
	 */
	private final String[] ORDERED_ATTRIBUTE_DEF_COLUMNS = {
	  "id","lockVersion","edid","valueType","name","isRequired","isReadOnly","isUnique"
		};
	private final List<String> ORDERED_ATTRIBUTE_DEF_COLUMNLIST = Arrays.asList(ORDERED_ATTRIBUTE_DEF_COLUMNS);

	/**
	 * Records the new id by name, then appends a row with lock version 0 and flags written as T or
	 * F. entityDefName must already be in entityDefNameToIdMap, or toString throws
	 * NullPointerException.
	 */
	private void addAttributeDef(Document doc, String attrDefName, String entityDefName, int attrDefId, String attributeType,
	  boolean required, boolean readOnly, boolean unique) throws DatastoreOperationFailedException
		{
		attributeDefNameToIdMap.put(attrDefName,new Integer(attrDefId));
		List<String> values = Arrays.asList(new String[]
		    {
		    Integer.toString(attrDefId),
		    "0",// lock version
		    entityDefNameToIdMap.get(entityDefName).toString(),
		    attributeType,
		    attrDefName,
		    required ? "T" : "F",
		    readOnly ? "T" : "F",
		    unique ? "T" : "F"
		    });
		appendRow(doc,ORDERED_ATTRIBUTE_DEF_COLUMNLIST,values);
		}


	/**
	 * Scanner to find max id value in the attribute def table; also makes esp.notification.postedtime optional.
	 */
	private class AttributeDefScanner implements AbstractConverter.RowProcessorIF
		{

		/**
		 * Besides tracking the highest id and filling the name map, it clears the required flag on
		 * esp.notification.postedtime, matched in any case, and returns true only for that row.
		 */
		@Override
		public boolean processRow(List<String> columnNames, List<String> values) throws DatastoreOperationFailedException
			{
			int id = Integer.parseInt(getColumnValue("id",columnNames,values));
			if (id > maxAttributeDefId)
				{
				maxAttributeDefId = id;
				}
			
			String name = getColumnValue("name",columnNames,values);
			if (name.equalsIgnoreCase("esp.notification.postedtime"))
				{
				setColumnValue("isRequired", "F", columnNames, values);
				attributeDefNameToIdMap.put(name,new Integer(id));
				return true;
				}
			attributeDefNameToIdMap.put(name,new Integer(id));

			return false;
			}
		}


	/**
	 * Column order shared by both appended relation rows: the two entity def ids, the name, two
	 * flags, the two degrees, audit tracking and the two change flags.
	 */
	private static final String[] ORDERED_RELATION_DEF_COLUMNS = {
	  "id","lockVersion","edid1","edid2","name","isRequired","isPermissionSet","sourceDegree","targetDegree","trackAuditData",
	  "changeSource","changeTarget"
		};

	private static final List<String> ORDER_RELATION_DEF_COLUMNLIST = Arrays.asList(ORDERED_RELATION_DEF_COLUMNS);

	private void convertRelationDefTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
	  throws DatastoreOperationFailedException
		{
		// Scan to find the max relation def id and the existing relation def names
		Document doc = loadTableXMLIntoMemory(tis);

		RelationDefScanner relationDefScanner = new RelationDefScanner();
		traverseRows(doc,relationDefScanner);

		// Updates to the relation def table
		int relationDefId = maxRelationDefId;

		// Add the new relations
		relationDefNameToIdMap.put("esp.role.identity-mapped-user-in-group",new Integer(++relationDefId));
		// Links esp.role to esp.user-in-group-context with both degrees set to "*"; of the two
		// rows added, only this one has changeTarget set to T.
		appendRow(doc,ORDER_RELATION_DEF_COLUMNLIST,
			  Arrays.asList(new String[]
		    {
		        Integer.toString(relationDefId),// id value
		        "0",
				entityDefNameToIdMap.get("esp.role").toString(),
				entityDefNameToIdMap.get("esp.user-in-group-context").toString(),
				"esp.role.identity-mapped-user-in-group",
				"F","F","*","*","F","F","T"
		    }));

		// Links font.licenseDocument as edid1 to font.license as edid2. This matches the eid1 and
		// eid2 order in the relation table filled by addFontLicenseDocTablesAndConvertedData.
		relationDefNameToIdMap.put("font.licenseDocument.license",new Integer(++relationDefId));
		appendRow(doc,ORDER_RELATION_DEF_COLUMNLIST,
		Arrays.asList(new String[]
		    {
		    Integer.toString(relationDefId),// id value
		    "0",
		    entityDefNameToIdMap.get("font.licenseDocument").toString(),
		    entityDefNameToIdMap.get("font.license").toString(),
		    "font.licenseDocument.license",
		    "F","F","*","*","F","F","F"
		    }));

		writeTableXMLFromMemory(te.getName(),doc,tos);
		}

	/**
	 * Scanner to find max id value in the relation def table.
	 */
	private class RelationDefScanner implements AbstractConverter.RowProcessorIF
		{

		@Override
		public boolean processRow(List<String> columnNames, List<String> values) throws DatastoreOperationFailedException
			{
			// Follows the same pattern as EntityDefScanner; existing relation names keep their
			// existing ids.
			int id = Integer.parseInt(getColumnValue("id",columnNames,values));
			if (id > maxRelationDefId)
				{
				maxRelationDefId = id;
				}
			String name = getColumnValue("name",columnNames,values);
			relationDefNameToIdMap.put(name,new Integer(id));

			return false;
			}
		}

	/**
	 * The header and every row must grow together: dirty is appended to the column list here and
	 * IdentMappingConverter appends one value per row, so each row keeps as many values as there
	 * are columns.
	 */
	private void convertIdentityMappingTable(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos)
	  throws DatastoreOperationFailedException
		{
		Document doc = loadTableXMLIntoMemory(tis);
		// Modify the column list to adjust for the fact that the column list in the upgraded version gains a column
		List<String> columnList = getColumnList(doc);
		columnList.add("dirty");
		modifyColumnList(doc,columnList);

		IdentMappingConverter converter = new IdentMappingConverter();
		traverseRows(doc,converter);
		writeTableXMLFromMemory(te.getName(),doc,tos);
		}

	/**
	 * Fills the new dirty column of every identity mapping row.
	 */
	private class IdentMappingConverter implements AbstractConverter.RowProcessorIF
		{

		/**
		 * Marks every existing mapping dirty with T at the end of its values, lining up with the
		 * column appended to the header.
		 */
		@Override
		public boolean processRow(List<String> columnNames, List<String> values) throws DatastoreOperationFailedException
			{
			// Value for the appended dirty column
			values.add("T");
			return true;
			}
		}

	/**
	 * The stored table keeps its location columns but with blank values; their contents move into
	 * licenseIDToConvertedLicenseDocEnts for addNewTables.
	 */
	private void convertFontLicenseTable(TarArchiveEntry teTable, TarArchiveInputStream tis, TarArchiveOutputStream tos)
	  throws DatastoreOperationFailedException
		{
		Document doc = loadTableXMLIntoMemory(tis);
		FontLicenseRowConverter converter = new FontLicenseRowConverter();
		traverseRows(doc,converter);
		writeTableXMLFromMemory(teTable.getName(),doc,tos);
		}

	/** Maps font.license ids to the license document entities converted from that license's location columns,
	 *  so the relationship to the newly generated license documents can be set up.
	 */
	private Map<Integer,List<Entity>> licenseIDToConvertedLicenseDocEnts = new HashMap<Integer,List<Entity>>();

	/**
	 * Moves up to three pairs of location name and URL out of each font.license row into license
	 * document entities keyed by the row's id.
	 */
	private class FontLicenseRowConverter implements AbstractConverter.RowProcessorIF
		{
		@Override
		public boolean processRow(List<String> columnNames, List<String> values) throws DatastoreOperationFailedException
			{
			// Null or mismatched inputs are logged, and the row is left unchanged with false
			// returned.
			if (null == columnNames || null == values)
				{
				CoreServiceLog.error("Problem in backup archive logic - null font-license conversion parameters encountered.");
				return false;
				}
			if (columnNames.size() != values.size())
				{
				CoreServiceLog.error("Problem in backup archive logic - font-license table row column size != values array size.");
				return false;
				}

			Integer licenseID = null;
			String loc1 = null;
			String loc1url = null;
			String loc2 = null;
			String loc2url = null;
			String loc3 = null;
			String loc3url = null;

			// Column names are matched case-insensitively. Each of the six location columns is set
			// to an empty string whatever it held, so all of them are blank in the written table.
			for (int n = 0; n < columnNames.size(); n++)
				{
				String col = columnNames.get(n);
				if (null != col)
					{
					if (col.equalsIgnoreCase("id"))
						{
						// Integer.decode accepts decimal, hex with 0x or #, and octal with a
						// leading 0, so "010" decodes to 8; any other text throws
						// NumberFormatException.
						licenseID = Integer.decode(values.get(n));
						}
					else if (col.equalsIgnoreCase("font_license_location"))
						{
						loc1 = values.get(n);
						values.set(n,"");
						}
					else if (col.equalsIgnoreCase("font_license_location2"))
						{
						loc2 = values.get(n);
						values.set(n,"");
						}
					else if (col.equalsIgnoreCase("font_license_location3"))
						{
						loc3 = values.get(n);
						values.set(n,"");
						}
					else if (col.equalsIgnoreCase("font_license_locationurl"))
						{
						loc1url = values.get(n);
						values.set(n,"");
						}
					else if (col.equalsIgnoreCase("font_license_location2url"))
						{
						loc2url = values.get(n);
						values.set(n,"");
						}
					else if (col.equalsIgnoreCase("font_license_location3url"))
						{
						loc3url = values.get(n);
						values.set(n,"");
						}
					}
				}
			// A row with no id column is logged and returns false, after its location columns have
			// already been blanked above.
			if (null == licenseID)
				{
				CoreServiceLog.error("Problem in backup archive logic - font.license row did not have an ID column entry");
				return false;
				}

			// A slot yields a document only when both its name and its URL are non-empty; for
			// example, location2 "EULA" with an empty location2url makes no document for that
			// slot.
			boolean hasLoc1 = (null != loc1 && loc1.length() > 0 && null != loc1url && loc1url.length() > 0);
			boolean hasLoc2 = (null != loc2 && loc2.length() > 0 && null != loc2url && loc2url.length() > 0);
			boolean hasLoc3 = (null != loc3 && loc3.length() > 0 && null != loc3url && loc3url.length() > 0);

			Entity ent = null;
			List<Entity> docList = null;

			// A license with no usable slot gets no map entry. If no license has one,
			// addFontLicenseDocTablesAndConvertedData writes the two new tables without rows.
			if (hasLoc1 || hasLoc2 || hasLoc3)
				{
				docList = new ArrayList<Entity>();
				licenseIDToConvertedLicenseDocEnts.put(licenseID,docList);
				if (hasLoc1)
					{
					ent = new Entity();
					ent.addAttribute(new Attribute("font.licenseDocument.name",loc1));
					ent.addAttribute(new Attribute("esp.asset.unmanagedURL",loc1url));
					docList.add(ent);
					}
				if (hasLoc2)
					{
					ent = new Entity();
					ent.addAttribute(new Attribute("font.licenseDocument.name",loc2));
					ent.addAttribute(new Attribute("esp.asset.unmanagedURL",loc2url));
					docList.add(ent);
					}
				if (hasLoc3)
					{
					ent = new Entity();
					ent.addAttribute(new Attribute("font.licenseDocument.name",loc3));
					ent.addAttribute(new Attribute("esp.asset.unmanagedURL",loc3url));
					docList.add(ent);
					}
				}
			// Returns true for every row that reaches here, since its location columns were
			// blanked.
			return true;
			}
		}

	/**
	 * Adds the ldap-object table and the identity-mapped relation table as headers only, then the
	 * license document tables. Attribute columns follow the attribute def names lowercased, with
	 * dots and hyphens turned into underscores; for example, esp.ldap-object.lastModified becomes
	 * esp_ldap_object_lastmodified.
	 */
	private void addNewTables(TarArchiveOutputStream tos) throws DatastoreOperationFailedException
		{
		addNewTable("esp.core__esp.ldap-object",new String[]
		    {
		    "id","lockVersion","guid","version",
		    "esp_ldap_object_dn",
		    "esp_ldap_object_uuid",
		    "esp_ldap_object_lastmodified",
		    "esp_ldap_object_type",
			"esp_ldap_object_identityserviceuuid"
		    },tos);
		addNewTable("font__font.role__esp.role.identity-mapped-user-in-group",new String[]
		    {
		    "id", "lockVersion", "eid1", "eid2", "addedby", "dateadded"
		    },tos);

		addFontLicenseDocTablesAndConvertedData(tos);

		}

	/**
	 * Header of the license document table: the common entity columns, the name column, then the
	 * esp_asset columns.
	 */
	private static final String[] fontLicenseDocumentColumnNames = {
		"id","lockVersion","guid","version","font_licensedocument_name","esp_asset_rep",
		"esp_asset_fuid","esp_asset_filename","esp_asset_filesize","esp_asset_mime_type",
		"esp_asset_sha1","esp_asset_filestatus","esp_asset_uploadurl","esp_asset_downloadurl",
		"esp_asset_unmanagedurl","esp_asset_unmanaged_status"
		};

	/**
	 * List view of the same array, used when appending rows so that the header and the rows share
	 * one order.
	 */
	private static final List<String> fontLicenseDocumentColumnNamesForUrlAddList = Arrays.asList(fontLicenseDocumentColumnNames);

	private static final String[] fontLicenseDocumentLicenseRelationColumnNames = {
		"id","lockVersion","eid1","eid2","addedby","dateadded"
		};

	private static final List<String> fontLicenseDocumentLicenseRelationColumnNamesList = Arrays.asList(fontLicenseDocumentLicenseRelationColumnNames);

	/**
	 * With no collected locations, writes both tables empty. Otherwise it numbers license
	 * documents 1, 2, 3 and so on across all licenses, writes one row per document, then writes
	 * one relation row pairing each document id with its license id.
	 */
	private void addFontLicenseDocTablesAndConvertedData(TarArchiveOutputStream tos) throws DatastoreOperationFailedException
		{
		if (licenseIDToConvertedLicenseDocEnts.size() == 0)
			{
			addNewTable("font__font.licenseDocument",fontLicenseDocumentColumnNames,tos);
			addNewTable("font__font.licenseDocument__font.licenseDocument.license",fontLicenseDocumentLicenseRelationColumnNames,tos);
			}
		else
			{
			// We create the entities in FontLicenseDocument and generate the relation ID pairs
			// First compile the ids that are used in the font license relational table
			Set<Integer[]> relationIdPairs = new HashSet<Integer[]>();
			Integer licenseDocIDGenerator = 0;// Consider zero as an invalid id
			Set<Integer> licenseIDs = licenseIDToConvertedLicenseDocEnts.keySet();
			Document doc = createNewTableDocument(fontLicenseDocumentColumnNames);
			for (Integer licenseID : licenseIDs)
				{
				List<Entity> licenseDocs = licenseIDToConvertedLicenseDocEnts.get(licenseID);
				for (Entity licenseDoc : licenseDocs)
					{
					String docName = licenseDoc.getAttributeValueString("font.licenseDocument.name");
					String docURL = licenseDoc.getAttributeValueString("esp.asset.unmanagedURL");
					// Takes the text after the last slash as the file name, so a/b/eula.pdf gives
					// eula.pdf. With no slash, lastIndexOf returns -1 and the whole URL is used; a
					// URL ending in a slash gives an empty name, which falls back to the whole
					// URL.
					String fileName = docURL.substring(docURL.lastIndexOf("/") + 1);
					if (null == fileName || fileName.length() == 0)
						{
						fileName = docURL;
						}

					// Values follow fontLicenseDocumentColumnNames: a lowercase UUID as guid,
					// version 1, an uppercase UUID for esp_asset_fuid, the MIME type looked up
					// from the file name, the URL as unmanaged URL and status unchecked. The other
					// asset columns are null.
					appendRow(doc, fontLicenseDocumentColumnNamesForUrlAddList,
					  Arrays.asList(new String[]
				        {
				            Integer.toString((licenseDocIDGenerator = licenseDocIDGenerator + 1)),// id value
				            "0",// lock version
				            UUID.randomUUID().toString(),
				            "1",
				            docName,
				            null,
				            UUID.randomUUID().toString().toUpperCase(),
				            fileName,
				            null,// filesize
				            WebUtilities.getMimeTypeForFileName(fileName),
				            null,
				            null,
				            null,
				            null,
				            docURL,
				            "unchecked"
				        }));
					// Each pair is a fresh array, so the HashSet keeps every pair under identity
					// equality. Neither this set nor the license map iterates in a fixed order, so
					// relation row ids need not line up with document ids.
					Integer[] licenseDocToLicenseTuple = new Integer[]{new Integer(licenseDocIDGenerator.intValue()),licenseID};
					relationIdPairs.add(licenseDocToLicenseTuple);
					}
				}

			// New tables have no incoming tar entry, so the entry name is built from the table
			// name.
			writeTableXMLFromMemory(buildFullTableName("font__font.licenseDocument"),doc,tos);

			// Now set up a new table for the license-licensedocument
			Integer relationIdGenerator = 0;
			doc = createNewTableDocument(fontLicenseDocumentLicenseRelationColumnNames);
			for (Integer[] idPair : relationIdPairs)
				{
				appendRow(doc, fontLicenseDocumentLicenseRelationColumnNamesList,
				  Arrays.asList(new String[]
					    {
					    Integer.toString((relationIdGenerator = relationIdGenerator + 1)),// id value
					    "0",// lock version
					    Integer.toString(idPair[0]),
					    Integer.toString(idPair[1]),
					    null,
					    null
					    }));
				}

			writeTableXMLFromMemory(buildFullTableName("font__font.licenseDocument__font.licenseDocument.license"),doc,tos);
			}
		}

	/**
	 * File name, os and default flag for each Mac font added during the upgrade; the table itself
	 * puts os before file, so the tuple order differs.
	 */
	private static final String[][] UPGRADE_MAC_SYSFONT_TUPLES = new String[][] {
		{"Andale Mono.ttf", "Mac", "F"},
	    {"Apple LiGothic Medium.ttf", "Mac", "T"},
	    {"Arial Black.ttf", "Mac", "F"},
	    {"Arial.ttf", "Mac", "F"},
	    {"Comic Sans MS.ttf", "Mac", "F"},
	    {"Courier New.ttf", "Mac", "F"},
	    {"Georgia.ttf", "Mac", "F"},
	    {"Impact.ttf", "Mac", "F"},
	    {"Times New Roman.ttf", "Mac", "F"},
	    {"Trebuchet MS.ttf", "Mac", "F"},
	    {"Verdana.ttf", "Mac", "F"},
	    {"Webdings.ttf", "Mac", "F"},
	    {"Wingdings.ttf", "Mac", "F"},
	    {"Apple Color Emoji.ttf", "Mac", "T"},
	    {"HelveticaNeueDeskUI.ttc", "Mac", "F"},
	    {"Keyboard.ttf", "Mac", "T"},
	    {"MarkerFelt.ttc", "Mac", "F"},
	    {"Menlo.ttc", "Mac", "T"},
	};

	/**
	 * Column order of the rows appended to the protected system font table.
	 */
	static List<String> SYS_FONT_COLUMNS = Arrays.asList(
		"id",
	    "lockVersion",
	    "guid",
	    "version",
	    "font_protectedsystemfontv2_os",
	    "font_protectedsystemfontv2_file",
	    "font_protectedsystemfontv2_default");

	/**
	 * Appends a row for each tuple whose file name is not already among the existing Mac fonts,
	 * with ids continuing after the highest existing id. For example, with a maximum of 25 and 3
	 * of the 18 files present, 15 rows get ids 26 to 40.
	 */
	private void convertProtectedSystemFontV2Table(TarArchiveEntry te, TarArchiveInputStream tis, TarArchiveOutputStream tos) throws DatastoreOperationFailedException
		{
		Document doc = loadTableXMLIntoMemory(tis);
		ProtectedSystemFontV2Scanner scanner = new ProtectedSystemFontV2Scanner();
		traverseRows(doc, scanner);
		int protectedSysFontId = maxProtectedSysFontId;
		CoreServiceLog.debug("ccdbg = after traversal, max sys font id is " + Integer.toString(protectedSysFontId));
		for (String[] tuple : UPGRADE_MAC_SYSFONT_TUPLES)
			{
			String fileName = tuple[0];
			if (!macProtectedSysFontNames.contains(fileName))
			    {
				CoreServiceLog.debug("3.0-3.1 converter: adding mac system font: " + tuple[0]);
				// Values: the new id, lock version 0, an uppercase UUID as guid, version 0, then
				// os, file and default flag taken from the tuple.
				appendRow(doc, SYS_FONT_COLUMNS,
					Arrays.asList(
						Integer.toString(++protectedSysFontId),
				        "0",
				        UUID.randomUUID().toString().toUpperCase(),
				        "0",
				        tuple[1],
				        tuple[0],
				        tuple[2]
				    ));
			    }
			}
		writeTableXMLFromMemory(te.getName(),doc,tos);
		}
	/**
	 * Scanner to find max id value in the protected system font table and collect the existing Mac font file names.
	 */
	private class ProtectedSystemFontV2Scanner implements AbstractConverter.RowProcessorIF
		{

		/**
		 * Logs the id and file name of each row and tracks the highest id. Only rows whose os is
		 * Mac in any case and whose file name is set add to macProtectedSysFontNames. No row is
		 * changed.
		 */
		@Override
		public boolean processRow(List<String> columnNames, List<String> values) throws DatastoreOperationFailedException
			{
			int id = Integer.parseInt(getColumnValue("id",columnNames,values));
			String os = getColumnValue("font_protectedsystemfontv2_os",columnNames,values);
			String filename = getColumnValue("font_protectedsystemfontv2_file",columnNames,values);
			CoreServiceLog.debug("3.0-3.1 converter: traversed existing system font [" + Integer.toString(id) + "]: " + filename);

			if (id > maxProtectedSysFontId)
				{
				maxProtectedSysFontId = id;
				}
			if (null != os && os.equalsIgnoreCase("Mac") && null != filename)
				{
				macProtectedSysFontNames.add(filename);
				}
			return false;
			}
		}
	}
