package dalveza.esp.dto;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.util.UUID;

/**
 * Contains information about a repository.
 */
public class RepositoryInfo extends DTO {
	private static final long serialVersionUID = 1L;

	/** the Repository Unique ID (UUID) for this repository */
	private String ruid;
	
	/** the type of repository */
	private String type;
	
	/** the display name for this repository */
	private String displayName;
	
	/** flag if the repository represented by this RepositoryInfo is read-only */
	private Boolean isReadOnly;

	/** the schemes supported by this repository */
	private String schemes;
	
	/**
	 * Equals override for RepositoryInfo class; only the ruid is compared,
	 * and an instance without ruid equals nothing.
	 * @param obj object to check
	 * @return boolean flag indicating if objects are equal
	 */
	@Override
	public boolean equals( Object obj ) {
		// instanceof is false for null, so a null argument returns false here.
		if ( !( obj instanceof RepositoryInfo ) ) {
			return false;
		}
		
		RepositoryInfo that = ( RepositoryInfo ) obj;
		
		if (this.ruid == null) {
			return false;
		}
		else {
			return this.ruid.equals(that.ruid);
		}
	}
	
	/**
	 * Only the ruid is hashed, matching equals. With no ruid the result is 17. Otherwise it is 37
	 * * 17 + ruid.hashCode() = 629 + ruid.hashCode(), wrapping on int overflow.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		if (null != ruid) {
			result = 37 * result + ruid.hashCode();
		}
		return result;
	}
	
	public String getDisplayName() {
		return this.displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public Boolean getIsReadOnly() {
		return this.isReadOnly;
	}
	
	public void setIsReadOnly(Boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
	
	public String getRuid() {
		return ruid;
	}

	/**
	 * When validation fails, the exception is thrown before assignment, so the previous ruid stays
	 * in place.
	 */
	public void setRuid(String ruid) throws IllegalQuerySyntaxException {
		if (!UUID.isValidUUID( ruid )) {
			throw new IllegalQuerySyntaxException( "IllegalQuerySyntaxException: The GUID is either not valid or not in the proper format." );
		}
		this.ruid = ruid;
	}

	public String getSchemes() {
		return schemes;
	}

	public void setSchemes(String schemes) {
		this.schemes = schemes;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
