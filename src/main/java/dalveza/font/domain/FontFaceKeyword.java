package dalveza.font.domain;

/**
 * This class represents the many-to-many join table between fonts and keywords.
 */
public class FontFaceKeyword {

    private String fontFaceGuid;
    private String keywordGuid;

    public String getFontFaceGuid() {
        return fontFaceGuid;
    }

    public void setFontFaceGuid(String fontFaceGuid) {
        this.fontFaceGuid = fontFaceGuid;
    }

    public String getKeywordGuid() {
        return keywordGuid;
    }

    public void setKeywordGuid(String keywordGuid) {
        this.keywordGuid = keywordGuid;
    }

}
