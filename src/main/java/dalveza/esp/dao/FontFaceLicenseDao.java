/*
 * Reads all font face to license links with one joined query and returns them as FontFaceLicense
 * objects carrying the face guid and the license guid; the template comes either from the caller
 * or from ConnectionUtils.
 */
package dalveza.esp.dao;

import dalveza.font.domain.FontFaceLicense;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class FontFaceLicenseDao {
     
     private JdbcTemplate template;
     
     /**
      * Links are stored by numeric id in the xref table (eid1 is the face, eid2 is the license),
      * and the joins translate both ids back to guids.
      */
     public static final String GET_FONT_FACE_LICENSES = "SELECT f.guid, l.guid " +
               "FROM font__font_face f " +
               "JOIN  font__font_face__font_face_license xref " +
               "ON f.id = xref.eid1 " +
               "JOIN font__font_license l " +
               "ON l.id=xref.eid2";
     
     public FontFaceLicenseDao(JdbcTemplate jdbcTemplate) {
          this.template = jdbcTemplate;
     }
     public FontFaceLicenseDao() {
          this.template = ConnectionUtils.getUtsTemplate();
     }
     
     public List<FontFaceLicense> getAllFontFaceLicenses() {
          List<FontFaceLicense> licenses = 
               template.query(
                 GET_FONT_FACE_LICENSES, new RowMapper<FontFaceLicense>(){

                         @Override
                         public FontFaceLicense mapRow(ResultSet resultSet, int i) throws SQLException {
                              FontFaceLicense license = new FontFaceLicense();
                              // Columns are read by position, so the select order (face guid
                              // first, then license guid) must stay in step with these setters.
                              license.setFontUuid(resultSet.getString(1));
                              license.setLicenseUuid(resultSet.getString(2));;
                              
                              return license;
                         }
                              
                 });

          
          return licenses;
     }
     
}
