package dalveza.esp.dao;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * This class is responsible for interacting with the database, both with respect to
 * relating a font to a license, and with getting the ID of a license.
 *
 */
public class FontLicenseDao {
     
     /**
      * The named template serves the IN-list delete and the guid lookup. The plain template serves
      * the batch insert.
      */
     private NamedParameterJdbcTemplate namedParameterTemplate;
     private JdbcTemplate jdbcTemplate;
     
     public static final String FIND_LICENSE_BY_GUID = "SELECT id FROM font__font_license WHERE guid = :licenseGuid";
     public static final String REMOVE_FONTS_FROM_LICENSE = "DELETE FROM font__font_face__font_face_license WHERE eid2 = :licenseId and eid1 in (:fontIds)";
     
     
     /**
      * The PostgreSQL form takes the id from its sequence. The other form leaves the id column out
      * of the insert.
      */
     public static final String RELATE_FONTS_TO_LICENSE_IN_BATCH_POSTGRES = "INSERT INTO font__font_face__font_face_license (id, lockversion, eid1, eid2) VALUES (nextval('font__font_face__font_face_license_id_seq'),?,?,?)";
     public static final String RELATE_FONTS_TO_LICENSE_IN_BATCH_MYSQL_OR_SQLSERVER = "INSERT INTO font__font_face__font_face_license (lockversion, eid1, eid2) VALUES (?,?,?)";

     public FontLicenseDao() {
          this.jdbcTemplate = ConnectionUtils.getUtsTemplate();
          this.namedParameterTemplate = ConnectionUtils.getUtsNamedParameterTemplate();
     }
     
     public FontLicenseDao(NamedParameterJdbcTemplate namedParamJdbcTemplate, JdbcTemplate simpleJdbcTemplate) {
          this.namedParameterTemplate = namedParamJdbcTemplate;
          this.jdbcTemplate = simpleJdbcTemplate;
     }
     
     /**
      * Relates the given fonts to the license in a single batch insert, using the insert
      * statement that fits the current database driver.
      * @param fontIds
      * @param licenseKey
      * @return the number of font associations created
      * @throws EspException
      */
     public Integer relateFontsToLicense(Collection<Long> fontIds, Long licenseKey) throws EspException {
          
          long start = System.nanoTime();
          
          CoreServiceLog.info("start relateFontsToLicense.");
          
          // fontIds must actually be a List, or this cast throws ClassCastException. ids and
          // fontIds are the same object.
          List<Long> ids = (List<Long>)fontIds;
          
          String dBTemplateToUse = null;
          int[] fontAssociations = new int[0];
          String currentDriver = ConnectionUtils.getCurrentDriver();
          
          // MySQL and SQLServer are tested first. dBTemplateToUse stays null only for a driver
          // that getCurrentDriver would already have rejected.
          if (currentDriver.contains("MySQL") || currentDriver.contains("SQLServer")) {
               dBTemplateToUse = RELATE_FONTS_TO_LICENSE_IN_BATCH_MYSQL_OR_SQLSERVER;
          } else if (currentDriver.contains("PostgreSQL")) {
               dBTemplateToUse = RELATE_FONTS_TO_LICENSE_IN_BATCH_POSTGRES;
          }
          fontAssociations = relateFontsToLicense(fontIds, licenseKey, ids, dBTemplateToUse);

          int fontAssociationCount = 0;
          
          // Adds up the per-statement counts from the batch. A driver may report a JDBC status
          // code instead of a row count, and such a code is added as it is.
          for (int fontAssociation : fontAssociations) {
               fontAssociationCount += fontAssociation;
          }
          
          long end = System.nanoTime();
          
          // The elapsed time is logged in nanoseconds.
          CoreServiceLog.info("completed relateFontsToLicense.  Elapsed time:  " + (end - start));
          
          return fontAssociationCount;
     }
     
     
     /**
      * This method sends the keys to the table for insert using the given insert statement.
      * @param fontIds
      * @param licenseKey
      * @param ids
      * @param dBTemplateToUse
      * @return
      */
     private int[] relateFontsToLicense(final Collection<Long> fontIds, final Long licenseKey, final List<Long> ids, String dBTemplateToUse) {
          
          int[] fontAssociationCount;

          fontAssociationCount = jdbcTemplate.batchUpdate(dBTemplateToUse, new BatchPreparedStatementSetter() {

                    @Override
                    public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
                         // i runs from 0 to getBatchSize() - 1, so the order of ids sets the
                         // insert order.
                         Long fontId = ids.get(i);

                         // lockversion starts at 0 for every new link.
                         preparedStatement.setLong(1, (long)0);
                         preparedStatement.setLong(2, fontId);
                         preparedStatement.setLong(3, licenseKey);
                    }

                    @Override
                    public int getBatchSize() {
                         // ids is the same collection as fontIds, so this size and the indexes
                         // used in setValues always agree.
                         return fontIds.size();
                    }

          });
          
          return fontAssociationCount;
     }
     
     /**
      * Remove the fonts from this license, specifically from the xref table.
      * @param fontIds
      * @param licenseKey
      * @return
      */
     public Integer removeFontsFromLicense(Collection<Long> fontIds, Long licenseKey) {
          
          long start = System.nanoTime();
          
          CoreServiceLog.info("start removeFontsFromLicense.");
          
          int fontAssociationCount = 0;
          
          // An empty collection skips the delete and returns 0, so the statement never runs with
          // an empty IN list.
          if (fontIds.size() != 0) {
               MapSqlParameterSource parameters = new MapSqlParameterSource();
               // The collection is expanded into one placeholder per id.
               parameters.addValue("fontIds", fontIds);
               parameters.addValue("licenseId", licenseKey);
               
               fontAssociationCount = namedParameterTemplate.update(REMOVE_FONTS_FROM_LICENSE, parameters);
          }

          long end = System.nanoTime();
          
          CoreServiceLog.info("completed removeFontsFromLicense.  Elapsed time:  " + (end - start));
          
          return fontAssociationCount;
     }
     
     
     /**
      * This method retrieves a LicenseID value based on the License uuid passed in.
      * @param licenseGuid
      * @return
      */
     public Long findLicensePrimaryKeyForGuid(String licenseGuid) {
          MapSqlParameterSource parameters = new MapSqlParameterSource();
          parameters.addValue("licenseGuid", licenseGuid);

          // Spring's queryForObject throws when no license has this guid or when more than one row
          // matches.
          return (Long)this.namedParameterTemplate.queryForObject
               (FIND_LICENSE_BY_GUID, parameters, Long.class);
     }
     
}
