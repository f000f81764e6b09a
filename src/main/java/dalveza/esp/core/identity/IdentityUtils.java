/*
 * Bridges LDAP query results and the stored identity data. createLdapObjects and
 * createLdapObjectsPerMapping read the uuids of the esp.ldap-object entities already stored for a
 * mapping's identity service and create entities only for the mapping entries that lack one.
 * getCurrentLdapModDates queries the directory directly over one connection per call. The
 * item-based helpers pull short names, email, full names, SSO principals, group names and
 * modification dates out of IdentityServiceQueryResultItem attributes, with separate rules for
 * Active Directory and Open Directory. setSsoIfEnabled copies the stored service's Kerberos
 * settings into JVM system properties, which addLocalKerberosSPN later reads back.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.auth.GSSCredentialsValidator;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.MacPList;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class IdentityUtils
{
	/**
	 * Runs the per-mapping creation once for each mapping and concatenates the results, so each
	 * mapping does its own lookup of existing uuids. A PersistenceException from any mapping ends
	 * the loop, and the entities created before it are not returned.
	 */
	public static Collection<Entity> createLdapObjects(Collection<IdentityMapping> mappings, Credentials creds, PersistorIF persistor) throws PersistenceException
	{
		Collection<Entity> createdLdapObjs = new ArrayList<Entity>();
		
		for (IdentityMapping mapping: mappings)
		{
			Collection<Entity> c = createLdapObjectsPerMapping(mapping, creds, persistor);
			createdLdapObjs.addAll(c);
		}
		
		return createdLdapObjs;
	}

	/* Creates an ldap-object entity for each entry of the mapping that doesn't have one yet.
	 */

	public static Collection<Entity> createLdapObjectsPerMapping(IdentityMapping mapping, Credentials creds, PersistorIF persistor) throws PersistenceException
	{
		String ldapServiceUUID = mapping.getIdentityServiceUuid();

		// The map serves only as a set of source uuids; its values are always empty strings. It is
		// read once, before the loop, so two entries with the same source uuid both pass the
		// containsKey check, and the second create then hits the unique-attribute rejection that
		// the catch below ignores.
		HashMap<String, String> uuids = getAllLdapObjectUuids(ldapServiceUUID, persistor, creds);

		// note : first find objects that already exist, then create objects for those that don't.
		Collection<Entity> createdLdapObjs = new ArrayList<Entity>();
		Collection<IdentityMappingEntry> entries = mapping.getEntries();
		if (entries != null)
		{
			for (IdentityMappingEntry entry: entries)
			{
				if (!uuids.containsKey(entry.getSourceUUID()))
				{
					Entity ldapObj = new Entity();
					try
					{
						ldapObj.setEntityDef("esp.ldap-object");
						ldapObj.setVersion(0);
						ldapObj.addAttribute(new Attribute("esp.ldap-object.dn", entry.getSourceDN()));
						ldapObj.addAttribute(new Attribute("esp.ldap-object.type", entry.getSourceType().toString()));
						ldapObj.addAttribute(new Attribute("esp.ldap-object.uuid", entry.getSourceUUID()));
						ldapObj.addAttribute(new Attribute("esp.ldap-object.identityServiceUUID", ldapServiceUUID));
						// The lastModified value is the creation time of the entity, written as an
						// ISO 8601 string, not the modification date from the directory.
						ldapObj.addAttribute(new Attribute("esp.ldap-object.lastModified", ISO8601.dateToString(Calendar.getInstance().getTime())));
					
						// esp.ldap-object.uuid is a unique attribute, so the database
						// rejects duplicates

						Entity ldapObjWithGuid = persistor.getCrudIF().createEntity(ldapObj, creds);
						// The entity returned by createEntity is collected, not the local
						// template, so callers receive what the persistor stored.
						createdLdapObjs.add(ldapObjWithGuid);
	
					}
					catch (PersistenceException pe)
					{
						// Only an exception whose message contains this text is ignored, and the
						// loop moves on to the next entry. Any other persistence error propagates
						// and the remaining entries are not processed.
						if (pe.getMessage().indexOf("Unique attribute violation") > -1)
						{
							// object already exists, no need to report as error
						}
						else
						{
							throw pe;
						}
					}
				}
			}
		}
		
		return createdLdapObjs;
	}
	
	public static Entity[] getAllLdapObjects(String idSvcDescUuid, PersistorIF persistor, Credentials creds) throws PersistenceException
	{
		Query query = new Query("esp.ldap-object")
			.contains("esp.ldap-object.identityServiceUUID", idSvcDescUuid);

		// The template lists the attributes to load, with null values. getAllLdapObjectUuids uses
		// the same query with a template holding only the uuid attribute.
		Entity ldpaObjTemplate = new Entity();
					
		ldpaObjTemplate.setEntityDef("esp.ldap-object");
		ldpaObjTemplate.setVersion(0);
		ldpaObjTemplate.addAttribute(new Attribute("esp.ldap-object.dn", null));
		ldpaObjTemplate.addAttribute(new Attribute("esp.ldap-object.type", null));
		ldpaObjTemplate.addAttribute(new Attribute("esp.ldap-object.uuid", null));
		ldpaObjTemplate.addAttribute(new Attribute("esp.ldap-object.identityServiceUUID", null));
		ldpaObjTemplate.addAttribute(new Attribute("esp.ldap-object.lastModified", null));

		Entity[] ents = persistor.getQueryIF().queryForEntities(query.toQueryTerm(), ldpaObjTemplate, null, creds);

		return ents;
	}
	
	// get only uuids of already created ldap objects. 
	public static HashMap<String, String> getAllLdapObjectUuids(String idSvcDescUuid, PersistorIF persistor, Credentials creds) throws PersistenceException
	{
		Query query = new Query("esp.ldap-object")
			.contains("esp.ldap-object.identityServiceUUID", idSvcDescUuid);

		Entity ldpaObjTemplate = new Entity();
					
		ldpaObjTemplate.setEntityDef("esp.ldap-object");
		ldpaObjTemplate.setVersion(0);
		ldpaObjTemplate.addAttribute(new Attribute("esp.ldap-object.uuid", null));
		Entity[] ents = persistor.getQueryIF().queryForEntities(query.toQueryTerm(), ldpaObjTemplate, null, creds);

		// Entities with the same uuid collapse into one key, so the map can hold fewer keys than
		// the number of entities returned.
		HashMap<String, String> uuids = new HashMap<String, String>(ents.length);
		for (int i = 0; i < ents.length; i++)
			uuids.put(ents[i].getAttributeValueString("esp.ldap-object.uuid"), "");

		return uuids;
	}
	
	/**
	 * Every element of uuidsArr must be a String, because the cast is outside any try block. A
	 * ConnectException is rethrown unchanged so callers can tell an unreachable server from other
	 * connect failures, which are wrapped in EspException.
	 */
	public static Hashtable<String, String> getCurrentLdapModDates(IdentityServiceConnection ldapConnection, Object[] uuidsArr) throws EspException, ConnectException
	{
		Hashtable<String, String> uuidsWithCurrentLdapModDate = new Hashtable<String, String>(uuidsArr.length);

		try
		{
			ldapConnection.connect();
		}
		catch (ConnectException connectExc)
		{
			throw connectExc;
		}
		catch (Exception e)
		{
			throw new EspException("Error connecting to LDAP service : ", e);
		}

		// Query LDAP for the modification timestamp of each object.
		
		String attrs[] = (ldapConnection.isActiveDirectory() ? new String[] { "whenChanged" } : new String[] { "modifyTimestamp" });
		// The attribute pair matches the one getSourceUid falls back through: objectGUID for
		// Active Directory, apple-generateduid otherwise.
		String ldapGuidAttrName = (ldapConnection.isActiveDirectory() ? "objectGUID" : "apple-generateduid");
			
		for (int i = 0; i < uuidsArr.length; i++)
		{
			String uuid = (String) uuidsArr[i];

			// The uuid is inserted as given. For example, with Active Directory and uuid "abc" the
			// filter is "(objectGUID=abc)".
			StringBuilder sb_filter = new StringBuilder();
			
			sb_filter.append("(");
			sb_filter.append(ldapGuidAttrName);
			sb_filter.append("=");
			sb_filter.append(uuid);
			sb_filter.append(")");

			NamingEnumeration<SearchResult> result = null;

			try
			{
				result = ldapConnection.search(ldapConnection.getDesc().getDefaultSearchBase(), sb_filter.toString(), attrs, SearchControls.SUBTREE_SCOPE);
			}
			catch (Exception e)
			{
				throw new EspException("Error while querying LDAP server ", e);
			}

			try
			{
				// Only the first search result is read. A uuid with no match is still recorded,
				// with an empty string, so every input uuid gets a key in the table.
				if (null != result && result.hasMoreElements())
				{
					SearchResult singleResult = result.next();
					String ldapModDate;

					if (ldapConnection.isActiveDirectory())
						ldapModDate = (String) singleResult.getAttributes().get("whenChanged").get();
					else
						ldapModDate = (String) singleResult.getAttributes().get("modifyTimestamp").get();

					// The stored value is the raw directory timestamp string, not converted to ISO
					// 8601 as getLdapObjectModDateAttrAsISO8601String does.
					uuidsWithCurrentLdapModDate.put(uuid, ldapModDate);
				}
				else
					uuidsWithCurrentLdapModDate.put(uuid, "");
			}
			catch (Exception e)
			{
				throw new EspException("Error while traversing LDAP search results ", e);
			}
		}

		try
		{
			ldapConnection.disconnect();
		}
		catch (Exception e)
		{
			throw new EspException("Error disconnecting from LDAP server : ", e);
		}
		
		return uuidsWithCurrentLdapModDate;
	}
	
	public static void markMappingsAsDirty(String[] mappingUuids, EntityManager entityManager, Credentials creds) throws EspException
	{
		// A null or empty array returns before any persistence call.
		if (null == mappingUuids || mappingUuids.length == 0)
			return;
		
		for (String uuid : mappingUuids)
		{
			// The result is discarded; the call only validates the format, and a malformed uuid
			// throws IllegalArgumentException before any mapping is read or updated.
			UUID.fromString(uuid);
		}

		Collection<IdentityMapping> mappings = entityManager.getPersistor().getCrudIF().readIdentityMappings(mappingUuids, creds);
		
		for (IdentityMapping mapping : mappings)
		{
			// Mappings that are already dirty are skipped, so no extra update is written for them.
			if (!mapping.isDirty())
			{
				mapping.setDirty(true);
				entityManager.getPersistor().getCrudIF().updateIdentityMapping(mapping, creds);
			}
		}
	}

	public static void addLocalKerberosSPN(IdentityServiceDescription idSvcDesc) throws EspException
	{
		// this assumes the set krb5.service-principal instance property is
		// correct. if it's missing, SSO is assumed not to be needed, and
		// nothing is done
		String kerberosPrincipal = System.getProperty("dalveza.krb5.service-principal");
		// The property is set by setSsoIfEnabled once it has found a service principal. An unset
		// or empty property leaves the description unchanged.
		if (kerberosPrincipal != null && kerberosPrincipal.length() > 0)
			idSvcDesc.setKerberosSPN(kerberosPrincipal);
	}
	
	/**
	 * Non-user items return null. sAMAccountName takes priority over uid. When several uid values
	 * exist, the one that appears as the DN's leading RDN is chosen: uids "jd" and "jd.mail" with
	 * DN "uid=jd,cn=users" give "jd". If none match, null is returned. The item's DN must be
	 * non-null in that case.
	 */
	public static String getLdapUserItemShortName(IdentityServiceQueryResultItem item)
	{
		if (null == item)
			return null;
		if (item.isUser())
		{
			String shortName = item.getAttributeValue("sAMAccountName");
			if (shortName == null)
			{
				Collection<String> uids = item.getValuesForAttributeName("uid");
				
				if (null == uids || uids.size() == 0)
					return null;
				
				if (uids.size() != 1)
				{
					// Apple Open Directory might return additional "uid:" attributes that are _not_ part of user's DN.
					// For example, it might return UID which is User's email. If the email contains name before the @,
					// the email might be identical to other user's short name.
					// However, if the number of values for "uid:" attribute is greater than one, we seem to be dealing
					// with such AOD.
					// If user short name is present in DN, it can be surely used as user's short name.
					String dn = item.getDn();
					
					for (String uid : uids)
					{
						String dnStart = "uid=" + uid + ",";
						
						if (dn.startsWith(dnStart))
						{
							shortName = uid;
							break;
						}
					}
				} else {
					shortName = uids.iterator().next();
				}
			}
			return shortName;
		}
		return null;
	}

	public static String getLdapUserItemEmail(IdentityServiceQueryResultItem item) {
		if (null == item)
			return null;
		if (item.isUser()) {
			String email = item.getAttributeValue("mail");
			
			// The fallback builds short name + "@" + kMailAccountLocation from the plist. If the
			// plist cannot be parsed, or the location or short name is missing or empty, the
			// result stays null.
			if (email == null) {	// Workaround for AOD
				String mailPListTextXML = item.getAttributeValue("apple-user-mailattribute");
				
				if (mailPListTextXML != null) {
					try {
						Map<String, Object> mailMap = MacPList.parseFlatMacPListXML(mailPListTextXML);
						String suffix = (String) mailMap.get("kMailAccountLocation");
						
						if (suffix != null && suffix.length() > 0) {
							String shortName = getLdapUserItemShortName(item);
							
							if (null != shortName && shortName.length() > 0) {
								email = shortName + "@" + suffix;
							}
						}
					} catch (Exception exc) {
						// unparsable mail attribute: no email
					}
				}
			}
			return email;
		}
		return null;
	}
	
	/**
	 * The item must not be null. "name" is preferred, and "cn" is used only when "name" is absent.
	 */
	public static String getLdapUserItemFullName(IdentityServiceQueryResultItem item)
	{
        String fullName = item.getAttributeValue("name");
        if (fullName == null)
            fullName = item.getAttributeValue("cn");
        
        return fullName;
	}
	
	
    public static String getLdapUserItemSSOPrincipalName(IdentityServiceQueryResultItem item, IdentityServiceDescription idsvc)
	{
		String ssoPrincipal = null;
		
		// get user's kerberos principal name as recorded in LDAP
		if(idsvc.isServiceTypeActiveDirectory())
		{
			ssoPrincipal = item.getAttributeValue("userPrincipalName");
			if(null == ssoPrincipal)
			{
				// Without userPrincipalName, the principal is built from the short name and the
				// realm of the service description.
				ssoPrincipal = IdentityUtils.getLdapUserItemShortName(item) + "@" + idsvc.getKerberosRealm();
			}
		}
		else if(idsvc.isServiceTypeOpenDirectory())
		{
			Collection<String> authEntries = item.getValuesForAttributeName("authAuthority");

			if (authEntries != null)
			{
				for (String authEntry: authEntries)
				{
					// When several Kerberos entries exist, the last one wins. Splitting
					// ";Kerberosv5;;jd@R;R;" gives ["", "Kerberosv5", "", "jd@R", "R"], because of
					// the leading separator, so index 3 is "jd@R".
					if (authEntry.startsWith(";Kerberosv5;"))
					{
						// ;<authority type>;<authority instance>;<id string>;<relative identifiers>;
						String[] krb5entries = authEntry.split(";");
						if (krb5entries != null && krb5entries.length > 3)
						{
							ssoPrincipal = krb5entries[3];
						}
					}
				}
			}			
		}
		
		// A service that is neither Active Directory nor Open Directory yields null.
		return ssoPrincipal;
	}
    
    /**
     * As with the SSO principal, a service of neither type leaves the group name null.
     */
    public static String getLdapGroupItemName(IdentityServiceQueryResultItem item, IdentityServiceDescription idsvc)
	{
    	String groupName = null;
		
		if(idsvc.isServiceTypeActiveDirectory())
		{
			groupName = item.getAttributeValue("name");
		}
		else if(idsvc.isServiceTypeOpenDirectory())
		{
			groupName = item.getAttributeValue("apple-group-realname");
		}
		
		return groupName;
	}
	
	
	
	
	
	
	/**
	 * Repeats the Open Directory branch of getLdapUserItemSSOPrincipalName without checking the
	 * service type. It reads only the item, not the map.
	 */
	@Deprecated
	public static String getSSOPrincipalNameFromLdapAttributes(Map<String, String> ldapAttributes, IdentityServiceQueryResultItem item)
	{
		String ssoprincipal = null;
		
		Collection<String> authEntries = item.getValuesForAttributeName("authAuthority");
		
		
		if (authEntries != null)
		{
			for (String authEntry: authEntries)
			{
				if (authEntry.startsWith(";Kerberosv5;"))
				{
					// ;<authority type>;<authority instance>;<id string>;<relative identifiers>;
					String[] krb5entries = authEntry.split(";");
					
					if (krb5entries != null && krb5entries.length > 3)
					{
						ssoprincipal = krb5entries[3];
					}
				}
			}
		}

		return ssoprincipal;
	}

	public static String getLdapObjectModDateAttrAsISO8601String(IdentityServiceQueryResultItem ldapObj)
	{
        // whenChanged is tried first and modifyTimestamp second. The value found is then
        // reformatted by ISO8601, and null is returned when neither attribute exists.
        String ldapDate = ldapObj.getAttributeValue("whenChanged");
        if (null == ldapDate)
            ldapDate = ldapObj.getAttributeValue("modifyTimestamp");

        if (null != ldapDate)
        {
            ldapDate = ISO8601.formatLdapDateIntoISO8601String(ldapDate);
        }

        return ldapDate;
    }

	// return true or false depending on whether the group identified by this group's guid is
	// a group mapped to a same name local group or not.
	public static boolean groupIsSameNameMapped(final String guid, final Credentials creds, PersistorIF persistor) throws EspException
	{
		// False when no mapping exists for the guid or it has no entries. Otherwise the result is
		// true as soon as any entry has source type 5.
		boolean sameNameMapped = false;
        IdentityMapping mapping = persistor.getCrudIF().readIdentityMappingForWorkgroupGuid(guid, creds);
		if (null != mapping)
		{
			if (null != mapping.getEntries())
			{
				Collection<IdentityMappingEntry> entries =  mapping.getEntries();
				for (IdentityMappingEntry entry : entries)
				{
					if (5 == entry.getSourceType().intValue())
					{
						// group is automapped with same name it exists on AD
						sameNameMapped = true;					
						break;
					}
				}
			}
		}
		
		return sameNameMapped;		
	}

	/**
	 * dn must be non-null. The method returns the text after the first comma not preceded by a
	 * backslash. For "cn=a\,b,ou=x" the comma at index 4 is skipped as escaped, and the one at
	 * index 7 gives "ou=x". With no such comma the result is "". A comma at index 1 also gives "",
	 * because that index falls into the final else branch.
	 */
	public static String getDNParent(String dn)
	{
		String result = null;
		int commaIndex = -1;
		int checkIndex = 0;
		while(commaIndex < 0)
		{
			checkIndex = dn.indexOf(",", checkIndex);
			if(checkIndex > 1)
			{
				if(dn.charAt(checkIndex - 1) != '\\')
				{
					commaIndex = checkIndex;
					break;
				}
				else
				{
					checkIndex ++;
					continue;
				}
			}
			else if(checkIndex == 0)
			{
				// A comma at index 0 has no preceding character to check, so the search restarts
				// just after it.
				checkIndex ++;
				continue;
			}
			else
			{
				result = "";
				break;
			}
		}


		if(commaIndex > 0)
		{
			result = dn.substring(commaIndex + 1);
		}


		
		return result;
	}

	public static void deleteMappingsForWorkgroup(String workgroupGuid, Credentials creds, EntityManager entityManager) throws PersistenceException
	{
		Collection<IdentityMapping> mappings = entityManager.getPersistor().getCrudIF().readIdentityMappingsForWorkgroupGuid(workgroupGuid, creds);
		// Uuids are gathered into a set and removed in one delete call. No mappings means no
		// delete call is made.
		if (null != mappings && mappings.size() > 0)
		{
			Set<String> mappingUuids = new HashSet<String>();
			Iterator<IdentityMapping> mappingsItr = mappings.iterator();
			while (mappingsItr.hasNext())
			{
				IdentityMapping mapping = mappingsItr.next();
				mappingUuids.add(mapping.getUuid());
			}
			entityManager.getPersistor().getCrudIF().deleteIdentityMappings(mappingUuids.toArray(new String[0]), creds);			
		}
	}
	
	/**
	 * Serializes access with CriticalOperationSemaphore and runs the read inside a transaction
	 * that commits only when the loop finishes without an exception. Every exception is caught and
	 * logged at debug level, so callers never receive the EspException the signature declares.
	 */
	public static void setSsoIfEnabled() throws EspException
	{
		PersistorIF persistor = PersistorFactory.getPersistor();
		try
		{		
			// we want serialized access
			CriticalOperationSemaphore.getInstance().enter();
			try
			{
				persistor.getTransactionIF().beginTransaction();
				boolean success = false;
				try
				{
					Collection<IdentityServiceDescription> services = persistor.getCrudIF().realAllIdentityServiceDescriptions(null);
					if(services != null)
					{
						for(IdentityServiceDescription service : services)
						{
							// more than one IdentityServiceDescription is not supported
							if(services.size() > 1)
							{
								throw new EspException("More than 1 IdentityServiceDescription objects found in database.");
							}
							
							// if kerberos authentication is enabled for this service,
							// set these properties and confirm they work
							String kdcAddress = service.getHostname();
							String krb5realm = service.getKerberosRealm();
							
					    	// allow our security code to use supplied krb credentials
					    	System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
					    	
					    	if(kdcAddress != null)
					    		System.setProperty("java.security.krb5.kdc", kdcAddress);
					    	if(krb5realm != null)
					    		System.setProperty("java.security.krb5.realm", krb5realm);
					    	
					    	// The kdc and realm properties are set while useSubjectCredsOnly is
					    	// false, and it ends as true. A null hostname or realm leaves the
					    	// existing property unchanged.
					    	System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");					
						
							String krbEspPrinc = GSSCredentialsValidator.getPrincipalName();
							if(krbEspPrinc != null)
							{
								// The principal property is recorded even when Kerberos is
								// disabled for the service. addLocalKerberosSPN reads it back
								// later.
								System.setProperty("dalveza.krb5.service-principal", krbEspPrinc);
							}
							
							if(service.isKerberosEnabled())
							{
								try
								{
									if(krbEspPrinc != null)
									{
										service.setKerberosSPN(krbEspPrinc);
										GSSCredentialsValidator.verifyServerSSOConfiguration(service);
									}
									else
										throw new EspException("Service Principal Name for Single Sign-On was not found.");
								}
								catch(EspException e)
								{
									// A failed verification is only logged. It does not roll back
									// the transaction.
									CoreServiceLog.error("ERROR: server kerberos configuration appears to be invalid", e);
								}
							}
						}
					}
					success = true;
				}
				finally
				{				
					if(success)
						persistor.getTransactionIF().commitTransaction();
					else
						persistor.getTransactionIF().rollbackTransaction();
				}
			}
			finally
			{
				CriticalOperationSemaphore.getInstance().leave();
			}
		}
		catch (Exception ex)
		{
			CoreServiceLog.debug("Error trying to read identity service descriptions while setting SSO.", ex);
		}
	}
	
	
	
	public static boolean isUserDisabled(IdentityServiceQueryResultItem userItem)
    {
        boolean disabled = false;
        String strValue = userItem.getAttributeValue("userAccountControl");
        if(null != strValue && strValue.length() > 0)
        {
            // The attribute is parsed as a decimal int, so a non-numeric value throws
            // NumberFormatException. For example, 514 & 0xFFFF is 514, and 514 & 2 is 2, so the
            // account counts as disabled, while 512 gives 0.
            int intValue = Integer.parseInt(strValue) & 0xFFFF;
            disabled = (intValue & 2) != 0; // account disabled flag
        }
         
        return disabled;
    }
    
    /**
     * Returns the LDAP value only when it should replace the ESP value. A null LDAP value means no
     * change, and a null or different ESP value returns the LDAP value. ("Ann", "ann") returns
     * "ann" here but null in the ignore-case variant below.
     */
    public static String detectUserAttributeChange(String espValue, String ldapValue)
    {
    	if (ldapValue == null)
    	{
    		return null;
    	}
    	
        if (espValue == null) 
        { 
        	return ldapValue; 
        }
        
        if (!espValue.equals(ldapValue) ) 
        { 
        	return ldapValue;
        }

        return null;
    }
    
    public static String detectUserAttributeChangeIgnoreCase(String espValue, String ldapValue)
    {
    	if (ldapValue == null)
    	{
    		return null;
    	}
    	
        if (espValue == null) 
        { 
        	return ldapValue; 
        }
        
        if (!espValue.equalsIgnoreCase(ldapValue) ) 
        { 
        	return ldapValue;
        }

        return null;
    }
    
    public static String extractSearchBaseFromDN(String dn)
    {
    	String searchBase = null;
    	
    	if (null == dn)
    	{
    		return dn;
    	}
    	
        // The match is case-sensitive and uses the first ",DC=". "CN=x,OU=y,DC=corp,DC=local"
        // gives "DC=corp,DC=local". A DN with lowercase "dc=", or one that starts with ",DC=",
        // gives null.
        int dcIndex = dn.indexOf(",DC=");
        
        if (dcIndex >= 1 && dcIndex < dn.length())
        {
        	searchBase = dn.substring(dcIndex + 1);
            
            if (null != searchBase && searchBase.length() == 0)
            {
            	searchBase = null;
            }
        }
        
        return searchBase;
    }
}
