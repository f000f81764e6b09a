/*
 * Answers Core Services' ProductImplLookup requests with the font product's implementations.
 * getInstance maps each ImplObjectID to an object, and getClass answers null for every ID. Most
 * IDs get a new instance per call, while the licence manager and the ACL input stream come from
 * static accessors. The version properties are read from a class-path resource on each request,
 * and the directory sync request gets a freshly built, ordered list of transaction builders.
 */
package dalveza.esp.product;

import dalveza.esp.core.identity.state.builder.AddUsersTransactionBuilder;
import dalveza.esp.core.identity.state.builder.AssignMappedRolesTransactionBuilder;
import dalveza.esp.core.identity.state.builder.CreateLdapObjectsTransactionBuilder;
import dalveza.esp.core.identity.state.builder.CreateMappingsTransactionBuilder;
import dalveza.esp.core.identity.state.builder.DeleteLdapObjectsTransactionBuilder;
import dalveza.esp.core.identity.state.builder.DeleteMappingTransactionBuilder;
import dalveza.esp.core.identity.state.builder.DeleteUsersTransactionBuilder;
import dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF;
import dalveza.esp.core.identity.state.builder.UpdateGroupTransactionBuilder;
import dalveza.esp.core.identity.state.builder.UpdateLdapObjectsTransactionBuilder;
import dalveza.esp.core.identity.state.builder.UpdateMappingTransactionBuilder;
import dalveza.esp.core.identity.state.builder.UpdateUsersTransactionBuilder;
import dalveza.esp.db.persistor.hibernate.hard.CanonicalNamesFont;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.util.ProductImplLookup.ImplClassID;
import dalveza.esp.util.ProductImplLookup.ImplObjectID;
import dalveza.font.manager.AclProduderPermsToACLs;
import dalveza.font.manager.FontClientSettingsUpgradeTransactionBuilder;
import dalveza.font.manager.FontLicenseManager;
import dalveza.font.manager.FontReportManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The font product's (UTS) implementations of the objects that Core Services
 * looks up through ProductImplLookup.
 */
public class ProductImplLookupImpl implements ProductImplLookup.IF {

    /** The server version properties resource, relative to this class. */
    private static final String VERSION_PROPERTIES = "version.properties";

    public ProductImplLookupImpl() {
    }

    public Object getInstance(ImplObjectID id) {
        // Cases built with new give distinct objects on each call with the same ID, so no state is
        // shared between callers through this method.
        switch (id) {
            case SQL_RESOURCE_PROVIDER:
                return new SqlResourceProvider();
            case CORE_SERVICE_INITIALIZATION:
                return new CoreServiceInitializer();
            case CREDENTIALS_VALIDATION:
                return new CredentialsValidator();
            case LICENSE_MANAGER:
                return FontLicenseManager.getInstance();
            case CANONICAL_DEF_NAMES:
                return new CanonicalNamesFont();
            case SERVER_VERSION_PROPERTIES:
                return loadServerVersionProperties();
            case REPORT_MANAGER:
                return new FontReportManager();
            case CORE_EVENT_LISTENER:
                return new CoreEventListener();
            case ACL_PRODUCER_XML_INPUTSTREAM:
                return AclProduderPermsToACLs.getInputStream();
            case QUARTZ_MGR_ADD_JOBS_DEL:
                return new QuartzManagerAddJobsDelegateImpl();
            case DIRECTORY_SYNC_TA_BUILDER_LIST:
                return getDirectorySyncTransactionBuilders();
            case BACKUP_RESTORE_HANDLER:
                return new UTSBackupRestoreHandler();
            case IDENTITY_MODEL:
                return new IdentityModel();
            default:
                // QUERY_RESULT_FILTER: none registered
                return null;
        }
    }

    public Class getClass(ImplClassID id) {
        // No product class is supplied for any ImplClassID.
        return null;
    }

    /**
     * Loads the server version properties (version.product.esp, version.build).
     */
    private Properties loadServerVersionProperties() {
        Properties props = new Properties();
        // A relative name resolves against this class's package, so the file must sit beside this
        // class under dalveza/esp/product on the class path.
        InputStream is = ProductImplLookupImpl.class.getResourceAsStream(VERSION_PROPERTIES);
        // A missing resource fails loudly instead of yielding empty properties. The exception is
        // unchecked because getInstance declares no checked exceptions.
        if (is == null) {
            throw new IllegalStateException("Missing resource " + VERSION_PROPERTIES);
        }
        try {
            // The inner finally closes the stream even when load fails. An IOException from either
            // load or close becomes an IllegalStateException that keeps its cause.
            try {
                props.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + VERSION_PROPERTIES, e);
        }
        return props;
    }

    /**
     * The Core Services default directory sync builders, followed by the font
     * product's client settings fix (it skips the users that DELETE_USERS removes).
     */
    private List<DirectorySyncTransactionBuilderIF> getDirectorySyncTransactionBuilders() {
        // A new list is built on each call, so a caller that changes it does not affect later
        // requests.
        List<DirectorySyncTransactionBuilderIF> builders = new ArrayList<DirectorySyncTransactionBuilderIF>();
        builders.add(new DeleteUsersTransactionBuilder());
        builders.add(new AddUsersTransactionBuilder());
        builders.add(new UpdateUsersTransactionBuilder());
        builders.add(new UpdateGroupTransactionBuilder());
        builders.add(new CreateMappingsTransactionBuilder());
        builders.add(new DeleteMappingTransactionBuilder());
        builders.add(new CreateLdapObjectsTransactionBuilder());
        builders.add(new UpdateLdapObjectsTransactionBuilder());
        builders.add(new DeleteLdapObjectsTransactionBuilder());
        builders.add(new AssignMappedRolesTransactionBuilder());
        builders.add(new UpdateMappingTransactionBuilder());
        // Added last, after the eleven default builders, so it follows all of them in the list
        // order.
        builders.add(new FontClientSettingsUpgradeTransactionBuilder());
        return builders;
    }
}
