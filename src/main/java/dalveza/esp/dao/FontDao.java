/*
 * Manages font face rows over JDBC: links fonts to workgroups, lists all fonts, raises font
 * versions, resolves guids to primary keys, and deletes orphaned fonts. removeOrphanFonts calls
 * most of the private helpers in a fixed order. It reads the orphan ids and their guid/version
 * pairs, then clears the join tables that reference those ids, copying usage records into usage
 * history first. It then asks the vault to delete the stored font files, deletes the font face
 * rows, and finally deletes the font file rows the vault reported as deleted. Positional
 * statements go through the JdbcTemplate, while statements taking id or guid collections go
 * through the NamedParameterJdbcTemplate, which expands a collection into an IN list.
 */
package dalveza.esp.dao;

import dalveza.esp.core.repository.Vault;
import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.core.repository.exception.UnknownFileException;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dao.mappers.FontFileRowMapper;
import dalveza.esp.dao.mappers.FontRowMapper;
import dalveza.esp.dao.mappers.FontUsageRowMapper;
import dalveza.esp.domain.FontFile;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.exception.RequiredParameterNotFoundException;
import dalveza.esp.util.UUID;
import dalveza.font.domain.Font;
import dalveza.font.domain.FontFaceUsage;
import dalveza.font.domain.FontFaceUsageHistory;
import dalveza.font.manager.FontUsageHistoryEventType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * All SQL lives in the constants below; the two templates and the vault are set once in a
 * constructor and then shared by every method.
 */
public class FontDao {

    /**
     * Key under which each file's asset fuid is placed in the single-entry maps handed to the
     * vault for deletion.
     */
    public static final String FUID = "fuid";
    private JdbcTemplate template;
    private NamedParameterJdbcTemplate namedParameterTemplate;
    /**
     * Removes stored font file content during orphan cleanup; it is left unset if construction
     * fails in either constructor.
     */
    private Vault vault;
    private static final Log LOG = LogFactory.getLog(FontDao.class);

    /*
     * Data access statements
     */

    public static final java.lang.String ADD_FONTS_TO_WORKGROUP_SQL =
            "INSERT INTO font__font_face__font_face_workgroup(id, lockversion, eid1, eid2, addedby, dateadded) " +
                    "VALUES (nextval('font__font_face__font_face_workgroup_id_seq'), 0, (SELECT id FROM font__font_face WHERE guid = ?), (SELECT id FROM font__font_workgroup where guid = ?), ?, ?)";

    /**
     * Deletes every font link of one workgroup, found by the workgroup guid; the font face rows
     * themselves stay.
     */
    public static final java.lang.String REMOVE_FONTS_WORKGROUP_REL_ROWS =
            "DELETE FROM font__font_face__font_face_workgroup " +
                    "WHERE eid2 = (SELECT id FROM font__font_workgroup where guid = ?)";

    /**
     * Reads every font face row with its related guids; the columns are mapped to Font by
     * FontRowMapper.
     */
    public static final java.lang.String GET_ALL_FONTS =
            "SELECT guid, version, font_face_postscript_name, font_face_display_name, " +
                    "font_face_full_name,  font_face_windows_full_name, " +
                    "font_face_font_version, font_face_type, " +
                    "font_face_kerning_chk, font_face_font_sense_id, " +
                    "font_face_legacy_fontsense, font_face_platform, " +
                    "rel_font_face_scanned_foundry_guid, rel_font_face_assigned_foundry_guid, " +
                    "rel_font_face_scanned_classification_guid, rel_font_face_assigned_classification_guid, " +
                    "rel_font_face_scanned_family_guid, rel_font_face_scanned_family_group_guid, " +
                    "rel_font_face_assigned_family_group_guid, rel_font_face_file_guid, rel_font_face_file2_guid  " +
                    "FROM font__font_face";

