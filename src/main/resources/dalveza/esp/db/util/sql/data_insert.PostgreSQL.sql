-- Seed data: server and datastore ids, roles and their permission sets, the default and All Fonts
-- workgroups, server defaults, and the local administrator (initial password "administrator").
-- Identifiers in brackets are munged by the DB engine, each placeholder guid key stands for one generated guid.

-- server id (DbUtils keeps an existing one across a re-create)
INSERT INTO [esp.core__esp.server-id] (id, lockversion, guid, version)
    VALUES (nextval('[esp.core__esp.server-id]_id_seq'), 0, '${generate_guid}', 0);
INSERT INTO [esp.core__esp.datastore-id] (id, lockversion, guid, version)
    VALUES (nextval('[esp.core__esp.datastore-id]_id_seq'), 0, '${generate_guid}', 0);

-- protected roles
INSERT INTO [font__font.role] (id, lockversion, guid, version, [esp.role.name], [font.role.isProtected])
    VALUES (nextval('[font__font.role]_id_seq'), 0, '${placeholder_guid:regular-user}', 0, 'Regular User', 'T');
INSERT INTO [font__font.role] (id, lockversion, guid, version, [esp.role.name], [font.role.isProtected])
    VALUES (nextval('[font__font.role]_id_seq'), 0, '${placeholder_guid:font-admin}', 0, 'Font Administrator', 'T');
-- permission sets of the roles
INSERT INTO [font__font.permissions] (id, lockversion, guid, version, [font.permissions.canCreateOrDeleteFonts], [font.permissions.canExportFonts], [font.permissions.canActivateAcrossWorkgroups], [font.permissions.canModifyFontLicensesList], [font.permissions.canModifyFontLicenseAssignments], [font.permissions.canModifyFontKeywordsList], [font.permissions.canModifyFontKeywordAssignments], [font.permissions.canModifyMiscMetadataLists], [font.permissions.canModifyMiscMetadataAssignments], [font.permissions.canChangeOwnPassword], [font.permissions.canCreateOrDeleteSharedWorkgroupSets], [font.permissions.canModifySharedWorkgroupSets], [font.permissions.personalWorkgroupIsLocal], [font.permissions.isFullAdmin], [font.permissions.canCreateOrDeleteServerPermanentlyActiveSets], [font.permissions.canManageUsers], [font.permissions.canActivateFonts], rel_esp_permset_role, rel_esp_permset_role_guid)
    VALUES (nextval('[font__font.permissions]_id_seq'), 0, '${placeholder_guid:regular-user-perms}', 0, 'F', 'F', 'F', 'F', 'F', 'F', 'F', 'F', 'F', 'T', 'F', 'F', 'F', 'F', 'F', 'F', 'T', (SELECT id FROM [font__font.role] WHERE guid = '${placeholder_guid:regular-user}'), '${placeholder_guid:regular-user}');
