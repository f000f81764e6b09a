/*
 * Stores and removes font set rows through Spring JDBC, using a positional template for
 * single-value queries and a named-parameter template for deletes over lists of ids. addFontSet
 * reads attributes and relations from an entity, picks an insert statement by the current driver
 * name and returns a newly generated guid. Both delete paths first collect set ids, then delete
 * rows in the face/set link table whose eid2 matches, then delete the sets themselves. The
 * constructors set both templates, and the setter can replace only the positional one.
 */
package dalveza.esp.dao;

import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.UUID;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class FontSetDao {
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterTemplate;
    private static final Log LOG = LogFactory.getLog(FontSetDao.class);
    /**
     * The id column comes from the sequence, which leaves eleven placeholders; addFontSet's params
     * array must list its values in exactly this column order.
     */
    public static final String ADD_SET = "INSERT INTO font__font_set" +
                                   "(id, lockversion, guid, " +
                                   "version, font_set_type, " +
                                   "font_set_creationdate, font_set_name, " +
                                   "font_set_createdby, " +
                                   "font_set_ispermactive, rel_font_set_workgroup, " +
                                   "rel_font_set_workgroup_guid, rel_font_set_font_user_guid)" +
                                   "VALUES (nextval('font__font_set_id_seq'), ?, ?, ?, ?, ?, ?, ?, ?," +
                                   " ?, ?,?)";
    // MySQL and SQL Server fill in the id themselves
    public static final String ADD_SET_MYSQL_OR_SQLSERVER = ADD_SET.replace("(id, ", "(")
                                   .replace("nextval('font__font_set_id_seq'), ", "");
    public static final String FIND_GUID = "SELECT guid FROM font__font_set WHERE guid = ?";
    public static final String DELETE_FONT_SETS = "DELETE FROM font__font_set WHERE rel_font_set_workgroup_guid = ?";
    public static final String DELETE_FONT_RELATIONSHIPS = "DELETE FROM font__font_face__font_face_set WHERE eid2 = ?";
    public static final String FIND_SET_IDS_FOR_WORKGROUP = "SELECT id FROM font__font_set WHERE rel_font_set_workgroup_guid = ?";
    /**
     * Picks the user's sets whose type is 0; deletePrivateSetsForUser removes only these.
     */
    public static final String FIND_PRIVATE_SETS_FOR_USER_GUID = "SELECT id FROM font__font_set WHERE rel_font_set_font_user_guid = ? AND font_set_type = 0";
    /**
     * NamedParameterJdbcTemplate expands :ids into one placeholder per list element, so three ids
     * become "in (?, ?, ?)".
     */
    public static final String DELETE_FONT_SETS_RELATIONSHIPS = "DELETE FROM font__font_face__font_face_set WHERE eid2 in " +
                                                                "(:ids)";
    public static final String DELETE_FONT_SETS_BY_ID = "DELETE FROM font__font_set WHERE id in (:ids)";

    /**
     * set the jdbc template
     */
    public void setJdbcTemplate(JdbcTemplate template) {
        this.jdbcTemplate = template;
    }

    /**
     * use the default UTS templates from ConnectionUtils for the jdbc
     * template and the named parameter template
     */
    public FontSetDao() {
        jdbcTemplate = ConnectionUtils.getUtsTemplate();
        namedParameterTemplate = ConnectionUtils.getUtsNamedParameterTemplate();
    }

    /**
     * Only jdbcTemplate has a setter, so the named template passed here stays for the life of the
     * object.
     */
    public FontSetDao(JdbcTemplate template, NamedParameterJdbcTemplate namedParameterTemplate) {
        this.jdbcTemplate = template;
        this.namedParameterTemplate = namedParameterTemplate;
    }

    public String addFontSet(Entity fontSet) throws EspException {
        String guid = new UUID().toString();
        Timestamp createDate = new Timestamp(System.currentTimeMillis());
        // Integer.parseInt throws NumberFormatException when the type attribute is not a whole
        // number, and nothing is inserted.
        int fontSetType = Integer.parseInt(fontSet.getAttributeValueString("font.set.type"));
        String createdBy = "administrator";
        String name = fontSet.getAttributeValueString("font.set.name");
        String isPermActive = fontSet.getAttributeValueString("font.set.isPermActive");

        Relation workgroup = fontSet.getSoleRelationByDefName("font.set.workgroup");
        // The workgroup's primary key and its guid fill two separate columns,
        // rel_font_set_workgroup and rel_font_set_workgroup_guid.
        Long workgroupId = workgroup.getPrimaryKey();
        String workgroupGuid = workgroup.getTargetEntityGuid();
        Relation user = fontSet.getSoleRelationByDefName("font.set.font-user");
        String userGuid = user.getTargetEntityGuid();

        // lockversion and version both start at 0, and createdBy is always "administrator"
        // whatever the entity holds.
        Object[] params = {0, guid,
                           0, fontSetType,
                           createDate, name, createdBy,
                           isPermActive, workgroupId, workgroupGuid, userGuid};
        String currentDriver = ConnectionUtils.getCurrentDriver();
        // A driver name containing "MySQL" or "SQLServer" gets the statement without the id
        // column, because those databases fill in the id. Any other name uses the nextval sequence
        // call.
        jdbcTemplate.update(currentDriver.contains("MySQL") || currentDriver.contains("SQLServer") ? ADD_SET_MYSQL_OR_SQLSERVER : ADD_SET, params);
        return guid;
    }

    public boolean fontSetExists(String guid) {
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, which the
            // catch turns into false. Any other data access error propagates to the caller.
            guid = jdbcTemplate.queryForObject(FIND_GUID, String.class,
                                                          new Object[]{guid});
            return true;
        } catch (EmptyResultDataAccessException erda) {
            // The assignment above never happened on this path, so guid still holds the caller's
            // argument.
            LOG.debug("Queried for font set, but does not exist:  " + guid);
            return false;
        }
    }

    /**
     * The ids are read before the sets are deleted because they are needed afterwards to find the
     * link rows. Link rows go first, then the sets.
     */
    public void deleteFontSetsForWorkgroup(String workgroupGuid) {
        // get the set ids that are about to be deleted
        final List<Long> setIds = findSetIdsForWorkgroup(workgroupGuid);
        // remove the relationships between the sets being deleted and any
        // fonts...
        removeRelatedFonts(setIds);
        // remove the sets for the workgroup that is being deleted...
        jdbcTemplate.update(DELETE_FONT_SETS, new Object[] {workgroupGuid});
    }

    private void removeRelatedFonts(final List<Long> setIds) {
        // remove the associations between the fonts and the about-to-be deleted
        // sets
        jdbcTemplate.batchUpdate(DELETE_FONT_RELATIONSHIPS, new BatchPreparedStatementSetter() {
            // i runs from 0 to getBatchSize() - 1, so with ids [5, 9] the batch runs two deletes,
            // for eid2 = 5 and eid2 = 9.
            public void setValues(PreparedStatement preparedStatement, int i) throws SQLException {
                preparedStatement.setLong(1, setIds.get(i));
            }

            public int getBatchSize() {
                // An empty id list gives a batch of zero statements.
                return setIds.size();
            }
        });
    }

    private List<Long> findSetIdsForWorkgroup(String workgroupGuid) {
        // we need the font set ids so we can get the font faces from the
        // relationships table...
        return jdbcTemplate.queryForList(FIND_SET_IDS_FOR_WORKGROUP,
                                                     Long.class,
                                                     new Object[]{workgroupGuid});
    }

    /**
     * Returns how many font set rows were deleted, not how many link rows.
     */
    public int deletePrivateSetsForUser(String userGuid) {
        List<Long> fontSetIdsToDelete = jdbcTemplate.queryForList(FIND_PRIVATE_SETS_FOR_USER_GUID, Long.class,
                                                                  new Object[]{userGuid});
        if (fontSetIdsToDelete.size() > 0) {
            // The same parameter source feeds both deletes, so the links and the sets are removed
            // for the same id list.
            SqlParameterSource paramMap = new MapSqlParameterSource("ids", fontSetIdsToDelete);
            namedParameterTemplate.update(DELETE_FONT_SETS_RELATIONSHIPS, paramMap);
            return namedParameterTemplate.update(DELETE_FONT_SETS_BY_ID, paramMap);
        } else {
            // With no matching sets, neither delete runs, so an empty IN list is never sent.
            return 0;
        }
    }
}
