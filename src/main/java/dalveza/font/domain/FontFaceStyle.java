/*
 * Holds one pairing of a font identifier and a style identifier, plus an integer scanned marker,
 * in a mutable bean. Equality and hashing use only the two identifiers, so two records that differ
 * only in the scanned value count as equal and collapse to one entry in a hash set.
 */
package dalveza.font.domain;

/**
 * This class represents the many-to-many join table between fonts and styles.
 */
public class FontFaceStyle {

    private String fontUuid;
    private String styleUuid;
    /**
     * Stored as an int, not a boolean, and no range is enforced, so any int is kept as given.
     */
    private int isScanned;

    public String getFontUuid() {
        return fontUuid;
    }

    public void setFontUuid(String fontUuid) {
        this.fontUuid = fontUuid;
    }

    public String getStyleUuid() {
        return styleUuid;
    }

    public void setStyleUuid(String styleUuid) {
        this.styleUuid = styleUuid;
    }

    public int getScanned() {
        return isScanned;
    }

    public void setScanned(int scanned) {
        isScanned = scanned;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FontFaceStyle that = (FontFaceStyle) o;

        // Both identifiers must be set before equals or hashCode runs, because a null fontUuid or
        // styleUuid makes these calls throw NullPointerException.
        if (!fontUuid.equals(that.fontUuid)) return false;
        if (!styleUuid.equals(that.styleUuid)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = fontUuid.hashCode();
        result = 31 * result + styleUuid.hashCode();
        return result;
    }
}
