/*
 * Loads every font face to keyword link in one query, joining the face and keyword tables through
 * their cross-reference table and turning each row into a FontFaceKeyword holding the two guids.
 */
package dalveza.esp.dao;

import dalveza.font.domain.FontFaceKeyword;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class FontFaceKeywordDao {
     private JdbcTemplate template;
     
     /**
      * The xref's eid1 holds the face id and eid2 holds the keyword id; only guids are selected,
      * so column 1 is the face and column 2 is the keyword.
      */
     public static final String FIND_ALL_FONTFACEKEYWORDS = "SELECT f.guid, k.guid " +
               "FROM font__font_face f " +
               "JOIN font__font_face__font_face_keyword  xref ON f.id=xref.eid1 " +
               "JOIN font__font_keyword k ON k.id=xref.eid2";

     public FontFaceKeywordDao(JdbcTemplate jdbcTemplate) {
          this.template = jdbcTemplate;
     }
     /**
      * Uses the template shared through ConnectionUtils.
      */
     public FontFaceKeywordDao() {
          this.template = ConnectionUtils.getUtsTemplate();
     }
     
     
     public List<FontFaceKeyword> getAllFontFaceKeywords() {
          List<FontFaceKeyword> fontFaceKeywords = 
            template.query(FIND_ALL_FONTFACEKEYWORDS, new RowMapper<FontFaceKeyword>() {

               @Override
               public FontFaceKeyword mapRow(ResultSet rs, int i) throws SQLException {
                    FontFaceKeyword xref = new FontFaceKeyword();
                    xref.setFontFaceGuid(rs.getString(1));
                    xref.setKeywordGuid(rs.getString(2));
                    
                    return xref;
               }
               
          });

          
          return fontFaceKeywords;
     }
}
