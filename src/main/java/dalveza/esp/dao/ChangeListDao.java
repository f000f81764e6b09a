package dalveza.esp.dao;

import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.db.exception.ChangeNumberOverflowException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes entries to the changelist table through ChangesManager. Every recordChange call commits
 * on its own, so a loop over many fonts commits once per font.
 */
public class ChangeListDao {
     
     private ChangesManager changesManager;
     private JdbcTemplate template;
     
     private static final Log LOG  = LogFactory.getLog(ChangeListDao.class);
     
     public static final String FIND_ALL_FONTS_WORKGROUP_VERSION = "SELECT version FROM font__font_workgroup WHERE guid = ?";
     
     /**
      * Uses the shared ChangesManager instance and the template from ConnectionUtils. The
      * two-argument constructor lets callers supply both instead.
      */
     public ChangeListDao() {
          changesManager = ChangesManager.getInstance();
          template = ConnectionUtils.getUtsTemplate();
     }
     
     public ChangeListDao(ChangesManager changesManager, JdbcTemplate template) {
          this.changesManager = changesManager;
          this.template = template;
     }
     
     /**
      * This method performs the following three operations:
      * 1.) Build the Change domain object out of the values passed in.
      * 2.) Invoke the ChangesManager.createChange() method.
      * 3.)  Commit the change to the database
      * @param changeType
      * @param entityGuid
      * @param entityDef
      * @param version
      * @throws PersistenceException
      */
     public void recordChange(String changeType, String entityGuid, String entityDef, int version) throws PersistenceException {
          Change change = new Change();
          change.setChangeDate(new Date());
          change.setChangeType(changeType);
          change.setEntityDefName(entityDef);
          change.setEntityGuid(entityGuid);
          change.setEntityVersion(version);
          
          // A ChangeNumberOverflowException is only logged and not rethrown, so the commit below
          // still runs.
          try {
               changesManager.createChange(change);
          } catch (ChangeNumberOverflowException e) {
               LOG.error("ChangeListDao was unable to create a change to persist to the changelist table:  " + e);
          }
          
          changesManager.commit();
     }
     
     /**
      * Records in the changelist table, for each deleted font, the removal of its relationship
      * to the special "All Fonts" workgroup.
      * @param fontGuids
      * @throws PersistenceException
      */
     public void recordRelationshipChangesForDeletedFonts(Collection<String> fontGuids) throws PersistenceException {
          String changeType = null;
          // Stays -1 when the version query returns null.
          int allFontsWorkgroupVersion = -1;
          
          //pass in the "All Fonts" workgroup guid to retrieve the version number
          Long version = template.queryForObject(FIND_ALL_FONTS_WORKGROUP_VERSION, Long.class, new Object[]{"55BD3AC3-CEC6-4635-B799-2B4C176392E1"});
          if (version != null) { allFontsWorkgroupVersion = version.intValue(); }
          
          // Every row has the same workgroup guid, entity def and version, and only the source
          // font guid varies. An empty collection records nothing, but the version query still
          // runs first.
          for (String fontGuid : fontGuids) {
               changeType = "DEL REL:" + "font.face.workgroup, " + "source=" + fontGuid + ", " + "target=" + "55BD3AC3-CEC6-4635-B799-2B4C176392E1";
               recordChange(changeType, "55BD3AC3-CEC6-4635-B799-2B4C176392E1", "font.workgroup", allFontsWorkgroupVersion);
          }
     }
     
     /**
      * This method records all of the fonts deleted in the changelist table.
      * @param fontGuidsByVersion
      */
     public void recordFontDeletions(Map<String, Long> fontGuidsByVersion) {
          for (String font : fontGuidsByVersion.keySet()) {
               try {
                    // A null version in the map is recorded as -1. The Long is narrowed to an int
                    // by intValue.
                    Integer version = (fontGuidsByVersion.get(font) != null) ? fontGuidsByVersion.get(font).intValue() : -1;
                    recordChange("DEL", font, "font.face", version);
               } catch (PersistenceException e) {
                    LOG.error("Unable to create change:  " + e);
               }

          }
     }
     
     /**
      * Any addOrDelete other than "add", in any case, records a removal, and addOrDelete must not
      * be null. A PersistenceException from one font ends the loop.
      */
     public void recordFontLicenseModifications(Set<Entity> fontsWithLicenseSet, String addOrDelete) throws EspException {
          for (Entity font : fontsWithLicenseSet) {
               String fontGuid = font.getGUID();
               String licenseGuid = font.getSoleRelationTargetGUID("font.face.license");
               
               //I have to have the font's guid and the font's license guid in order to record a change
               if ((fontGuid != null) && (licenseGuid != null)) {
                    String changelistAddOrDelete = (addOrDelete.equalsIgnoreCase("add")) ? "ADD REL" : "DEL REL";
                    // For example, "add" with font F1 and license L1 gives "ADD
                    // REL:font.face.license, source=F1, target=L1".
                    String changeType = changelistAddOrDelete + ":" + "font.face.license" + ", source=" + fontGuid + ", target=" + licenseGuid;
                    recordChange(changeType, fontGuid, "font.face", font.getVersion());
               }
          }
     }

}
