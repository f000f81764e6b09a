/*
 * Holds only string constants for the backup code: markers for special cell values, XML element
 * names, generic and per-definition column names, value type names, table names, and asset and
 * font column and definition names. The class has no state or methods, so nothing depends on call
 * order. Several dotted definition names are built when the class loads by appending a suffix to a
 * base name, so changing a base name also changes every constant derived from it.
 */
package dalveza.esp.db.backup;

public class BackupConstants
{
    /**
     * Marker strings, named for null and blob cells, written as lowercase words.
     */
    public static final String VALUE_NULL = "null";
    public static final String VALUE_BLOB = "blob";
    /**
     * Booleans are encoded as the single capital letters T and F, not as the words true and false.
     */
    public static final String VALUE_TRUE = "T";
    public static final String VALUE_FALSE = "F";
    /**
     * A single asterisk, named as a wildcard value.
     */
    public static final String VALUE_WILDCARD = "*";
    
	/**
	 * The column-list name carries a hyphen while rowlist does not, and each literal must match
	 * the element names in the XML exactly.
	 */
	public static final String XMLCOLUMNLIST			= "column-list";	// Column list entry
	public static final String XMLCOLUMN					= "column";				// Column entry
	public static final String XMLROWLIST					= "rowlist";			// Row list entry
	public static final String XMLROW							= "row";					// Row entry
	public static final String XMLVALUE						= "value";				// Value entry

    
	// Generic Column Names
	public static final String COL_ID							= "id";
	/**
	 * Generic column names keep mixed case as written: lockVersion and isRequired are camel case,
	 * while addedby and dateadded are all lower case.
	 */
	public static final String COL_LOCKVERSION		= "lockVersion";
	public static final String COL_VERSION				= "version";
	public static final String COL_GUID						= "guid";
	public static final String COL_EID1						= "eid1";
	public static final String COL_EID2						= "eid2";
	public static final String COL_ADDEDBY				= "addedby";
	public static final String COL_DATEADDED			= "dateadded";
	public static final String COL_NAME						= "name";
	public static final String COL_ISREQUIRED			= "isRequired";
	
	// EntityDef Column Names
	public static final String ENTDEFCOL_DID											= "did";
	/**
	 * Column names for entity definitions are camel case and mostly flags named with is or emits.
	 */
	public static final String ENTDEFCOL_PARENTDEF								= "parentDef";
	public static final String ENTDEFCOL_EMITSADDCHANGES					= "emitsAddChanges";
	public static final String ENTDEFCOL_EMITSDELETECHANGES				= "emitsDeleteChanges";
	public static final String ENTDEFCOL_ISCANONICALUSER					= "isCanonicalUser";
	public static final String ENTDEFCOL_SCANONICALGROUP					= "isCanonicalGroup";
	public static final String ENTDEFCOL_ISCANONICALPERMISSION		= "isCanonicalPermission";
	public static final String ENTDEFCOL_ISCANONICALROLE					= "isCanonicalRole";
	
	// AttrDef Column Names
	public static final String ATTRDEFCOL_EDID				= "edid";
	/**
	 * Column names for attribute definitions, in camel case like the other definition columns.
	 */
	public static final String ATTRDEFCOL_VALUETYPE		= "valueType";
	public static final String ATTRDEFCOL_ISREADONLY	= "isReadOnly";
	public static final String ATTRDEFCOL_ISUNIQUE		= "isUnique";
	
	// AttrDef Value Types
	public static final String ATTRDEF_VALUETYPE_STRING				= "string";
	/**
	 * The four value type names are plain lowercase words, unlike the camel-case column names.
	 */
	public static final String ATTRDEF_VALUETYPE_BOOLEAN			= "boolean";
	public static final String ATTRDEF_VALUETYPE_TIMESTAMP		= "timestamp";
	public static final String ATTRDEF_VALUETYPE_INTEGER			= "integer";
	
