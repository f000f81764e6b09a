package dalveza.esp.core.manager;

import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;

/**
 * Some queries return data that may need to be slightly massaged before results
 * are returned to the client.
 * 
 * In abstract terms, a QueryResultFilter is a function that can map one array of Entity objects to
 * another, potentially different, array of Entity objects for delivery to the remote caller. The class
 * may be subclassed to provide for concrete filter implementations.
 *
 * When using a QueryResultFilter, a manager would do the following:
 * <ol><li>ask the filter to prepare an Entity template for query templates;</li>
 * <li>on successful database fetch, ask the filter to condition the results.</li>
 * </ol>
 */
public abstract class QueryResultFilter
	{

	/**
	 * Produce an initial Entity template based on some initial data to be placed into the template
	 * @return the template; the base class returns returnTemplate unchanged
	 */
	public Entity prepare (Credentials creds, String entityDefName, Entity returnTemplate)
		{
		// Identity by default, so a subclass that only conditions results need not override this.
		return returnTemplate;
		}

	/**
	 * Filter results from a database query into a form for delivery to the caller.
	 * @param creds the credentials of the caller
	 * @param entityDefName the type of instance being filtered
	 * @param results the array of returned
	 * @return the filtered result array (which could be the same array object that was passed in)
	 */
	public Entity[] filter (Credentials creds, String entityDefName, Entity[] results)
		{
		// Identity by default. Callers must not expect a new array, because the input array may be
		// returned as is.
		return results;
		}

	}