INSERT INTO [font__font.permissions] (id, lockversion, guid, version, [font.permissions.canCreateOrDeleteFonts], [font.permissions.canExportFonts], [font.permissions.canActivateAcrossWorkgroups], [font.permissions.canModifyFontLicensesList], [font.permissions.canModifyFontLicenseAssignments], [font.permissions.canModifyFontKeywordsList], [font.permissions.canModifyFontKeywordAssignments], [font.permissions.canModifyMiscMetadataLists], [font.permissions.canModifyMiscMetadataAssignments], [font.permissions.canChangeOwnPassword], [font.permissions.canCreateOrDeleteSharedWorkgroupSets], [font.permissions.canModifySharedWorkgroupSets], [font.permissions.personalWorkgroupIsLocal], [font.permissions.isFullAdmin], [font.permissions.canCreateOrDeleteServerPermanentlyActiveSets], [font.permissions.canManageUsers], [font.permissions.canActivateFonts], rel_esp_permset_role, rel_esp_permset_role_guid)
    VALUES (nextval('[font__font.permissions]_id_seq'), 0, '${placeholder_guid:font-admin-perms}', 0, 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', (SELECT id FROM [font__font.role] WHERE guid = '${placeholder_guid:font-admin}'), '${placeholder_guid:font-admin}');

-- server defaults: client settings and permissions given to new users
INSERT INTO [font__font.clientSettings] (id, lockversion, guid, version, [font.clientSettings.personal-workgroup-is-local], [font.clientSettings.has-personal-workgroup], [font.clientSettings.replication-interval], [font.clientSettings.replication-policy], [font.clientSettings.manage-system-fonts-enabledV2], [font.clientSettings.disable-startup-sets])
    VALUES (nextval('[font__font.clientSettings]_id_seq'), 0, '${placeholder_guid:default-client-settings}', 0, 'F', 'F', 300, 'on-demand-local-cache', 'F', 'F');
INSERT INTO [font__font.permissions] (id, lockversion, guid, version, [font.permissions.canCreateOrDeleteFonts], [font.permissions.canExportFonts], [font.permissions.canActivateAcrossWorkgroups], [font.permissions.canModifyFontLicensesList], [font.permissions.canModifyFontLicenseAssignments], [font.permissions.canModifyFontKeywordsList], [font.permissions.canModifyFontKeywordAssignments], [font.permissions.canModifyMiscMetadataLists], [font.permissions.canModifyMiscMetadataAssignments], [font.permissions.canChangeOwnPassword], [font.permissions.canCreateOrDeleteSharedWorkgroupSets], [font.permissions.canModifySharedWorkgroupSets], [font.permissions.personalWorkgroupIsLocal], [font.permissions.isFullAdmin], [font.permissions.canCreateOrDeleteServerPermanentlyActiveSets], [font.permissions.canManageUsers], [font.permissions.canActivateFonts])
    VALUES (nextval('[font__font.permissions]_id_seq'), 0, '${placeholder_guid:default-perms}', 0, 'F', 'F', 'F', 'F', 'F', 'F', 'F', 'F', 'F', 'T', 'F', 'F', 'F', 'F', 'F', 'F', 'T');
INSERT INTO [font__font.serverDefaults] (id, lockversion, guid, version, [font.serverDefaults.complianceTrackingEnabled], [font.serverDefaults.historyReportingEnabled], rel_font_serverdefaults_clientsettings, rel_font_serverdefaults_clientsettings_guid, rel_font_serverdefaults_permissions, rel_font_serverdefaults_permissions_guid)
    VALUES (nextval('[font__font.serverDefaults]_id_seq'), 0, '${placeholder_guid:server-defaults}', 0, 'T', 'T', (SELECT id FROM [font__font.clientSettings] WHERE guid = '${placeholder_guid:default-client-settings}'), '${placeholder_guid:default-client-settings}', (SELECT id FROM [font__font.permissions] WHERE guid = '${placeholder_guid:default-perms}'), '${placeholder_guid:default-perms}');

-- the group of all users
INSERT INTO [font__font.workgroup] (id, lockversion, guid, version, [esp.group.name], [font.workgroup.type], [font.workgroup.createdBy], [font.workgroup.creationDate], rel_font_workgroup_defaultrole, rel_font_workgroup_defaultrole_guid)
    VALUES (nextval('[font__font.workgroup]_id_seq'), 0, '05025E77-3D1B-4713-BFC0-DF641148D023', 0, 'esp.default.all-users', 1, 'administrator', CURRENT_TIMESTAMP, (SELECT id FROM [font__font.role] WHERE guid = '${placeholder_guid:regular-user}'), '${placeholder_guid:regular-user}');
-- the All Fonts workgroup: its name is its guid
INSERT INTO [font__font.workgroup] (id, lockversion, guid, version, [esp.group.name], [font.workgroup.type], [font.workgroup.createdBy], [font.workgroup.creationDate], rel_font_workgroup_defaultrole, rel_font_workgroup_defaultrole_guid)
    VALUES (nextval('[font__font.workgroup]_id_seq'), 0, '55BD3AC3-CEC6-4635-B799-2B4C176392E1', 0, '55BD3AC3-CEC6-4635-B799-2B4C176392E1', 1, 'administrator', CURRENT_TIMESTAMP, (SELECT id FROM [font__font.role] WHERE guid = '${placeholder_guid:regular-user}'), '${placeholder_guid:regular-user}');

-- the local administrator
INSERT INTO [font__font.clientSettings] (id, lockversion, guid, version, [font.clientSettings.personal-workgroup-is-local], [font.clientSettings.has-personal-workgroup], [font.clientSettings.replication-interval], [font.clientSettings.replication-policy], [font.clientSettings.manage-system-fonts-enabledV2], [font.clientSettings.disable-startup-sets])
    VALUES (nextval('[font__font.clientSettings]_id_seq'), 0, '${placeholder_guid:admin-client-settings}', 0, 'F', 'F', 300, 'on-demand-local-cache', 'F', 'F');
INSERT INTO [font__font.user] (id, lockversion, guid, version, [esp.user.shortname], [esp.user.fullname], [font.user.createdBy], [font.user.creationDate], [font.user.fromLdap], [font.user.usesSSO], rel_font_user_clientsettings, rel_font_user_clientsettings_guid)
    VALUES (nextval('[font__font.user]_id_seq'), 0, '${placeholder_guid:administrator}', 0, 'administrator', 'Administrator', 'administrator', CURRENT_TIMESTAMP, 'F', 'F', (SELECT id FROM [font__font.clientSettings] WHERE guid = '${placeholder_guid:admin-client-settings}'), '${placeholder_guid:admin-client-settings}');
INSERT INTO [font__font.permissions] (id, lockversion, guid, version, [font.permissions.canCreateOrDeleteFonts], [font.permissions.canExportFonts], [font.permissions.canActivateAcrossWorkgroups], [font.permissions.canModifyFontLicensesList], [font.permissions.canModifyFontLicenseAssignments], [font.permissions.canModifyFontKeywordsList], [font.permissions.canModifyFontKeywordAssignments], [font.permissions.canModifyMiscMetadataLists], [font.permissions.canModifyMiscMetadataAssignments], [font.permissions.canChangeOwnPassword], [font.permissions.canCreateOrDeleteSharedWorkgroupSets], [font.permissions.canModifySharedWorkgroupSets], [font.permissions.personalWorkgroupIsLocal], [font.permissions.isFullAdmin], [font.permissions.canCreateOrDeleteServerPermanentlyActiveSets], [font.permissions.canManageUsers], [font.permissions.canActivateFonts], rel_esp_permset_user, rel_esp_permset_user_guid)
    VALUES (nextval('[font__font.permissions]_id_seq'), 0, '${placeholder_guid:admin-perms}', 0, 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', 'T', (SELECT id FROM [font__font.user] WHERE guid = '${placeholder_guid:administrator}'), '${placeholder_guid:administrator}');
INSERT INTO [font__font.workgroup__esp.group.user] (id, lockversion, eid1, eid2, addedby, dateadded)
    VALUES (nextval('[font__font.workgroup__esp.group.user]_id_seq'), 0, (SELECT id FROM [font__font.workgroup] WHERE guid = '05025E77-3D1B-4713-BFC0-DF641148D023'), (SELECT id FROM [font__font.user] WHERE guid = '${placeholder_guid:administrator}'), 'administrator', CURRENT_TIMESTAMP);
INSERT INTO [font__font.workgroup__esp.group.user] (id, lockversion, eid1, eid2, addedby, dateadded)
    VALUES (nextval('[font__font.workgroup__esp.group.user]_id_seq'), 0, (SELECT id FROM [font__font.workgroup] WHERE guid = '55BD3AC3-CEC6-4635-B799-2B4C176392E1'), (SELECT id FROM [font__font.user] WHERE guid = '${placeholder_guid:administrator}'), 'administrator', CURRENT_TIMESTAMP);
-- the administrator's access controls, as AclDelegate makes them for its permission set: the isFullAdmin
-- actions of PermsToACLs.xml and the baseline query (7) and get-own-access-controls (15), that is every
-- action from add-domain (2) to change-own-password (24) in action scope
INSERT INTO accessControl (id, guid, subject, isGrant, action, targetScope, sortableValue)
    SELECT nextval('accesscontrol_id_seq'), upper(gen_random_uuid()::text), '${placeholder_guid:admin-perms}', 'T', a, 1, 0
    FROM generate_series(2, 24) a;
-- PasswordUtils.hash("administrator")
INSERT INTO authIdentity (id, ident, credential)
    VALUES (nextval('authidentity_id_seq'), 'administrator', 'pbkdf2-sha256:600000:b4c4e9670473751deec4cc5fee8e02b7:bd9969a984812a6255c42d87ecd41d813af4eb5a6349774dfca8ded1d221eea9');
