package dalveza.font.user;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;

/**
 *
 * A role is a collection of uma-perms representing some
 * various functional things that a user is allowed to do.
 *
 */
public class Role implements Serializable {
	private static final long serialVersionUID = -1702437859900385037L;
	
	private String uuid;
	private Integer version;
	private String name;
	private Set<Permission> permissions;
	
	public Role() {}
	
	/**
	 *
	 * For convenience, construct a Role with a name and 0 permissions.
	 *
	 */
	public Role ( String name ) {
		// Permissions stay null here, which getPermissions reports as an empty array.
		this ( null, name, null );
	}

	/**
	 *
	 * For convenience, construct a Role with a name and set of permissions.
	 *
	 * @param name the name of the role
	 * @param permissions the permissions it represents.
	 *
	 */
	public Role ( String name, Set<Permission> permissions ) {
		this ( null, name, permissions );
	}

	/**
	 *
	 * Construct a role with a uuid, name, and permissions set.
	 *
	 * @param uuid the uuid of the role
	 * @param name the name of the role
	 * @param permissions the permissions it represents.
	 */
	public Role( String uuid, String name, Set<Permission> permissions ) {
		this.uuid = uuid;
		this.name = name;
		// The set is kept by reference, not copied, so later changes by the caller show through.
		this.permissions = permissions;
	}
	
	@XmlElement ( nillable = true, required = true )
	public String getName() { return name; }
	public void setName( String name ) { this.name = name; }

	/**
	 * Never returns null. An unset set gives an empty array; otherwise a new array comes back in
	 * the set's iteration order.
	 */
	public Permission[] getPermissions() { 
		if ( permissions == null )
			return new Permission[0];
		return permissions.toArray( new Permission[0] ); 
	}
	/**
	 * A null array throws NullPointerException from Arrays.asList. The array is copied into a new
	 * HashSet, so entries the set judges equal are kept once.
	 */
	public void setPermissions( Permission[] permissions )
		{ this.permissions = new HashSet<Permission>( Arrays.asList( permissions ) ); }

	@XmlElement ( nillable = true, required = true )
	public String getUuid() { return uuid; }
	public void setUuid( String uuid ) { this.uuid = uuid; }

	@XmlElement ( nillable = true, required = true )
	public Integer getVersion() { return version; }
	public void setVersion( Integer version ) { this.version = version; }
	
	/**
	 *
	 * Take a role value object and convert it into an esp data model
	 * object.
	 *
	 * @param role - the role to be converted.
	 * @return null if the role is also null, or the entity representation.
	 *
	 */
	public static Entity createEntityFromRole ( Role role ) {
		if ( role == null )
			return null;
		
		Entity roleEntity = new Entity();
		roleEntity.setEntityDef( "font.role" );
		if ( role.getUuid() != null )
			roleEntity.setGUID( role.getUuid() );

		// Unlike Group, a version of -1 is passed through here.
		if ( role.getVersion() != null )
			roleEntity.setVersion( role.getVersion() );
		
		if ( role.getName() != null ) 
			roleEntity.addAttribute( new Attribute (
					"esp.role.name", role.getName() ) );
		
		return roleEntity;
	}

	/**
	 *
	 * Create a role object from an esp entity.
	 *
	 * @param ent - the entity to convert.
	 * @param permset - the permset to retrieve permissions from.
	 *
	 */
	public static Role createRoleFromEntity ( Entity ent, Entity permset ) {
		if ( ent == null )
			return null;
		
		Role role = new Role();
		
		Attribute nameAttr = ent.getAttribute( "esp.role.name" );
		if ( nameAttr != null ) {
			String name = nameAttr.getValue();
			if ( name != null )
				role.setName( name );
		}
		
		if ( ent.getGUID() != null )
			role.setUuid( ent.getGUID() );
		
		if ( ent.getVersion() != null )
			role.setVersion( ent.getVersion() );
		
		// With no permset, the permissions stay null and read back as an empty array. Every
		// permset attribute becomes a permission whatever its key, at LEVEL_USER_IN_GROUP_ROLE,
		// with no group GUID and remove false. new Boolean(String) gives true only for "true" in
		// any case; any other value, null included, gives false.
		if ( null != permset ) {
			Set<Permission> perms = new HashSet<Permission>();
			
			// Relations on the permset, such as the link to the role, are not read back.
			Attribute[] attrs = permset.getAttributes();
			if ( attrs != null )
				for ( Attribute a : attrs ) 
					perms.add( new Permission( a.getName(), 
								new Boolean( a.getValue() ).booleanValue(),
								Permission.LEVEL_USER_IN_GROUP_ROLE, null, false ) );
			
			role.setPermissions( perms.toArray( new Permission[0] ) );
		}
		
		return role;
	}

