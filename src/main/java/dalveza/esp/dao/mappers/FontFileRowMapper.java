/*
 * Builds one FontFile from the current row; Spring's JdbcTemplate calls mapRow once per result
 * row.
 */
package dalveza.esp.dao.mappers;

import dalveza.esp.domain.FontFile;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a row of font__font_file (id, esp_asset_filename, esp_asset_fuid) onto a FontFile.
 */
public class FontFileRowMapper implements RowMapper<FontFile> {

    @Override
    public FontFile mapRow(ResultSet rs, int rowNum) throws SQLException {
        FontFile fontFile = new FontFile();
        // Columns are read by label, so a SQL NULL id becomes 0.
        fontFile.setId(rs.getLong("id"));
        fontFile.setFileName(rs.getString("esp_asset_filename"));
        fontFile.setAssetFuid(rs.getString("esp_asset_fuid"));
        return fontFile;
    }
}
