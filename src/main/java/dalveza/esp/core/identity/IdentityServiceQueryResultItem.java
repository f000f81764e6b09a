package dalveza.esp.core.identity;

import dalveza.esp.dto.Attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Result of one LDAP search entry: its DN plus a flat list of attributes. A multi-valued attribute
 * appears as several entries with the same name.
 */
public class IdentityServiceQueryResultItem
{
	String dn;
	Collection<Attribute> attributes;
	
	/**
	 * Indicates what part of member group range we are currently retrieving,
	 * in case that we use range retrieval in LDAP.
	 */
	private String currentMemberRange;
	
	public String getDn()
	{
		return dn;
	}
	public void setDn(String dn)
	{
		this.dn = dn;
	}
	
	/**
	 * Prefers objectGUID and falls back to apple-generateduid when objectGUID is missing or empty.
	 * Returns null if neither is present.
	 */
	public String getSourceUid()
	{
		String value = getAttributeValue("objectGUID");
		if (null == value || value.length() == 0)
        {
			value = getAttributeValue("apple-generateduid");
        }
		return value;
	}
	
	/**
	 * Checks if current item has an entry for a given LDAP attribute name.
	 * Note that attribute name test is case-sensitive.
	 *
	 * @param	key The exact name of the LDAP attribute to check for.
	 * @return true if attribute of given name is present in this Identity Service Query Result Item,
	 * false otherwise
	 */
	public boolean hasAttributeValue(String key)
	{
		String value = getAttributeValue(key);
		return null != value;
	}
	
	public boolean isUser()
	{
		Collection<String> classAttrs = getValuesForAttributeName("objectClass");
		// Entries that also carry the computer class are rejected even if they have user or
		// person. A user must also have a short-name attribute.
		if (classAttrs != null && (classAttrs.contains("user") || classAttrs.contains("person")) && !classAttrs.contains("computer"))
		{
			return hasAttributeValue("sAMAccountName") || hasAttributeValue("uid");
		}
		else
		{
			return false;
		}
	}
	
	public boolean isGroup()
	{
		Collection<String> classAttrs = getValuesForAttributeName("objectClass");
		if (classAttrs != null)
		{
			return classAttrs.contains("group") || classAttrs.contains("posixGroup");
		}
		else
		{
			return false;
		}
	}
	
	public boolean isOU()
	{
		Collection<String> classAttrs = getValuesForAttributeName("objectClass");
		if (classAttrs != null)
		{
			return classAttrs.contains("organizationalUnit");
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Falls back to the apple-group-* attributes only when no member values exist. Nested group
	 * ids are then merged into the same list as member ids.
	 */
	public Collection<String> getLDAPGroupMembers()
	{
		Collection<String> members = getValuesForAttributeName("member");
        
		// getValuesForAttributeName never returns null, so size() needs no null check.
		if(members.size() == 0)
		{
			// if this is a posix group, then it is apple-generateduid's instead of DNs
			members = getValuesForAttributeName("apple-group-memberguid");
			Collection<String> nestedGroups = getValuesForAttributeName("apple-group-nestedgroup");
			
			if (null != nestedGroups && nestedGroups.size() > 0)
            {
				// members is a fresh list, so adding to it leaves this item's attributes
				// unchanged.
				members.addAll(nestedGroups);
            }
		}
		return members;
	}
	
	public Collection<Attribute> getAttributes()
	{
		return attributes;
	}
	
	/**
	 * Multi-valued attributes collapse to one entry here: the last value put for a name wins.
	 */
	public Map<String, String> getAttributesAsMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		
		if (attributes != null)
        {
			for (Attribute attr: attributes)
            {
				map.put(attr.getName(), attr.getValue());
            }
        }
		
		return map;
	}
	
	/**
	 * Returns the value for an attribute of the given name (case-sensitive match).
	 * If more than one attribute matches, the value of the last match is returned.
	 *
	 * @param	attributeKey The exact name of the LDAP attribute to get.
	 * @return the string value of this attribute, or null
	 */
	public String getAttributeValue(String attributeKey)
	{
		// There is no break in the loop below, so a later match overwrites an earlier one and the
		// last value is returned.
		String value = null;
		
		if (attributes != null)
        {
			for (Attribute attr: attributes)
            {
				if (attr.getName().equals(attributeKey))
                {
					value = attr.getValue();
                }
            }
        }
		
		return value;
	}
	
	/**
	 * When LDAP server returns multiple attributes for a given attribute name.
	 * 
	 * @param	name The exact name of the LDAP attribute to get.
	 * @return a collection containing all attribute values returned in this Identity Service Query Result Item for a matching name
	 */
	public Collection<String> getValuesForAttributeName(String name)
	{
		// Always returns a new list, which is empty when nothing matches, so callers may modify
		// it.
		Collection<String> values = new ArrayList<String>();
		
		if (attributes != null)
        {
			for (Attribute attr: attributes)
            {
				if (attr.getName().equals(name))
                {
					values.add(attr.getValue());
                }
            }
        }
		
		return values;
	}
	
	public void setAttributes(Collection<Attribute> attributes)
	{
		this.attributes = attributes;
	}
	
	public void addAttribute(Attribute attr)
	{
		// Creates the list on first use, so items built without setAttributes can still take
		// attributes.
		if (attributes == null)
        {
			attributes = new ArrayList<Attribute>();
        }
		
		attributes.add(attr);
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("<!-- LDAP query result encoded as mock-entity -->");
		buf.append("<entity>\n");
		buf.append("  <attr-list>\n");
        buf.append("    <attr defname=\"DN\">" + dn + "</attr>\n");
		if (attributes != null)
        {
			for (Attribute attr: attributes)
            {
				buf.append("    " + attr.toString());
            }
        }
		buf.append("  </attr-list>\n");
		buf.append("</entity>\n");
		return buf.toString();
	}
	public void setCurrentMemberRange(String currentMemberRange)
	{
		this.currentMemberRange = currentMemberRange;
	}
	public String getCurrentMemberRange()
	{
		return currentMemberRange;
	}
}
