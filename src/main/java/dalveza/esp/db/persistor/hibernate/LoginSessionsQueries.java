/*
 * Static helpers that run named Hibernate queries on login sessions through a caller-supplied
 * session. A shared cache maps a session guid to its primary key, so getLoginSessionsForGuids can
 * load by id instead of querying. Both delete methods invalidate the whole cache after their bulk
 * delete.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.util.cache.Cache;
import dalveza.esp.core.util.cache.CacheManagerFactory;
import dalveza.esp.dto.LoginSession;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

//------------------------------------------------------------------------------
/**
 * Named queries on login sessions, with a cache of session ids by guid.
 */
public class LoginSessionsQueries {

	/**
	 * Keys are guid strings and values are Long primary keys; one instance is shared by all
	 * callers of this class.
	 */
	private static Cache loginSessionIdsByGuid = CacheManagerFactory.getInstance().get("db.LoginSessionIdsByGuid");
	
	//
	// Public static methods
	//

	public static Set<LoginSession> getLoginSessionsForGuids(Set<String> guids, Session session) {
		if (guids == null || guids.isEmpty() || session == null) {
			throw new IllegalArgumentException();
		}
		Set<LoginSession> returnSet = new HashSet<LoginSession>();
		Set<String> guidsNotInCache = new HashSet<String>();
		
		for (String guid : guids) {
			Object o = loginSessionIdsByGuid.get(guid);
			if (o != null) {
				LoginSession ls = (LoginSession)session.get(LoginSession.class, (Long)o);
				// A cached id is used only if the loaded row still exists and its UUID still
				// equals the guid.
				if (ls != null && ls.getSessionUUID().equals(guid)) {
					returnSet.add(ls);
				} else {
					// Stale cache entry; drop it and query for the guid again.
					loginSessionIdsByGuid.remove(guid);
					guidsNotInCache.add(guid);
				}
				
			} else {
				guidsNotInCache.add(guid);
			}
		}
		
		if (guidsNotInCache.size() > 0) {
			// The named query receives the whole guids set rather than only guidsNotInCache;
			// returnSet then holds the cache hits plus every row the query returns.
			List<LoginSession> lss =  session.getNamedQuery("GetLoginSessionsForGuids")
				.setParameterList("guids", guids)
				.list();
			
			for (LoginSession ls : lss) {
				// Each returned row refreshes its cache entry, including rows that were already
				// cache hits.
				loginSessionIdsByGuid.put(ls.getSessionUUID(), ls.getPrimaryKey());
			}
			
			returnSet.addAll(lss);
		}
		
		return returnSet;
	}

	public static List<LoginSession> getActiveLoginSessionsCreatedBeforeDate(Date date, Session session) {
		if (date == null || session == null) {
			throw new IllegalArgumentException();
		}

		Query query = session.getNamedQuery("GetActiveLoginSessionsCreatedBeforeDate");
		query.setTimestamp("date", date);
		List<LoginSession> results = (List<LoginSession>)query.list();
		return results;
	}

	public static int deleteInactiveLoginSessionsCreatedBeforeDate(Date date, Session session) {
		if (date == null || session == null) {
			throw new IllegalArgumentException();
		}

		Query query = session.getNamedQuery("DeleteInactiveLoginSessionsCreatedBeforeDate");
		query.setTimestamp("date", date);
		// Holds the number of rows removed by the bulk delete, which is returned after the cache
		// is cleared.
		int numReaped = query.executeUpdate();
		loginSessionIdsByGuid.invalidate();
		return numReaped;
	}

	public static void deleteAllLoginSessions(Session session) throws HibernateException {

		Query query = session.getNamedQuery("DeleteAllLoginSessions");
		query.executeUpdate();
		loginSessionIdsByGuid.invalidate();
	}

	public static Integer getNumberOfCountableSeats(Session session, String clientType) {
		if (session == null) {
			throw new IllegalArgumentException();
		}

		Integer count = null;

		// A null clientType selects the main-client-type count query; either query's Long result
		// is narrowed to an int.
		if (null == clientType) {
			count = ((Long)session.getNamedQuery("GetNumberOfCountableSeatsForMainClientType")
						.uniqueResult()).intValue();
		} else {
			count = ((Long)session.getNamedQuery("GetNumberOfCountableSeatsForClientType")
					.setString("clientType", clientType)
					.uniqueResult()).intValue();
		}
		return count;
	}

}
