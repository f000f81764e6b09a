package dalveza.esp.core.db.persistor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
* This class is used to obtain instances of the various Persistor* classes.
* The getPersistor() method returns a PersistorIF with an implementation based on the type specified.
*/
public class PersistorFactory
{
	public static enum PersistorType
	{
		/**
		 * The class named here must implement PersistorIF and have a public no-arg constructor,
		 * because the static block creates it by reflection.
		 */
		HIBERNATE_PERSISTOR("dalveza.esp.db.persistor.hibernate.hard.HibernateHardSchemaPersistor");

		private String className;

		private PersistorType(String className)
		{
			this.className = className;
		}

		protected String getClassName()
		{
			return className;
		}
	}

	/**
	* The CACHE contains the instantiated persistors by type.
	*/
	private static final Map<PersistorType, PersistorIF> CACHE;

	// Instantiate persistors by class name, add to cache
	static
	{
		Map<PersistorType, PersistorIF> map = new HashMap<PersistorType, PersistorIF>();
		try
		{
			// Any failure to load or create it is rethrown from the static initializer. The class
			// then fails to initialize, and later uses get NoClassDefFoundError.
			Class<?> hibernatePersistorClazz = Class.forName(PersistorType.HIBERNATE_PERSISTOR.getClassName());
			PersistorIF hibernatePersistor = (PersistorIF) hibernatePersistorClazz.newInstance();
			map.put(PersistorType.HIBERNATE_PERSISTOR, hibernatePersistor);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		// Set the cache to an unmodifiable map
		CACHE = Collections.unmodifiableMap(map);
	}

	/**
	* Returns the first persistor in the cache, or null if there is none.
	*/
	public static PersistorIF getPersistor()
	{
		// Every caller gets the same cached instance.
		PersistorIF thePersistor = null;

		if (!CACHE.isEmpty())
		{
			// HashMap order is unspecified, but the map holds only the hibernate persistor.
			thePersistor = CACHE.values().iterator().next();
		}

		return thePersistor;
	}

	/**
	* Will return the implementation of PersistorIF for the specified type.
	*/
	public static PersistorIF getPersistor(PersistorType type)
	{
		PersistorIF value = null;
		// An unknown or null type throws IllegalArgumentException rather than returning null.
		if (CACHE.keySet().contains(type))
		{
			value = CACHE.get(type);
		}
		else
		{
			throw new IllegalArgumentException("There is no persistor defined for the key:" + type);
		}
		return value;
	}
}
