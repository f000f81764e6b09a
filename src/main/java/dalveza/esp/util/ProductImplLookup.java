package dalveza.esp.util;

import dalveza.esp.license.LicenseManagerIF;

/**
 * Static lookup mechanism for object implementations which vary between
 * product editions.
 * 
 */
public class ProductImplLookup {

	/** 
	 * The name of the implementation class for the 
	 * lookup functionality. 
	 */
    public static final String PRODUCT_IMPL_LOOKUP_CONCRETE_CLASS = "dalveza.esp.product.ProductImplLookupImpl";

	/** 
	 * Lookup key for objects.
	 */
	public enum ImplObjectID {
		/**
		 * Keys passed to IF.getInstance. The implementation decides what each one maps to.
		 */
		SQL_RESOURCE_PROVIDER,
		CORE_SERVICE_INITIALIZATION,
		CREDENTIALS_VALIDATION,
		LICENSE_MANAGER,
		CANONICAL_DEF_NAMES,
        SERVER_VERSION_PROPERTIES,
        IDENTITY_MODEL,
        REPORT_MANAGER,
        QUERY_RESULT_FILTER,
        CORE_EVENT_LISTENER,
        ACL_PRODUCER_XML_INPUTSTREAM,
        QUARTZ_MGR_ADD_JOBS_DEL,
        DIRECTORY_SYNC_TA_BUILDER_LIST,
        BACKUP_RESTORE_HANDLER
	};
	
	
	/** 
	 * Lookup key for classes.
	 */
	public enum ImplClassID {
		// intentionally no values
	};
	
	/**
	 * Gets an instance of a registered concrete class for some object ID.
	 * 
	 * @param id the ID for the class to be instantiated.
	 * @return an instance of the concrete class referenced by the id parameter.
	 * @throws Exception if the lookup instance cannot be instantiated.
	 */
	public static Object getInstance(ImplObjectID id) throws Exception {
		IF lookup = getProductLookupInstance();
		// May return null when nothing is registered for id.
		return lookup.getInstance(id);
	}

	/**
	 * Gets the implementation class for the LicnseManagerIF. 
	 * 
	 * @return an implementing class of the LicenseManagerIF.
	 */
	public static LicenseManagerIF getLicenseManagerIF() {
		
		try {
		
			// Any failure returns null, including a missing implementation class or a result that
			// is not a LicenseManagerIF. Callers must handle null.
			Object obj = getInstance(ImplObjectID.LICENSE_MANAGER);
			return (LicenseManagerIF)obj;
		
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Gets the concrete class for some objectID which has been registered with the lookup.
	 * 
	 * @param id
	 * @return a Class object representing the concrete class associated with the input ID.
	 * @throws Exception
	 */
	public static Class getClass(ImplClassID id) throws Exception {
		IF lookup = getProductLookupInstance();
		// ImplClassID declares no constants, so id can only be null here.
		return lookup.getClass(id);		
	}
	
	static IF lookupInstance = null;
	
	/**
	 * Gets an instance of the ProductImplLookup.IF implementation to be used 
	 * for any ProductImplLookup.IF implementation lookups.
	 * 
	 * @return an instance of some ProductImplLookupIF implementation.
	 * @throws Exception if an instance of the concrete implementation could not be created via reflection. 
	 */
	public static IF getProductLookupInstance() throws Exception {
		if (lookupInstance == null) {
			// The implementation is loaded by name, so it only has to be on the classpath at run
			// time. It needs a public no-argument constructor. The first instance created is
			// cached for all later lookups.
			Class impl = Class.forName(PRODUCT_IMPL_LOOKUP_CONCRETE_CLASS);
			lookupInstance = (IF)impl.newInstance();
		}
		return lookupInstance;
	}
	
	
	/**
	 * Interface for classes capable of looking up implementation objects and implementation
	 * classes based on a enumerated ID values.
	 * 
	 * 
	 */
	public interface IF {
		
		/**
		 * Gets an instance of some object implementation for the input ID.
		 * 
		 * @param id the ID for which to retrieve an instance.
		 * @return an instance of an object for the ID, or null if one is not registered for the ID.
		 */
		public Object getInstance(ImplObjectID id);
		
		/**
		 * Gets the Class for the object implementation registered to a particular ID value.
		 * 
		 * @param id
		 * @return the class object for the ID, or null if nothing is registered for the ID.
		 */
		public Class getClass(ImplClassID id);
		
	}
	
}