    /**
     * Groups the workgroup link rows by font id and keeps fonts that have exactly one link; a font
     * with no link rows never appears here. For example, a font linked to workgroups A and B has
     * keyCount 2 and is skipped.
     */
    public static final java.lang.String GET_ORPHANED_FONTS =
            "SELECT eid1 FROM (SELECT X.eid1,count(X.eid2) as keyCount FROM font__font_face__font_face_workgroup X GROUP BY X.eid1) workgroupCount " +
                    " WHERE keyCount=1 ";

    /**
     * The REMOVE_ statements through REMOVE_FONT_FACES take a :fontIds collection of font face
     * primary keys and clear one table each.
     */
    public static final String REMOVE_FONTS_FROM_SCANNED_STYLES =
            "DELETE FROM font__font_face__font_face_scanned_style WHERE eid1 IN (:fontIds)";

    public static final String REMOVE_FONT_FROM_ASSIGNED_STYLES =
            "DELETE FROM font__font_face__font_face_assigned_style WHERE eid1 IN (:fontIds)";

    public static final String REMOVE_FONTS_FROM_LICENSES =
            "DELETE FROM font__font_face__font_face_license WHERE eid1 IN (:fontIds)";

    public static final String REMOVE_FONTS_FROM_KEYWORDS =
            "DELETE FROM font__font_face__font_face_keyword WHERE eid1 IN (:fontIds)";

    public static final String REMOVE_FONTS_FROM_SETS =
            "DELETE FROM font__font_face__font_face_set WHERE eid1 IN (:fontIds)";

    public static final String REMOVE_FONTS_FROM_WORKGROUPS =
            "DELETE FROM font__font_face__font_face_workgroup WHERE eid1 IN (:fontIds)";

    public static final String REMOVE_FONTS_FROM_FONT_FACE_USAGE_RECORDS =
            "DELETE FROM font__font_face__font_face_usage_record WHERE eid1 IN (:fontIds)";

    /**
     * The favorites table holds the font id in eid2, not eid1 as the other join tables do.
     */
    private static final String REMOVE_FONT_FROM_FAVORITES =
            "DELETE FROM font__font_user__font_user_favorite_font WHERE eid2 IN (:fontIds)";

    public static final String REMOVE_FONT_FACES =
            "DELETE FROM font__font_face WHERE id IN (:fontIds)";

    /**
     * Joins each font face to its usage records through the xref table, giving one row per usage;
     * a font with no usage produces no rows.
     */
    public static final String GET_USAGE_FOR_FONTS =
            "SELECT f.guid, f.font_face_postscript_name, f.font_face_font_version, f.font_face_type, " +
                    "f.font_face_font_sense_id, u.id, u.guid, u.font_usage_record_machine_ip, " +
                    "u.font_usage_record_machine_id, u.font_usage_record_user_shortname " +
                    "FROM font__font_face f JOIN font__font_face__font_face_usage_record xref " +
                    "ON f.id = xref.eid1 JOIN font__font_usage_record u ON u.id = xref.eid2 WHERE eid1 IN (:fontIds)";

    /**
     * Returns the highest usage history id, or SQL NULL when the table is empty.
     */
    public static final String GET_MAX_USAGE_HIST =
            "SELECT MAX(id) FROM font__font_usage_history";

    /**
     * Leaves the id column out of the insert. The Postgres variant below draws the id from a
     * sequence without a placeholder, so both statements bind the same twelve parameters at the
     * same indexes.
     */
    public static final String ADD_USAGE_HISTORY_RECORDS_MYSQL_OR_SQLSERVER =
            "INSERT INTO font__font_usage_history(lockversion, guid, version, font_usage_history_time, " +
                    "font_usage_history_event_type, font_usage_history_font_name, " +
                    "font_usage_history_font_guid, font_usage_history_font_version, " +
                    "font_usage_history_fontsense_id, font_usage_history_user_name, " +
                    "font_usage_history_machine_id, font_usage_history_machine_ip) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public static final String ADD_USAGE_HISTORY_RECORDS_POSTGRES =
            "INSERT INTO font__font_usage_history(id, lockversion, guid, version, font_usage_history_time, " +
                    "font_usage_history_event_type, font_usage_history_font_name, " +
                    "font_usage_history_font_guid, font_usage_history_font_version, " +
                    "font_usage_history_fontsense_id, font_usage_history_user_name, " +
                    "font_usage_history_machine_id, font_usage_history_machine_ip) " +
                    "VALUES (nextval('font__font_usage_history_id_seq'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Finds the file rows referenced by rel_font_face_file of the given faces; the next statement
     * does the same for rel_font_face_file2. Both read font__font_face, so they must run before
     * those face rows are deleted.
     */
    public static final String FIND_FILES_FOR_FONTS =
            "SELECT id, esp_asset_filename, esp_asset_fuid " +
                    "FROM font__font_file " +
                    "WHERE id IN  " +
                    "(SELECT rel_font_face_file FROM font__font_face WHERE id IN (:ids))";