	// RelDef Column Names
	public static final String RELDEFCOL_EDID1						= "edid1";
	/**
	 * Column names for relation definitions: the edid1 and edid2 pair, then flags, degrees and
	 * change settings.
	 */
	public static final String RELDEFCOL_EDID2						= "edid2";
	public static final String RELDEFCOL_ISPERMISSIONSET	= "isPermissionSet";
	public static final String RELDEFCOL_SOURCEDEGREE			= "sourceDegree";
	public static final String RELDEFCOL_TARGETDEGREE			= "targetDegree";
	public static final String RELDEFCOL_TRACKAUDITDATA		= "trackAuditData";
	public static final String RELDEFCOL_CHANGESOURCE			= "changeSource";
	public static final String RELDEFCOL_CHANGETARGET			= "changeTarget";
	
	// Table Names
	public static final String TABLENAME_DOMAINDEF = "domainDef";
	/**
	 * The definition and mapping tables have short camel-case names, while the other tables join a
	 * prefix and a dotted definition name with two underscores, so font__ plus font.license gives
	 * font__font.license.
	 */
	public static final String TABLENAME_ENTITYDEF = "entityDef";
	public static final String TABLENAME_ATTRIBUTEDEF = "attributeDef";
	public static final String TABLENAME_RELATIONDEF = "relationDef";
	public static final String TABLENAME_IDENTITYMAPPING = "identMapping";
	/**
	 * Uses the esp.core__ prefix where the other tables use font__.
	 */
	public static final String TABLENAME_ESPLDAPOBJECT = "esp.core__esp.ldap-object";
	public static final String TABLENAME_FONTLICENSE = "font__font.license";
	public static final String TABLENAME_FONTLICENSEDOC = "font__font.licenseDocument";
	public static final String TABLENAME_FONTPERMISSIONS = "font__font.permissions";
	public static final String TABLENAME_FONTUSAGERECORD = "font__font.usage-record";
  public static final String TABLENAME_PROTECTEDSYSFONTV2 = "font__font.protectedSystemFontV2";

	/**
	 * A relation table adds a second double underscore and a relation name: font__ +
	 * font.licenseDocument + __ + font.licenseDocument.license gives the license-document table
	 * name, whose last part equals FONTLICENSEDOC_LICENSE_REL.
	 */
	public static final String TABLENAME_REL_FONTROLEIDENTIYMAPPEDUSERINGROUP = "font__font.role__esp.role.identity-mapped-user-in-group";
	public static final String TABLENAME_REL_FONTLICENSEDOCLICENSE = "font__font.licenseDocument__font.licenseDocument.license";
	public static final String TABLENAME_REL_FONTFACEUSAGERECORD = "font__font.face__font.face.usage-record";
	public static final String TABLENAME_FONTDIGEST = "font__font.fontDigest";
	/**
	 * Its two parts match FONT_USER_ENTDEF and FONT_USER_FAVORITE_FONT_REL_DEF, joined after the
	 * font__ prefix.
	 */
	public static final String TABLENAME_FONTFAVORITE = "font__font.user__font.user.favorite-font";
    public static final String TABLENAME_FONTDBSNAPSHOT = "font__font.dbsnapshot";

    /**
     * Every asset column name is lower snake case beginning with esp_asset_.
     */
    public static final String ASSETCOL_REP = "esp_asset_rep";
    public static final String ASSETCOL_FUID = "esp_asset_fuid";
    public static final String ASSETCOL_FILENAME =  "esp_asset_filename";
    public static final String ASSETCOL_FILESIZE =  "esp_asset_filesize";
    public static final String ASSETCOL_MIMETYPE =  "esp_asset_mime_type";
    public static final String ASSETCOL_SHA1 =  "esp_asset_sha1";
    public static final String ASSETCOL_FILESTATUS =  "esp_asset_filestatus";
    public static final String ASSETCOL_UPLOADURL =  "esp_asset_uploadurl";
    public static final String ASSETCOL_DOWNLOADURL =  "esp_asset_downloadurl";
    public static final String ASSETCOL_UNMANAGEDURL =  "esp_asset_unmanagedurl";
    public static final String ASSETCOL_UNMANAGEDSTATUS =  "esp_asset_unmanaged_status";
    
    public static final String FONT_USER_ENTDEF = "font.user";
	public static final String FONT_FACE_ENTDEF = "font.face";
    
