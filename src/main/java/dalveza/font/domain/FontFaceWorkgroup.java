package dalveza.font.domain;

/**
 * This class represents the many-to-many join table between fonts and workgroups.
 */
public class FontFaceWorkgroup {

    private String fontUuid;
    private String workgroupUuid;
    private String addedBy;
    private String dateAdded;

    public String getFontUuid() {
        return fontUuid;
    }

    public void setFontUuid(String fontUuid) {
        this.fontUuid = fontUuid;
    }

    public String getWorkgroupUuid() {
        return workgroupUuid;
    }

    public void setWorkgroupUuid(String workgroupUuid) {
        this.workgroupUuid = workgroupUuid;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    /**
     * @return the date the font was added to the workgroup, as an ISO 8601 UTC string
     */
    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

}