    public static final String FIND_POSTSCRIPT_FILES_FOR_FONTS =
            "SELECT id, esp_asset_filename, esp_asset_fuid " +
                    "FROM font__font_file " +
                    "WHERE id IN  " +
                    "(SELECT rel_font_face_file2 FROM font__font_face WHERE id IN (:ids))";

    public static final String DELETE_FONT_FILES =
            "DELETE FROM font__font_file WHERE id IN (:ids)";

    /**
     * Used to capture guid and version for faces about to be deleted.
     */
    public static final String FIND_GUIDS_FOR_PRIMARY_KEYS =
            "SELECT guid, version FROM font__font_face WHERE id in (:ids) ";

    /**
     * Compares the upper-cased stored guid against the given values.
     */
    private static final String FIND_PRIMARY_KEYS_FOR_GUIDS =
            "SELECT id FROM font__font_face WHERE UPPER(guid) in (:guids)";

    public static final String FIND_FONT_FACE_VERSION =
            "SELECT guid, version FROM font__font_face WHERE guid in (:guids)";

    /**
     * Run once per guid in a batch by increaseAndGetFontVersion.
     */
    public static final String UPDATE_FONT_VERSION =
            "UPDATE font__font_face SET version = ? WHERE guid = ?";

    /**
     * Takes both templates from ConnectionUtils; a vault failure is only logged, so the DAO is
     * still built.
     */
    public FontDao() {
        template = ConnectionUtils.getUtsTemplate();
        namedParameterTemplate = ConnectionUtils.getUtsNamedParameterTemplate();
        try {
            vault = new Vault();
        }
        catch (InternalRepositoryException e) {
            LOG.error("Unable to acquire a vault.  " + e);
        }
    }

    /**
     * Same as the default constructor but with caller-supplied templates, which makes the DAO
     * usable with any data source.
     */
    public FontDao(JdbcTemplate jdbcTemplate, NamedParameterJdbcTemplate namedParameterTemplate) {
        template = jdbcTemplate;
        this.namedParameterTemplate = namedParameterTemplate;
        try {
            vault = new Vault();
        }
        catch (InternalRepositoryException e) {
            LOG.error("Unable to acquire a vault.  " + e);
        }
    }

