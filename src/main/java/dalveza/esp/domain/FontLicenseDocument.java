/*
 * Holds one pairing of a license document with a license as mutable fields filled through setters;
 * the class does no work of its own and compares by reference, so two rows with identical values
 * stay distinct.
 */
package dalveza.esp.domain;

/**
 * A font.licenseDocument together with one font.license it is related to.
 * Identity is the instance: a document related to several licenses gives
 * several rows, and only the surplus rows are removed from a list of them.
 */
public class FontLicenseDocument {

    /**
     * Primitive, so an unset document id reads as 0 rather than null.
     */
    private long documentId;
    private String guid;
    /**
     * Defaults to 0 until set.
     */
    private int version;
    private String displayName;
    /**
     * Nothing here requires either unmanagedUrl or assetFuid to be set; both stay null until set.
     */
    private String unmanagedUrl;
    private String assetFuid;
    /**
     * From here on the fields describe the related license; like documentId, the id is primitive
     * and reads 0 when unset.
     */
    private long licenseId;
    private String licenseGuid;
    private String licenseName;

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUnmanagedUrl() {
        return unmanagedUrl;
    }

    public void setUnmanagedUrl(String unmanagedUrl) {
        this.unmanagedUrl = unmanagedUrl;
    }

    public String getAssetFuid() {
        return assetFuid;
    }

    public void setAssetFuid(String assetFuid) {
        this.assetFuid = assetFuid;
    }

    public long getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(long licenseId) {
        this.licenseId = licenseId;
    }

    public String getLicenseGuid() {
        return licenseGuid;
    }

    public void setLicenseGuid(String licenseGuid) {
        this.licenseGuid = licenseGuid;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

}
