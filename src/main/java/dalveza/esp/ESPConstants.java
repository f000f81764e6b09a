/*
 * Holds the string names that refer to elements of the core domain model, itself named esp.core,
 * grouped by entity. Each group starts with an entity definition name such as esp.asset, and that
 * group's attribute and relation definition names extend it with a dot and a suffix, so
 * esp.asset.sha1 belongs to esp.asset. The class has only static final String fields with literal
 * values, so every one is a compile-time constant that is inlined into the classes using it;
 * changing a value means recompiling those classes.
 */
package dalveza.esp;

/**
 * Constants to be used across the ESP API.
 *
 */

public class ESPConstants {

    /*
     ********************************************
     *  Names for ESP Core Domain Model elements
     ********************************************
    */

    public static final String ESP_CORE_DOMAIN_NAME = "esp.core";

    /* esp.asset */
    public static final String ESP_ASSET_ENTITYDEF = "esp.asset";
    /**
     * Names are matched as exact strings, so the short suffixes sha1, rep and fuid must be kept
     * exactly as written, case included.
     */
    public static final String ESP_ASSET_SHA1_ATTRDEF = "esp.asset.sha1";
    public static final String ESP_ASSET_REP_ATTRDEF = "esp.asset.rep";
    public static final String ESP_ASSET_FUID_ATTRDEF = "esp.asset.fuid";
    
    /**
     * The file metadata suffixes mix styles, so copy each value rather than deriving it from the
     * field name: ESP_ASSET_MIME_TYPE_ATTRDEF is esp.asset.mime-type with a hyphen,
     * ESP_ASSET_FILE_SIZE_ATTRDEF is esp.asset.filesize with none, and
     * ESP_ASSET_DOWNLOAD_URL_ATTRDEF is esp.asset.downloadURL in camelCase.
     */
    public static final String ESP_ASSET_FILE_SIZE_ATTRDEF = "esp.asset.filesize";
    public static final String ESP_ASSET_FILE_STATUS_ATTRDEF = "esp.asset.filestatus";
    public static final String ESP_ASSET_UNMANAGED_STATUS_ATTRDEF = "esp.asset.unmanaged-status";
    public static final String ESP_ASSET_MANAGED_FILE_STATUS_ATTRDEF = "esp.asset.managed-filestatus";
    public static final String ESP_ASSET_DOWNLOAD_URL_ATTRDEF = "esp.asset.downloadURL";
    public static final String ESP_ASSET_UPLOAD_URL_ATTRDEF = "esp.asset.uploadURL";
    public static final String ESP_ASSET_UNMANAGED_URL_ATTRDEF = "esp.asset.unmanagedURL";
    public static final String ESP_ASSET_FILE_NAME_ATTRDEF = "esp.asset.filename";
    public static final String ESP_ASSET_MIME_TYPE_ATTRDEF = "esp.asset.mime-type";
    
    /**
     * These two are bare values with no esp. prefix, not definition names; the field names are
     * used as they stand.
     */
    public static final String ESP_ASSET_STATUS_AVAIALBLE = "available";
    public static final String ESP_ASSET_STATUS_UPLOADING = "uploading";
    
    /**
     * The transient attribute on the Asset which can be set with 
     * Base-64 encoded file data.
     */
    public static final String ESP_ASSET_TRANSIENT_BASE64_FILE_DATA = 
        "esp.asset.transient.base64-file-data";

    /* esp.group */
    public static final String ESP_GROUP_ENTITYDEF = "esp.group";
    public static final String ESP_GROUP_NAME_ATTRDEF = "esp.group.name";
    public static final String ESP_GROUP_USER_RELATIONDEF = "esp.group.user";
    /**
     * Unlike the names above it, this value does not begin with esp.group, so it is a value rather
     * than one of the group's definition names.
     */
    public static final String DEFAULT_GROUP_NAME = "esp.default.all-users";

    /* esp.role */
    public static final String ESP_ROLE_ENTITYDEF = "esp.role";
    public static final String ESP_ROLE_NAME_ATTRDEF = "esp.role.name";
    public static final String ESP_ROLE_GROUP_REL = "esp.role.group";
    public static final String ESP_ROLE_IDENTITY_MAPPED_USER_IN_GROUP_REL = "esp.role.identity-mapped-user-in-group";

    /* esp.user */
    public static final String ESP_USER_ENTITYDEF = "esp.user";
    public static final String ESP_USER_SHORT_NAME_ATTRDEF = "esp.user.shortname";
    public static final String ESP_USER_FULL_NAME_ATTRDEF = "esp.user.fullname";