	/**
	 * Three license locations, each paired with a url column; the first has no number suffix, then
	 * 2 and 3 follow.
	 */
	public static final String FONTLICENSECOL_LOCATION = "font_license_location";
	public static final String FONTLICENSECOL_LOCATIONURL = "font_license_locationurl";
	public static final String FONTLICENSECOL_LOCATION2 = "font_license_location2";
	public static final String FONTLICENSECOL_LOCATION2URL = "font_license_location2url";
	public static final String FONTLICENSECOL_LOCATION3 = "font_license_location3";
	public static final String FONTLICENSECOL_LOCATION3URL = "font_license_location3url";
	
	public static final String FONTLICENSE_ENTDEF= "font.license";
	/**
	 * Resolves to font.license.license-restriction.
	 */
	public static final String FONTLICENSE_RESTRICTION_RELDEF= FONTLICENSE_ENTDEF + ".license-restriction";

	
	public static final String FONTLICENSEDOC_ENTDEF= "font.licenseDocument";
	/**
	 * Resolves to font.licenseDocument.name, and the next line to font.licenseDocument.license.
	 */
	public static final String FONTLICENSEDOC_NAME_ATTRDEF= FONTLICENSEDOC_ENTDEF + ".name";
    public static final String FONTLICENSEDOC_LICENSE_REL= FONTLICENSEDOC_ENTDEF + ".license";
   
	/**
	 * Column names lower-case the entity name and join parts with underscores, so the dotted
	 * font.licenseDocument.name pairs with font_licensedocument_name.
	 */
	public static final String FONTLICENSEDOCCOL_NAME = "font_licensedocument_name";
	public static final String FONTPERMISSIONSCOL_ISFULLADMIN = "font_permissions_isfulladmin";

	/**
	 * The column prefix is the lower-cased last part of the protectedSystemFontV2 table name.
	 */
	public static final String PROTECTEDSYSFONTCOL_OS = "font_protectedsystemfontv2_os";
	public static final String PROTECTEDSYSFONTCOL_FILE = "font_protectedsystemfontv2_file";
	public static final String PROTECTEDSYSFONTCOL_DEFAULT = "font_protectedsystemfontv2_default";

    public static final String FONT_FONTDIGEST_ENTDEF= "font.fontDigest";
    /**
     * These resolve to font.fontDigest.name, font.fontDigest.query and font.fontDigest.font-user.
     */
    public static final String FONT_FONTDIGEST_NAME_ATTRDEF= FONT_FONTDIGEST_ENTDEF + ".name";
    public static final String FONT_FONTDIGEST_QUERY_ATTRDEF= FONT_FONTDIGEST_ENTDEF + ".query";
    public static final String FONT_FONTDIGEST_RELATION_USER= FONT_FONTDIGEST_ENTDEF + ".font-user";
    /**
     * A plain column name that starts with rel_ and ends with _guid, not a dotted definition name.
     */
    public static final String FONT_FONTDIGEST_RELATION_USER_GUID= "rel_font_fontdigest_font_user_guid";

    public static final String FONT_USER_FAVORITE_FONT_REL_DEF= "font.user.favorite-font";

    /**
     * Snapshot column names follow the same lower snake case with a font_dbsnapshot_ prefix.
     */
    public static final String COL_FONTDBSNAPSHOT_DATETAKEN = "font_dbsnapshot_datetaken";
    public static final String COL_FONTDBSNAPSHOT_CHANGELISTNUM = "font_dbsnapshot_changelistnumber";
    public static final String FONT_DBSNAPSHOT_ENTDEF= "font.dbSnapshot";
    /**
     * Resolves to font.dbSnapshot.changelistNumber, and the next line to
     * font.dbSnapshot.dateTaken.
     */
    public static final String FONT_DBSNAPSHOT_CHANGELISTNUM_ATTRDEF= FONT_DBSNAPSHOT_ENTDEF + ".changelistNumber";
    public static final String FONT_DBSNAPSHOT_DATETAKEN_ATTRDEF= FONT_DBSNAPSHOT_ENTDEF + ".dateTaken";
}