	/**
	 * 
	 * Create an entity permset to represent the role's set
	 * of permissions.
	 * 
	 * @param role - The role to discover permissions on.
	 * @return a permset entity representing the role's
	 * set of permissions, or null if they cannot be discovered.
	 * 
	 */
	public static Entity createPermsetFromRole ( Role role ) {
		// getPermissions never returns null, so a permset is built for any non-null role, even one
		// with no permissions.
		if ( null != role && null != role.getPermissions() ) {
			Entity permSet = new Entity();
			permSet.setEntityDef("font.permissions" );

			// Without a role uuid the permset carries no link to its role. The relation's source
			// is null; only the target GUID is set.
			if ( null != role.getUuid() ) {
			    Relation r = new Relation( "esp.permset.role",
						       null, role.getUuid() );
			    permSet.addRelation( r );
			}

			Permission[] perms = role.getPermissions();
			// Only the keys listed below are written. Any other key is dropped without notice, so
			// a role read by createRoleFromEntity can lose permissions on the way back. Two
			// permissions with the same key both add an attribute.
			for ( Permission p : perms ) {
				if ( "font.permissions.canCreateOrDeleteFonts".equals( p.getKey() ) ) 
					permSet.addAttribute( new Attribute(
						"font.permissions.canCreateOrDeleteFonts",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.canExportFonts".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute(
						"font.permissions.canExportFonts",
						Boolean.toString( p.getValue() ) ) );
			    else if ("font.permissions.canActivateAcrossWorkgroups".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute(
						"font.permissions.canActivateAcrossWorkgroups",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.canModifyFontLicensesList".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute(
						"font.permissions.canModifyFontLicensesList",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.canModifyFontLicenseAssignments".equals( p.getKey() ) )
				    permSet.addAttribute( new Attribute (
				   		"font.permissions.canModifyFontLicenseAssignments",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.canModifyFontKeywordsList".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute (
						"font.permissions.canModifyFontKeywordsList",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.canModifyFontKeywordAssignments".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute (
						"font.permissions.canModifyFontKeywordAssignments",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.canModifyMiscMetadataLists".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute (
						"font.permissions.canModifyMiscMetadataLists",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.canModifyMiscMetadataAssignments".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute (
						"font.permissions.canModifyMiscMetadataAssignments",
						  Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.canChangeOwnPassword".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute (
						"font.permissions.canChangeOwnPassword",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.canCreateOrDeleteSharedWorkgroupSets".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute (
						"font.permissions.canCreateOrDeleteSharedWorkgroupSets",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.canModifySharedWorkgroupSets".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute (
						"font.permissions.canModifySharedWorkgroupSets",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.personalWorkgroupIsLocal".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute (
						"font.permissions.personalWorkgroupIsLocal",
						Boolean.toString( p.getValue() ) ) );
				else if ( "font.permissions.isFullAdmin".equals( p.getKey() ) )
					permSet.addAttribute( new Attribute (
						"font.permissions.isFullAdmin",
						Boolean.toString( p.getValue() ) ) );
			    else if ( "font.permissions.canCreateOrDeleteServerPermanentlyActiveSets".equals( p.getKey() ) )
						permSet.addAttribute( new Attribute (
				    	"font.permissions.canCreateOrDeleteServerPermanentlyActiveSets",
						Boolean.toString( p.getValue() ) ) );

			    else if ("font.permissions.canManageUsers".equals( p.getKey() ) )
				permSet.addAttribute( new Attribute(
					"font.permissions.canManageUsers",
					Boolean.toString( p.getValue() ) ) );
			    else if ("font.permissions.canActivateFonts".equals( p.getKey() ) )
				permSet.addAttribute( new Attribute(
					"font.permissions.canActivateFonts",
					Boolean.toString( p.getValue() ) ) );
			    else if ("esp.permset.default-permission".equals( p.getKey() ) )
				permSet.addAttribute( new Attribute(
					"esp.permset.default-permission",
					Boolean.toString ( p.getValue() ) ) );
				
			}
	
			return permSet;
		}
		
		return null;
	}

	@Override
	public String toString() {
		// Output comes from the role entity, so it shows uuid, version and name but no
		// permissions.
		return createEntityFromRole( this ).toString();
	}

}
