/*
 * Adds, looks up and deletes font user rows through one plain JDBC template. addUser fills a row
 * from an entity's notes and short name plus fixed defaults, and returns a newly generated guid.
 * That guid is the key the lookup and delete methods take.
 */
package dalveza.esp.dao;

import dalveza.esp.dto.Entity;
import dalveza.esp.util.UUID;

import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class UserDao {
    private JdbcTemplate jdbcTemplate;
    private static final Log LOG = LogFactory.getLog(UserDao.class);
    /**
     * The sequence fills id; the eleven placeholders start with guid and then lockversion, so
     * values must follow this column order rather than the one used for font sets.
     */
    public static final String ADDUSER = "INSERT INTO font__font_user " +
                                  "(id, guid, lockversion, version, " +
                                  "font_user_modificationdate, " +
                                  "font_user_creationdate, " +
                                  "font_user_createdby, " +
                                  "font_user_notes, " +
                                  "font_user_fromldap, esp_user_shortname, " +
                                  "rel_font_user_clientsettings, " +
                                  "rel_font_user_clientsettings_guid) " +
                                  "VALUES (nextval('font__font_user_id_seq'), " +
                                  "?, ?, " +
                                  "?, ?, " +
                                  "?, ?, " +
                                  "?, ?, " +
                                  "?, ?, " +
                                  "?)";
    public static final String DELETE_USER = "DELETE FROM font__font_user WHERE guid = ?";
    public static final String FIND_ID = "SELECT id FROM font__font_user WHERE guid = ?";


    public UserDao() {
        jdbcTemplate = ConnectionUtils.getUtsTemplate();
    }

    public UserDao(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setJdbcTemplate(JdbcTemplate template) {
        this.jdbcTemplate = template;
    }

    public String addUser(Entity user) {
        String guid = new UUID().toString();
        Timestamp modDate = new Timestamp(System.currentTimeMillis());
        // A new user's creation and modification dates are the same instant.
        Timestamp createDate = modDate;
        String createdBy = "administrator";
        String notes = user.getAttributeValueString("font.user.notes");
        String name = user.getAttributeValueString("esp.user.shortname");
        // Users added here are marked as not coming from LDAP, and their client settings columns
        // are stored as nulls.
        String fromLdap = "F";
        Long clientSettingsId = null;
        String clientSettingsGuid = null;

        // The order matches ADDUSER: guid, lockversion 0, version 0, the two dates, creator,
        // notes, LDAP flag, short name, then the two client settings columns.
        Object[] params = {guid, 0,
                           0, modDate,
                           createDate, createdBy,
                           notes, fromLdap,
                           name, clientSettingsId,
                           clientSettingsGuid};
        jdbcTemplate.update(ADDUSER, params);
        return guid;
    }

    /**
     * Returns null rather than throwing when no user has the guid; more than one matching row
     * raises an exception from queryForObject that is not caught here.
     */
    public Long getPrimaryKeyForGuid(String guid) {
        Long id = null;
        try {
            id = jdbcTemplate.queryForObject(FIND_ID, Long.class, new Object[]{guid});
        } catch (EmptyResultDataAccessException erda) {
            LOG.debug("No id found for user with guid:  " + guid);
        }
        return id;
    }

    public void deleteUserByGuid(String guid) {
        // Deleting a guid that matches no row changes nothing and raises no error.
        jdbcTemplate.update(DELETE_USER, new Object[] {guid});
    }
}
