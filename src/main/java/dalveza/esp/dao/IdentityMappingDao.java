/*
 * Stores and removes identity mappings and their ordered entries, which point back to a mapping
 * through mapid. Inserts take their values from IdentityMapping and IdentityMappingEntry objects
 * and rely on database sequences for ids. The existence checks treat an empty-result exception as
 * "not present". Removing a workgroup's mappings runs in a fixed order: entry ids are found by
 * joining entries to mappings on the target group guid, those entries are deleted by id, and only
 * then are the mappings deleted.
 */
package dalveza.esp.dao;

import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public class IdentityMappingDao {
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterTemplate;
    private static final Log LOG = LogFactory.getLog(IdentityMappingDao.class);
    /**
     * The sequence fills id; the four placeholders take uuid, target group guid, identity service
     * uuid and the dirty flag, in that order.
     */
    public static final String ADD_IDENTITY_MAPPING = "INSERT INTO identmapping " +
                                                      "(id, uuid, targetgroupguid, " +
                                                      "identityserviceuuid, dirty) " +
                                                      "VALUES (nextval('identmapping_id_seq'), ?, ?, ?," +
                                                      " ?)";
    /**
     * Six placeholders, matched by position to the params array in addIdentityMappingEntry.
     */
    public static final String ADD_IDENT_MAPPING_ENTRY = "INSERT INTO identmappingentry " +
                                                         "(id, sourcedn, sourcetype, " +
                                                         "mappingorder,roleoverrideguid," +
                                                         "mapid,sourceuid) " +
                                                         "VALUES (nextval('identmappingentry_id_seq'), ?, ?, " +
                                                         "?, ?, ?, ?)";
    public static final String FIND_GUID = "SELECT uuid FROM identmapping WHERE uuid = ?";
    /**
     * Looks up entries by sourceuid, the value addIdentityMappingEntry returns as the entry's key.
     */
    public static final String FIND_GUID_MAPPING_ENTRY = "SELECT sourceuid FROM identmappingentry WHERE sourceuid = ?";
    public static final String DELETE_IDENTITY_MAPPINGS = "DELETE FROM identmapping WHERE targetgroupguid = ?";
    public static final String DELETE_IDENTITY_MAPPING_ENTRIES = "DELETE FROM identmappingentry WHERE id IN " +
                                                                 "(:identityMappingEntryIds)";
    // find the identity mapping entries for the workgroup that is about to be deleted
    private static final String FIND_IDENTITY_MAPPING_ENTRIES_FOR_WORKGROUP = "SELECT e.id FROM identmappingentry e " +
                                                                              "JOIN identmapping m ON e.mapid = m.id " +
                                                                              "AND m.targetgroupguid = :workgroupGuid";

    public IdentityMappingDao() {
        jdbcTemplate = ConnectionUtils.getUtsTemplate();
        namedParameterTemplate = ConnectionUtils.getUtsNamedParameterTemplate();
    }

    public IdentityMappingDao(JdbcTemplate template, NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        this.jdbcTemplate = template;
        this.namedParameterTemplate = namedParameterJdbcTemplate;
    }

    protected void addIdentMapping(IdentityMapping im) {
        String uuid = im.getUuid();
        String targetgroupguid = im.getTargetGroupGuid();
        String identityserviceuuid = im.getIdentityServiceUuid();
        // New mappings are always stored with the dirty flag set to 'T'.
        char dirty = 'T';

        Object[] params = {uuid, targetgroupguid, identityserviceuuid, dirty};
        jdbcTemplate.update(ADD_IDENTITY_MAPPING, params);
    }

    protected String addIdentityMappingEntry(IdentityMappingEntry identMappingEntry) {
        String sourcedn = identMappingEntry.getSourceDN();
        Integer sourcetype = identMappingEntry.getSourceType();
        Integer mappingorder = identMappingEntry.getMappingOrder();
        String roleoverrideguid = identMappingEntry.getRoleOverrideGuid();
        // The entry's mapping must already carry its primary key, since mapid refers to the
        // mapping row. The Long key is narrowed to int, so key values above Integer.MAX_VALUE
        // would not be kept intact.
        int mapid = identMappingEntry.getMapping().getPrimaryKey().intValue();
        String sourceuid = identMappingEntry.getSourceUUID();

        Object[] params = {sourcedn, sourcetype, mappingorder,
                           roleoverrideguid, mapid, sourceuid};
        jdbcTemplate.update(ADD_IDENT_MAPPING_ENTRY, params);
        // Returns the caller-supplied source uuid, not a generated value, so it can be passed
        // straight to identityMappingEntryExists.
        return sourceuid;
    }

    public boolean identityMappingExists(String guid) {
        try {
            // When no row matches, the caught exception leaves guid holding the argument for the
            // log; two or more matching rows raise an exception that is not caught here.
            guid = jdbcTemplate.queryForObject(FIND_GUID, String.class,
                                                          new Object[]{guid});
            return true;
        } catch (EmptyResultDataAccessException erda) {
            LOG.debug("Queried for identity mapping, but does not exist:  " + guid);
            return false;
        }
    }

    public boolean identityMappingEntryExists(String uuid) {
        try {
            // Entries are matched on sourceuid, which nothing in this class keeps unique. If
            // several entries share it, queryForObject throws an exception this block does not
            // catch.
            uuid = jdbcTemplate.queryForObject(FIND_GUID_MAPPING_ENTRY, String.class,
                                                          new Object[]{uuid});
            return true;
        } catch (EmptyResultDataAccessException erda) {
            LOG.debug("Queried for identity mapping entry, but does not exist:  " + uuid);
            return false;
        }
    }

    public void removeIdentityMappingsForTargetWorkgroup(String workgroupGuid) {
        // Entries go first because their lookup joins on the mapping rows; deleting the mappings
        // first would leave the entries unreachable by that query.
        removeIdentityMappingEntries(workgroupGuid);
        removeIdentityMappings(workgroupGuid);
    }

    private void removeIdentityMappings(String workgroupGuid) {
        jdbcTemplate.update(DELETE_IDENTITY_MAPPINGS, new Object[]{workgroupGuid});
    }

    private void removeIdentityMappingEntries(String workgroupGuid) {
        // find the mapping entries to delete
        // execute a delete for those
        SqlParameterSource paramMap = new MapSqlParameterSource("workgroupGuid", workgroupGuid);
        List<Long> identityMappingEntriesToRemove = namedParameterTemplate.queryForList(FIND_IDENTITY_MAPPING_ENTRIES_FOR_WORKGROUP, paramMap, Long.class);
        // Skipping an empty result avoids expanding an empty IN list in the delete.
        if (identityMappingEntriesToRemove.size() != 0) {
            paramMap = new MapSqlParameterSource("identityMappingEntryIds", identityMappingEntriesToRemove);
            namedParameterTemplate.update(DELETE_IDENTITY_MAPPING_ENTRIES, paramMap);
        }
    }
}
