-- Hard-schema tables and sequences: one table per entity def (parent attributes and N:1 relations flattened in),
-- one table per relation def kept in a relation table. ia_ indexes: unique attributes, ir_ indexes: relation cardinality.
-- Identifiers in brackets are munged by the DB engine.

CREATE SEQUENCE [esp.core__esp.user-in-group-context]_id_seq;
CREATE TABLE [esp.core__esp.user-in-group-context] (
    id bigint DEFAULT nextval('[esp.core__esp.user-in-group-context]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL
);
CREATE UNIQUE INDEX [esp.core__esp.user-in-group-context]_guid ON [esp.core__esp.user-in-group-context] (guid);

CREATE SEQUENCE [esp.core__esp.user-in-group-role-context]_id_seq;
CREATE TABLE [esp.core__esp.user-in-group-role-context] (
    id bigint DEFAULT nextval('[esp.core__esp.user-in-group-role-context]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL
);
CREATE UNIQUE INDEX [esp.core__esp.user-in-group-role-context]_guid ON [esp.core__esp.user-in-group-role-context] (guid);

CREATE SEQUENCE [esp.core__esp.asset]_id_seq;
CREATE TABLE [esp.core__esp.asset] (
    id bigint DEFAULT nextval('[esp.core__esp.asset]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [esp.asset.rep] varchar,
    [esp.asset.fuid] varchar,
    [esp.asset.filename] varchar,
    [esp.asset.filesize] integer,
    [esp.asset.mime-type] varchar,
    [esp.asset.sha1] varchar,
    [esp.asset.filestatus] varchar,
    [esp.asset.uploadURL] varchar,
    [esp.asset.downloadURL] varchar,
    [esp.asset.unmanagedURL] varchar,
    [esp.asset.unmanaged-status] varchar,
    [esp.asset.managed-filestatus] varchar
);
CREATE UNIQUE INDEX [esp.core__esp.asset]_guid ON [esp.core__esp.asset] (guid);

CREATE SEQUENCE [esp.core__esp.notification]_id_seq;
CREATE TABLE [esp.core__esp.notification] (
    id bigint DEFAULT nextval('[esp.core__esp.notification]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [esp.notification.message] varchar,
    [esp.notification.postedtime] timestamp
);
CREATE UNIQUE INDEX [esp.core__esp.notification]_guid ON [esp.core__esp.notification] (guid);

CREATE SEQUENCE [esp.core__esp.report]_id_seq;
CREATE TABLE [esp.core__esp.report] (
    id bigint DEFAULT nextval('[esp.core__esp.report]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [esp.report.typeIdentifier] varchar,
    [esp.report.language] varchar,
    [esp.report.localizedTitle] varchar,
    [esp.report.localizedTimeLabel] varchar,
    [esp.report.localizedConstraints] varchar,
    [esp.report.localizedTimeBrief] varchar,
    [esp.report.time] timestamp,
    [esp.asset.rep] varchar,
    [esp.asset.fuid] varchar,
    [esp.asset.filename] varchar,
    [esp.asset.filesize] integer,
    [esp.asset.mime-type] varchar,
    [esp.asset.sha1] varchar,
    [esp.asset.filestatus] varchar,
    [esp.asset.uploadURL] varchar,
    [esp.asset.downloadURL] varchar,
    [esp.asset.unmanagedURL] varchar,
    [esp.asset.unmanaged-status] varchar,
    [esp.asset.managed-filestatus] varchar
);
CREATE UNIQUE INDEX [esp.core__esp.report]_guid ON [esp.core__esp.report] (guid);

CREATE SEQUENCE [esp.core__esp.server-id]_id_seq;
CREATE TABLE [esp.core__esp.server-id] (
    id bigint DEFAULT nextval('[esp.core__esp.server-id]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL
);
CREATE UNIQUE INDEX [esp.core__esp.server-id]_guid ON [esp.core__esp.server-id] (guid);

CREATE SEQUENCE [esp.core__esp.datastore-id]_id_seq;
CREATE TABLE [esp.core__esp.datastore-id] (
    id bigint DEFAULT nextval('[esp.core__esp.datastore-id]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL
);
CREATE UNIQUE INDEX [esp.core__esp.datastore-id]_guid ON [esp.core__esp.datastore-id] (guid);

CREATE SEQUENCE [esp.core__esp.license]_id_seq;
CREATE TABLE [esp.core__esp.license] (
    id bigint DEFAULT nextval('[esp.core__esp.license]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [esp.license.data] varchar,
    [esp.license.temp] varchar
);
CREATE UNIQUE INDEX [esp.core__esp.license]_guid ON [esp.core__esp.license] (guid);

CREATE SEQUENCE [esp.core__esp.ldap-object]_id_seq;
CREATE TABLE [esp.core__esp.ldap-object] (
    id bigint DEFAULT nextval('[esp.core__esp.ldap-object]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [esp.ldap-object.dn] varchar,
    [esp.ldap-object.uuid] varchar,
    [esp.ldap-object.lastModified] timestamp,
    [esp.ldap-object.identityServiceUUID] varchar,
    [esp.ldap-object.type] integer
);
CREATE UNIQUE INDEX [esp.core__esp.ldap-object]_guid ON [esp.core__esp.ldap-object] (guid);
CREATE UNIQUE INDEX ia_1_esp_ldap_object_uuid ON [esp.core__esp.ldap-object] ([esp.ldap-object.uuid]);

CREATE SEQUENCE [font__font.foundry]_id_seq;
CREATE TABLE [font__font.foundry] (
    id bigint DEFAULT nextval('[font__font.foundry]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.foundry.name] varchar,
    [font.foundry.factory-defined] char(1)
);
CREATE UNIQUE INDEX [font__font.foundry]_guid ON [font__font.foundry] (guid);

CREATE SEQUENCE [font__font.classification]_id_seq;
CREATE TABLE [font__font.classification] (
    id bigint DEFAULT nextval('[font__font.classification]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.classification.name] varchar,
    [font.classification.factory-defined] char(1)
);
CREATE UNIQUE INDEX [font__font.classification]_guid ON [font__font.classification] (guid);

CREATE SEQUENCE [font__font.style]_id_seq;
CREATE TABLE [font__font.style] (
    id bigint DEFAULT nextval('[font__font.style]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.style.name] varchar,
    [font.style.factory-defined] char(1)
);
CREATE UNIQUE INDEX [font__font.style]_guid ON [font__font.style] (guid);

CREATE SEQUENCE [font__font.keyword]_id_seq;
CREATE TABLE [font__font.keyword] (
    id bigint DEFAULT nextval('[font__font.keyword]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.keyword.name] varchar
);
CREATE UNIQUE INDEX [font__font.keyword]_guid ON [font__font.keyword] (guid);

CREATE SEQUENCE [font__font.family]_id_seq;
CREATE TABLE [font__font.family] (
    id bigint DEFAULT nextval('[font__font.family]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.family.originalName] varchar,
    [font.family.displayName] varchar
);
CREATE UNIQUE INDEX [font__font.family]_guid ON [font__font.family] (guid);

CREATE SEQUENCE [font__font.family-group]_id_seq;
CREATE TABLE [font__font.family-group] (
    id bigint DEFAULT nextval('[font__font.family-group]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.family-group.scannedName] varchar,
    [font.family-group.assignedName] varchar,
    [font.family-group.fontType] varchar,
    rel_font_family_group_family bigint,
    rel_font_family_group_family_guid varchar,
    rel_font_family_group_foundry bigint,
    rel_font_family_group_foundry_guid varchar
);
CREATE UNIQUE INDEX [font__font.family-group]_guid ON [font__font.family-group] (guid);

CREATE SEQUENCE [font__font.file]_id_seq;
CREATE TABLE [font__font.file] (
    id bigint DEFAULT nextval('[font__font.file]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [esp.asset.rep] varchar,
    [esp.asset.fuid] varchar,
    [esp.asset.filename] varchar,
    [esp.asset.filesize] integer,
    [esp.asset.mime-type] varchar,
    [esp.asset.sha1] varchar,
    [esp.asset.filestatus] varchar,
    [esp.asset.uploadURL] varchar,
    [esp.asset.downloadURL] varchar,
    [esp.asset.unmanagedURL] varchar,
    [esp.asset.unmanaged-status] varchar,
    [esp.asset.managed-filestatus] varchar
);
CREATE UNIQUE INDEX [font__font.file]_guid ON [font__font.file] (guid);

CREATE SEQUENCE [font__font.license-restriction]_id_seq;
CREATE TABLE [font__font.license-restriction] (
    id bigint DEFAULT nextval('[font__font.license-restriction]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.license-restriction.text] varchar
);
CREATE UNIQUE INDEX [font__font.license-restriction]_guid ON [font__font.license-restriction] (guid);

CREATE SEQUENCE [font__font.license]_id_seq;
CREATE TABLE [font__font.license] (
    id bigint DEFAULT nextval('[font__font.license]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.license.name] varchar,
    [font.license.numberOfSeats] integer,
    [font.license.enforcementMode] integer,
    [font.license.purchasingAgent] varchar,
    [font.license.location] varchar,
    [font.license.location2] varchar,
    [font.license.location3] varchar,
    [font.license.locationURL] varchar,
    [font.license.location2URL] varchar,
    [font.license.location3URL] varchar
);
CREATE UNIQUE INDEX [font__font.license]_guid ON [font__font.license] (guid);

CREATE SEQUENCE [font__font.licenseDocument]_id_seq;
CREATE TABLE [font__font.licenseDocument] (
    id bigint DEFAULT nextval('[font__font.licenseDocument]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.licenseDocument.name] varchar,
    [esp.asset.rep] varchar,
    [esp.asset.fuid] varchar,
    [esp.asset.filename] varchar,
    [esp.asset.filesize] integer,
    [esp.asset.mime-type] varchar,
    [esp.asset.sha1] varchar,
    [esp.asset.filestatus] varchar,
    [esp.asset.uploadURL] varchar,
    [esp.asset.downloadURL] varchar,
    [esp.asset.unmanagedURL] varchar,
    [esp.asset.unmanaged-status] varchar,
    [esp.asset.managed-filestatus] varchar
);
CREATE UNIQUE INDEX [font__font.licenseDocument]_guid ON [font__font.licenseDocument] (guid);

CREATE SEQUENCE [font__font.role]_id_seq;
CREATE TABLE [font__font.role] (
    id bigint DEFAULT nextval('[font__font.role]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.role.isProtected] char(1),
    [esp.role.name] varchar
);
CREATE UNIQUE INDEX [font__font.role]_guid ON [font__font.role] (guid);

CREATE SEQUENCE [font__font.clientSettings]_id_seq;
CREATE TABLE [font__font.clientSettings] (
    id bigint DEFAULT nextval('[font__font.clientSettings]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.clientSettings.personal-workgroup-is-local] char(1),
    [font.clientSettings.has-personal-workgroup] char(1),
    [font.clientSettings.replication-interval] integer,
    [font.clientSettings.replication-policy] varchar,
    [font.clientSettings.manage-system-fonts-enabledV2] char(1),
    [font.clientSettings.disable-startup-sets] char(1)
);
CREATE UNIQUE INDEX [font__font.clientSettings]_guid ON [font__font.clientSettings] (guid);

CREATE SEQUENCE [font__font.user]_id_seq;
CREATE TABLE [font__font.user] (
    id bigint DEFAULT nextval('[font__font.user]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.user.createdBy] varchar,
    [font.user.creationDate] timestamp,
    [font.user.modifiedBy] varchar,
    [font.user.modificationDate] timestamp,
    [font.user.notes] varchar,
    [font.user.identSvcUuid] varchar,
    [font.user.ldapSourceDN] varchar,
    [font.user.ldapSourceUid] varchar,
    [font.user.fromLdap] char(1),
    [font.user.usesSSO] char(1),
    [font.user.ssoPrincipal] varchar,
    rel_font_user_clientsettings bigint,
    rel_font_user_clientsettings_guid varchar,
    [esp.user.shortname] varchar,
    [esp.user.fullname] varchar,
    [esp.user.email] varchar
);
CREATE UNIQUE INDEX [font__font.user]_guid ON [font__font.user] (guid);
CREATE UNIQUE INDEX ia_2_esp_user_shortname ON [font__font.user] ([esp.user.shortname]);

CREATE SEQUENCE [font__font.workgroup]_id_seq;
CREATE TABLE [font__font.workgroup] (
    id bigint DEFAULT nextval('[font__font.workgroup]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.workgroup.createdBy] varchar,
    [font.workgroup.creationDate] timestamp,
    [font.workgroup.modifiedBy] varchar,
    [font.workgroup.modificationDate] timestamp,
    [font.workgroup.notes] varchar,
    [font.workgroup.type] integer,
    rel_font_workgroup_defaultrole bigint,
    rel_font_workgroup_defaultrole_guid varchar,
    [esp.group.name] varchar
);
CREATE UNIQUE INDEX [font__font.workgroup]_guid ON [font__font.workgroup] (guid);
CREATE UNIQUE INDEX ia_3_esp_group_name ON [font__font.workgroup] ([esp.group.name]);

CREATE SEQUENCE [font__font.permissions]_id_seq;
CREATE TABLE [font__font.permissions] (
    id bigint DEFAULT nextval('[font__font.permissions]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.permissions.canCreateOrDeleteFonts] char(1),
    [font.permissions.canExportFonts] char(1),
    [font.permissions.canActivateAcrossWorkgroups] char(1),
    [font.permissions.canModifyFontLicensesList] char(1),
    [font.permissions.canModifyFontLicenseAssignments] char(1),
    [font.permissions.canModifyFontKeywordsList] char(1),
    [font.permissions.canModifyFontKeywordAssignments] char(1),
    [font.permissions.canModifyMiscMetadataLists] char(1),
    [font.permissions.canModifyMiscMetadataAssignments] char(1),
    [font.permissions.canChangeOwnPassword] char(1),
    [font.permissions.canCreateOrDeleteSharedWorkgroupSets] char(1),
    [font.permissions.canModifySharedWorkgroupSets] char(1),
    [font.permissions.personalWorkgroupIsLocal] char(1),
    [font.permissions.isFullAdmin] char(1),
    [font.permissions.canCreateOrDeleteServerPermanentlyActiveSets] char(1),
    [font.permissions.canManageUsers] char(1),
    [font.permissions.canActivateFonts] char(1),
    [esp.permset.name] varchar,
    [esp.permset.default-permission] char(1),
    rel_esp_permset_user bigint,
    rel_esp_permset_user_guid varchar,
    rel_esp_permset_role bigint,
    rel_esp_permset_role_guid varchar,
    rel_esp_permset_group bigint,
    rel_esp_permset_group_guid varchar
);
CREATE UNIQUE INDEX [font__font.permissions]_guid ON [font__font.permissions] (guid);
CREATE UNIQUE INDEX ir_1_rel_esp_permset_user ON [font__font.permissions] (rel_esp_permset_user);
CREATE UNIQUE INDEX ir_2_rel_esp_permset_role ON [font__font.permissions] (rel_esp_permset_role);

CREATE SEQUENCE [font__font.serverDefaults]_id_seq;
CREATE TABLE [font__font.serverDefaults] (
    id bigint DEFAULT nextval('[font__font.serverDefaults]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.serverDefaults.complianceTrackingEnabled] char(1),
    [font.serverDefaults.historyReportingEnabled] char(1),
    rel_font_serverdefaults_clientsettings bigint,
    rel_font_serverdefaults_clientsettings_guid varchar,
    rel_font_serverdefaults_permissions bigint,
    rel_font_serverdefaults_permissions_guid varchar
);
CREATE UNIQUE INDEX [font__font.serverDefaults]_guid ON [font__font.serverDefaults] (guid);

CREATE SEQUENCE [font__font.set]_id_seq;
CREATE TABLE [font__font.set] (
    id bigint DEFAULT nextval('[font__font.set]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.set.name] varchar,
    [font.set.type] integer,
    [font.set.isPermActive] char(1),
    [font.set.createdBy] varchar,
    [font.set.creationDate] timestamp,
    rel_font_set_workgroup bigint,
    rel_font_set_workgroup_guid varchar,
    rel_font_set_font_user bigint,
    rel_font_set_font_user_guid varchar,
    rel_font_set_parentset bigint,
    rel_font_set_parentset_guid varchar
);
CREATE UNIQUE INDEX [font__font.set]_guid ON [font__font.set] (guid);

CREATE SEQUENCE [font__font.smartSet]_id_seq;
CREATE TABLE [font__font.smartSet] (
    id bigint DEFAULT nextval('[font__font.smartSet]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.smartSet.name] varchar,
    [font.smartSet.query] bytea,
    rel_font_smartset_workgroup bigint,
    rel_font_smartset_workgroup_guid varchar,
    rel_font_smartset_font_user bigint,
    rel_font_smartset_font_user_guid varchar
);
CREATE UNIQUE INDEX [font__font.smartSet]_guid ON [font__font.smartSet] (guid);

CREATE SEQUENCE [font__font.usage-record]_id_seq;
CREATE TABLE [font__font.usage-record] (
    id bigint DEFAULT nextval('[font__font.usage-record]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.usage-record.machine-id] varchar,
    [font.usage-record.machine-ip] varchar,
    [font.usage-record.user-shortname] varchar
);
CREATE UNIQUE INDEX [font__font.usage-record]_guid ON [font__font.usage-record] (guid);

CREATE SEQUENCE [font__font.face]_id_seq;
CREATE TABLE [font__font.face] (
    id bigint DEFAULT nextval('[font__font.face]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.face.postscript-name] varchar,
    [font.face.font-version] varchar,
    [font.face.font-sense-id] varchar,
    [font.face.type] varchar,
    [font.face.full-name] varchar,
    [font.face.display-name] varchar,
    [font.face.windows-full-name] varchar,
    [font.face.kerning-chk] varchar,
    [font.face.legacy-fontsense] varchar,
    [font.face.platform] varchar,
    [font.face.addedBy] varchar,
    [font.face.dateAdded] timestamp,
    rel_font_face_scanned_foundry bigint,
    rel_font_face_scanned_foundry_guid varchar,
    rel_font_face_assigned_foundry bigint,
    rel_font_face_assigned_foundry_guid varchar,
    rel_font_face_scanned_classification bigint,
    rel_font_face_scanned_classification_guid varchar,
    rel_font_face_assigned_classification bigint,
    rel_font_face_assigned_classification_guid varchar,
    rel_font_face_scanned_family bigint,
    rel_font_face_scanned_family_guid varchar,
    rel_font_face_assigned_family bigint,
    rel_font_face_assigned_family_guid varchar,
    rel_font_face_scanned_family_group bigint,
    rel_font_face_scanned_family_group_guid varchar,
    rel_font_face_assigned_family_group bigint,
    rel_font_face_assigned_family_group_guid varchar,
    rel_font_face_file bigint,
    rel_font_face_file_guid varchar,
    rel_font_face_file2 bigint,
    rel_font_face_file2_guid varchar,
    rel_font_face_shadow_file bigint,
    rel_font_face_shadow_file_guid varchar,
    rel_font_face_shadow_file2 bigint,
    rel_font_face_shadow_file2_guid varchar
);
CREATE UNIQUE INDEX [font__font.face]_guid ON [font__font.face] (guid);

CREATE SEQUENCE [font__font.usage-history]_id_seq;
CREATE TABLE [font__font.usage-history] (
    id bigint DEFAULT nextval('[font__font.usage-history]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.usage-history.time] timestamp,
    [font.usage-history.event-type] varchar,
    [font.usage-history.font-name] varchar,
    [font.usage-history.font-guid] varchar,
    [font.usage-history.font-version] varchar,
    [font.usage-history.fontsense-id] varchar,
    [font.usage-history.user-name] varchar,
    [font.usage-history.user-guid] varchar,
    [font.usage-history.machine-id] varchar,
    [font.usage-history.machine-ip] varchar,
    [font.usage-history.workgroup-name] varchar,
    [font.usage-history.workgroup-guid] varchar,
    [font.usage-history.enforcement-mode] integer,
    [font.usage-history.license-name] varchar,
    [font.usage-history.license-guid] varchar,
    [font.usage-history.license-seats] integer,
    [font.usage-history.license-seats-in-use] integer
);
CREATE UNIQUE INDEX [font__font.usage-history]_guid ON [font__font.usage-history] (guid);

CREATE SEQUENCE [font__font.compliance]_id_seq;
CREATE TABLE [font__font.compliance] (
    id bigint DEFAULT nextval('[font__font.compliance]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.compliance.generation-in-progress] char(1),
    [font.compliance.date] timestamp,
    [font.compliance.in-compliance] char(1)
);
CREATE UNIQUE INDEX [font__font.compliance]_guid ON [font__font.compliance] (guid);

CREATE SEQUENCE [font__font.compliance.detail]_id_seq;
CREATE TABLE [font__font.compliance.detail] (
    id bigint DEFAULT nextval('[font__font.compliance.detail]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.compliance.detail.fontSenseId] varchar,
    [font.compliance.detail.name] varchar,
    [font.compliance.detail.version] varchar,
    [font.compliance.detail.workgroup] varchar,
    [font.compliance.detail.user-count-for-workgroup] integer,
    [font.compliance.detail.added-by] varchar,
    [font.compliance.detail.date-added] timestamp,
    [font.compliance.detail.foundry] varchar,
    [font.compliance.detail.type] varchar,
    [font.compliance.detail.license] varchar
);
CREATE UNIQUE INDEX [font__font.compliance.detail]_guid ON [font__font.compliance.detail] (guid);

CREATE SEQUENCE [font__font.compliance.summary]_id_seq;
CREATE TABLE [font__font.compliance.summary] (
    id bigint DEFAULT nextval('[font__font.compliance.summary]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.compliance.summary.fontSenseId] varchar,
    [font.compliance.summary.name] varchar,
    [font.compliance.summary.unique-machine-count] integer,
    [font.compliance.summary.system-license-count] integer,
    [font.compliance.summary.compliance] varchar,
    [font.compliance.summary.version] varchar,
    [font.compliance.summary.foundry] varchar,
    [font.compliance.summary.type] varchar,
    [font.compliance.summary.license] varchar
);
CREATE UNIQUE INDEX [font__font.compliance.summary]_guid ON [font__font.compliance.summary] (guid);

CREATE SEQUENCE [font__font.dbSnapshot]_id_seq;
CREATE TABLE [font__font.dbSnapshot] (
    id bigint DEFAULT nextval('[font__font.dbSnapshot]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.dbSnapshot.changelistNumber] integer,
    [font.dbSnapshot.dateTaken] timestamp,
    [esp.asset.rep] varchar,
    [esp.asset.fuid] varchar,
    [esp.asset.filename] varchar,
    [esp.asset.filesize] integer,
    [esp.asset.mime-type] varchar,
    [esp.asset.sha1] varchar,
    [esp.asset.filestatus] varchar,
    [esp.asset.uploadURL] varchar,
    [esp.asset.downloadURL] varchar,
    [esp.asset.unmanagedURL] varchar,
    [esp.asset.unmanaged-status] varchar,
    [esp.asset.managed-filestatus] varchar
);
CREATE UNIQUE INDEX [font__font.dbSnapshot]_guid ON [font__font.dbSnapshot] (guid);

CREATE SEQUENCE [font__font.fontDigest]_id_seq;
CREATE TABLE [font__font.fontDigest] (
    id bigint DEFAULT nextval('[font__font.fontDigest]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    guid varchar NOT NULL,
    version integer NOT NULL,
    [font.fontDigest.name] varchar,
    [font.fontDigest.query] bytea,
    rel_font_fontdigest_font_user bigint,
    rel_font_fontdigest_font_user_guid varchar
);
CREATE UNIQUE INDEX [font__font.fontDigest]_guid ON [font__font.fontDigest] (guid);

CREATE SEQUENCE [font__font.workgroup__esp.group.user]_id_seq;
CREATE TABLE [font__font.workgroup__esp.group.user] (
    id bigint DEFAULT nextval('[font__font.workgroup__esp.group.user]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.workgroup__esp.group.user]_eid1 ON [font__font.workgroup__esp.group.user] (eid1);
CREATE INDEX [font__font.workgroup__esp.group.user]_eid2 ON [font__font.workgroup__esp.group.user] (eid2);

CREATE SEQUENCE [font__font.role__esp.role.group]_id_seq;
CREATE TABLE [font__font.role__esp.role.group] (
    id bigint DEFAULT nextval('[font__font.role__esp.role.group]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.role__esp.role.group]_eid1 ON [font__font.role__esp.role.group] (eid1);
CREATE INDEX [font__font.role__esp.role.group]_eid2 ON [font__font.role__esp.role.group] (eid2);

CREATE SEQUENCE [font__font.role__esp.role.user.global]_id_seq;
CREATE TABLE [font__font.role__esp.role.user.global] (
    id bigint DEFAULT nextval('[font__font.role__esp.role.user.global]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.role__esp.role.user.global]_eid1 ON [font__font.role__esp.role.user.global] (eid1);
CREATE INDEX [font__font.role__esp.role.user.global]_eid2 ON [font__font.role__esp.role.user.global] (eid2);

CREATE SEQUENCE [font__font.role__esp.role.identity-mapped-user-in-group]_id_seq;
CREATE TABLE [font__font.role__esp.role.identity-mapped-user-in-group] (
    id bigint DEFAULT nextval('[font__font.role__esp.role.identity-mapped-user-in-group]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.role__esp.role.identity-mapped-user-in-group]_eid1 ON [font__font.role__esp.role.identity-mapped-user-in-group] (eid1);
CREATE INDEX [font__font.role__esp.role.identity-mapped-user-in-group]_eid2 ON [font__font.role__esp.role.identity-mapped-user-in-group] (eid2);

CREATE SEQUENCE [font__esp.user-in-group-context__esp.user-in-group-context.user]_id_seq;
CREATE TABLE [font__esp.user-in-group-context__esp.user-in-group-context.user] (
    id bigint DEFAULT nextval('[font__esp.user-in-group-context__esp.user-in-group-context.user]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__esp.user-in-group-context__esp.user-in-group-context.user]_eid1 ON [font__esp.user-in-group-context__esp.user-in-group-context.user] (eid1);
CREATE INDEX [font__esp.user-in-group-context__esp.user-in-group-context.user]_eid2 ON [font__esp.user-in-group-context__esp.user-in-group-context.user] (eid2);

CREATE SEQUENCE [font__esp.user-in-group-context__esp.user-in-group-context.group]_id_seq;
CREATE TABLE [font__esp.user-in-group-context__esp.user-in-group-context.group] (
    id bigint DEFAULT nextval('[font__esp.user-in-group-context__esp.user-in-group-context.group]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__esp.user-in-group-context__esp.user-in-group-context.group]_eid1 ON [font__esp.user-in-group-context__esp.user-in-group-context.group] (eid1);
CREATE INDEX [font__esp.user-in-group-context__esp.user-in-group-context.group]_eid2 ON [font__esp.user-in-group-context__esp.user-in-group-context.group] (eid2);

CREATE SEQUENCE [font__esp.user-in-group-context__esp.user-in-group-context.permset]_id_seq;
CREATE TABLE [font__esp.user-in-group-context__esp.user-in-group-context.permset] (
    id bigint DEFAULT nextval('[font__esp.user-in-group-context__esp.user-in-group-context.permset]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__esp.user-in-group-context__esp.user-in-group-context.permset]_eid1 ON [font__esp.user-in-group-context__esp.user-in-group-context.permset] (eid1);
CREATE INDEX [font__esp.user-in-group-context__esp.user-in-group-context.permset]_eid2 ON [font__esp.user-in-group-context__esp.user-in-group-context.permset] (eid2);

CREATE SEQUENCE [font__esp.user-in-group-role-context__esp.user-in-group-role-context.user]_id_seq;
CREATE TABLE [font__esp.user-in-group-role-context__esp.user-in-group-role-context.user] (
    id bigint DEFAULT nextval('[font__esp.user-in-group-role-context__esp.user-in-group-role-context.user]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__esp.user-in-group-role-context__esp.user-in-group-role-context.user]_eid1 ON [font__esp.user-in-group-role-context__esp.user-in-group-role-context.user] (eid1);
CREATE INDEX [font__esp.user-in-group-role-context__esp.user-in-group-role-context.user]_eid2 ON [font__esp.user-in-group-role-context__esp.user-in-group-role-context.user] (eid2);

CREATE SEQUENCE [font__esp.user-in-group-role-context__esp.user-in-group-role-context.group]_id_seq;
CREATE TABLE [font__esp.user-in-group-role-context__esp.user-in-group-role-context.group] (
    id bigint DEFAULT nextval('[font__esp.user-in-group-role-context__esp.user-in-group-role-context.group]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__esp.user-in-group-role-context__esp.user-in-group-role-context.group]_eid1 ON [font__esp.user-in-group-role-context__esp.user-in-group-role-context.group] (eid1);
CREATE INDEX [font__esp.user-in-group-role-context__esp.user-in-group-role-context.group]_eid2 ON [font__esp.user-in-group-role-context__esp.user-in-group-role-context.group] (eid2);

CREATE SEQUENCE [font__esp.user-in-group-role-context__esp.user-in-group-role-context.role]_id_seq;
CREATE TABLE [font__esp.user-in-group-role-context__esp.user-in-group-role-context.role] (
    id bigint DEFAULT nextval('[font__esp.user-in-group-role-context__esp.user-in-group-role-context.role]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__esp.user-in-group-role-context__esp.user-in-group-role-context.role]_eid1 ON [font__esp.user-in-group-role-context__esp.user-in-group-role-context.role] (eid1);
CREATE INDEX [font__esp.user-in-group-role-context__esp.user-in-group-role-context.role]_eid2 ON [font__esp.user-in-group-role-context__esp.user-in-group-role-context.role] (eid2);

CREATE SEQUENCE [font__font.license__font.license.license-restriction]_id_seq;
CREATE TABLE [font__font.license__font.license.license-restriction] (
    id bigint DEFAULT nextval('[font__font.license__font.license.license-restriction]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.license__font.license.license-restriction]_eid1 ON [font__font.license__font.license.license-restriction] (eid1);
CREATE INDEX [font__font.license__font.license.license-restriction]_eid2 ON [font__font.license__font.license.license-restriction] (eid2);

CREATE SEQUENCE [font__font.licenseDocument__font.licenseDocument.license]_id_seq;
CREATE TABLE [font__font.licenseDocument__font.licenseDocument.license] (
    id bigint DEFAULT nextval('[font__font.licenseDocument__font.licenseDocument.license]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.licenseDocument__font.licenseDocument.license]_eid1 ON [font__font.licenseDocument__font.licenseDocument.license] (eid1);
CREATE INDEX [font__font.licenseDocument__font.licenseDocument.license]_eid2 ON [font__font.licenseDocument__font.licenseDocument.license] (eid2);

CREATE SEQUENCE [font__font.user__font.user.favorite-font]_id_seq;
CREATE TABLE [font__font.user__font.user.favorite-font] (
    id bigint DEFAULT nextval('[font__font.user__font.user.favorite-font]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.user__font.user.favorite-font]_eid1 ON [font__font.user__font.user.favorite-font] (eid1);
CREATE INDEX [font__font.user__font.user.favorite-font]_eid2 ON [font__font.user__font.user.favorite-font] (eid2);

CREATE SEQUENCE [font__font.face__font.face.workgroup]_id_seq;
CREATE TABLE [font__font.face__font.face.workgroup] (
    id bigint DEFAULT nextval('[font__font.face__font.face.workgroup]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.face__font.face.workgroup]_eid1 ON [font__font.face__font.face.workgroup] (eid1);
CREATE INDEX [font__font.face__font.face.workgroup]_eid2 ON [font__font.face__font.face.workgroup] (eid2);

CREATE SEQUENCE [font__font.face__font.face.set]_id_seq;
CREATE TABLE [font__font.face__font.face.set] (
    id bigint DEFAULT nextval('[font__font.face__font.face.set]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.face__font.face.set]_eid1 ON [font__font.face__font.face.set] (eid1);
CREATE INDEX [font__font.face__font.face.set]_eid2 ON [font__font.face__font.face.set] (eid2);

CREATE SEQUENCE [font__font.face__font.face.license]_id_seq;
CREATE TABLE [font__font.face__font.face.license] (
    id bigint DEFAULT nextval('[font__font.face__font.face.license]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.face__font.face.license]_eid1 ON [font__font.face__font.face.license] (eid1);
CREATE INDEX [font__font.face__font.face.license]_eid2 ON [font__font.face__font.face.license] (eid2);

CREATE SEQUENCE [font__font.face__font.face.keyword]_id_seq;
CREATE TABLE [font__font.face__font.face.keyword] (
    id bigint DEFAULT nextval('[font__font.face__font.face.keyword]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.face__font.face.keyword]_eid1 ON [font__font.face__font.face.keyword] (eid1);
CREATE INDEX [font__font.face__font.face.keyword]_eid2 ON [font__font.face__font.face.keyword] (eid2);

CREATE SEQUENCE [font__font.face__font.face.scanned-style]_id_seq;
CREATE TABLE [font__font.face__font.face.scanned-style] (
    id bigint DEFAULT nextval('[font__font.face__font.face.scanned-style]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.face__font.face.scanned-style]_eid1 ON [font__font.face__font.face.scanned-style] (eid1);
CREATE INDEX [font__font.face__font.face.scanned-style]_eid2 ON [font__font.face__font.face.scanned-style] (eid2);

CREATE SEQUENCE [font__font.face__font.face.assigned-style]_id_seq;
CREATE TABLE [font__font.face__font.face.assigned-style] (
    id bigint DEFAULT nextval('[font__font.face__font.face.assigned-style]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.face__font.face.assigned-style]_eid1 ON [font__font.face__font.face.assigned-style] (eid1);
CREATE INDEX [font__font.face__font.face.assigned-style]_eid2 ON [font__font.face__font.face.assigned-style] (eid2);

CREATE SEQUENCE [font__font.face__font.face.usage-record]_id_seq;
CREATE TABLE [font__font.face__font.face.usage-record] (
    id bigint DEFAULT nextval('[font__font.face__font.face.usage-record]_id_seq') PRIMARY KEY,
    lockversion integer DEFAULT 0,
    eid1 bigint NOT NULL,
    eid2 bigint NOT NULL,
    addedby varchar,
    dateadded timestamp
);
CREATE INDEX [font__font.face__font.face.usage-record]_eid1 ON [font__font.face__font.face.usage-record] (eid1);
CREATE INDEX [font__font.face__font.face.usage-record]_eid2 ON [font__font.face__font.face.usage-record] (eid2);

