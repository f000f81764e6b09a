/*
 * Keeps a separate string map for each thread to hold timing stamps. Code on the request thread
 * records EJB enter and exit times as millisecond strings, and a filter on the same thread reads
 * them later.
 */
package dalveza.esp.core.servlet;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread local store of timing values used to measure the response
 *  time of components.
 */
public class HerrDoktorKollektorData
{
	public static final String ESP_HDK_EJB_ENTER = "esp.hdk.ejb.enter";
	public static final String ESP_HDK_EJB_EXIT = "esp.hdk.ejb.exit";
	public static final String ESP_HDK_TX_ENTER = "esp.hdk.tx.enter";
	public static final String ESP_HDK_TX_EXIT = "esp.hdk.tx.exit";

	private static class ThreadLocalMap extends ThreadLocal
	{
		/**
		 * This runs once per thread on its first get, so each thread starts with its own empty
		 * map.
		 */
		public Object initialValue()
		{
			return new HashMap<String,String>();
		}
	}

	private static ThreadLocalMap data = new ThreadLocalMap();

	public static Map<String,String> getMap()
	{
		return (Map<String,String>) data.get();
	}

	public static void setEjbEnterTime()
	{
		Map<String,String> map = getMap();
		map.put(ESP_HDK_EJB_ENTER, new Long(System.currentTimeMillis()).toString());
	}

	public static void setEjbExitTime()
	{
		Map<String,String> map = getMap();
		map.put(ESP_HDK_EJB_EXIT, new Long(System.currentTimeMillis()).toString());
	}
}
