package dalveza.esp.dto;

import java.util.Date;

/**
 * <code>LdapObject</code> represents an LDAP object: an org unit (ou), a group or a user.
 * 
 * @see DTO
 */
@Deprecated
public class LdapObject extends DTO {
	
    private static final long serialVersionUID = 1L;
    
    /**
     * Each type carries a fixed numeric code (OU 0, group 1, user 2). setLdapObjectType matches on
     * these codes, not on ordinal or name.
     */
    public enum Type {
		LDAP_OU(0),
		LDAP_GROUP(1),
		LDAP_USER(2);

		private int code;
    	
		Type(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}
    }

    private String dn;
    private String uuid;
    private Date lastModified;
    private String identityServiceUUID;
    private Type type;

    /**
     * Gets the DN of the object.
     *
     * @return a string representing the object DN.
     */
    public String getDn() {
        return this.dn;
    }

    /**
     * Sets the DN of the object.
     *
     * @param ldapDn a string representing the object DN.
     */
    public void setDn(String ldapDn) {
    	this.dn = ldapDn;
    }

    /**
     * Gets the UUID of the object.
     *
     * @return the UUID of the object.
     */
    public String getLdapUUID() {
    	// Reads the same field that setLdapOUID writes.
    	return this.uuid;
    }

    /**
     * Sets the UUID of the object.
     *
     * @param UUID the UUID of the object.
     */
    public void setLdapOUID(String UUID) {
    	// Writes the field returned by getLdapUUID.
    	this.uuid = UUID;
    }

    /**
     * Gets the last modified date of the object.
     *
     * @return the date that the object was last modified.
     */
    public Date getLastModified() {
    	return this.lastModified;
    }

    /**
     * Sets the last modified date of the object.
     *
     * @param lastModified the date that the object was last modified.
     */
    public void setLastModified(Date lastModified) {
    	this.lastModified = lastModified;
    }
    
    /**
     * Gets the type of the object.
     * 
     * @return the type of the object
     * @see Type
     */
    public Type getLdapObjectType() {
    	return this.type;
    }
    
    /**
     * Sets the type of the object from its type code; unknown codes are ignored.
     * 
     * @param ldapObjType the type code
     * @see Type
     */
    public void setLdapObjectType(int ldapObjType) {
    	// A code that matches no type leaves the current type unchanged, and the type stays null
    	// if it was never set.
    	if (Type.LDAP_GROUP.getCode() == ldapObjType) {
    		this.type = Type.LDAP_GROUP;
    	} else if (Type.LDAP_OU.getCode() == ldapObjType) {
    		this.type = Type.LDAP_OU;
    	} else if (Type.LDAP_USER.getCode() == ldapObjType) {
    		this.type = Type.LDAP_USER;
    	} 
    }
    
    /**
     * Gets the LDAP server UUID of the object.
     * 
     * @return the identity service server UUID.
     */
    public String getLdapServer() {
    	// Returns the identityServiceUUID field; setLdapServer is its only writer.
    	return this.identityServiceUUID;
    }
    
    /**
     * Sets the LDAP server UUID of the object.
     * 
     * @param serverUUID the identity service server UUID.
     */
    public void setLdapServer(String serverUUID) {
    	this.identityServiceUUID = serverUUID;
    }
    


    /**
     * Return a string representation of the <code>LdapObject</code>.
     * 
     * @return A string which represents the <code>LdapObject</code>.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("    ldapUUID=");
        sb.append(getLdapUUID());
        sb.append(", dn=");
        sb.append(getDn());
        sb.append(", lastModified=");
        sb.append(getLastModified());
        sb.append(", ldapObjectType=");
        // Checked for null first, because calling getCode on an unset type would throw
        // NullPointerException.
        sb.append(getLdapObjectType() == null ? "null" : getLdapObjectType() + "(" + getLdapObjectType().getCode() + ")");
        sb.append(", ldapServer=");
        sb.append(getLdapServer());
        return sb.toString();
    }
}
