package dalveza.font.user;

import java.io.Serializable;

/**
 *
 * A convenience representation of a permission
 * attached to a role at a given level.
 *
 */
public class Permission implements Serializable {
	private static final long serialVersionUID = -5395862328229874610L;
	
	public Permission() {}
	
	/**
	 * Arguments follow field order: key, value, level, group GUID, remove flag.
	 */
	public Permission (
		String key, boolean value, String level, 
		String groupGuid, boolean remove ) {
		this.key = key;
		this.value = value;
		this.level = level;
		this.groupGuid = groupGuid;
		this.remove = remove;
	}

	private String key;
	private boolean value;
	private String level;
	private String groupGuid;
	private boolean remove;

	/**
	 * These level tags are stored in level. Role.createRoleFromEntity always assigns
	 * LEVEL_USER_IN_GROUP_ROLE.
	 */
	public static final String LEVEL_USER_GLOBAL = "user-global";
	public static final String LEVEL_USER_IN_GROUP = "user-in-group";
	public static final String LEVEL_USER_IN_GROUP_ROLE = "user-in-group-role";
	public static final String LEVEL_USER_IN_GROUP_ROLE_VIA_LDAP = "user-in-group-role-via-LDAP";
	
	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}
	/**
	 * @return the level
	 */
	public String getLevel() {
		return level;
	}
	/**
	 * @param level the level to set
	 */
	public void setLevel( String level ) {
		this.level = level;
	}
	/**
	 * @return the value
	 */
	public boolean getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue( boolean value ) {
		this.value = value;
	}
	/**
	 * @return the groupGuid
	 */
	public String getGroupGuid() {
		return groupGuid;
	}
	/**
	 * @param groupGuid the groupGuid to set
	 */
	public void setGroupGuid( String groupGuid ) {
		this.groupGuid = groupGuid;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove( boolean remove ) {
		this.remove = remove;
	}

	@Override
	public String toString() {
		// Builds one XML-style element per permission. key and level are always present and empty
		// when null, while groupGuid is left out when null. For key "k", value true, level null
		// and no group: <uma-perm key="k" value="true" level="" remove="false"/> followed by a
		// newline.
		StringBuffer sb = new StringBuffer();
		
		sb.append( "<uma-perm " );
		
		sb.append( "key=\"" );
		if ( null != this.getKey() )
			sb.append( this.getKey() );

		sb.append( "\" value=\"" );
		sb.append( Boolean.toString( this.getValue() ) );

		sb.append( "\" level=\"" );
		if ( null != this.getLevel() ) 
			sb.append( this.getLevel() );
		sb.append ( "\"" );

        if ( null != this.getGroupGuid() ) {
            sb.append( " groupGuid=\"" );
			sb.append( this.getGroupGuid() );
			sb.append( "\"" );
		}

		sb.append( " remove=\"" );
		sb.append( Boolean.toString( remove ) );
		    
		sb.append( "\"/>\n" );
		
		return sb.toString();
	
	}
}
