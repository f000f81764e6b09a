/*
 * Holds the settings for one directory service: host, port, service type, sync options, bind
 * credentials, search base, LDAPS flag and Kerberos options. Helper methods derive the LDAP URL
 * and service-type checks that IdentityServiceConnection uses to build and bind its context, along
 * with Kerberos-mode checks. Two copy methods merge another description into this one, keeping the
 * login DN and password apart so existing credentials can be kept when the source leaves them
 * blank. toString renders the settings as an XML entity that leaves the credentials out.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.DTO;

public class IdentityServiceDescription extends DTO
{
	private static final long serialVersionUID = 1L;
	
	public IdentityServiceDescription()	{		
		super();
	}
	

	String uuid;
	String hostname;
	String port;
	// "OpenDirectory" or "ActiveDirectory"
	String serviceType = "";
	Boolean continuousSync;
	Integer scheduledSyncTime;
	Boolean deleteMissingUsersOnUpdate;
	Boolean cacheCredentials;
	
	String loginDN;
	String credential;
	String defaultSearchBase;
	String lastQuery;
	Boolean useLdaps;
	
	// Kerberos settings.
	Boolean kerberosEnabled;
	Boolean validateOnly = Boolean.FALSE;
	String kerberosSPN; //LDAP service principal name
	String kerberosSPNCredential; //keytab file or LDAP service credential
	Boolean kerberosRequired;
	String kerberosRealm; //kerberos Realm - note: may be different from ldap domain

	/**
	 * Copy all fields except the credential fields.
	 * @param src The source IdentityServiceDescription for the copy operation.
	 */
	public void copyAllFieldsExceptCredentials(IdentityServiceDescription src)
	{
		this.uuid = src.getUuid();
		this.hostname = src.getHostname();
		this.port = src.getPort();
		this.serviceType = src.getServiceType();
		this.continuousSync = src.isContinuousSync();
		this.scheduledSyncTime = src.getScheduledSyncTime();
		this.deleteMissingUsersOnUpdate = src.isDeleteMissingUsersOnUpdate();
		this.cacheCredentials = src.isCacheCredentials();
		this.defaultSearchBase = src.getDefaultSearchBase();
		this.lastQuery = src.getLastQuery();
		this.kerberosEnabled = src.isKerberosEnabled();
		this.kerberosRequired = src.isKerberosRequired();
		this.kerberosRealm = src.getKerberosRealm();
		this.kerberosSPN = src.getKerberosSPN();		
		this.useLdaps = src.getUseLdaps();
	}

	// Copy the login DN and credential, each only if non-null and non-empty.
	public void copyCredentialsIfNonNull(IdentityServiceDescription src)
	{
		// Blank values in the source never overwrite existing credentials, so a source with an
		// empty password keeps the stored one.
		if ( (src.getLoginDN() != null) && (src.getLoginDN().length() > 0) ) {
			this.loginDN = src.getLoginDN();
		}
		if ( (src.getCredential() != null) && (src.getCredential().length() > 0) ) {
			this.credential = src.getCredential();
		}
	}

	
	public String getLdapURL() {
		return getLdapURL(Boolean.TRUE.equals(this.useLdaps)); 
	}
	public String getLdapURL(boolean useSSL) {
		return getLdapURL(useSSL, "");
	}
	// URL is: ldap://host:port/searchBase
	public String getLdapURL(boolean useSSL, String searchBase) 
	{
		// ldap url
		StringBuffer buf = new StringBuffer();
		if (useSSL) {
			buf.append("ldaps://");
		}
		else {
			buf.append("ldap://");
		}
		buf.append(hostname);
		buf.append(":");
		buf.append(port);
		buf.append("/");
		buf.append(searchBase);
		
		return(buf.toString());
	}


	public String getUuid()
	{
		return uuid;
	}

	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getServiceType()
	{
		return serviceType;
	}

	/**
	 * serviceType must be either "OpenDirectory" or "ActiveDirectory"
	 * @param serviceType
	 */
	public void setServiceType(String serviceType)
	{
		this.serviceType = serviceType;
	}

	public boolean isServiceTypeActiveDirectory() {
		// Throws a NullPointerException if serviceType was set to null.
		return getServiceType().equalsIgnoreCase("ActiveDirectory");
	}
	public boolean isServiceTypeOpenDirectory() {
		return getServiceType().equalsIgnoreCase("OpenDirectory");
	}

	
	public Boolean isContinuousSync()
	{
		return continuousSync;
	}

	public void setContinuousSync(Boolean continuousSync)
	{
		this.continuousSync = continuousSync;
	}

	public Integer getScheduledSyncTime()
	{
		return scheduledSyncTime;
	}

	public void setScheduledSyncTime(Integer updateInterval)
	{
		this.scheduledSyncTime = updateInterval;
	}

	public Boolean isDeleteMissingUsersOnUpdate()
	{
		return deleteMissingUsersOnUpdate;
	}

	public void setDeleteMissingUsersOnUpdate(Boolean deleteMissingUsersOnUpdate)
	{
		this.deleteMissingUsersOnUpdate = deleteMissingUsersOnUpdate;
	}

	public Boolean isCacheCredentials()
	{
		return cacheCredentials;
	}

	public void setCacheCredentials(Boolean cacheCredentials)
	{
		this.cacheCredentials = cacheCredentials;
	}

	public String getLoginDN()
	{
		return loginDN;
	}

	public void setLoginDN(String loginDN)
	{
		this.loginDN = loginDN;
	}

	public String getCredential()
	{
		return credential;
	}

	public void setCredential(String credential)
	{
		this.credential = credential;
	}

	public String getDefaultSearchBase()
	{
		return defaultSearchBase;
	}

	public void setDefaultSearchBase(String defaultSearchBase)
	{
		this.defaultSearchBase = defaultSearchBase;
	}

	public String getLastQuery()
	{
		return lastQuery;
	}

	public void setLastQuery(String lastQuery)
	{
		this.lastQuery = lastQuery;
	}

	public Boolean getUseLdaps()
	{
		return useLdaps;
	}

	public void setUseLdaps(Boolean useLdaps)
	{
		this.useLdaps = useLdaps;
	}

	public Boolean isKerberosEnabled()
	{
		return kerberosEnabled;
	}

	public void setKerberosEnabled(Boolean kerberosEnabled)
	{
		this.kerberosEnabled = kerberosEnabled;
	}

	public Boolean isKerberosRequired()
	{
		return kerberosRequired;
	}
	// An LDAP bind is required when kerberos is required but not enabled.
	public Boolean isLDAPBindRequired() {
		// True only when Kerberos is required and enabled is not TRUE; a null enabled flag counts
		// as not enabled.
		return (Boolean.TRUE.equals(isKerberosRequired()) && !Boolean.TRUE.equals(isKerberosEnabled()));
	}
	public void setKerberosRequired(Boolean kerberosRequired)
	{
		this.kerberosRequired = kerberosRequired;
	}

	public String getKerberosRealm()
	{
		return kerberosRealm;
	}

	public void setKerberosRealm(String kerberosRealm)
	{
		this.kerberosRealm = kerberosRealm;
	}

	public String getKerberosSPN()
	{
		return kerberosSPN;
	}

	public void setKerberosSPN(String kerberosSpn)
	{
		kerberosSPN = kerberosSpn;
	}

	public String getKerberosSPNCredential()
	{
		return kerberosSPNCredential;
	}

	public void setKerberosSPNCredential(String kerberosSpnCredential)
	{
		kerberosSPNCredential = kerberosSpnCredential;
	}

	public Boolean isValidateOnly()
	{
		return validateOnly;
	}

	public void setValidateOnly(Boolean validate_only)
	{
		this.validateOnly = validate_only;
	}

	public Boolean isKerberizedWithKeytab()
	{
		// True when Kerberos is enabled and no SPN credential is set or it is empty;
		// isKerberizedWithSPNCreds covers the opposite case, and both are false when Kerberos is
		// disabled.
		return ( isKerberosEnabled() && (getKerberosSPNCredential() == null || (getKerberosSPNCredential().length() == 0)) );
	}

	public Boolean isKerberizedWithSPNCreds()
	{
		return ( isKerberosEnabled() && (getKerberosSPNCredential() != null) && (getKerberosSPNCredential().length() > 0) );
	}

	

	// Convert to an XML representation.
	// N.B. Credentials are NOT included!
	public String toString() 
	{
		// Values are written without XML escaping and nulls appear as "null"; scheduledSyncTime is
		// written under the name updateInterval and continuousSync under autoUpdate, and loginDN,
		// credential and kerberosSPNCredential are omitted.
		StringBuffer buf = new StringBuffer();
		
		buf.append("<!-- IdentityServiceDescription encoded as mock-entity -->\n");
		buf.append("<entity>\n");
		buf.append("  <attr-list>\n");
		buf.append("    <attr defname=\"hostname\">");
		buf.append(this.getHostname());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"port\">");
		buf.append(this.getPort());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"serviceType\">");
		buf.append(this.getServiceType());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"uuid\">");
		buf.append(this.getUuid());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"updateInterval\">");
		buf.append(this.getScheduledSyncTime());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"autoUpdate\">");
		buf.append(this.isContinuousSync());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"deleteMissingUsersOnUpdate\">");
		buf.append(this.isDeleteMissingUsersOnUpdate());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"cacheCredentials\">");
		buf.append(this.isCacheCredentials());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"defaultSearchBase\">");
		buf.append(this.getDefaultSearchBase());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"lastQuery\">");
		buf.append(this.getLastQuery());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"kerberosEnabled\">");
		buf.append(this.isKerberosEnabled());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"kerberosRequired\">");
		buf.append(this.isKerberosRequired());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"kerberosRealm\">");
		buf.append(this.getKerberosRealm());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"kerberosSPN\">");
		buf.append(this.getKerberosSPN());
		buf.append("</attr>\n");
		buf.append("    <attr defname=\"validateOnly\">");
		buf.append(this.isValidateOnly());
		buf.append("</attr>\n");
		
		buf.append("    <attr defname=\"useLdaps\">");
		buf.append(this.getUseLdaps());
		buf.append("</attr>\n");
		
		buf.append("  </attr-list>\n");
		buf.append("</entity>\n");
		
		return buf.toString();
	}



}
