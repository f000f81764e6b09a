/*
 * Wraps one JNDI LDAP context for a directory server described by an IdentityServiceDescription,
 * opening it with a bind strategy chosen by service type and then running searches against it.
 * Connecting always drops any existing context first, builds a fresh environment from the
 * description and preferences, and then rebinds with the chosen authentication method. The single
 * context field is the shared state: isConnected only checks it for null, and every search method
 * uses it directly, so a connect call must come first. The RootDSE helpers run object-scope
 * searches on the empty base to read server metadata such as naming contexts and current time.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.preferences.PreferencesManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class IdentityServiceConnection implements IdentityServiceConnectionIF 
{
	
	// The IdentityServiceDescription used to obtain the current connection.
	IdentityServiceDescription desc;
	
	// The LDAP connection context.
	private LdapContext context;
	
	public void setContext(LdapContext context) {
		this.context = context;
	}

	public LdapContext getContext() throws NamingException {
		return context;
	}

	
	public IdentityServiceConnection(IdentityServiceDescription service) 
	{
		this.desc = service;
	}

	public IdentityServiceDescription getDesc() {
		return desc;
	}

	public boolean isActiveDirectory() {
		return desc.isServiceTypeActiveDirectory();
	}

	public boolean isOpenDirectory() {
		return desc.isServiceTypeOpenDirectory();
	}

	public void anonymousConnect() throws Exception {
		connectAs(null,null);
	}
	
	public void connect() throws Exception {
		connectAs(desc.getLoginDN(), desc.getCredential());
	}

	/**
	 * Types are matched case-insensitively; a description whose type is neither value leaves the
	 * object disconnected after the old context is closed.
	 */
	public void connectAs(String principal, String credential) throws Exception 
	{
		if (this.isConnected()) {
			this.disconnect();
		}
		if (desc.isServiceTypeActiveDirectory()) {
			connectActiveDirectory(principal,credential);
		}
		else if (desc.isServiceTypeOpenDirectory()) {
			connectOpenDirectory(principal,credential);
		}
	}
	
	// Try simple authentication first, fall back to DIGEST-MD5.
	private void connectActiveDirectory(String principal, String credential) throws Exception {
		// Only stays true if simpleAuthentication returns without throwing; any exception skips
		// the assignment and triggers the DIGEST-MD5 attempt, whose own exception is passed to the
		// caller.
		boolean connectionSuccess = false;
		try {
			simpleAuthentication(principal,credential);
			connectionSuccess = this.isConnected();
		} catch (Exception ignoreMe) {
			CoreServiceLog.debug("attempt fallback AD ldap authentication for: " + principal);
		}
		if ( !connectionSuccess ) {
			// Passes the description's Kerberos realm as the SASL realm; a null or empty realm is
			// simply not set.
			connectDigestMd5As(principal,credential);
			CoreServiceLog.debug("fallback succeeded AD ldap authentication for: " + principal);
		}
	}

	// Try CRAM-MD5 first, fall back to simple authentication.
	private void connectOpenDirectory(String principal, String credential) throws Exception {
		// A CRAM-MD5 failure is logged and swallowed, so only a failure of the simple-bind
		// fallback reaches the caller.
		boolean connectionSuccess = false;
		try {
			connectCramMd5As(principal,credential);
			connectionSuccess = this.isConnected();
		} catch (Exception ignoreMe) {
			CoreServiceLog.debug("attempt fallback OD ldap authentication for: " + principal);
		}
		if ( !connectionSuccess ) {
			simpleAuthentication(principal,credential);
			CoreServiceLog.debug("fallback succeeded OD ldap authentication for: " + principal);
		}
	}

	// Perform a Simple LDAP connect.
	private void simpleAuthentication(String principal,String credential) throws Exception {
		Hashtable<String,String> env = makeConnectionHashtable();
		// The context is assigned before binding, so a bind that throws still leaves a non-null
		// context behind.
		this.context = new InitialLdapContext(env, null); 
		bindConnection(principal, credential, "simple", null);
	}
	
	// Perform a CRAM-MD5 Bind to LDAP.
	public void connectCramMd5As(String principal, String credential) throws Exception 
	{
		Hashtable<String,String> env = makeConnectionHashtable();
		this.context = new InitialLdapContext(env, null); 
		bindConnection(principal, credential, "CRAM-MD5", null);
	}

	// Perform a DIGEST-MD5 Bind to LDAP.
	public void connectDigestMd5As(String principal, String credential) throws Exception 
	{
		Hashtable<String,String> env = makeConnectionHashtable();
		this.context = new InitialLdapContext(env, null); 
		bindConnection(principal, credential, "DIGEST-MD5", getDesc().getKerberosRealm());
	}
	
	// Make a new connection parameter Hashtable for the configured server and port.
	public Hashtable<String,String> makeConnectionHashtable() 
	{
		Hashtable<String,String> env = new Hashtable<String,String>();
		// Fixed to the JDK's built-in LDAP provider.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

		// Referral handling comes from the preferences; default is follow.
		PreferencesManager prefMgr = new PreferencesManager();
		String referral = prefMgr.getDefaultPreference("java.naming.referral");
		// Only the value "ignore", in any letter case, turns referrals off; a missing preference
		// or any other value means follow.
		if (null != referral && referral.equalsIgnoreCase("ignore")) {
			env.put("java.naming.referral", "ignore");
			CoreServiceLog.debug("LDAP connection set to ignore referrals");
		}
		else {
			env.put("java.naming.referral", "follow");
			CoreServiceLog.debug("LDAP connection set to follow referrals");
		}
		env.put(Context.PROVIDER_URL, desc.getLdapURL());
		// Tells the JNDI provider to return objectGUID values as byte arrays rather than strings.
		env.put("java.naming.ldap.attributes.binary", "objectGUID");
		if (desc.useLdaps) {
			env.put("java.naming.security.protocol", "ssl");
		}
		return env;
	}

	
	// Passes authentication parameters to the LDAP context and reconnects.
	// Exception will be thrown for an expected reason, like an LDAP error:
	//                     [LDAP: error code 49 - Invalid Credentials]
	private void bindConnection(String principal,String credential,String authMethod,String saslRealm)
			throws Exception 
	{
		if (this.context == null) {
			throw new IllegalArgumentException("Cannot bind LDAP context before it is connected!");
		}	
		// Remove the old security credential info.
		this.context.removeFromEnvironment(Context.SECURITY_AUTHENTICATION);
		this.context.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
		this.context.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
		this.context.removeFromEnvironment("java.naming.security.sasl.realm");
	
		// Add the correct login info.
		if (principal != null && (principal.length() > 0)) {
			this.context.addToEnvironment(Context.SECURITY_PRINCIPAL,principal);
		}
		if (credential != null && (credential.length() > 0)) {
			this.context.addToEnvironment(Context.SECURITY_CREDENTIALS,credential);
		}
		if (authMethod != null && (authMethod.length() > 0)) {
			this.context.addToEnvironment(Context.SECURITY_AUTHENTICATION,authMethod);
		}		
		if (saslRealm != null && (saslRealm.length() > 0)) {
			this.context.addToEnvironment("java.naming.security.sasl.realm",saslRealm);
		}
		
		// Re-establishes the connection with the updated environment and the current connect
		// controls; a bad password surfaces here as a NamingException.
		this.context.reconnect(this.context.getConnectControls());
	}

	// Return true if there is a currently active LDAP context (i.e. connection).
	public boolean isConnected() {
		// Reports only that a context object exists, not that the server still answers.
		return (this.context != null);
	}

	// Disconnect by closing and removing context.
	public void disconnect() throws Exception {
		if (this.context != null) {
			this.context.close();	
			this.context = null;
		}
	}

	/**
	 * Needs a prior connect. Size-limit and invalid-name errors are logged and give a null result;
	 * any other NamingException propagates. The scope Integer is unboxed, so it must not be null.
	 */
	public NamingEnumeration<SearchResult> search(String searchBaseDN,String searchFilter,String[] restrictAttrs,Integer searchScope) throws Exception
	{
		NamingEnumeration<SearchResult> results = null;
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(searchScope);
		constraints.setReturningAttributes(restrictAttrs);
		try {
			results = this.context.search(searchBaseDN, searchFilter, constraints);
		} catch (SizeLimitExceededException slee) {
			CoreServiceLog.error("ERROR - LDAP search threw SizeLimitExceededException", slee);
		} catch (InvalidNameException ne) {
			CoreServiceLog.error("ERROR - LDAP search threw InvalidNameException", ne);
		}
		return results;
	}
	
	// Attempt to do an object fetch by DN.
	//     null is returned for both "no record discovered" as well as "something went wrong".
	private static final String MATCH_ANY_OBJECT = "(objectClass=*)";
	/**
	 * Searches with the DN as base and logs the elapsed time; a missing entry yields null without
	 * logging, an invalid DN yields null with an error log, and other errors propagate.
	 */
	public NamingEnumeration<SearchResult> fetchByDN(String dn,String[] restrictAttrs,Integer searchScope) throws Exception 
	{
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(searchScope);
		constraints.setReturningAttributes(restrictAttrs);
		NamingEnumeration<SearchResult> results = null;
		try {
			long initialTime = System.currentTimeMillis();
			results = this.context.search(dn, MATCH_ANY_OBJECT, constraints);
			CoreServiceLog.debug("QUERY_BY_DN: ; " + dn + " ms: " + Long.toString(System.currentTimeMillis() - initialTime));
		} catch (NameNotFoundException nnfe) {
			results = null;
		} catch (InvalidNameException ne) {
			CoreServiceLog.error("ERROR - LDAP search threw InvalidNameException", ne);
			results = null;
		}
		return results;
	}

	// Perform an Active Directory LDAP query on the RootDSE to discover default naming context.
	private static final String[] LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY = 
	{
		"namingContexts", 
		"defaultNamingContext", 
		"ldapServiceName", 
		"krbName", 
		"supportedSASLMechanisms",
		"dNSHostName",
		"dnsHostName"
	}; 
	private static final String FIRST_DC_MATCHER = "dc="; 
	/**
	 * Scans the first RootDSE result's namingContexts values in order and returns the first whose
	 * lower-cased form starts with "dc=". For values "CN=Configuration,DC=corp,DC=com" and
	 * "DC=corp,DC=com" it returns "DC=corp,DC=com". Returns an empty string when nothing matches.
	 */
	public String queryActiveDirectoryLDAPForDefaultSearchBase() throws Exception 
	{
		String defaultSearchBase = "";
		// Performs a RootDSE ldap search by sending empty string for search base.
		NamingEnumeration<SearchResult> results = this.search("",MATCH_ANY_OBJECT,LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY,SearchControls.OBJECT_SCOPE);
		if ( (results != null) && (defaultSearchBase.length() == 0) && results.hasMoreElements()) 
		{
			SearchResult jndiResult = (SearchResult) results.next();
			if (jndiResult != null) 
			{
				Attributes jndiAttrs = jndiResult.getAttributes();
				Attribute jndiAttr = jndiAttrs.get(LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY[0]);
				if (jndiAttr != null) 
				{
					// Look through all naming contexts, searching for the first one that starts with dc=
					// N.B. The naming contexts is multi-valued. 
					for (int i = 0; i < jndiAttr.size(); i++) {
						String theStringWeHaveBeenLookingFor = (String) jndiAttr.get(i);
						if ( (theStringWeHaveBeenLookingFor != null) && theStringWeHaveBeenLookingFor.toLowerCase().startsWith(FIRST_DC_MATCHER) ) 
						{
							defaultSearchBase = theStringWeHaveBeenLookingFor;
							return(defaultSearchBase);
						}
					}
				}
			}
		}
		return(defaultSearchBase);
	}


	// Query RootDSE for attribute-metadata.
	public Map<String,Collection<String>> queryForRootDSEAttributes() throws Exception 
	{
		Map<String,Collection<String>> rootDseAttrMap = new HashMap<String,Collection<String>>();
		NamingEnumeration<SearchResult> jndiResults = this.search("",MATCH_ANY_OBJECT,LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY,SearchControls.OBJECT_SCOPE);
		SearchResult jndiResult;
		if ((jndiResults != null) && jndiResults.hasMoreElements()) 
		{
			jndiResult = (SearchResult) jndiResults.next();			
			while (null != jndiResult) 
			{
				Attributes jndiAttrs = jndiResult.getAttributes();
				NamingEnumeration<String> jndiAttrIds = jndiAttrs.getIDs();
				String attrId;
				if ((jndiAttrIds != null) && jndiAttrIds.hasMoreElements())
				{
					attrId = jndiAttrIds.next();
					while (null != attrId) 
					{
						Attribute jndiAttr = jndiAttrs.get(attrId);
						if (null != jndiAttr) 
						{
							Collection<String> valueCollection = rootDseAttrMap.get(attrId);
							if (null == valueCollection) {
								valueCollection = new HashSet<String>();
								rootDseAttrMap.put(attrId, valueCollection);
							}
							// Add all values from this instance of the jndiAttr.
							for (int i = 0; i < jndiAttr.size(); i++) {
								valueCollection.add((String) jndiAttr.get(i));
							}
						}
						// The loop moves on with hasMore/next and stops at the end of the
						// enumeration rather than waiting for a null ID.
						if (jndiAttrIds.hasMore()) {
							attrId = jndiAttrIds.next();
						}
						else {
							break;
						}
					}
				}
				if (jndiResults.hasMore()) {
					jndiResult = (SearchResult) jndiResults.next();
				}
				else {
					break;
				}
			}
		}
		return(rootDseAttrMap);
	}
	
	/**
	 * Looks up a person entry by uid under a naming context from the RootDSE and returns the full
	 * DN of the first match with a non-empty name, or null when no entry matches or the search
	 * failed.
	 */
	public String resolveOpenDirectoryUserDN(String uid) throws Exception 
	{
		String fqUserDN = null;
		
		// A) Fetch rootDSE to get the naming contexts.
		Map<String,Collection<String>> rootDSE = this.queryForRootDSEAttributes();
		Collection<String> rootDSEValues = null;
		String defaultSearchBase = "";
		
		rootDSEValues = rootDSE.get("namingContexts");
		// N.B. For OpenDirectory IFF multiple namingContexts we just select the first one.
		if ( (rootDSEValues != null) && (rootDSEValues.size() > 0) ) {
			// The values sit in a HashSet, so with several naming contexts the one chosen is
			// whichever the iterator yields first; with none the search runs from the empty base.
			defaultSearchBase = rootDSEValues.iterator().next();
		}	
		
		// B) Search for the uid in the selected naming context.
		//    Filter: (&(objectClass=person)(uid=%s))
		StringBuffer strUserFilter = new StringBuffer();
		strUserFilter.append("(&(objectClass=person)(uid=");
		// Escaping keeps the uid a literal value; uid "a*b" gives the filter
		// (&(objectClass=person)(uid=a\2ab)).
		strUserFilter.append(escapeFilterValue(uid));
		strUserFilter.append("))");			
		String[] userAttrs = { "distinguishedName" };
		NamingEnumeration<SearchResult> jndiResults = this.search(defaultSearchBase,strUserFilter.toString(),userAttrs,SearchControls.SUBTREE_SCOPE);
		if (jndiResults != null) 
		{
			while (jndiResults.hasMoreElements()) 
			{
				SearchResult jndiResult = (SearchResult) jndiResults.next();
				fqUserDN = jndiResult.getNameInNamespace();
				if (fqUserDN != null && fqUserDN.length() > 0) 
				{
					break;
				}
			}
		}
		
		return fqUserDN;
	}

	// Escape LDAP filter special characters in an assertion value.
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	
	// Query RootDSE for the Active Directory currentTime attribute.
	public String queryForActiveDirectoryCurrentTime() throws Exception {
		String defaultSearchBase = "";
		// Performs a RootDSE ldap search by sending empty string for search base.
		String[] rootDSEAttrs = new String[] {"currentTime"};
		NamingEnumeration<SearchResult> results = this.search("",MATCH_ANY_OBJECT,rootDSEAttrs,SearchControls.OBJECT_SCOPE);
		if ( (results != null) && (defaultSearchBase.length() == 0) && results.hasMoreElements()) 
		{
			SearchResult jndiResult = (SearchResult) results.next();
			if (jndiResult != null) 
			{
				Attributes jndiAttrs = jndiResult.getAttributes();
				Attribute jndiAttr = jndiAttrs.get(rootDSEAttrs[0]);
				if (jndiAttr != null) 
				{
					String theStringWeHaveBeenLookingFor = (String) jndiAttr.get(0);
					return theStringWeHaveBeenLookingFor;
				}
			}
		}
		return(null);
	}	
	
}
