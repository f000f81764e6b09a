/*
 * Copies one font face row into a Font by reading each column by its label into one setter. rowNum
 * is ignored, so the result depends only on the current row's values.
 */
package dalveza.esp.dao.mappers;

import dalveza.font.domain.Font;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a row of FontDao.GET_ALL_FONTS (font__font_face) onto a Font.
 */
public class FontRowMapper implements RowMapper<Font> {

    @Override
    public Font mapRow(ResultSet rs, int rowNum) throws SQLException {
        Font font = new Font();
        font.setGuid(rs.getString("guid"));
        // getLong gives 0 for a SQL NULL version, so a missing version looks the same as version
        // 0.
        font.setVersion(rs.getLong("version"));
        font.setPostScriptName(rs.getString("font_face_postscript_name"));
        font.setDisplayName(rs.getString("font_face_display_name"));
        font.setFullName(rs.getString("font_face_full_name"));
        font.setWindowsFullName(rs.getString("font_face_windows_full_name"));
        font.setFontVersion(rs.getString("font_face_font_version"));
        font.setType(rs.getString("font_face_type"));
        font.setKerningCheck(rs.getString("font_face_kerning_chk"));
        font.setFontSenseId(rs.getString("font_face_font_sense_id"));
        font.setLegacyFontSenseId(rs.getString("font_face_legacy_fontsense"));
        font.setPlatform(rs.getString("font_face_platform"));
        // The rel_ columns hold the guids of related foundry, classification, family and family
        // group records; only these guid strings are stored, and nothing related is loaded.
        font.setScannedFoundry(rs.getString("rel_font_face_scanned_foundry_guid"));
        font.setAssignedFoundry(rs.getString("rel_font_face_assigned_foundry_guid"));
        font.setScannedClassification(rs.getString("rel_font_face_scanned_classification_guid"));
        font.setAssignedClassification(rs.getString("rel_font_face_assigned_classification_guid"));
        font.setScannedFamily(rs.getString("rel_font_face_scanned_family_guid"));
        font.setScannedFamilyGroupRelation(rs.getString("rel_font_face_scanned_family_group_guid"));
        font.setAssignedFamilyGroupRelation(rs.getString("rel_font_face_assigned_family_group_guid"));
        // Two separate file guid columns; a SQL NULL in either is passed through as null.
        font.setFile(rs.getString("rel_font_face_file_guid"));
        font.setFile2(rs.getString("rel_font_face_file2_guid"));
        return font;
    }
}
