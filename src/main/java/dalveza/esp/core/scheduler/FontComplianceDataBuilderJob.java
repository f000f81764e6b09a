/*
 * Rebuilds, on a Quartz schedule, a set of persisted entities that compare each font's purchased
 * seat count with the number of distinct users who reach the font through its workgroups. addJob
 * registers the job with a trigger taken from a cron preference or a daily default, and execute
 * runs the rebuild only when the server license reports the directory-services module as licensed.
 * The rebuild holds the critical operation semaphore and runs in two transactions. The first
 * deletes the old compliance, summary and detail entities and creates one compliance header marked
 * as in progress. The second reads workgroup membership and a joined font query over the session's
 * JDBC connection and writes one detail entity per font and workgroup run plus one summary entity
 * per font. The header is then updated with the overall result, which is true only if every font's
 * summary was in compliance.
 */
package dalveza.esp.core.scheduler;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.ProductImplLookup;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;

/**
 * Scheduled job to calculate and store font compliance summary information.
 * <p/>
 * This job examines font, workgroup and user data and determines for each
 * font how many users have access to the font and how many or no seats of the
 * font have been purchased.
 * <p/>
 * The job traverses the fonts ordered by name.
 */
@Deprecated
public class FontComplianceDataBuilderJob implements Job
  {
  //-------------------------------------------------------------------------
  // Constants
  //-------------------------------------------------------------------------
  public final static String JOB_NAME = "Font Compliance Data Builder Job";
  public final static String GROUP_NAME = null;
  public final static String TRIGGER_NAME = "Font Compliance Data Builder Trigger";

  // Entities
  private final static String COMPLIANCE_ENTITYDEF_NAME = "font.compliance";
  /**
   * One detail entity is written per font and workgroup run and one summary entity per font; both
   * kinds are deleted and rebuilt on every run.
   */
  private final static String DETAIL_ENTITYDEF_NAME = "font.compliance.detail";
  private final static String SUMMARY_ENTITYDEF_NAME = "font.compliance.summary";

  // Compliance Entity Attributes
  private final static String COMPLIANCE_GENERATIONINPROGRESS_ATTRIBUTEDEF_NAME = "font.compliance.generation-in-progress";
  /**
   * Set to the time the rebuild started, when the in-progress header is created, not when the
   * rebuild completes.
   */
  private final static String COMPLIANCE_DATE_ATTRIBUTEDEF_NAME = "font.compliance.date";
  /**
   * Added only by updateComplianceEntity, so a header left behind by a failed second transaction
   * carries the in-progress flag but no compliance result.
   */
  private final static String COMPLIANCE_INCOMPLIANCE_ATTRIBUTEDEF_NAME = "font.compliance.in-compliance";

  // Compliance Detail Entity Attributes
  private final static String DETAIL_FONTSENSEID_ATTRIBUTEDEF_NAME = "font.compliance.detail.fontSenseId";
  private final static String DETAIL_NAME_ATTRIBUTEDEF_NAME = "font.compliance.detail.name";
  private final static String DETAIL_VERSION_ATTRIBUTEDEF_NAME = "font.compliance.detail.version";
  private final static String DETAIL_WORKGROUP_ATTRIBUTEDEF_NAME = "font.compliance.detail.workgroup";
  /**
   * Holds the size of the workgroup's user set from buildWorkgroupUserMap as a decimal string, or
   * 0 when the workgroup has no membership rows.
   */
  private final static String DETAIL_WORKGROUP_USERS_ATTRIBUTEDEF_NAME = "font.compliance.detail.user-count-for-workgroup";
  private final static String DETAIL_ADDEDBY_ATTRIBUTEDEF_NAME = "font.compliance.detail.added-by";
  private final static String DETAIL_DATEADDED_ATTRIBUTEDEF_NAME = "font.compliance.detail.date-added";
  private final static String DETAIL_FOUNDRY_ATTRIBUTEDEF_NAME = "font.compliance.detail.foundry";
  private final static String DETAIL_TYPE_ATTRIBUTEDEF_NAME = "font.compliance.detail.type";
  /**
   * May hold several license names joined by CRLF, capped near 1024 characters and ending in a
   * '...' marker once that cap is hit.
   */
  private final static String DETAIL_LICENSE_ATTRIBUTEDEF_NAME = "font.compliance.detail.license";

  // Compliance Summary Entity Attributes
  private final static String SUMMARY_FONTSENSEID_ATTRIBUTEDEF_NAME = "font.compliance.summary.fontSenseId";
  private final static String SUMMARY_NAME_ATTRIBUTEDEF_NAME = "font.compliance.summary.name";
  /**
   * Count of distinct user ids across all of the font's workgroups, so a user who belongs to two
   * of them is counted once.
   */
  private final static String SUMMARY_UNIQUEMACHINECOUNT_ATTRIBUTEDEF_NAME = "font.compliance.summary.unique-machine-count";
  /**
   * The seat count passed to the summary, or the decimal form of Integer.MIN_VALUE when the font
   * is unlicensed.
   */
  private final static String SUMMARY_SYSTEMLICENSECOUNT_ATTRIBUTEDEF_NAME = "font.compliance.summary.system-license-count";
  /**
   * License count minus unique user count, or Integer.MIN_VALUE for an unlicensed font.
   */
  private final static String SUMMARY_COMPLIANCE_ATTRIBUTEDEF_NAME = "font.compliance.summary.compliance";
  private final static String SUMMARY_VERSION_ATTRIBUTEDEF_NAME = "font.compliance.summary.version";
  private final static String SUMMARY_FOUNDRY_ATTRIBUTEDEF_NAME = "font.compliance.summary.foundry";
  private final static String SUMMARY_TYPE_ATTRIBUTEDEF_NAME = "font.compliance.summary.type";
  private final static String SUMMARY_LICENSE_ATTRIBUTEDEF_NAME = "font.compliance.summary.license";

  /**
   * Preferences key whose default value, when set, is used by getTrigger as the Quartz cron
   * expression.
   */
  public final static String fontComplianceDataBuilderSchedulePreferenceKey = "font.compliance.data.builder.schedule";

  /**
   * Sentinel seat count for a font and workgroup run whose first row has no license;
   * createDetailEntityAndSummaryEntity compares against it by value to tell an unlicensed font
   * from one with zero seats.
   */
  private final static Integer UNLICENSED_FLAG = Integer.MIN_VALUE;

  //-------------------------------------------------------------------------
  // Job Creation Utility Methods
  //-------------------------------------------------------------------------
  public static JobDetail getJobDetail()
    {
    // Each call builds a new JobDetail bound to this class; Quartz creates a fresh instance of the
    // class for each firing, and the class keeps no instance fields.
    return new JobDetail(JOB_NAME,
                         GROUP_NAME,
                         FontComplianceDataBuilderJob.class);
    }

  /**
   * Reads the schedule preference at call time, so a changed preference takes effect only when
   * addJob schedules the job again.
   */
  public static Trigger getTrigger()
    {
    PreferencesManager pm = new PreferencesManager();
    String cronExpression = pm.getDefaultPreference(fontComplianceDataBuilderSchedulePreferenceKey);
    Trigger trigger;
    if (null == cronExpression) // if the pref isn't set, use the default schedule
      trigger = TriggerUtils.makeDailyTrigger(TRIGGER_NAME, 3, 0); // default fires daily 03:00 AM
    else
      {
      // The cron trigger gets only a name and an expression here; scheduleJob pairs it with the
      // JobDetail.
      CronTrigger cronTrigger = new CronTrigger();
      cronTrigger.setName(TRIGGER_NAME);
      try
        {
        cronTrigger.setCronExpression(cronExpression);
        }
      catch (ParseException e)
        {
        // A parse failure is logged and not rethrown, and the trigger is still returned and handed
        // on to the scheduler.
        CoreServiceLog.error ("Bad cron expression: " + cronExpression, e);
        }
      trigger = cronTrigger;
      }
    return trigger;
    }

  //-------------------------------------------------------------------------
  // Job API
  //-------------------------------------------------------------------------
  public void execute (JobExecutionContext context) throws JobExecutionException
    {
    // this job only runs when directory services are licensed
    boolean isPro = false;
    try
      {
      // Any exception from the license lookup lands in the catch below and leaves isPro false, so
      // the job then does nothing.
      Collection<Attribute> licenseInfo = ProductImplLookup.getLicenseManagerIF().getLicenseInfoForServerInfo();
      if (null != licenseInfo && licenseInfo.size() > 0)
        {
        for (Attribute attr : licenseInfo)
          {
          // The first attribute with this name decides; Boolean.parseBoolean treats null or any
          // text other than a case-insensitive "true" as unlicensed.
          if (attr.getName().equals ("module.directoryServices.isLicensed"))
            {
            isPro = Boolean.parseBoolean (attr.getValue());
            break;
            }
          }
        }
      }
    catch (Exception e)
      {
      CoreServiceLog.error("Unable to determine retrieve Universal Type Server's license ", e);
      }
    // Without the directory-services license the run ends with no info log line and leaves earlier
    // compliance data untouched.
    if (isPro)
      {
      CoreServiceLog.info("Starting scheduled Font Compliance Data Builder Job");
      buildData();
      CoreServiceLog.info("Ended scheduled Font Compliance Data Builder Job");
      }
    }

  //-------------------------------------------------------------------------
  // Other API
  //-------------------------------------------------------------------------
  public static void addJob (Scheduler scheduler)
    {
    if (scheduler == null)
      throw new IllegalArgumentException("Scheduler param cannot be null.");
    JobDetail jobDetail = getJobDetail();
    Trigger trigger = getTrigger();
    try
      {
      // A scheduling failure is only logged; the caller gets no exception, and the debug line
      // below is still written.
      scheduler.scheduleJob (jobDetail, trigger);
      }
    catch (SchedulerException e)
      {
      CoreServiceLog.error("Could not schedule the font compliance data builder job", e);
      }
    CoreServiceLog.debug("Scheduled font compliance data builder job.");
    }
    
  //-------------------------------------------------------------------------
  // Internal Methods
  //-------------------------------------------------------------------------
  private static void buildData()
    {
    CoreServiceLog.debug("Starting font compliance data building.");
    // Fetched outside the semaphore and passed down; both transactions in buildDataEx go through
    // this persistor.
    PersistorIF persistor = PersistorFactory.getPersistor();
    try
      {
      // Guard the rebuild with the critical operation semaphore.
      CriticalOperationSemaphore.getInstance().enter();
      // The inner try/finally pairs leave() with a successful enter(), so the semaphore is
      // released even when the rebuild throws; if enter() itself throws, leave() is not called.
      try
        {
        buildDataEx(persistor);
        }
      finally
        {
        CriticalOperationSemaphore.getInstance().leave();
        }
      }
    catch(SQLException e)
      {
      // SQL and ESP errors are logged and swallowed here, so execute returns normally to Quartz.
      CoreServiceLog.error("SQL Error building font compliance data", e);
      }
    catch(EspException e)
      {
      CoreServiceLog.error("Error building font compliance data", e);
      }
    CoreServiceLog.debug("Ended font compliance data building.");
    }

  /**
   * Synchronized on the class object, so concurrent calls within one JVM run one after another.
   */
  private static synchronized void buildDataEx (PersistorIF persistor) throws SQLException, PersistenceException
    {
    // Administrator credentials are used for every query, delete, create and update in both
    // transactions.
    Credentials creds = Credentials.getAdministratorCreds();

    // Delete all old entities first.
    Entity complianceEntity = null;
    // The first transaction commits before the data queries start, so a failure in the second one
    // rolls back only the new detail and summary entities and the header update; the deletions and
    // the in-progress header stay committed.
    persistor.getTransactionIF().beginTransaction();
    // Set true only after both calls return; any exception leaves it false, and the finally block
    // rolls back.
    boolean commit = false;
    try
      {
      deleteAllFontComplianceEntities(creds, persistor);
      complianceEntity = buildComplianceEntity (creds, persistor);
      commit = true;
      }
    finally
      {
      if (commit)
        persistor.getTransactionIF().commitTransaction();
      else
        persistor.getTransactionIF().rollbackTransaction();
      }

    // Query the database directly for the workgroups with their users and for the font details.
    persistor.getTransactionIF().beginTransaction();
    commit = false;
    try
      {
      // The direct queries run on the JDBC connection of the persistor's current session, taken
      // after the second transaction has begun.
      Connection conn = persistor.getSessionIF().getCurrentSession().connection();
      try
        {
        // The membership map is built completely before the detail query runs, since
        // buildComplianceEntities looks up user sets by workgroup name for each run and each
        // summary.
        Map<String,Set<Integer>> workgroupUserMap = buildWorkgroupUserMap (conn);
        buildComplianceEntities (creds, conn, persistor, workgroupUserMap, complianceEntity);
        }
      finally
        {
        // Closed even when building fails, and before the commit or rollback below.
        conn.close();
        }
      commit = true;
      }
    finally
      {
      if (commit)
        persistor.getTransactionIF().commitTransaction();
      else
        persistor.getTransactionIF().rollbackTransaction();
      }
    }

  private static void deleteAllFontComplianceEntities (Credentials creds, PersistorIF persistor) throws PersistenceException
    {
    // Deletes header, summary and detail entities in that order, each by querying all entities of
    // the type and deleting them one GUID at a time inside the caller's transaction; an empty
    // result deletes nothing.
    Query query = new Query(COMPLIANCE_ENTITYDEF_NAME).allEntities();
    Entity[] ents = persistor.getQueryIF().queryForEntities (query.toQueryTerm(), null, null, creds);
    for (Entity ent : ents)
      persistor.getCrudIF().deleteEntity (COMPLIANCE_ENTITYDEF_NAME, ent.getGUID(), creds);
      
    query = new Query(SUMMARY_ENTITYDEF_NAME).allEntities();
    ents = persistor.getQueryIF().queryForEntities (query.toQueryTerm(), null, null, creds);
    for (Entity ent : ents)
      persistor.getCrudIF().deleteEntity (SUMMARY_ENTITYDEF_NAME, ent.getGUID(), creds);
      
    query = new Query(DETAIL_ENTITYDEF_NAME).allEntities();
    ents = persistor.getQueryIF().queryForEntities (query.toQueryTerm(), null, null, creds);
    for (Entity ent : ents)
      persistor.getCrudIF().deleteEntity (DETAIL_ENTITYDEF_NAME, ent.getGUID(), creds);
    }

  /**
   * Creates the header for this run with version 0, the in-progress flag true and the current
   * time, and returns the entity from createEntity, which later receives the final update.
   */
  private static Entity buildComplianceEntity (Credentials creds, PersistorIF persistor) throws PersistenceException
    {
    Entity complianceEntity = new Entity();
    complianceEntity.setEntityDef (COMPLIANCE_ENTITYDEF_NAME);
    complianceEntity.setVersion(0);
    complianceEntity.addAttribute (new Attribute (COMPLIANCE_GENERATIONINPROGRESS_ATTRIBUTEDEF_NAME,
                                                  Boolean.toString (true)));
    complianceEntity.addAttribute (new Attribute (COMPLIANCE_DATE_ATTRIBUTEDEF_NAME,
                                                  ISO8601.dateToString (new Date())));
    return persistor.getCrudIF().createEntity (complianceEntity, creds);
    }
    
  /**
   * Package-private; replaces the in-progress flag with false, adds the overall result, then saves
   * through updateEntity.
   */
  static void updateComplianceEntity (Credentials creds, PersistorIF persistor, Entity complianceEntity, boolean inCompliance) throws PersistenceException
    {
    // The old flag is cleared first so the entity carries only the false value; the in-compliance
    // attribute is added without clearing because buildComplianceEntity never sets it.
    complianceEntity.clearAttribute (COMPLIANCE_GENERATIONINPROGRESS_ATTRIBUTEDEF_NAME);
    complianceEntity.addAttribute (new Attribute (COMPLIANCE_GENERATIONINPROGRESS_ATTRIBUTEDEF_NAME,
                                                  Boolean.toString (false)));
    complianceEntity.addAttribute (new Attribute (COMPLIANCE_INCOMPLIANCE_ATTRIBUTEDEF_NAME,
                                                  Boolean.toString (inCompliance)));
    persistor.getCrudIF().updateEntity (complianceEntity, true, creds);
    }

  /**
   * Maps each workgroup name to the set of user ids linked to it; workgroups with no membership
   * rows do not appear as keys, and callers treat a missing key as zero users.
   */
  private static Map<String,Set<Integer>>buildWorkgroupUserMap (Connection conn) throws SQLException
    {
    // Returns one row per workgroup and user link, with eid2 read below as the user id.
    String WORKGROUP_USER_QUERY =
      "select workgroup.esp_group_name, eid2\n" +
      "from font__font_workgroup workgroup join font__font_workgroup__esp_group_user rel_workgroup_user on workgroup.id=rel_workgroup_user.eid1\n" +
      "order by workgroup.esp_group_name";

    Map<String,Set<Integer>> map = new HashMap<String,Set<Integer>>();
    Statement stmt = conn.createStatement();
    try
      {
      ResultSet rs = stmt.executeQuery(WORKGROUP_USER_QUERY);
      try
        {
        while (rs.next())
          {
          String workgroupName = rs.getString(1);
          // getInt returns 0 for an SQL NULL, so a null link would be stored as user 0.
          Integer userId = rs.getInt(2);
          // Rows with the same name share one set, and the HashSet drops repeated ids: rows
          // (Design,7), (Design,7), (Design,9) give Design -> {7, 9}, a count of 2. Two workgroups
          // with the same name merge into one entry.
          Set<Integer> set = map.get(workgroupName);
          if (null == set)
            {
            set = new HashSet<Integer>();
            map.put(workgroupName, set);
            }
          set.add (userId);
          }
        }
      finally
        {
        // The result set and statement are closed in nested finally blocks, innermost first,
        // whatever the loop throws.
        rs.close();
        }
      }
    finally
      {
      stmt.close();
      }
    return map;
    }

  /**
   * Reads the joined font query once and groups consecutive rows: rows with the same font sense id
   * and workgroup id form one detail entity, and rows with the same sense id form one summary. The
   * grouping depends on the ORDER BY keeping those rows adjacent.
   */
  private static void buildComplianceEntities (Credentials creds, Connection conn, PersistorIF persistor, Map<String,Set<Integer>> workgroupUserMap, Entity complianceEntity) throws SQLException, PersistenceException
    {
    // The inner joins keep only fonts linked to at least one workgroup other than the all-users
    // one; the left joins keep a row with null license or foundry columns when none is linked. A
    // font with two workgroups and three licenses yields six rows.
    String DETAIL_QUERY =
      "SELECT font.font_face_font_sense_id, font.font_face_postscript_name, font.font_face_font_version, font.font_face_addedby, font.font_face_dateadded, font.font_face_type,\n" +
      "workgroup.id, workgroup.esp_group_name,\n" +
      "assigned_foundry.font_foundry_name,\n" +
      "scanned_foundry.font_foundry_name,\n" +
      "license.id, license.font_license_name, license.font_license_numberofseats\n" +
      "FROM font__font_face font\n" +
      "JOIN font__font_face__font_face_workgroup rel_face_workgroup ON font.id=rel_face_workgroup.eid1\n" +
      "JOIN font__font_workgroup workgroup ON rel_face_workgroup.eid2=workgroup.id\n" +
      "LEFT OUTER JOIN font__font_face__font_face_license rel_face_license ON font.id=rel_face_license.eid1\n" +
      "LEFT OUTER JOIN font__font_license license ON rel_face_license.eid2=license.id\n" +
      "LEFT OUTER JOIN font__font_foundry assigned_foundry ON font.rel_font_face_assigned_foundry=assigned_foundry.id\n" +
      "LEFT OUTER JOIN font__font_foundry scanned_foundry ON font.rel_font_face_scanned_foundry=scanned_foundry.id\n" +
      "WHERE workgroup.esp_group_name <> 'esp.default.all-users'\n" +
      "ORDER BY font.font_face_postscript_name, font.font_face_font_sense_id, workgroup.id, license.id\n";

    // Its 2 characters and the 3 of the overflow marker are reserved in the 1024-character budget
    // below.
    final String LICENSE_DELIMITER = "\r\n";
    final String LICENSE_OVERFLOW = "...";

    // Overall result, ANDed with each font's summary result; it stays true when the query returns
    // no rows.
    boolean inCompliance = true;
    // Whether the current detail's license text already holds the overflow marker; once set, later
    // license names for that detail are not appended, but their seats still count.
    boolean licenseOverflow = false;
    Entity currentDetailEntity = null;
    // Seat total for the current font and workgroup run, or UNLICENSED_FLAG when its first row had
    // no license. It is reset for each new workgroup, so the value passed to a summary is the one
    // for the font's last workgroup.
    int currentLicenseCount = 0;
    // Names of every workgroup seen for the current font; cleared only when the font changes, so
    // the summary counts users across all of them.
    Set<String> currentWorkgroups = new HashSet<String>();
    
    final Statement stmt = conn.createStatement();
    try
      {
      final ResultSet rs = stmt.executeQuery(DETAIL_QUERY);
      try
        {
        String currentFontSenseId = "";
        int    currentWorkgroupId = 0;
        // Last license id added to the current detail; the ORDER BY puts license ids in ascending
        // order within a run.
        Integer currentLicenseId = null;
        while (rs.next())
          {
          // Advanced by each read in SELECT order, so reordering the SELECT list needs the reads
          // below reordered to match.
          int index = 1;

          String fontSenseId = rs.getString(index++);
          String fontName = rs.getString(index++);
          String fontVersion = rs.getString(index++);
          String fontAddedBy = rs.getString(index++);
          java.sql.Date fontDateAdded = rs.getDate(index++);
          String fontType = rs.getString(index++);

          int workgroupId = rs.getInt(index++);
          String workgroupName = rs.getString(index++);

          String assignedFoundryName = rs.getString(index++);
          String scannedFoundryName = rs.getString(index++);

          String licenseIdStr = rs.getString(index++); // read as a string so a missing license stays null
          Integer licenseId = (null == licenseIdStr) ? null : new Integer(licenseIdStr);
          String licenseName = rs.getString(index++);
          String licenseSeatsStr = rs.getString(index++); // read as a string so missing seats stay null
          Integer licenseSeats = (null == licenseSeatsStr) ? null : new Integer(licenseSeatsStr);

          // Same font and workgroup as the previous row
          if (currentFontSenseId.equals(fontSenseId) && currentWorkgroupId == workgroupId)
            {
            // A further license for the same font and workgroup
            if ((currentLicenseId != null &&
                 licenseId != null &&
                 !currentLicenseId.equals(licenseId)))
              {
              // Limit the combined license names to 1024 characters, leaving room for the delimiter and overflow marker.
              Attribute currentLicenseNameAttr = currentDetailEntity.getAttribute (DETAIL_LICENSE_ATTRIBUTEDEF_NAME);
              // With no license text on the detail yet, this name starts it, or only the marker is
              // stored if the name alone exceeds 1019 characters (1024 minus 2 for CRLF and 3 for
              // the marker); the seat count is replaced, not added to.
              if (null == currentLicenseNameAttr)
                {
                if (licenseName.length() > 1024 - (LICENSE_DELIMITER.length() + LICENSE_OVERFLOW.length()))
                  {
                  currentDetailEntity.addAttribute (new Attribute (DETAIL_LICENSE_ATTRIBUTEDEF_NAME, LICENSE_OVERFLOW));
                  licenseOverflow = true;
                  }
                else
                  {
                  currentDetailEntity.addAttribute (new Attribute (DETAIL_LICENSE_ATTRIBUTEDEF_NAME, licenseName));
                  licenseOverflow = false;
                  }
                currentLicenseCount = licenseSeats;
                }
              else
                {
                // Appending keeps room for a later CRLF and marker: with 600 characters so far and
                // a 420-character name, 600+2+420+2+3 = 1027 > 1024, so the value becomes the old
                // text plus CRLF and '...' (605 characters); a 410-character name gives 1017 and
                // is appended.
                String currentLicenseName = currentLicenseNameAttr.getValue();
                if (!licenseOverflow)
                  {
                  int proposedStringLength =
                    currentLicenseName.length() +
                    LICENSE_DELIMITER.length() +
                    licenseName.length() +
                    LICENSE_DELIMITER.length() + // room for a later overflow marker
                    LICENSE_OVERFLOW.length();
                  if (proposedStringLength > 1024)
                    {
                    currentLicenseNameAttr.setValue (new StringBuilder()
                                                       .append(currentLicenseName)
                                                       .append(LICENSE_DELIMITER)
                                                       .append(LICENSE_OVERFLOW)
                                                       .toString());
                    licenseOverflow = true;
                    }
                  else
                    currentLicenseNameAttr.setValue (currentLicenseName + LICENSE_DELIMITER + licenseName);
                  }
                // Seats are added even after overflow, so the count covers every distinct license
                // id that follows in the run.
                currentLicenseCount += licenseSeats.intValue();
                }
              // A following row with the same license id is not appended again, because the check
              // above compares against this id.
              currentLicenseId = licenseId;
              }
            }
          else
            {
            // On a new workgroup save the previous detail; on a new font also save its summary.
            if (currentDetailEntity != null)
              {
              // Only the font's last detail goes through createDetailEntityAndSummaryEntity;
              // details for its earlier workgroups are saved on their own.
              if (currentFontSenseId.equals(fontSenseId))
                createDetailEntity (creds, persistor, currentDetailEntity);
              else
                {
                // One non-compliant font makes the overall result false, and &= never turns it
                // back to true.
                inCompliance &= createDetailEntityAndSummaryEntity (creds, persistor, workgroupUserMap, currentDetailEntity, currentWorkgroups, currentLicenseCount);
                currentWorkgroups.clear();
                }
              // Cleared here and rebuilt just below from the current row's values.
              currentDetailEntity = null;
              currentLicenseCount = 0;
              }

            // This row starts the new run; its license, if any, seeds the detail and the count,
            // and later rows of the run only add license ids that differ.
            currentFontSenseId = fontSenseId;
            currentWorkgroupId = workgroupId;
            currentLicenseId = licenseId;
            
            // reinitialize the current detail entity
            currentDetailEntity = new Entity();
            currentDetailEntity.setEntityDef(DETAIL_ENTITYDEF_NAME);
            currentDetailEntity.setVersion(0);
            currentDetailEntity.addAttribute (new Attribute (DETAIL_FONTSENSEID_ATTRIBUTEDEF_NAME, fontSenseId));
            currentDetailEntity.addAttribute (new Attribute (DETAIL_NAME_ATTRIBUTEDEF_NAME, fontName));
            currentDetailEntity.addAttribute (new Attribute (DETAIL_VERSION_ATTRIBUTEDEF_NAME, fontVersion));
            currentDetailEntity.addAttribute (new Attribute (DETAIL_ADDEDBY_ATTRIBUTEDEF_NAME, fontAddedBy));
            currentDetailEntity.addAttribute (new Attribute (DETAIL_DATEADDED_ATTRIBUTEDEF_NAME, ISO8601.dateToString(fontDateAdded)));
            currentDetailEntity.addAttribute (new Attribute (DETAIL_TYPE_ATTRIBUTEDEF_NAME, fontType));

            // The workgroup also goes into the font's set, which feeds the summary's unique user
            // count.
            currentDetailEntity.addAttribute (new Attribute (DETAIL_WORKGROUP_ATTRIBUTEDEF_NAME, workgroupName));
            currentWorkgroups.add (workgroupName);
            
            // lookup this workgroup and take the number of users in the workgroup
            int usersInWorkgroup = 0;
            // A missing key means no membership rows, which gives a count of 0.
            Set<Integer> users = workgroupUserMap.get(workgroupName);
            if (null != users)
              usersInWorkgroup = users.size();
            currentDetailEntity.addAttribute (new Attribute (DETAIL_WORKGROUP_USERS_ATTRIBUTEDEF_NAME, Integer.toString (usersInWorkgroup)));

            // Prefer the assigned foundry over the scanned one.
            if (assignedFoundryName != null)
              currentDetailEntity.addAttribute (new Attribute (DETAIL_FOUNDRY_ATTRIBUTEDEF_NAME, assignedFoundryName));
            else
              currentDetailEntity.addAttribute (new Attribute (DETAIL_FOUNDRY_ATTRIBUTEDEF_NAME, scannedFoundryName));

            // Further licenses for this font and workgroup are appended from the following rows.
            if (licenseId != null)
              {
              currentDetailEntity.addAttribute (new Attribute (DETAIL_LICENSE_ATTRIBUTEDEF_NAME, licenseName));
              currentLicenseCount = licenseSeats;
              }
            else
              currentLicenseCount = UNLICENSED_FLAG;
            // Each new detail starts without overflow, so the previous detail's flag cannot block
            // appends here.
            licenseOverflow = false;
            }
          }
        }
      finally
        {
        rs.close();
        }
      }
    finally
      {
      stmt.close();
      }

    // The last run is not followed by a changing row inside the loop, so it is saved here with its
    // summary; with no rows nothing is saved and the header still gets true.
    if (currentDetailEntity != null)
      inCompliance &= createDetailEntityAndSummaryEntity(creds, persistor, workgroupUserMap, currentDetailEntity, currentWorkgroups, currentLicenseCount); // always create the last detail entity
    // Runs inside the caller's second transaction, so the header's in-progress flag turns false
    // only if that transaction commits.
    updateComplianceEntity (creds, persistor, complianceEntity, inCompliance);
    }

  /**
   * Package-private; creates the entity exactly as built, without checking its attributes.
   */
  static void createDetailEntity (Credentials creds, PersistorIF persistor, Entity detailEntity) throws PersistenceException
    {
    persistor.getCrudIF().createEntity (detailEntity, creds);
    }

  /**
   * @return false if not in compliance, true if in compliance
   */
  static boolean createDetailEntityAndSummaryEntity (Credentials creds, PersistorIF persistor, Map<String,Set<Integer>> workgroupUserMap, Entity detailEntity, Set<String> workgroups, int licenseCount) throws PersistenceException
    {
    // The detail is saved first, then the summary is built from its font attributes; since the
    // caller passes the font's last detail, the summary's license text is that of the last
    // workgroup.
    createDetailEntity (creds, persistor, detailEntity);

    Entity summaryEntity = new Entity();
    summaryEntity.setEntityDef(SUMMARY_ENTITYDEF_NAME);
    summaryEntity.setVersion(0);
    // Sense id, name, foundry and type are read without a presence check, while version and
    // license are checked before copying.
    summaryEntity.addAttribute (new Attribute (SUMMARY_FONTSENSEID_ATTRIBUTEDEF_NAME,
                                               detailEntity.getAttribute(DETAIL_FONTSENSEID_ATTRIBUTEDEF_NAME).getValue()));
    summaryEntity.addAttribute (new Attribute (SUMMARY_NAME_ATTRIBUTEDEF_NAME,
                                               detailEntity.getAttribute(DETAIL_NAME_ATTRIBUTEDEF_NAME).getValue()));

    if ( detailEntity.getAttribute(DETAIL_VERSION_ATTRIBUTEDEF_NAME) != null)
    summaryEntity.addAttribute (new Attribute (SUMMARY_VERSION_ATTRIBUTEDEF_NAME,
                                               detailEntity.getAttribute(DETAIL_VERSION_ATTRIBUTEDEF_NAME).getValue()));

    summaryEntity.addAttribute (new Attribute (SUMMARY_FOUNDRY_ATTRIBUTEDEF_NAME,
                                               detailEntity.getAttribute(DETAIL_FOUNDRY_ATTRIBUTEDEF_NAME).getValue()));
    summaryEntity.addAttribute (new Attribute (SUMMARY_TYPE_ATTRIBUTEDEF_NAME,
                                               detailEntity.getAttribute(DETAIL_TYPE_ATTRIBUTEDEF_NAME).getValue()));
 
    if (detailEntity.getAttribute(DETAIL_LICENSE_ATTRIBUTEDEF_NAME) != null)
    summaryEntity.addAttribute (new Attribute (SUMMARY_LICENSE_ATTRIBUTEDEF_NAME,
                                               detailEntity.getAttribute(DETAIL_LICENSE_ATTRIBUTEDEF_NAME).getValue()));

    // Take the set of all non-duplicate member user UIDs for the specified workgroups.
    Set<Integer> uniqueUsers = new HashSet<Integer>();
    // Union of the user sets of every workgroup the font belongs to: workgroups A {1,2,3} and B
    // {3,4} give 4 unique users.
    for(String workgroup : workgroups)
      {
      Set<Integer> usersInWorkgroup = workgroupUserMap.get (workgroup);
      if (usersInWorkgroup != null)
        uniqueUsers.addAll(usersInWorkgroup);
      }

    // Compliance is the license count minus the unique user count; negative means too few licenses.
    int compliance = 0;
    // 10 seats and 4 unique users give compliance 6, and 3 seats with 4 users give -1; an
    // unlicensed font keeps Integer.MIN_VALUE instead of subtracting.
    if (UNLICENSED_FLAG.intValue () == licenseCount)
      compliance = UNLICENSED_FLAG;
    else
      compliance = licenseCount - uniqueUsers.size();

    summaryEntity.addAttribute (new Attribute (SUMMARY_UNIQUEMACHINECOUNT_ATTRIBUTEDEF_NAME,
                                               Integer.toString (uniqueUsers.size())));
    summaryEntity.addAttribute (new Attribute (SUMMARY_SYSTEMLICENSECOUNT_ATTRIBUTEDEF_NAME,
                                               Integer.toString (licenseCount)));
    summaryEntity.addAttribute (new Attribute (SUMMARY_COMPLIANCE_ATTRIBUTEDEF_NAME,
                                               Integer.toString (compliance)));
    persistor.getCrudIF().createEntity (summaryEntity, creds);

    // An unlicensed font is in compliance only when none of its workgroups has members; a licensed
    // one is when seats cover every unique user, so equal counts (compliance 0) pass.
    if (UNLICENSED_FLAG.intValue () == licenseCount)
      return (0 == uniqueUsers.size());
    return (compliance >= 0); // true when in compliance
    }
  }
