/*
 * Drives the server's directory features end to end against an in-memory LDAP server that answers
 * like Active Directory. start() builds the directory (three people, two groups, 120 units),
 * starts the server fixture, pauses the scheduled synchronisation trigger and logs the
 * administrator in once; every SOAP call then reuses that static loginId. The tests change the
 * shared directory in place (bob, ann and cal move in and out of Designers, and the second test
 * adds an Everyone group), so the expected memberships follow from the steps run before them.
 * synchronizeBehindLicenceCheck repeats the synchronisation path with the internal jobs'
 * credentials in its own transaction, so users can be synchronised although the SOAP
 * synchronisation is refused for want of a licence.
 */
package dalveza.esp.core.identity;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderFactory;
import dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF;
import dalveza.esp.core.ejb.AdminFacadeHome;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.core.service.ServerFixture;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.product.CredentialsValidator;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashSet;
import java.util.Set;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * Directory services over SOAP against an Active Directory-shaped in-memory LDAP server: identity
 * service, directory query, mappings, synchronisation (begun behind the licence check), the
 * DirectorySyncJob, handleLDAPObjectChanges, AdminFacade.convertLDAPUsers and cleanup.
 */
public class DirectoryServicesTest {

    /**
     * Root of the directory; the root DSE names it as defaultNamingContext and the identity
     * service must report it back as its defaultSearchBase.
     */
    static final String BASE = "dc=example,dc=com";
    /**
     * The only bind DN given a password; service() sends the same DN and "secret", so the server's
     * connections bind as this account.
     */
    static final String BIND_DN = "cn=sync,dc=example,dc=com";
    /**
     * The group that the mappings read; ann and bob start in it, and their memberOf values point
     * back to it.
     */
    static final String DESIGNERS = "cn=Designers,ou=Groups," + BASE;
    /**
     * Shared by every test and started once in start(); the tests change its entries, so its state
     * carries over from one test to the next.
     */
    static InMemoryDirectoryServer ldap;
    /**
     * The port the system chose at listen time, passed into every service() description.
     */
    static int ldapPort;
    /**
     * Set once by start() and placed in the credentials of each call made through core(),
     * usersInGroup() and userGuid().
     */
    static String loginId;

