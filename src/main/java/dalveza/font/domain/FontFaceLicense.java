package dalveza.font.domain;

/**
 * This class represents the many-to-many join table between fonts and licensing agreements.
 */
public class FontFaceLicense {

    /**
     * Both ids together make up one link row. There is no equals or hashCode, so two instances
     * with the same ids are still unequal.
     */
    private String fontUuid;
    private String licenseUuid;

    public String getFontUuid() {
        return fontUuid;
    }

    public void setFontUuid(String fontUuid) {
        this.fontUuid = fontUuid;
    }

    public String getLicenseUuid() {
        return licenseUuid;
    }

    public void setLicenseUuid(String licenseUuid) {
        this.licenseUuid = licenseUuid;
    }

}