    /* esp.permset */
    public static final String ESP_PERMSET_ENTITYDEF = "esp.permset";
    public static final String ESP_PERMSET_NAME_ATTRDEF = "esp.permset.name";
    
    /**
     * The line break is only for width; the value is the single literal
     * esp.permset.default-permission.
     */
    public static final String ESP_PERMSET_DEFAULT_PERMISSION_ATTRDEF = 
        "esp.permset.default-permission";
    
    public static final String ESP_PERMSET_USER_RELATIONDEF = "esp.permset.user";
    public static final String ESP_PERMSET_ROLE_RELATIONDEF = "esp.permset.role";
    
    /* esp.report */
    public static final String ESP_REPORT_ENTITYDEF = "esp.report";
    /**
     * Report suffixes are camelCase, and the value of ESP_REPORT_IDENTIFIER_ATTRDEF is
     * esp.report.typeIdentifier, which holds a word its field name lacks.
     */
    public static final String ESP_REPORT_TIME_ATTRDEF = "esp.report.time";
    public static final String ESP_REPORT_IDENTIFIER_ATTRDEF = "esp.report.typeIdentifier";
    public static final String ESP_REPORT_LOCALIZED_TITLE_ATTRDEF = "esp.report.localizedTitle";
    public static final String ESP_REPORT_LOCALIZED_TIME_LABEL_ATTRDEF = "esp.report.localizedTimeLabel";
    public static final String ESP_REPORT_LOCALIZED_CONSTRAINTS_ATTRDEF = "esp.report.localizedConstraints";
    public static final String ESP_REPORT_LOCALIZED_TIME_BRIEF_ATTRDEF = "esp.report.localizedTimeBrief";
    public static final String ESP_REPORT_LANGUAGE_ATTRDEF = "esp.report.language";

    /* esp.user-in-group-context */
    public static final String ESP_USER_IN_GROUP_CONTEXT_ENTITYDEF = "esp.user-in-group-context";
    /**
     * Each relation name of this context entity is the entity name plus the related entity, for
     * example esp.user-in-group-context plus .permset.
     */
    public static final String ESP_USER_IN_GROUP_CONTEXT_USER_REL = "esp.user-in-group-context.user";
    public static final String ESP_USER_IN_GROUP_CONTEXT_GROUP_REL = "esp.user-in-group-context.group";
    public static final String ESP_USER_IN_GROUP_CONTEXT_PERMSET_REL = "esp.user-in-group-context.permset";
    
    /* esp.user-in-group-role-context */
    public static final String ESP_USER_IN_GROUP_ROLE_CONTEXT_ENTITYDEF    = "esp.user-in-group-role-context";
	/**
	 * The role context follows the same pattern with three relations, ending in .user, .group and
	 * .role.
	 */
	public static final String ESP_USER_IN_GROUP_ROLE_CONTEXT_USER_REL     = "esp.user-in-group-role-context.user";
	public static final String ESP_USER_IN_GROUP_ROLE_CONTEXT_GROUP_REL    = "esp.user-in-group-role-context.group";
	public static final String ESP_USER_IN_GROUP_ROLE_CONTEXT_ROLE_REL     = "esp.user-in-group-role-context.role";

    /* esp.ldap-object */
    public static final String ESP_LDAP_OBJECT_ENTITYDEF = "esp.ldap-object";
    /**
     * LDAP attribute suffixes mix plain words (dn, uuid, type) with camelCase (lastModified,
     * identityServiceUUID), so match them exactly.
     */
    public static final String ESP_LDAP_OBJECT_DN_ATTRDEF = "esp.ldap-object.dn";
    public static final String ESP_LDAP_OBJECT_UUID_ATTRDEF = "esp.ldap-object.uuid";
    public static final String ESP_LDAP_OBJECT_LASTMODIFIED_ATTRDEF = "esp.ldap-object.lastModified";
    public static final String ESP_LDAP_OBJECT_TYPE_ATTRDEF = "esp.ldap-object.type";
    public static final String ESP_LDAP_OBJECT_IDENTITYSERVICEUUID_ATTRDEF = "esp.ldap-object.identityServiceUUID";

    /* esp.notification */
    public static final String ESP_NOTIFICATION_ENTITYDEF = "esp.notification";
    /**
     * Unlike the camelCase lastModified above, postedtime is all lowercase.
     */
    public static final String ESP_NOTIFICATION_MESSAGE_ATTRDEF = "esp.notification.message";
    public static final String ESP_NOTIFICATION_POSTEDTIME_ATTRDEF = "esp.notification.postedtime";

    /**
     * The mock GUID for the synthetic permset.
     */
    public static final String ESP_SYNTHETIC_PERMSET_MOCK_GUID = "F0000000-F000-F000-F000-F00000000000";
}
