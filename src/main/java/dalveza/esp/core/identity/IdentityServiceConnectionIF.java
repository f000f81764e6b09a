/*
 * Declares the operations of a directory connection: choosing the server type, connecting
 * anonymously, with configured or given credentials or with a specific SASL mechanism,
 * disconnecting, and searching, including RootDSE metadata queries and user DN lookup. Callers are
 * expected to connect before any search method.
 */
package dalveza.esp.core.identity;

import java.util.Collection;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

public interface IdentityServiceConnectionIF 
{

	IdentityServiceDescription getDesc();

	boolean isActiveDirectory();

	boolean isOpenDirectory();

	void anonymousConnect() throws Exception ;
	
	void connect() throws Exception;

	void connectAs(String principal, String credential) throws Exception;

	void connectCramMd5As(String principal, String credential) throws Exception;

	void connectDigestMd5As(String principal, String credential) throws Exception;

	boolean isConnected();

	void disconnect() throws Exception;
	
	/**
	 * The scope takes a SearchControls scope constant.
	 */
	NamingEnumeration<SearchResult> search(String searchBaseDN,String searchFilter,String[] restrictAttrs,Integer searchScope) throws Exception;
	
	NamingEnumeration<SearchResult> fetchByDN(String dn,String[] restrictAttrs,Integer searchScope) throws Exception;

	String queryActiveDirectoryLDAPForDefaultSearchBase() throws Exception;
	
	Map<String, Collection<String>> queryForRootDSEAttributes() throws Exception;
	
	String queryForActiveDirectoryCurrentTime() throws Exception;

	/**
	 * Returns null when no matching user entry is found.
	 */
	String resolveOpenDirectoryUserDN(String uid) throws Exception;
	
}
