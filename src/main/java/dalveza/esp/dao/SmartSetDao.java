/*
 * Inserts, checks and deletes smart set rows using one plain JDBC template. addSmartSet reads the
 * name, query text, and workgroup and user relations from an entity, stores the query as bytes,
 * and returns a generated guid. Deletion removes all smart sets of a workgroup in one statement.
 */
package dalveza.esp.dao;

import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class SmartSetDao {

    private JdbcTemplate jdbcTemplate;
    private static final Log LOG = LogFactory.getLog(SmartSetDao.class);
    /**
     * Despite its name, this deletes from the smart set table, matching rows on the workgroup
     * guid.
     */
    public static final String DELETE_FONT_SETS = "DELETE FROM font__font_smartset WHERE rel_font_smartset_workgroup_guid = ?";
    public SmartSetDao() {
        jdbcTemplate = ConnectionUtils.getUtsTemplate();
    }

    public SmartSetDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setJdbcTemplate(JdbcTemplate template) {
        this.jdbcTemplate = template;
    }

    public String addSmartSet(Entity smartSet) {
        String guid = new UUID().toString();
        // The sequence fills id, leaving nine placeholders that the params array below matches in
        // order.
        String addSmartSet = "INSERT INTO font__font_smartset" +
                             "(id, lockversion, guid, version, font_smartset_name," +
                             " font_smartset_query," +
                             "rel_font_smartset_workgroup, rel_font_smartset_workgroup_guid," +
                             "rel_font_smartset_font_user, rel_font_smartset_font_user_guid) " +
                             "VALUES (nextval('font__font_smartset_id_seq')," +
                             " ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String name = smartSet.getAttributeValueString("font.smartSet.name");
        String queryString = smartSet.getAttributeValueString("font.smartSet.query");
        // getBytes with no charset argument encodes with the platform default charset, so the
        // stored bytes depend on the JVM's setting. A null query attribute would throw
        // NullPointerException here.
        byte[] query = queryString.getBytes();

        Relation workgroup = smartSet.getSoleRelationByDefName("font.smartSet.workgroup");
        Long workgroupId = workgroup.getPrimaryKey();
        String workgroupGuid = workgroup.getTargetEntityGuid();
        Relation user = smartSet.getSoleRelationByDefName("font.smartSet.font-user");
        // Unlike the font set insert, this stores both the user's key and the user's guid.
        Long userId = user.getPrimaryKey();
        String userGuid = user.getTargetEntityGuid();

        // lockversion and version both start at 0; the other values follow the column list one for
        // one.
        Object[] params = {0, guid,
                           0, name,
                           query, workgroupId,
                           workgroupGuid, userId, userGuid};
        jdbcTemplate.update(addSmartSet, params);
        return guid;
    }

    public boolean smartSetExists(String guid) {
        String findGuid = "SELECT guid FROM font__font_smartset WHERE guid = ?";
        try {
            // A missing guid is reported as false through the caught exception; more than one
            // matching row raises an exception that is not caught here.
            guid = jdbcTemplate.queryForObject(findGuid,
                                                          String.class,
                                                          new Object[]{guid});
            return true;
        } catch (EmptyResultDataAccessException erda) {
            LOG.debug("Queried for smart set, but does not exist:  " + guid);
            return false;
        }
    }

    public void deleteSmartSetsForWorkgroup(String workgroupGuid) {
        jdbcTemplate.update(DELETE_FONT_SETS, new Object[] {workgroupGuid});
    }
}
