package dalveza.esp.domain;

/**
 * A row of the font.file asset table: its primary key, file name and vault file id.
 */
public class FontFile {

    private Long id;
    private String fileName;
    private String assetFuid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAssetFuid() {
        return assetFuid;
    }

    public void setAssetFuid(String assetFuid) {
        this.assetFuid = assetFuid;
    }

}
