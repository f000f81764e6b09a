package dalveza.esp.dao.mappers;

import dalveza.font.domain.FontFaceUsage;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a row of FontDao.GET_USAGE_FOR_FONTS onto a FontFaceUsage. The columns are
 * read by index, since the face and the usage record both give a column named guid.
 */
public class FontUsageRowMapper implements RowMapper<FontFaceUsage> {

    @Override
    public FontFaceUsage mapRow(ResultSet rs, int rowNum) throws SQLException {
        FontFaceUsage usage = new FontFaceUsage();
        usage.setFontFaceGuid(rs.getString(1));
        usage.setFontFacePostScriptName(rs.getString(2));
        usage.setFontFaceFontVersion(rs.getString(3));
        usage.setFontfaceType(rs.getString(4));
        usage.setFontFaceFontSenseId(rs.getString(5));
        usage.setFontUsageId(rs.getLong(6));
        // column 7 is the usage record's guid, which FontFaceUsage does not keep
        usage.setFontUsageMachineIp(rs.getString(8));
        usage.setFontUsageMachineId(rs.getString(9));
        usage.setFontUsageUserName(rs.getString(10));
        return usage;
    }
}
