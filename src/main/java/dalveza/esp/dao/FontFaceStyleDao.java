/*
 * Builds one list of font face to style links from two cross-reference tables, scanned styles and
 * assigned styles, and tags each link with a scanned flag of 1 or 0. getAllFontFaceStyles runs
 * both queries and copies into the assigned list every scanned link it does not already contain.
 * It then appends the assigned list to the scanned list and returns that combined list.
 */
package dalveza.esp.dao;

import dalveza.font.domain.FontFaceStyle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class FontFaceStyleDao {
     
     private JdbcTemplate template;
     
     public static final String GET_FONT_FACE_SCANNED_STYLES = "SELECT f.guid, s.guid " +
               "FROM font__font_face f " +
               "JOIN  font__font_face__font_face_scanned_style xref " +
               "ON f.id = xref.eid1 " +
               "JOIN font__font_style s " +
               "ON s.id=xref.eid2";
     
     public static final String GET_FONT_FACE_ASSIGNED_STYLES = "SELECT f.guid, s.guid " +
               "FROM font__font_face f " +
               "JOIN  font__font_face__font_face_assigned_style xref " +
               "ON f.id = xref.eid1 " +
               "JOIN font__font_style s " +
               "ON s.id=xref.eid2";
     
     public FontFaceStyleDao(JdbcTemplate jdbcTemplate) {
          this.template = jdbcTemplate;
     }
     
     public FontFaceStyleDao() {
          this.template = ConnectionUtils.getUtsTemplate();
     }
     
     /**
      * Example: scanned holds (F1,S1) and assigned is empty; the loop adds (F1,S1,0), so the
      * result is [(F1,S1,1), (F1,S1,0)] and the scanned link also shows up as an assigned one.
      */
     public List<FontFaceStyle> getAllFontFaceStyles() {
          List<FontFaceStyle> scannedStyles = 
               template.query(
                 GET_FONT_FACE_SCANNED_STYLES, new RowMapper<FontFaceStyle>() {
                         @Override
                         public FontFaceStyle mapRow(ResultSet resultSet, int i) throws SQLException {
                              FontFaceStyle style = new FontFaceStyle();
                              style.setFontUuid(resultSet.getString(1));
                              style.setStyleUuid(resultSet.getString(2));
                              // Flag 1 marks rows from the scanned table; the assigned query below
                              // sets 0.
                              style.setScanned(1);
                              
                              return style;
                         }
                              
                 });

          List<FontFaceStyle> assignedStyles = 
               template.query(
                 GET_FONT_FACE_ASSIGNED_STYLES, new RowMapper<FontFaceStyle>() {
                    @Override
                    public FontFaceStyle mapRow(ResultSet resultSet, int i) throws SQLException {
                         FontFaceStyle style = new FontFaceStyle();
                         style.setFontUuid(resultSet.getString(1));
                         style.setStyleUuid(resultSet.getString(2));
                         style.setScanned(0);
                         
                         return style;
                    }
                              
                 });
          
          for ( FontFaceStyle scannedStyle : scannedStyles ) {
               // Membership is decided by FontFaceStyle.equals; a missing link gets a new object
               // with flag 0 rather than reusing the scanned one, whose flag of 1 must stay
               // unchanged.
               if ( !assignedStyles.contains(scannedStyle) ) {
                    FontFaceStyle style = new FontFaceStyle();
                    style.setFontUuid(scannedStyle.getFontUuid());
                    style.setScanned(0);
                    style.setStyleUuid(scannedStyle.getStyleUuid());
                    assignedStyles.add(style);
               }
          }
          
          // Scanned rows come first and assigned rows after, which relies on the query result
          // lists accepting additions.
          scannedStyles.addAll(assignedStyles);
          
          return scannedStyles;
     }

}