    @BeforeClass
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checking, so entries with Active Directory classes and
        // attributes such as user, group, objectGUID and sAMAccountName are accepted without any
        // schema definitions.
        config.setSchema(null);
        config.addAdditionalBindCredentials(BIND_DN, "secret");
        // Port 0 lets the system pick a free port, which is read back after listening starts.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        // Root DSE values the server reads when it resolves an identity service; the test expects
        // the realm EXAMPLE.COM, which is the part of ldapServiceName after the @.
        config.setCustomRootDSEAttributes(Arrays.asList(
            new com.unboundid.ldap.sdk.Attribute("defaultNamingContext", BASE),
            new com.unboundid.ldap.sdk.Attribute("ldapServiceName", "example.com:dc1$@EXAMPLE.COM")));
        // Without this interceptor the in-memory server would not understand the ranged member
        // requests that the server sends to Active Directory.
        config.addInMemoryOperationInterceptor(new RangedMembers());
        ldap = new InMemoryDirectoryServer(config);
        // Parents are added before their children because the in-memory server refuses an entry
        // whose parent does not exist.
        ldap.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=People," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: People");
        ldap.add("dn: ou=Groups," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: Groups");
        ldap.add("dn: ou=Units," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: Units");
        // ann and bob are members of Designers and cal of Writers, so a mapping of Designers at
        // first yields ann and bob only.
        for (String user : new String[] {"ann", "bob", "cal"}) {
            String dn = "cn=" + user + ",ou=People," + BASE;
            ldap.add(new com.unboundid.ldap.sdk.Entry(dn, new com.unboundid.ldap.sdk.Attribute[] {
                new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "person", "organizationalPerson", "user"),
                new com.unboundid.ldap.sdk.Attribute("cn", user), new com.unboundid.ldap.sdk.Attribute("name", user),
                new com.unboundid.ldap.sdk.Attribute("sAMAccountName", user),
                new com.unboundid.ldap.sdk.Attribute("distinguishedName", dn),
                new com.unboundid.ldap.sdk.Attribute("mail", user + "@example.com"),
                new com.unboundid.ldap.sdk.Attribute("userAccountControl", "512"),
                new com.unboundid.ldap.sdk.Attribute("whenChanged", "20240101000000.0Z"),
                new com.unboundid.ldap.sdk.Attribute("memberOf", "cal".equals(user) ? "cn=Writers,ou=Groups," + BASE : DESIGNERS),
                new com.unboundid.ldap.sdk.Attribute("objectGUID", guid(user))}));
        }
        // The member values are the users' DNs, matching the memberOf values given to the users
        // above.
        addGroup("Designers", "cn=ann,ou=People," + BASE, "cn=bob,ou=People," + BASE);
        addGroup("Writers", "cn=cal,ou=People," + BASE);
        // With the base, three organisational units, three people and two groups these make 129
        // entries, enough for the query's count of more than 120.
        for (int i = 0; i < 120; i++) {
            ldap.add("dn: ou=unit" + i + ",ou=Units," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: unit" + i);
        }
        // Listening starts only after all entries exist, so no search can see a half-built tree.
        ldap.startListening();
        ldapPort = ldap.getListenPort();
        ServerFixture.start();
        // the test runs the DirectorySyncJob itself: its own trigger stays paused
        QuartzManager.getInstance().getScheduler().pauseTriggerGroup("Directory Synchronization");
        // The fixed machine id is sent with the login; the returned session id is what the other
        // helpers put in their credentials.
        loginId = login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-00000000D1D1");
    }

    @AfterClass
    public static void stop() {
        // Null when start() failed before the server was built.
        if (ldap != null) {
            // true also closes any connections the server still holds open.
            ldap.shutDown(true);
        }
    }

    /** Active Directory's ranged retrieval of group members ("member;range=0-1499"), all in one range. */
    static class RangedMembers extends InMemoryOperationInterceptor {
        /**
         * Rewrites a request that asks for a ranged member attribute so it also asks for the plain
         * "member" attribute, which the in-memory server knows how to return.
         */
        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
            // Copied into a list that can be extended; the copy is what the loop walks and what
            // the new request gets.
            List<String> attributes = new ArrayList<String>(request.getRequest().getAttributeList());
            for (String attribute : attributes) {
                // The return right after the add is needed: the list being walked has just grown,
                // and a further step of the loop would fail on the changed list.
                if (attribute.startsWith("member;range=")) {
                    attributes.add("member");
                    // The intercepted request is replaced by a changed copy rather than edited in
                    // place.
                    SearchRequest ranged = request.getRequest().duplicate();
                    ranged.setAttributes(attributes);
                    request.setRequest(ranged);
                    return;
                }
            }
        }

        /**
         * Gives a returned entry's members back under the ranged name, as one range from 0 to the
         * end; for Designers holding ann and bob the client sees "member;range=0-*" with both DNs.
         */
        @Override
        public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
            // The entry is duplicated and then set back, so the change reaches the client.
            com.unboundid.ldap.sdk.Entry entry = result.getSearchEntry().duplicate();
            com.unboundid.ldap.sdk.Attribute members = entry.getAttribute("member");
            // Entries without members, and searches that did not ask for "member", pass through
            // unchanged.
            if (members != null && result.getRequest().getAttributeList().contains("member")) {
                entry.removeAttribute("member");
                entry.addAttribute("member;range=0-*", members.getValues());
                result.setSearchEntry(entry);
            }
        }
    }

    /** A 16-byte objectGUID made of plain characters. */
    static byte[] guid(String name) {
        // The name is padded and cut to 16 characters: "ann" gives "annguid" followed by nine
        // zeros and "designers" gives "designersguid000", so each name used here gets its own
        // guid.
        return (name + "guid0000000000000").substring(0, 16).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Adds a group under ou=Groups whose member values are the given DNs; a group's DN may be a
     * member too, which makes a nested group.
     */
    static void addGroup(String name, String... members) throws Exception {
        String dn = "cn=" + name + ",ou=Groups," + BASE;
        ldap.add(new com.unboundid.ldap.sdk.Entry(dn, new com.unboundid.ldap.sdk.Attribute[] {
            new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "group"),
            new com.unboundid.ldap.sdk.Attribute("cn", name), new com.unboundid.ldap.sdk.Attribute("name", name),
            new com.unboundid.ldap.sdk.Attribute("sAMAccountName", name),
            new com.unboundid.ldap.sdk.Attribute("distinguishedName", dn),
            new com.unboundid.ldap.sdk.Attribute("groupType", "-2147483646"),
            new com.unboundid.ldap.sdk.Attribute("whenChanged", "20240101000000.0Z"),
            new com.unboundid.ldap.sdk.Attribute("member", members),
            new com.unboundid.ldap.sdk.Attribute("objectGUID", guid(name.toLowerCase()))}));
    }

    /**
     * Builds the identity service XML; a null uuid makes a description for createIdentityService,
     * while a given uuid names the service that updateIdentityService changes.
     */
    static String service(int port, boolean continuousSync, String uuid) {
        // The port is a parameter so that the closed-port test can point the same description at a
        // port where nothing listens.
        return "<arg1><cacheCredentials>true</cacheCredentials><continuousSync>" + continuousSync + "</continuousSync>"
            + "<credential>secret</credential><deleteMissingUsersOnUpdate>true</deleteMissingUsersOnUpdate>"
            + "<hostname>127.0.0.1</hostname><kerberosEnabled>false</kerberosEnabled><kerberosRequired>false</kerberosRequired><loginDN>" + BIND_DN + "</loginDN>"
            + "<port>" + port + "</port><scheduledSyncTime>0</scheduledSyncTime><serviceType>ActiveDirectory</serviceType>"
            + "<useLdaps>false</useLdaps>" + (uuid == null ? "" : "<uuid>" + uuid + "</uuid>") + "</arg1>";
    }

    /**
     * The administrator's credentials take arg0, so the arguments a caller passes must begin at
     * arg1.
     */
    static Document core(String operation, String args) throws Exception {
        return call("Core", operation, adminCreds("arg0", loginId) + args);
    }

    /**
     * Gathers the userUUID of each member the Font service lists; a set, so the order of the reply
     * does not matter.
     */
    static Set<String> usersInGroup(String groupGuid) throws Exception {
        Document d = call("Font", "getUsersInGroup", adminCreds("arg0", loginId) + "<arg1>" + groupGuid + "</arg1>");
        NodeList users = nodes(d, "//return/item/userUUID");
        Set<String> guids = new HashSet<String>();
        for (int i = 0; i < users.getLength(); i++) {
            guids.add(users.item(i).getTextContent());
        }
        return guids;
    }

    /** The user guid of a directory user, through the Font service's user list. */
    static String userGuid(String shortName) throws Exception {
        // Looks the user up by name in the full user list; the tests expect an empty string when
        // no user has that name.
        Document d = call("Font", "getUsers", adminCreds("arg0", loginId));
        return text(d, "//return/item[name='" + shortName + "']/uuid");
    }

    /** The state data of a mapping, built as the synchronisation builds it. */
    static DirectorySyncMappingState mappingState(DirectorySyncDelegate delegate, String mappingUuid) throws Exception {
        // Takes the first mapping the read returns for the one uuid asked for.
        IdentityMapping mapping = PersistorFactory.getPersistor().getCrudIF()
            .readIdentityMappings(new String[] {mappingUuid}, delegate.getCreds()).iterator().next();
        // The state gets the connection of the mapping's own identity service, so it reads the
        // directory that the mapping names.
        DirectorySyncMappingState state = new DirectorySyncMappingState(mapping, delegate.getEntityMgr(), delegate.getCreds(),
            delegate.getIdentityConnectionByUuid(mapping.getIdentityServiceUuid()));
        // The state must be built before any of its lookups are used; both callers do this inside
        // a transaction they began themselves.
        state.buildStateData();
        return state;
    }

    /** What DirectorySyncDelegate.synchronizeIdentityMapping does after its licence check, as the DirectorySyncJob runs it. */
    static void synchronizeBehindLicenceCheck(String mappingUuid) throws Exception {
        // These credentials pass CredentialsValidator.isInternalJob: the cookie attribute and the
        // loginID both carry INTERNAL_COOKIE_VALUE, so no login session is needed. The attribute
        // name is written out because the validator's name constant is not visible from this
        // package.
        Credentials creds = Credentials.getAdministratorCreds();
        creds.addOrReplaceAttribute(new Attribute("C3E5C2AD-57D2-EA4A-C316-5DDB90323F17", CredentialsValidator.INTERNAL_COOKIE_VALUE));
        creds.addOrReplaceAttribute(new Attribute("credentials.esp.loginID", CredentialsValidator.INTERNAL_COOKIE_VALUE));
        PersistorIF persistor = PersistorFactory.getPersistor();
        // The transaction is begun before the delegate and state are made, so all their reads and
        // writes fall inside it.
        persistor.getTransactionIF().beginTransaction();
        boolean success = false;
        try {
            DirectorySyncDelegate delegate = new DirectorySyncDelegate(creds);
            DirectorySyncMappingState state = mappingState(delegate, mappingUuid);
            DirectorySyncTransactionData data = new DirectorySyncTransactionData();
            // Each builder adds its part of the transaction data from the same state before any of
            // them runs.
            for (DirectorySyncTransactionBuilderIF builder : DirectorySyncTransactionBuilderFactory.getTransactionBuilders()) {
                builder.buildTransactionData(data, state);
            }
            // The transactions run in the order the data gives, not in the order of the builders.
            for (DirectorySyncTransactionType type : data.getTransactionOrder()) {
                data.getBuilder(type).executeTransaction(data, delegate);
            }
            // Set only when every transaction has run; any exception leaves it false and the
            // finally block rolls back.
            success = true;
        } finally {
            if (success) {
                // The change manager's commit and the session flush come before the database
                // commit, so what they write is part of the transaction.
                ChangesManager.getInstance().commit();
                persistor.getSessionIF().flushCurrentSession();
                persistor.getTransactionIF().commitTransaction();
            } else {
                persistor.getTransactionIF().rollbackTransaction();
            }
        }
    }

    @Test
    public void identityServiceMappingsAndSynchronisation() throws Exception {
        // the identity service, resolved against the directory's root DSE
        Document created = core("createIdentityService", service(ldapPort, false, null));
        // A 36-character upper-case uuid, the same shape the login returns.
        String serviceUuid = text(created, "//return/uuid");
        assertTrue(serviceUuid.matches("[0-9A-F-]{36}"));
        Document described = core("getIdentityServiceDescription", "");
        assertEquals(serviceUuid, text(described, "//return/item/uuid"));
        assertEquals(BASE, text(described, "//return/item/defaultSearchBase"));
        // Taken from the realm in the root DSE's ldapServiceName.
        assertEquals("EXAMPLE.COM", text(described, "//return/item/kerberosRealm"));

        // the directory query: users and groups, and more entries than one page holds
        Document found = core("queryIdentityService", "<arg1><uuid>" + serviceUuid + "</uuid></arg1>"
            + "<arg2><item><name>searchFilter</name><value>(objectClass=*)</value></item></arg2>");
        // The wildcard filter also matches the 120 units, so the reply must span more than one
        // page of results.
        assertTrue(nodes(found, "//return/items").getLength() > 120);
        for (String dn : new String[] {"cn=ann,ou=People," + BASE, "cn=cal,ou=People," + BASE, DESIGNERS}) {
            assertEquals(dn, 1, nodes(found, "//return/items[dn='" + dn + "']").getLength());
        }
        // The directory's objectGUID of Designers, used below as the mapping entry's sourceUUID.
        String designersUuid = text(found, "//return/items[dn='" + DESIGNERS + "']/attributes[name='objectGUID']/value");
        assertFalse(designersUuid.isEmpty());

        // a workgroup, and a mapping of the Designers group to it
        Document group = call("Font", "addGroup", adminCreds("arg0", loginId) + "<arg1><name>Design</name></arg1>");
        String groupGuid = text(group, "//return/uuid");
        Document mapped = core("createIdentityMappings", "<arg1><item><entries><mappingOrder>1</mappingOrder><sourceDN>"
            + DESIGNERS + "</sourceDN><sourceType>2</sourceType><sourceUUID>" + designersUuid + "</sourceUUID></entries>"
            + "<identityServiceUuid>" + serviceUuid + "</identityServiceUuid><targetGroupGuid>" + groupGuid
            + "</targetGroupGuid></item></arg1>");
        // The mapping's uuid, used by every later synchronisation and by the deletion at the end.
        String mappingUuid = text(mapped, "//return/item/uuid");
        // Sets the mapping dirty; the listing below checks that the flag was kept.
        core("updateIdentityMapping", "<arg1><dirty>true</dirty><entries><mappingOrder>1</mappingOrder><sourceDN>"
            + DESIGNERS + "</sourceDN><sourceType>2</sourceType><sourceUUID>" + designersUuid + "</sourceUUID></entries>"
            + "<identityServiceUuid>" + serviceUuid + "</identityServiceUuid><targetGroupGuid>" + groupGuid
            + "</targetGroupGuid><uuid>" + mappingUuid + "</uuid></arg1>");
        Document listed = core("getIdentityMappingsForService", "<arg1>" + serviceUuid + "</arg1>");
        assertEquals(mappingUuid, text(listed, "//return/item/uuid"));
        assertEquals("true", text(listed, "//return/item/dirty"));
        assertEquals(DESIGNERS, text(listed, "//return/item/entries/sourceDN"));

        // unlicensed, a synchronisation answers with the licence fault
        try {
            core("synchronizeIdentityMappings", "<arg1><item>" + mappingUuid + "</item></arg1>"
                + "<arg2><item><name>synchronous</name><value>true</value></item></arg2>");
            fail("an unlicensed synchronisation ran");
        } catch (SoapFault expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("InvalidLicense"));
        }

        // behind the licence check: the group's users become font users in the workgroup
        synchronizeBehindLicenceCheck(mappingUuid);
        String ann = userGuid("ann");
        String bob = userGuid("bob");
        assertFalse(ann.isEmpty());
        assertEquals(new HashSet<String>(Arrays.asList(ann, bob)), usersInGroup(groupGuid));
        assertEquals("", userGuid("cal"));

        // bob leaves the directory group: the next synchronisation takes him out of the workgroup
        ldap.modify(DESIGNERS, new Modification(ModificationType.DELETE, "member", "cn=bob,ou=People," + BASE));
        // The second synchronisation sees bob gone from the group and takes him out of the
        // workgroup.
        synchronizeBehindLicenceCheck(mappingUuid);
        assertEquals(new HashSet<String>(Arrays.asList(ann)), usersInGroup(groupGuid));

        // continuous synchronisation, through updateIdentityService
        core("updateIdentityService", service(ldapPort, true, serviceUuid));
        assertEquals("true", text(core("getIdentityServiceDescription", ""), "//return/item/continuousSync"));

        // cal joins the directory group: the DirectorySyncJob's monitor sees the group change and marks the
        // mapping for synchronisation; the job's next run stops at the licence check and leaves it marked
        String cal = "cn=cal,ou=People," + BASE;
        // The synchronisations above have cleared the dirty flag, so the job's effect below can be
        // seen.
        assertEquals("false", text(core("getIdentityMappingsForService", "<arg1>" + serviceUuid + "</arg1>"), "//return/item/dirty"));
        // whenChanged moves to a later time along with the membership change.
        ldap.modify(DESIGNERS, new Modification(ModificationType.ADD, "member", cal),
            new Modification(ModificationType.REPLACE, "whenChanged", "20250101000000.0Z"));
        // cal's memberOf is updated too, so the user entry agrees with the group.
        ldap.modify(cal, new Modification(ModificationType.ADD, "memberOf", DESIGNERS));
        new DirectorySyncJob().execute(null);
        assertEquals("true", text(core("getIdentityMappingsForService", "<arg1>" + serviceUuid + "</arg1>"), "//return/item/dirty"));
        // A second run also finds no licence: the mapping stays dirty and cal still has no font
        // user.
        new DirectorySyncJob().execute(null);
        assertEquals("true", text(core("getIdentityMappingsForService", "<arg1>" + serviceUuid + "</arg1>"), "//return/item/dirty"));
        assertEquals("", userGuid("cal"));
        // Run behind the licence check, the synchronisation adds cal and clears the dirty flag.
        synchronizeBehindLicenceCheck(mappingUuid);
        String calGuid = userGuid("cal");
        assertEquals(new HashSet<String>(Arrays.asList(ann, calGuid)), usersInGroup(groupGuid));
        assertEquals("false", text(core("getIdentityMappingsForService", "<arg1>" + serviceUuid + "</arg1>"), "//return/item/dirty"));

        // ann leaves the directory group: handleLDAPObjectChanges marks the mapping, the synchronisation takes her out
        ldap.modify(DESIGNERS, new Modification(ModificationType.DELETE, "member", "cn=ann,ou=People," + BASE),
            new Modification(ModificationType.REPLACE, "whenChanged", "20250102000000.0Z"));
        // The object passed carries the group's uuid, its DN and type 2, the same source type the
        // mapping entry uses.
        core("handleLDAPObjectChanges", "<arg1><item entityDef='esp.ldap-object'>"
            + "<attributes><name>esp.ldap-object.uuid</name><value>" + designersUuid + "</value></attributes>"
            + "<attributes><name>esp.ldap-object.dn</name><value>" + DESIGNERS + "</value></attributes>"
            + "<attributes><name>esp.ldap-object.type</name><value>2</value></attributes>"
            + "<attributes><name>esp.ldap-object.lastModified</name><value>2024-01-01T00:00:00Z</value></attributes></item></arg1>");
        assertEquals("true", text(core("getIdentityMappingsForService", "<arg1>" + serviceUuid + "</arg1>"), "//return/item/dirty"));
        synchronizeBehindLicenceCheck(mappingUuid);
        // Only cal is left, ann having been taken out by this synchronisation.
        assertEquals(new HashSet<String>(Arrays.asList(calGuid)), usersInGroup(groupGuid));

        // cal is also put in a local workgroup, which keeps him a directory user when the mapping goes
        Document local = call("Font", "addGroup", adminCreds("arg0", loginId) + "<arg1><name>Local</name></arg1>");
        // The uuid and version come from the addGroup reply; cal is added without a role override.
        call("Font", "updateGroup", adminCreds("arg0", loginId) + "<arg1><uuid>" + text(local, "//return/uuid") + "</uuid><version>"
            + text(local, "//return/version") + "</version></arg1><arg2><item><userOverridesRole>false</userOverridesRole><userUUID>"
            + calGuid + "</userUUID></item></arg2><arg3/>");

        // deleting the mapping and the service takes their users out of the workgroup
        core("deleteIdentityMappings", "<arg1><item>" + mappingUuid + "</item></arg1>");
        assertEquals(0, nodes(core("getIdentityMappingsForService", "<arg1>" + serviceUuid + "</arg1>"), "//return/item").getLength());
        // The workgroup that the mapping filled is empty once the mapping is gone.
        assertEquals(new HashSet<String>(), usersInGroup(groupGuid));
        assertEquals("true", text(call("Font", "getUsers", adminCreds("arg0", loginId)), "//return/item[name='cal']/fromLDAP"));

        // AdminFacade.convertLDAPUsers (the admin command line): the remaining directory user becomes the server's own
        Credentials creds = Credentials.getAdministratorCreds();
        creds.addOrReplaceAttribute(new Attribute("credentials.esp.loginID", loginId));
        // convertLDAPUsers is reached through the AdminFacade bean, with credentials carrying the
        // administrator's login session.
        Object home = new InitialContext().lookup("java:comp/env/ejb/AdminFacade");
        ((AdminFacadeHome) PortableRemoteObject.narrow(home, AdminFacadeHome.class)).create()
            .convertLDAPUsers("0123456789abcdef0123456789abcdef", creds);
        Document users = call("Font", "getUsers", adminCreds("arg0", loginId));
        // After the conversion cal is no longer a directory user and belongs to no identity
        // service.
        assertEquals("false", text(users, "//return/item[name='cal']/fromLDAP"));
        assertEquals("", text(users, "//return/item[name='cal']/identSvcUuid"));
        try (Connection c = db();
             ResultSet r = c.createStatement().executeQuery("select credential from authidentity where ident = 'cal'")) {
            assertTrue(r.next());
            // The credential passed to convertLDAPUsers is stored for cal exactly as given.
            assertEquals("0123456789abcdef0123456789abcdef", r.getString(1));
        }
        core("deleteIdentityService", "<arg1>" + serviceUuid + "</arg1>");
        // With the only service deleted, the description lists no service.
        assertEquals("", text(core("getIdentityServiceDescription", ""), "//return/item/uuid"));
    }

    /**
     * One mapping entry that also carries a role to give its members.
     */
    static String entry(int order, String dn, String uuid, String roleGuid) {
        return "<entries><mappingOrder>" + order + "</mappingOrder><roleOverrideGuid>" + roleGuid + "</roleOverrideGuid><sourceDN>"
            + dn + "</sourceDN><sourceType>2</sourceType><sourceUUID>" + uuid + "</sourceUUID></entries>";
    }

    @Test
    public void aGroupWalkedForAnEarlierEntryGivesItsMembersTheRoleOfItsOwnEntryToo() throws Exception {
        // Everyone holds the Designers group itself, so ann and bob are reached through it only by
        // walking into Designers.
        addGroup("Everyone", DESIGNERS);
        // Created here and deleted in the finally block, so the other tests do not find this
        // service.
        String serviceUuid = text(core("createIdentityService", service(ldapPort, false, null)), "//return/uuid");
        try {
            Document found = core("queryIdentityService", "<arg1><uuid>" + serviceUuid + "</uuid></arg1>"
                + "<arg2><item><name>searchFilter</name><value>(objectClass=group)</value></item></arg2>");
            String everyone = "cn=Everyone,ou=Groups," + BASE;
            String everyoneUuid = text(found, "//return/items[dn='" + everyone + "']/attributes[name='objectGUID']/value");
            String designersUuid = text(found, "//return/items[dn='" + DESIGNERS + "']/attributes[name='objectGUID']/value");
            // The test needs at least two roles and takes the first two the listing returns.
            NodeList roles = nodes(call("Font", "getRoles", adminCreds("arg0", loginId)), "//return/item/uuid");
            String everyoneRole = roles.item(0).getTextContent();
            String designersRole = roles.item(1).getTextContent();
            String groupGuid = text(call("Font", "addGroup", adminCreds("arg0", loginId) + "<arg1><name>Everyone</name></arg1>"),
                "//return/uuid");
            // Entry 1 maps Everyone with one role and entry 2 maps Designers with another.
            String mappingUuid = text(core("createIdentityMappings", "<arg1><item>"
                + entry(1, everyone, everyoneUuid, everyoneRole) + entry(2, DESIGNERS, designersUuid, designersRole)
                + "<identityServiceUuid>" + serviceUuid + "</identityServiceUuid><targetGroupGuid>" + groupGuid
                + "</targetGroupGuid></item></arg1>"), "//return/item/uuid");

            PersistorIF persistor = PersistorFactory.getPersistor();
            // The state is built and read only, and the transaction is rolled back in the end.
            persistor.getTransactionIF().beginTransaction();
            try {
                DirectorySyncMappingState state = mappingState(new DirectorySyncDelegate(Credentials.getAdministratorCreds()), mappingUuid);
                String ann = state.getLdapUuidByCurrentDN("cn=ann,ou=People," + BASE);
                // ann is reached through Everyone for entry 1 and directly through Designers for
                // entry 2, so she holds both roles.
                assertEquals(new HashSet<String>(Arrays.asList(everyoneRole, designersRole)), state.getRoleGuidsForUserLdapUuid(ann));
            } finally {
                persistor.getTransactionIF().rollbackTransaction();
            }
        } finally {
            core("deleteIdentityService", "<arg1>" + serviceUuid + "</arg1>");
        }
    }

    @Test
    public void aServiceOnAClosedPortIsRefused() throws Exception {
        int closedPort;
        // Binding to port 0 gets a free port; closing the socket at the end of the try leaves
        // nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            core("createIdentityService", service(closedPort, false, null));
            fail("a service on a closed port was accepted");
        } catch (SoapFault expected) {
            // The fault must name the identity service that could not be reached.
            assertTrue(expected.getMessage(), expected.getMessage().contains("identity service"));
        }
    }
}
