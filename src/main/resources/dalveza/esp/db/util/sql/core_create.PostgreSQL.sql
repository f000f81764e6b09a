-- Fixed core tables of the datastore (PostgreSQL).
-- Every table with generated ids has the sequence <table>_id_seq (DBEngine.getSequenceName).
-- Booleans are stored as 'T' / 'F' (Hibernate type true_false).

create table domainDef (
    id bigint not null primary key,
    lockVersion integer default 0 not null,
    name varchar(255) not null,
    version integer
);
create sequence domaindef_id_seq;

create table entityDef (
    id bigint not null primary key,
    lockVersion integer default 0 not null,
    did bigint not null,
    name varchar(255) not null,
    parentDef varchar(255),
    emitsAddChanges char(1) default 'F' not null,
    emitsDeleteChanges char(1) default 'F' not null,
    isCanonicalUser char(1) default 'F' not null,
    isCanonicalGroup char(1) default 'F' not null,
    isCanonicalPermission char(1) default 'F' not null,
    isCanonicalRole char(1) default 'F' not null
);
create sequence entitydef_id_seq;

create table attributeDef (
    id bigint not null primary key,
    lockVersion integer default 0 not null,
    edid bigint not null,
    valueType varchar(32),
    name varchar(255) not null,
    isRequired char(1) default 'F' not null,
    isReadOnly char(1) default 'F' not null,
    isUnique char(1) default 'F' not null
);
create sequence attributedef_id_seq;

create table relationDef (
    id bigint not null primary key,
    lockVersion integer default 0 not null,
    edid1 bigint not null,
    edid2 bigint not null,
    name varchar(255) not null,
    isRequired char(1) default 'F' not null,
    isPermissionSet char(1) default 'F' not null,
    sourceDegree varchar(1),
    targetDegree varchar(1) not null,
    trackAuditData char(1) default 'F' not null,
    changeSource char(1) default 'F' not null,
    changeTarget char(1) default 'F' not null
);
create sequence relationdef_id_seq;

create table authIdentity (
    id bigint not null primary key,
    ident varchar(255) not null,
    credential varchar(255)
);
create sequence authidentity_id_seq;

create table accessControl (
    id bigint not null primary key,
    guid varchar(64) not null,
    subject varchar(64) not null,
    isGrant char(1) not null,
    action integer,
    targetScope integer,
    targetGuid varchar(64),
    targetGrantableAction integer,
    tdid bigint,
    tedid bigint,
    tadid bigint,
    trdid bigint,
    sortableValue integer default 0 not null
);
create unique index ix_u_accesscontrol on accessControl (subject, action, targetScope, targetGuid,
    targetGrantableAction, tdid, tedid, tadid, trdid) nulls not distinct;
create sequence accesscontrol_id_seq;

create table changelist (
    id bigint not null primary key,
    guid varchar(64),
    ctype text,
    edefname varchar(255),
    cdate timestamp,
    eversion integer
);

create table changelist_log (
    id bigint not null primary key,
    guid varchar(64),
    ctype text,
    edefname varchar(255),
    cdate timestamp,
    eversion integer
);

create table loginSession (
    id bigint not null primary key,
    sessionUUID varchar(64) not null,
    machineUUID varchar(255),
    machineIP varchar(64),
    loginTime timestamp,
    userShortName varchar(255),
    userLongName varchar(255),
    isActive char(1) default 'T' not null,
    clientType varchar(64),
    clientVersion varchar(64)
);
create sequence loginsession_id_seq;

create table identServiceDesc (
    id bigint not null primary key,
    uuid varchar(64) not null,
    hostname varchar(255),
    port varchar(16),
    serviceType varchar(32),
    continuousSync char(1),
    scheduledSyncTime integer,
    deleteMissingUsersOnUpdate char(1),
    cacheCredentials char(1),
    loginDN text,
    credential text,
    defaultSearchBase text,
    lastQuery text,
    useLdaps char(1),
    kerberosEnabled char(1),
    kerberosRequired char(1),
    kerberosRealm varchar(255),
    kerberosSPN varchar(255),
    kerberosSPNCredential text
);
create sequence identservicedesc_id_seq;

create table identMapping (
    id bigint not null primary key,
    uuid varchar(64) not null,
    targetGroupGuid varchar(64),
    identityServiceUuid varchar(64),
    dirty char(1) default 'T' not null
);
create sequence identmapping_id_seq;

create table identMappingEntry (
    id bigint not null primary key,
    sourceDN text,
    sourceType integer,
    mappingOrder integer,
    roleOverrideGuid varchar(64),
    mapid bigint not null,
    sourceUID varchar(255)
);
create sequence identmappingentry_id_seq;

-- Event tables event_<category>_<code> (dto.Event.validCategoryCodeMap), mapped in Event.hbm.xml.
create table event_2_1 (id bigint not null primary key, machineName varchar(255), machineId varchar(255),
    machineIp varchar(64), eventTime bigint, data1 text, data2 text);
create sequence event_2_1_id_seq;
create table event_2_2 (id bigint not null primary key, machineName varchar(255), machineId varchar(255),
    machineIp varchar(64), eventTime bigint, data1 text, data2 text);
create sequence event_2_2_id_seq;
create table event_2_3 (id bigint not null primary key, machineName varchar(255), machineId varchar(255),
    machineIp varchar(64), eventTime bigint, data1 text, data2 text);
create sequence event_2_3_id_seq;
create table event_2_4 (id bigint not null primary key, machineName varchar(255), machineId varchar(255),
    machineIp varchar(64), eventTime bigint, data1 text, data2 text);
create sequence event_2_4_id_seq;
create table event_3_1 (id bigint not null primary key, machineName varchar(255), machineId varchar(255),
    machineIp varchar(64), eventTime bigint, data1 text, data2 text);
create sequence event_3_1_id_seq;
create table event_3_2 (id bigint not null primary key, machineName varchar(255), machineId varchar(255),
    machineIp varchar(64), eventTime bigint, data1 text, data2 text);
create sequence event_3_2_id_seq;
create table event_4_1 (id bigint not null primary key, machineName varchar(255), machineId varchar(255),
    machineIp varchar(64), eventTime bigint, data1 text, data2 text);
create sequence event_4_1_id_seq;
create table event_4_2 (id bigint not null primary key, machineName varchar(255), machineId varchar(255),
    machineIp varchar(64), eventTime bigint, data1 text, data2 text);
create sequence event_4_2_id_seq;
