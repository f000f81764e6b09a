/*
 * A serializable user record that holds account, audit, LDAP and SSO fields plus optional
 * UserDetails, with JAXB annotations on its getters. Two static converters map it to and from a
 * generic Entity of definition "font.user". Each non-null field becomes a string attribute under a
 * fixed key, and the reverse converter reads the same keys back. Password and userDetails are not
 * part of the entity mapping, so a round trip through Entity leaves both null. toString reuses the
 * entity conversion for its text.
 */
package dalveza.font.user;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class User implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -4961744961598732074L;

	// User fields.
	private String uuid;
	/**
	 * Boxed so that null can mean "not set". Null uuid or version is skipped when the entity is
	 * built, leaving the Entity's own defaults in place.
	 */
	private Integer version;

	private String name;
	private String notes;
	private String longName;
	/**
	 * Neither converter reads or writes this field, so it never reaches an Entity.
	 */
	private String password;
	private String email;

	/**
	 * Dates are kept as plain strings and copied verbatim to and from attributes, with no parsing
	 * or format check.
	 */
	private String creationDate;
	private String lastModifiedDate;
	private String createdBy;
	private String modifiedBy;

	private String identSvcUuid;
	private String ldapSourceDN;
	private String ldapSourceUid;
	/**
	 * These Booleans are tri-state: null writes no attribute, while TRUE or FALSE is stored as the
	 * text "true" or "false".
	 */
	private Boolean fromLDAP;
	private Boolean usesSSO;
	private String ssoPrincipal;

	// UserDetails info.
	private UserDetails userDetails;

	// Construction.
	public User() {
	}

	// Public accessors.
	@XmlElement(nillable = true, required = true)
	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * Getters marked nillable and required always appear in the XML output, with a nil marker when
	 * the field is null.
	 */
	@XmlElement(nillable = true, required = true)
	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	@XmlElement(nillable = true, required = true)
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@XmlElement(nillable = true, required = true)
	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	@XmlElement(nillable = true, required = true)
	public String getLongName() {
		return longName;
	}

	public void setLongName(String longName) {
		this.longName = longName;
	}

	@XmlElement(nillable = true, required = true)
	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	@XmlElement(nillable = true, required = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(nillable = true, required = true)
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	@XmlElement(nillable = true, required = true)
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@XmlElement(nillable = true, required = true)
	public UserDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}

	@XmlElement(nillable = true, required = true)
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@XmlElement(nillable = true, required = true)
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
	
	/**
	 * This group of getters, through getSsoPrincipal, is nillable but not required.
	 */
	@XmlElement(nillable = true)
	public String getIdentSvcUuid() {
		return this.identSvcUuid;
	}
	
	public void setIdentSvcUuid( String identSvcUuid ) {
		this.identSvcUuid = identSvcUuid;
	}
	
	@XmlElement(nillable = true)
	public String getLdapSourceDN() {
		return this.ldapSourceDN;
	}
	
	public void setLdapSourceDN( String ldapSourceDN ) {
		this.ldapSourceDN = ldapSourceDN;
	}
	
	@XmlElement(nillable = true)
	public String getLdapSourceUid() {
		return this.ldapSourceUid;
	}
	
	public void setLdapSourceUid( String ldapSourceUid ) {
		this.ldapSourceUid = ldapSourceUid;
	}
	
	@XmlElement(nillable = true)
	public Boolean getFromLDAP() {
		return this.fromLDAP;
	}
	
	public void setFromLDAP( Boolean fromLDAP ) {
		this.fromLDAP = fromLDAP;
	}

	@XmlElement(nillable = true)
	public Boolean getUsesSSO() {
		return this.usesSSO;
	}

	public void setUsesSSO( Boolean usesSSO ) {
		this.usesSSO = usesSSO;
	}

	@XmlElement(nillable = true)
	public String getSsoPrincipal() {
		return this.ssoPrincipal;
	}

	public void setSsoPrincipal( String ssoPrincipal ) {
		this.ssoPrincipal = ssoPrincipal;
	}
	
	/**
	 * Builds an Entity from the user, adding one attribute per non-null field and skipping null
	 * fields entirely, so "absent" and "null" cannot be told apart afterwards. For example, a user
	 * with name "x" and fromLDAP TRUE yields attributes esp.user.shortname="x" and
	 * font.user.fromLdap="true". A null user returns null.
	 */
	public static Entity createEntityFromUser( User user ) {
		if( null == user )
			return null;
		Entity userEntity = new Entity();
		userEntity.setEntityDef( "font.user" );
		
		// Set ordinary properties.
		if( null != user.getUuid() )
			userEntity.setGUID( user.getUuid() );
		if( null != user.getVersion() )
			userEntity.setVersion( user.getVersion() );
		
		// Add attributes.
		if( null != user.getName() )
			userEntity.addAttribute( new Attribute("esp.user.shortname", user.getName()) );
		// Attribute keys mix the esp.user and font.user prefixes, and createUserFromEntity must
		// look up exactly the same strings. Renaming a key on one side only would silently drop
		// that field on conversion.
		if( null != user.getLongName() )
			userEntity.addAttribute( new Attribute("esp.user.fullname", user.getLongName()) );
		if( null != user.getCreatedBy() )
			userEntity.addAttribute( new Attribute("font.user.createdBy", user.getCreatedBy()) );
		if( null != user.getCreationDate() )
			userEntity.addAttribute( new Attribute("font.user.creationDate", user.getCreationDate()) );
		if( null != user.getModifiedBy() )
			userEntity.addAttribute( new Attribute("font.user.modifiedBy", user.getModifiedBy()) );
		// The key uses "modificationDate" even though the field is lastModifiedDate.
		if( null != user.getLastModifiedDate() )
			userEntity.addAttribute( new Attribute("font.user.modificationDate", user.getLastModifiedDate()) );
		if( null != user.getNotes() )
			userEntity.addAttribute( new Attribute("font.user.notes", user.getNotes()) );
		if( null != user.getEmail() )
			userEntity.addAttribute( new Attribute("esp.user.email", user.getEmail()) );
		if( null != user.getIdentSvcUuid() )
			userEntity.addAttribute( new Attribute("font.user.identSvcUuid", user.getIdentSvcUuid()) );
		if( null != user.getLdapSourceDN() )
			userEntity.addAttribute( new Attribute("font.user.ldapSourceDN", user.getLdapSourceDN()) );
		if( null != user.getLdapSourceUid() )
			userEntity.addAttribute( new Attribute("font.user.ldapSourceUid", user.getLdapSourceUid()) );
		// Boolean.toString already yields "true" or "false", so the lowercased text is one of
		// those two values.
		if( null != user.getFromLDAP() )
			userEntity.addAttribute( new Attribute("font.user.fromLdap", user.getFromLDAP().toString().toLowerCase()) );
		if( null != user.getUsesSSO() ) {
			userEntity.addAttribute( new Attribute("font.user.usesSSO",
													user.getUsesSSO().toString().toLowerCase()) );
		}
		if( null != user.getSsoPrincipal() ) {
			userEntity.addAttribute( new Attribute("font.user.ssoPrincipal", user.getSsoPrincipal()) );
		}

		return userEntity;
	}
	
	/**
	 * Reverses createEntityFromUser using the same attribute keys. The entity definition is not
	 * checked, and any attribute that is missing leaves its field null. Password and userDetails
	 * are never set here. A null entity returns null.
	 */
	public static User createUserFromEntity( Entity ent ) {
		if( null == ent )
			return null;
		
		User user = new User();
		
		// Set ordinary properties.
		if( null != ent.getGUID() )
			user.setUuid( ent.getGUID() );
		if( null != ent.getVersion() )
			user.setVersion( ent.getVersion() );
		
		// A single variable is reused for every lookup; each lookup overwrites it before the null
		// check.
		Attribute attr = null;
		
		// Set attributes.
		attr = ent.getAttribute( "esp.user.shortname" );
		if( null != attr )
			user.setName( attr.getValue() );
		
		attr = ent.getAttribute( "esp.user.fullname" );
		if( null != attr )
			user.setLongName( attr.getValue() );
		
		attr = ent.getAttribute( "esp.user.email" );
		if( null != attr )
			user.setEmail( attr.getValue() );
		
		attr = ent.getAttribute( "font.user.identSvcUuid" );
		if( null != attr )
			user.setIdentSvcUuid( attr.getValue() );
		
		attr = ent.getAttribute( "font.user.ldapSourceDN" );
		if( null != attr )
			user.setLdapSourceDN( attr.getValue() );
		
		attr = ent.getAttribute( "font.user.ldapSourceUid" );
		if( null != attr )
			user.setLdapSourceUid( attr.getValue() );
		
		attr = ent.getAttribute( "font.user.fromLdap" );
		// Boolean.valueOf(String) gives true only for "true", ignoring case. Any other text,
		// including a null value, gives FALSE, never null.
		if( null != attr )
			user.setFromLDAP( Boolean.valueOf(attr.getValue()) );

		attr = ent.getAttribute( "font.user.usesSSO" );
		if( null != attr )
			user.setUsesSSO( Boolean.valueOf(attr.getValue()) );

		attr = ent.getAttribute( "font.user.ssoPrincipal" );
		if( null != attr )
			user.setSsoPrincipal( attr.getValue() );

		attr = ent.getAttribute( "font.user.createdBy" );
		if( null != attr )
			user.setCreatedBy( attr.getValue() );
		
		attr = ent.getAttribute( "font.user.creationDate" );
		if( null != attr )
			user.setCreationDate( attr.getValue() );
		
		attr = ent.getAttribute( "font.user.modifiedBy" );
		if( null != attr )
			user.setModifiedBy( attr.getValue() );
		
		attr = ent.getAttribute( "font.user.modificationDate" );
		if( null != attr )
			user.setLastModifiedDate( attr.getValue() );
		
		attr = ent.getAttribute( "font.user.notes" );
		if( null != attr )
			user.setNotes( attr.getValue() );
		
		return user;
	}
	
 	/**
 	 * Builds a fresh Entity on every call and uses its text, then appends the details text if
 	 * details are present. Password is therefore never included in the output.
 	 */
 	public String toString() {
 		StringBuffer sb = new StringBuffer();
 		sb.append(createEntityFromUser(this).toString());
 		if(null != userDetails){
 		  sb.append(userDetails.toString());
 		}
 		
 		return sb.toString();
 	}
	
}