    /**
     * Inserts one link row per font guid in a single batch; the subselects turn the font and
     * workgroup guids into their ids.
     */
    public void addFontsToWorkgroup(final List<String> fontGuids, final String workgroupGuid){

        // Taken once, so every row of the batch gets the same dateadded.
        final Timestamp addedTime = new Timestamp(System.currentTimeMillis());
        template.batchUpdate(ADD_FONTS_TO_WORKGROUP_SQL,
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement, int i) throws SQLException{
                        // Batch index i runs from 0 to getBatchSize() - 1, so it maps straight
                        // onto the list position.
                        String fontGuid = fontGuids.get(i);
                        preparedStatement.setString(1, fontGuid);
                        preparedStatement.setString(2, workgroupGuid);
                        // The addedby column is always set to this fixed value.
                        preparedStatement.setString(3, "administrator");
                        preparedStatement.setTimestamp(4, addedTime);
                    }

                    @Override
                    public int getBatchSize() {
                        // An empty list gives a batch of zero statements.
                        return fontGuids.size();
                    }
                });
    }

    /**
     * Loads every font face row at once with no filter.
     */
    public Collection<Font> getAllFonts() {
        List<Font> fonts = template.query(GET_ALL_FONTS, new FontRowMapper());
        return fonts;
    }

    public void removeFontsRelatedToWorkgroup(String workgroupGuid){
        template.update(REMOVE_FONTS_WORKGROUP_REL_ROWS, workgroupGuid);
    }

    /**
     * Returns a guid to version map for the fonts that were removed. The version map is read first
     * because the face rows are deleted later. Join rows are cleared before the faces, and vault
     * files are resolved while the faces still point at them. File rows are deleted last, after no
     * face references them.
     */
    public Map<String, Long> removeOrphanFonts() throws EspException {

        // Ids of fonts with exactly one workgroup link; an empty result makes each later step a
        // no-op.
        Collection<Long> orphanFontIds = getOrphanedFonts();
        Map<String, Long> orphanFontGuidByVersion = guidVersionMapFromPrimaryKeys(orphanFontIds);
        handleOrphanFontConstraints(orphanFontIds);
        LOG.info("****** removeOrphanFonts has completed handleOrphanFontConstraints.");
        // Must run before removeFontsFromFontFace, since the file lookup reads the face rows' file
        // columns.
        List<Long> fontFilePksToRemove = handleVaultFontFiles(orphanFontIds);
        removeFontsFromFontFace(orphanFontIds);
        // Only the file rows whose vault deletion succeeded are removed.
        handleFontFiles(fontFilePksToRemove);
        return orphanFontGuidByVersion;
    }


    /**
     * Each delete removes rows that reference the orphan face ids so the face rows can be deleted
     * afterwards.
     */
    private void handleOrphanFontConstraints(Collection<Long> orphanFontIds) throws EspException {
        removeFontsFromScannedStyles(orphanFontIds);
        LOG.debug("removed fonts from scanned styles.");
        removeFontsFromAssignedStyles(orphanFontIds);
        LOG.debug("removed fonts from assigned styles.");
        removeFontsFromFavoriteFonts(orphanFontIds);
        removeFontsFromKeywords(orphanFontIds);
        LOG.debug("removed fonts from keywords.");
        removeFontsFromLicense(orphanFontIds);
        LOG.debug("removed fonts from License.");
        removeFontsFromSets(orphanFontIds);
        LOG.debug("removed fonts from sets.");
        removeFontsFromWorkgroups(orphanFontIds);
        LOG.debug("removed fonts from workgroups.");
        // Must precede the usage xref delete below, because the usage query joins through those
        // xref rows.
        promoteFontUsageToFontHistory(orphanFontIds);
        LOG.debug("promoted font histories");
        removeFontsFromFontFaceUsageRecords(orphanFontIds);
        LOG.debug("removed font usage xref records.");
    }

    /**
     * Spring maps the single eid1 column of each row to a Long.
     */
    private Collection<Long> getOrphanedFonts() {
        return template.queryForList(GET_ORPHANED_FONTS, Long.class );
    }

    /**
     * Builds a guid to version map for the given face ids, e.g. ids [7, 9] with rows (g7, 2) and
     * (g9, 5) give {g7=2, g9=5}.
     */
    private Map<String, Long> guidVersionMapFromPrimaryKeys(Collection<Long> primaryKeys) {

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("ids", primaryKeys);

        // Skips the query for an empty collection, where the IN list would be empty; the empty map
        // returned then is immutable.
        if (primaryKeys.size() > 0) {
            List<Font> fonts = namedParameterTemplate.query(
                                                  FIND_GUIDS_FOR_PRIMARY_KEYS,
                                                  parameters,
                                                  new RowMapper<Font>() {
                                                               @Override
                                                               public Font mapRow(ResultSet rs, int rowNum) throws SQLException {
                                                                   Font font = new Font();
                                                                   font.setGuid(rs.getString("guid"));
                                                                   font.setVersion(rs.getLong("version"));
                                                                   return font;
                                                               }
                                                           });
            // Keyed by guid, so a repeated guid keeps the version of the last row read.
            Map<String, Long> fontGuidsByVersion = new HashMap<String, Long>();
            for (Font font : fonts) {
                fontGuidsByVersion.put(font.getGuid(), font.getVersion());
            }
            return fontGuidsByVersion;
        } else {
            return Collections.emptyMap();
        }

    }


    /**
     * Resolves guids to face primary keys; the result holds one key per matching row in database
     * order, not tied to the input order.
     */
    public List<Long> findFontPrimaryKeysForGuids(Collection<String> fontGuids) {
        MapSqlParameterSource parameterSource = new MapSqlParameterSource();
        parameterSource.addValue("guids", fontGuids);

        StringBuilder listInSqlForm = new StringBuilder();
        for (String fontGuid : fontGuids) {
            listInSqlForm.append("'");
            listInSqlForm.append(fontGuid);
            listInSqlForm.append("'");
            listInSqlForm.append(", ");
        }

        // An empty input returns an immutable empty list without touching the database.
        if (fontGuids.size() > 0) {
            List<Long> primaryKeys = new ArrayList<Long>();
            try {
                primaryKeys = namedParameterTemplate.query(FIND_PRIMARY_KEYS_FOR_GUIDS,
                        parameterSource, new RowMapper<Long>() {
                    @Override
                    public Long mapRow(ResultSet resultSet, int i) throws SQLException {

                        Long pKey = resultSet.getLong("id");
                        return pKey;
                    }
                });
            } catch (DataAccessException dae){
                // The failure is only logged; primaryKeys stays the empty list created above, so
                // the caller gets no keys instead of an exception.
                CoreServiceLog.error("Unable to find all primary keys:  " + dae);
            }
            // A count mismatch, from unknown or repeated guids, is logged but the keys found are
            // still returned.
            if (fontGuids.size() != primaryKeys.size()) {
                CoreServiceLog.error("Unable to lookup data for all fontGuids.  Font guids sent in:  " +
                                        fontGuids.size() + " Data found for fontGuids:  " + primaryKeys.size());
            }
            return primaryKeys;
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Reads the current version of each guid, adds one, writes it back and returns guid to new
     * version. For example, ["a", "b"] with a at version 3 and no row for b returns {a=4}, and b
     * is neither updated nor returned.
     */
    public HashMap<String, Integer> increaseAndGetFontVersion(final String[] fontGuids) {
        HashMap<String, Integer> fontGuidsAndVersions = new HashMap<String, Integer>();
        List<String> guids = new ArrayList<String>();
        for (String st : fontGuids) {
            guids.add(st);
        }

        // The array is copied into a list so the named template can expand it into the IN list.
        SqlParameterSource paramSource = new MapSqlParameterSource("guids", guids);
        SqlRowSet rows = namedParameterTemplate.queryForRowSet(FIND_FONT_FACE_VERSION, paramSource);
        while (rows.next()) {
            // Column 1 is guid and column 2 is version, as selected by FIND_FONT_FACE_VERSION.
            fontGuidsAndVersions.put(rows.getString(1), rows.getInt(2) + 1);
        }

        final HashMap<String, Integer> finalFontWithVersion = fontGuidsAndVersions;
        // A fixed snapshot of the keys, so batch index i picks the same guid for both parameters
        // of statement i.
        final String[] foundGuids = fontGuidsAndVersions.keySet().toArray(new String[0]);

        // Only guids found by the select are updated; the batch size equals the map size.
        template.batchUpdate(UPDATE_FONT_VERSION,
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement, int i) throws SQLException{
                        // Binds the incremented version, so the stored value becomes old version +
                        // 1.
                        preparedStatement.setLong(1, finalFontWithVersion.get(foundGuids[i]));
                        preparedStatement.setString(2, foundGuids[i]);
                    }

                    @Override
                    public int getBatchSize() {
                        return finalFontWithVersion.size();
                    }
                });



        return finalFontWithVersion;
    }

    /**
     * The private remove helpers each pass their statement to namedParameterUpdateQuery, which
     * skips the call for an empty id collection.
     */
    private void removeFontsFromFavoriteFonts(Collection<Long> orphanFontIds) {
        namedParameterUpdateQuery(orphanFontIds, REMOVE_FONT_FROM_FAVORITES, "fontIds");
    }

    private void removeFontsFromScannedStyles(Collection<Long> fontIds) {
        namedParameterUpdateQuery(fontIds, REMOVE_FONTS_FROM_SCANNED_STYLES, "fontIds");
    }

    private void removeFontsFromAssignedStyles(Collection<Long> fontIds) {
        namedParameterUpdateQuery(fontIds, REMOVE_FONT_FROM_ASSIGNED_STYLES, "fontIds");
    }

    private void removeFontsFromKeywords(Collection<Long> fontIds) {
        namedParameterUpdateQuery(fontIds, REMOVE_FONTS_FROM_KEYWORDS, "fontIds");
    }

    private void removeFontsFromLicense(Collection<Long> fontIds) {
        namedParameterUpdateQuery(fontIds, REMOVE_FONTS_FROM_LICENSES, "fontIds");
    }

    private void removeFontsFromSets(Collection<Long> fontIds) {
        namedParameterUpdateQuery(fontIds, REMOVE_FONTS_FROM_SETS, "fontIds");
    }

    private void removeFontsFromWorkgroups(Collection<Long> fontIds) {
        namedParameterUpdateQuery(fontIds, REMOVE_FONTS_FROM_WORKGROUPS, "fontIds");
    }

    /**
     * Copies each usage of the given fonts into a new history row marked as a server deletion. It
     * returns the distinct usage ids, which removeOrphanFonts does not use.
     */
    private Collection<Long> promoteFontUsageToFontHistory(Collection<Long> fontIds)
                                                           throws EspException {
        List<FontFaceUsageHistory> fontUsageHistoriesToAdd = new ArrayList<FontFaceUsageHistory>();
        // Each returned element is one usage row joined with its font face data.
        List<FontFaceUsage> fontFaceUsages = getUsagesForFonts(fontIds);
        Set<Long> fontFaceUsageIdsToDelete = new HashSet<Long>();

        for (FontFaceUsage fontFaceUsage : fontFaceUsages) {
            FontFaceUsageHistory fontHistory = createFontHistory(fontFaceUsage);
            fontUsageHistoriesToAdd.add(fontHistory);
            // A set, so a usage id seen twice is kept once.
            fontFaceUsageIdsToDelete.add(fontFaceUsage.getFontUsageId());
        }
        addFontUsageHistoriesInBatch(fontUsageHistoriesToAdd);
        return fontFaceUsageIdsToDelete;
    }

    /**
     * Inserts all history rows in one batch, picking the insert statement from the current JDBC
     * driver name.
     */
    private void addFontUsageHistoriesInBatch(final List<FontFaceUsageHistory> fontUsageHistoriesToAdd)
                                                  throws EspException{

        // Shared by every row, so all histories of one run record the same time.
        final Timestamp addedTime = new Timestamp(System.currentTimeMillis());

        String dBTemplateToUse = null;
        String currentDriver = ConnectionUtils.getCurrentDriver();
        // MySQL and SQL Server take the statement without an id column; PostgreSQL takes the one
        // that calls the sequence.
        if (currentDriver.contains("MySQL") || currentDriver.contains("SQLServer")) {
            dBTemplateToUse = ADD_USAGE_HISTORY_RECORDS_MYSQL_OR_SQLSERVER;
        } else if (currentDriver.contains("PostgreSQL")) {
            dBTemplateToUse = ADD_USAGE_HISTORY_RECORDS_POSTGRES;
        }

        // With an empty list the batch size is zero and no rows are written.
        template.batchUpdate(dBTemplateToUse,
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement preparedStatement, int i) throws SQLException{
                        FontFaceUsageHistory usageHistory = fontUsageHistoriesToAdd.get(i);
                        // Parameters 1 and 3 are lockversion and version, both starting at 0 for a
                        // new row.
                        preparedStatement.setLong(1, 0);
                        // Each history row gets a fresh guid, generated per statement.
                        preparedStatement.setString(2, new UUID().toString());
                        preparedStatement.setLong(3, 0);

                        // Parameters 4 to 12 follow the column order of both insert statements.
                        preparedStatement.setTimestamp(4, addedTime);
                        preparedStatement.setString(5, usageHistory.getFontUsageEventType());
                        preparedStatement.setString(6, usageHistory.getFontFacePostScriptName());
                        preparedStatement.setString(7, usageHistory.getFontFaceGuid());
                        preparedStatement.setString(8, usageHistory.getFontFaceFontVersion());
                        preparedStatement.setString(9, usageHistory.getFontFaceFontSenseId());
                        preparedStatement.setString(10, usageHistory.getFontUsageUserName());
                        preparedStatement.setString(11, usageHistory.getFontUsageMachineId());
                        preparedStatement.setString(12, usageHistory.getFontUsageMachineIp());
                    }

                    @Override
                    public int getBatchSize() {
                        return fontUsageHistoriesToAdd.size();
                    }
                });

    }

    /**
     * Returns the highest usage history id, or 0 when the query yields no value.
     */
    private long getMaxUsageHistoryId() {
        long maxUsageHistId = 0;
        try {
            // MAX over an empty table yields null, and unboxing it into the long throws, which the
            // catch below turns into the 0 default.
            maxUsageHistId = template.queryForObject(GET_MAX_USAGE_HIST, Long.class);
        } catch (Exception e) {
            //if no rows, can get null pointer
            LOG.debug("maxUsageHistory id was null; there were no rows.  " + e);
        }
        return maxUsageHistId;
    }

    /**
     * Returns an immutable empty list for no ids; otherwise one FontFaceUsage per usage row found.
     */
    private List<FontFaceUsage> getUsagesForFonts(Collection<Long> fontIds) {
        if (fontIds.size() != 0){
            SqlParameterSource paramMap = new MapSqlParameterSource("fontIds", fontIds);

            return namedParameterTemplate.query(GET_USAGE_FOR_FONTS,
                                                paramMap,
                                                new FontUsageRowMapper());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Deletes the stored files of the given faces from the vault and returns the primary keys of
     * the file rows whose deletion the vault reported as successful.
     */
    private List<Long> handleVaultFontFiles(Collection<Long> fontIds) {
        List<FontFile> fontFiles = Collections.emptyList();
        // Without ids, fontFiles stays empty and the vault is called with an empty array.
        if (fontIds.size() != 0) {
            SqlParameterSource fontIdParams = new MapSqlParameterSource("ids", fontIds);

            fontFiles = namedParameterTemplate.query(FIND_FILES_FOR_FONTS,
                                                                    fontIdParams,
                                                                    new FontFileRowMapper());
            // The rows from the second file column are appended, so a face with both file columns
            // set adds two files.
            fontFiles.addAll(namedParameterTemplate.query(FIND_POSTSCRIPT_FILES_FOR_FONTS,
                    fontIdParams,
                    new FontFileRowMapper()));
        }

        // One single-entry map per file row, with the fuid under the FUID key, is the argument
        // form vault.deleteFiles takes.
        Map<String, String>[] assetFuids = new HashMap[fontFiles.size()];
        Map<String, FontFile> fontFileMap = new HashMap<String, FontFile>();
        int i = 0;
        for (FontFile fileDbRow : fontFiles) {
            assetFuids[i] = new HashMap<String, String>();
            // The index is advanced only after the map is filled, keeping array slots and file
            // rows in step.
            assetFuids[i++].put(FUID, fileDbRow.getAssetFuid());
            // Keyed by fuid, so a fuid appearing twice keeps only the later row.
            fontFileMap.put(fileDbRow.getAssetFuid(), fileDbRow);
        }
        // Stays empty if deleteFiles throws one of the caught exceptions, and then no file rows
        // are returned for deletion.
        Map results = Collections.emptyMap();
        try {
            // The result maps each fuid to a Boolean telling whether that file was deleted.
            results = vault.deleteFiles(assetFuids);
            LOG.debug("removed font files from vault. count = " + assetFuids.length);
        } catch (InvalidUuidException e) {
            LOG.warn("Unable to delete orphan font file due to invalid asset uuid:  "
                    + e);
        } catch (RequiredParameterNotFoundException e) {
            LOG.warn("Unable to delete orphan font file due to invalid parameter; " +
                    "parameter not passed in.  " + e);
        } catch (UnknownFileException e) {
            LOG.warn("Unable to delete orphan font file because of file not found exception.  " + e);
        }
        // For example, results {f1=true, f2=false} give the id of f1's row only.
        List<Long> pks = new ArrayList<Long>();
        for (Object assetFuid : results.entrySet()) {
            String fuid = (String) ((Map.Entry) assetFuid).getKey();
            // only files the vault actually deleted have their rows removed
            if ((Boolean) results.get(fuid) == false) {
                fontFileMap.remove(fuid);
            } else {
                // A true result adds the id of the row stored under that fuid.
                pks.add(fontFileMap.get(fuid).getId());
            }
        }
        return pks;
    }

    /**
     * Deletes the file rows by primary key; nothing runs for an empty list.
     */
    private void handleFontFiles(List<Long> fontFilePksToRemove) {
        namedParameterUpdateQuery(fontFilePksToRemove, DELETE_FONT_FILES, "ids");
        LOG.debug("removed font files database. count = " + fontFilePksToRemove.size());
    }



    /**
     * Builds a history record from one usage, tagged FONT_DELETED_FROM_SERVER; the timestamp, guid
     * and versions are added later when the batch insert binds them.
     */
    private FontFaceUsageHistory createFontHistory(FontFaceUsage fontUsage) {
        FontFaceUsageHistory fontFaceUsageHistory = new FontFaceUsageHistory();

        fontFaceUsageHistory.setFontUsageEventType(FontUsageHistoryEventType.FONT_DELETED_FROM_SERVER.toString());
        fontFaceUsageHistory.setFontFaceGuid(fontUsage.getFontFaceGuid());
        fontFaceUsageHistory.setFontFaceFontVersion(fontUsage.getFontFaceFontVersion());
        fontFaceUsageHistory.setFontFaceFontSenseId(fontUsage.getFontFaceFontSenseId());
        fontFaceUsageHistory.setFontFacePostScriptName(fontUsage.getFontFacePostScriptName());
        fontFaceUsageHistory.setFontUsageMachineId(fontUsage.getFontUsageMachineId());
        fontFaceUsageHistory.setFontUsageMachineIp(fontUsage.getFontUsageMachineIp());
        fontFaceUsageHistory.setFontUsageUserName(fontUsage.getFontUsageUserName());

        return fontFaceUsageHistory;
    }

    private void removeFontsFromFontFaceUsageRecords(Collection<Long> fontIds) {
        namedParameterUpdateQuery(fontIds, REMOVE_FONTS_FROM_FONT_FACE_USAGE_RECORDS, "fontIds");
    }

    private void removeFontsFromFontFace(Collection<Long> fontIds) {
        namedParameterUpdateQuery(fontIds, REMOVE_FONT_FACES, "fontIds");
    }

    /**
     * Runs a delete with the collection bound under the given parameter name, which is ids for the
     * file delete and fontIds for the others.
     */
    private void namedParameterUpdateQuery(Collection<Long> fontIds,
                                           String query,
                                           String namedParameter) {
        // Skipping the empty case avoids issuing an IN list with no values.
        if (fontIds.size() != 0) {
            SqlParameterSource paramMap = new MapSqlParameterSource(namedParameter, fontIds);
            namedParameterTemplate.update(query, paramMap);
        }
    }
}
