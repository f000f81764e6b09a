/*
 * Supplies the directory-sync transaction builders. It prefers a product-specific list from
 * ProductImplLookup and otherwise falls back to the core list of eleven builders. It can also
 * create the one core builder that matches a transaction type. Each call returns new builder
 * instances, so per-builder caches such as the role caches in CreateMappingsTransactionBuilder
 * start empty.
 */
package dalveza.esp.core.identity.state.builder;

import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.util.ProductImplLookup;

import java.util.ArrayList;
import java.util.List;

public class DirectorySyncTransactionBuilderFactory {

    public static List<DirectorySyncTransactionBuilderIF> getTransactionBuilders() {

	// look for product specific list
	List<DirectorySyncTransactionBuilderIF> builders = null;
	// Any exception from the lookup is logged and treated like an absent product list, so the core
	// list is used.
	try {
	    builders = (List<DirectorySyncTransactionBuilderIF>) ProductImplLookup
		    .getInstance( ProductImplLookup.ImplObjectID.DIRECTORY_SYNC_TA_BUILDER_LIST );

	} catch (Exception e) {
	    CoreServiceLog.warn( "Problem trying to get product-specific transaction builders.", e );
	    builders = null;
	}

	// if there isn't one build out the default list
	if (null == builders) {
	    // Callers receive the builders in this order.
	    builders = new ArrayList<DirectorySyncTransactionBuilderIF>();
	    builders.add( new DeleteUsersTransactionBuilder() );
	    builders.add( new AddUsersTransactionBuilder() );
	    builders.add( new UpdateUsersTransactionBuilder() );
	    builders.add( new UpdateGroupTransactionBuilder() );
	    builders.add( new CreateMappingsTransactionBuilder() );
	    builders.add( new DeleteMappingTransactionBuilder() );
	    builders.add( new CreateLdapObjectsTransactionBuilder() );
	    builders.add( new UpdateLdapObjectsTransactionBuilder() );
	    builders.add( new DeleteLdapObjectsTransactionBuilder() );
	    builders.add( new AssignMappedRolesTransactionBuilder() );
	    builders.add( new UpdateMappingTransactionBuilder() );
	}

	return builders;
    }

    public static DirectorySyncTransactionBuilderIF getCoreBuilderByTransactionType(
	    DirectorySyncTransactionType transactionType ) {
	// Each call creates a new instance; a type with no case here logs at debug level and returns
	// null.
	DirectorySyncTransactionBuilderIF builder = null;

	switch (transactionType) {
	    case ADD_USERS:
		builder = new AddUsersTransactionBuilder();
		break;
	    case UPDATE_USERS:
		builder = new UpdateUsersTransactionBuilder();
		break;
	    case DELETE_USERS:
		builder = new DeleteUsersTransactionBuilder();
		break;
	    case UPDATE_GROUP:
		builder = new UpdateGroupTransactionBuilder();
		break;
	    case CREATE_MAPPINGS:
		builder = new CreateMappingsTransactionBuilder();
		break;
	    case DELETE_MAPPING:
		builder = new DeleteMappingTransactionBuilder();
		break;
	    case CREATE_LDAP_OBJECTS:
		builder = new CreateLdapObjectsTransactionBuilder();
		break;
	    case UPDATE_LDAP_OBJECTS:
		builder = new UpdateLdapObjectsTransactionBuilder();
		break;
	    case DELETE_LDAP_OBJECTS:
		builder = new DeleteLdapObjectsTransactionBuilder();
		break;
	    case ASSIGN_MAPPED_ROLES:
		builder = new AssignMappedRolesTransactionBuilder();
		break;
	    case UPDATE_MAPPING:
		builder = new UpdateMappingTransactionBuilder();
		break;
	    default:
		CoreServiceLog
			.debug( "Hey if this is a core builder type it is missing from this method: " +
				transactionType.toString() );
	}

	return builder;
    }

}
