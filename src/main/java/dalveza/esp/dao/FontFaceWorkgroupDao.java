/*
 * Loads every font face to workgroup link together with who added it and when, and formats the
 * stored timestamp as a UTC text date. Each row of the joined query becomes a FontFaceWorkgroup.
 * Both constructors set the per-instance formatter to UTC before any row is read.
 */
package dalveza.esp.dao;

import dalveza.font.domain.FontFaceWorkgroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class FontFaceWorkgroupDao {

     private JdbcTemplate template;
     
     /**
      * The 'Z' is literal text, so the output is only correct because the time zone is forced to
      * UTC; for example, a timestamp of 0 ms becomes 1970-01-01T00:00:00.000Z.
      */
     private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
     
     private static final Log LOG  = LogFactory.getLog(FontFaceWorkgroupDao.class);
     
     /**
      * The addedby and dateadded columns live on the xref row itself, not on the face or the
      * workgroup.
      */
     public static final String GET_ALL_FONT_FACE_WORKGROUPS = "SELECT f.guid, w.guid, " +
               "xref.addedby, xref.dateadded " +
               "FROM  " +
               "font__font_face f " +
               "JOIN font__font_face__font_face_workgroup xref " +
               "ON f.id = xref.eid1 " +
               "JOIN font__font_workgroup  w " +
               "ON w.id = xref.eid2";
     
     public FontFaceWorkgroupDao(JdbcTemplate jdbcTemplate) {
          formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
          this.template = jdbcTemplate;
     }
     
     public FontFaceWorkgroupDao() {
          formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
          this.template = ConnectionUtils.getUtsTemplate();
     }
     
     public List<FontFaceWorkgroup> getAllFontFaceWorkgroups() {
          List<FontFaceWorkgroup> fontFaceWorkgroups = 
               template.query(
                 GET_ALL_FONT_FACE_WORKGROUPS, new RowMapper<FontFaceWorkgroup>() {

                    @Override
                    public FontFaceWorkgroup mapRow(ResultSet resultSet, int i) throws SQLException {
                         FontFaceWorkgroup fontFaceWorkgroup = new FontFaceWorkgroup();
                         fontFaceWorkgroup.setFontUuid(resultSet.getString(1));
                         fontFaceWorkgroup.setWorkgroupUuid(resultSet.getString(2));
                         fontFaceWorkgroup.setAddedBy(resultSet.getString(3));
                         
                         // Reading the column as a Timestamp means a SQL NULL comes back as null
                         // instead of failing.
                         Timestamp ts = resultSet.getTimestamp(4);
                         
                         // With no date, the addedBy value read just above is cleared and
                         // dateAdded is never set, so such a link carries neither who added it nor
                         // when.
                         if (ts == null) {
                              LOG.debug("no timestamp found for fontFaceWorkgroup.  fontuuid: " + fontFaceWorkgroup.getFontUuid()
                                      + "  workgroupuuid:  "  + fontFaceWorkgroup.getWorkgroupUuid());
                              fontFaceWorkgroup.setAddedBy(null);
                         } else {
                              // Converting through epoch milliseconds drops the Timestamp subtype
                              // before formatting, and any precision finer than milliseconds is
                              // lost to the SSS pattern.
                              Date date = new Date(ts.getTime());
                              String dateAdded = formatter.format(date);
                              fontFaceWorkgroup.setDateAdded(dateAdded);
                         }
                         
                         
                         return fontFaceWorkgroup;
                    }
              });
         
          return fontFaceWorkgroups;
     }
     
     
}
