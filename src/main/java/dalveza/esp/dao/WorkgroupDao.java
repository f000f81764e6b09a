package dalveza.esp.dao;

import dalveza.esp.exception.EspException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class WorkgroupDao {

    private JdbcTemplate jdbcTemplate;
    private static final Log LOG = LogFactory.getLog(WorkgroupDao.class);
    private static final String WORKGROUP_ID = "(SELECT id FROM font__font_workgroup WHERE guid = ?)";
    public static final String DELETE_GROUP_USERS = "DELETE FROM font__font_workgroup__esp_group_user WHERE eid1 = " + WORKGROUP_ID;
    public static final String DELETE_CONTEXT_RELATIONSHIPS = "DELETE FROM %s WHERE eid2 = " + WORKGROUP_ID;
    public static final String DELETE_WORKGROUP = "DELETE FROM font__font_workgroup WHERE guid = ?";

    public WorkgroupDao() {
        jdbcTemplate = ConnectionUtils.getUtsTemplate();
    }

    /**
     * @param guid the workgroup guid
     * @return the current version of the workgroup
     */
    public int getWorkgroupVersion(String guid) {
        return jdbcTemplate.queryForObject(ChangeListDao.FIND_ALL_FONTS_WORKGROUP_VERSION, Integer.class,
                                           new Object[]{guid});
    }

    /**
     * Deletes the workgroup, after its relationships to its users and to the
     * user-in-group and user-in-group-role contexts.
     * @param guid the workgroup guid
     * @return the number of users removed from the workgroup
     * @throws EspException if the database driver is not known
     */
    public int deleteWorkgroupByGuid(String guid) throws EspException {
        jdbcTemplate.update(String.format(DELETE_CONTEXT_RELATIONSHIPS,
                ConnectionUtils.getUserInGroupContextToWorkgroupTableName()), new Object[]{guid});
        jdbcTemplate.update(String.format(DELETE_CONTEXT_RELATIONSHIPS,
                ConnectionUtils.getUserinGroupRoleContextToWorkgroupTableName()), new Object[]{guid});
        int usersRemoved = jdbcTemplate.update(DELETE_GROUP_USERS, new Object[]{guid});
        jdbcTemplate.update(DELETE_WORKGROUP, new Object[]{guid});
        LOG.debug("deleted workgroup " + guid + " and removed " + usersRemoved + " users from it.");
        return usersRemoved;
    }
}
