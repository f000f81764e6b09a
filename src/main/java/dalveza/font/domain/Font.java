/*
 * Carries one font's record as plain string fields plus a numeric version, each read and written
 * through a getter and setter pair that does no checking. Identity rests on guid alone: equals and
 * hashCode ignore every other field, so two instances with the same guid but different names or
 * files compare equal and collide in hashed collections.
 */
package dalveza.font.domain;

public class Font
{

	/**
	 * The only field equals and hashCode read; changing it through setGuid while the object is in
	 * a HashSet or is a HashMap key leaves it filed under the old hash, so lookups miss it.
	 */
	private String guid;

	/**
	 * A primitive long, so an unset version reads 0 rather than null; it plays no part in
	 * equality.
	 */
	private long version;

	private String postScriptName;

	private String displayName;

	private String fullName;

	private String windowsFullName;

	private String fontVersion;

	private String type;

	private String kerningCheck;

	private String fontSenseId;

	private String legacyFontSenseId;

	private String platform;

	/**
	 * Foundry, classification and family group relation each have a scanned and an assigned field;
	 * this class stores both independently and never derives one from the other.
	 */
	private String scannedFoundry;

	private String assignedFoundry;

	private String scannedClassification;

	private String assignedClassification;

	private String scannedFamily;

	private String scannedFamilyGroupRelation;

	private String assignedFamilyGroupRelation;

	private String file;

	/**
	 * Held as a plain string beside file, with no link between the two checked here.
	 */
	private String file2;


	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public long getVersion()
	{
		return version;
	}

	public void setVersion(long version)
	{
		this.version = version;
	}

	public String getPostScriptName()
	{
		return postScriptName;
	}

	public void setPostScriptName(String postScriptName)
	{
		this.postScriptName = postScriptName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public String getWindowsFullName()
	{
		return windowsFullName;
	}

	public void setWindowsFullName(String windowsFullName)
	{
		this.windowsFullName = windowsFullName;
	}

	public String getFontVersion()
	{
		return fontVersion;
	}

	public void setFontVersion(String fontVersion)
	{
		this.fontVersion = fontVersion;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getKerningCheck()
	{
		return kerningCheck;
	}

	public void setKerningCheck(String kerningCheck)
	{
		this.kerningCheck = kerningCheck;
	}

	public String getFontSenseId()
	{
		return fontSenseId;
	}

	public void setFontSenseId(String fontSenseId)
	{
		this.fontSenseId = fontSenseId;
	}

	public String getLegacyFontSenseId()
	{
		return legacyFontSenseId;
	}

	public void setLegacyFontSenseId(String legacyFontSenseId)
	{
		this.legacyFontSenseId = legacyFontSenseId;
	}

	public String getPlatform()
	{
		return platform;
	}

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	public String getScannedFoundry()
	{
		return scannedFoundry;
	}

	public void setScannedFoundry(String scannedFoundry)
	{
		this.scannedFoundry = scannedFoundry;
	}

	public String getAssignedFoundry()
	{
		return assignedFoundry;
	}

	public void setAssignedFoundry(String assignedFoundry)
	{
		this.assignedFoundry = assignedFoundry;
	}

	public String getScannedClassification()
	{
		return scannedClassification;
	}

	public void setScannedClassification(String scannedClassification)
	{
		this.scannedClassification = scannedClassification;
	}

	public String getAssignedClassification()
	{
		return assignedClassification;
	}

	public void setAssignedClassification(String assignedClassification)
	{
		this.assignedClassification = assignedClassification;
	}

	public String getScannedFamily()
	{
		return scannedFamily;
	}

	public void setScannedFamily(String scannedFamily)
	{
		this.scannedFamily = scannedFamily;
	}

	public String getScannedFamilyGroupRelation()
	{
		return scannedFamilyGroupRelation;
	}

	public void setScannedFamilyGroupRelation(String scannedFamilyGroupRelation)
	{
		this.scannedFamilyGroupRelation = scannedFamilyGroupRelation;
	}

	public String getAssignedFamilyGroupRelation()
	{
		return assignedFamilyGroupRelation;
	}

	public void setAssignedFamilyGroupRelation(String assignedFamilyGroupRelation)
	{
		this.assignedFamilyGroupRelation = assignedFamilyGroupRelation;
	}

	public String getFile()
	{
		return file;
	}

	public void setFile(String file)
	{
		this.file = file;
	}

	public String getFile2()
	{
		return file2;
	}

	public void setFile2(String file2)
	{
		this.file2 = file2;
	}


	// Fonts are equal when their guids are equal.
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// Comparing exact runtime classes means an instance of a Font subclass never equals a
		// plain Font, even with the same guid.
		if (o == null || getClass() != o.getClass()) return false;

		Font font = (Font) o;

		// Null-safe guid check: both null counts as equal, one null as unequal, and otherwise
		// String.equals decides, so guids "A" and "a" differ.
		if (guid != null ? !guid.equals(font.guid) : font.guid != null) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// A null guid hashes to 0, which puts all null-guid Fonts, equal to each other under
		// equals, in one bucket as the contract requires.
		return guid != null ? guid.hashCode() : 0;
	}


}
