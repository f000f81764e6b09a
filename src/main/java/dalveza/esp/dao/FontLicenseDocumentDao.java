/*
 * Reads every pairing of a font license document with a font license and repairs cases where one
 * document is tied to more than one license. getAllLicenseDocumentsRelatedToLicenses maps each
 * join row into a FontLicenseDocument and then passes the collection to the purge step. The purge
 * step keeps the first row seen for each document guid. For each later row with the same guid, it
 * logs the anomaly and deletes that cross-reference row from the database, so a read call can also
 * remove rows from the link table.
 */
package dalveza.esp.dao;

import dalveza.esp.domain.FontLicenseDocument;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class FontLicenseDocumentDao {
    
    /**
     * Set once in either constructor and used both for the read query and for the cross-reference
     * deletes.
     */
    private JdbcTemplate template;
    /**
     * Both joined tables have a column named id, so rows are read by column position: positions 1
     * to 6 come from the document and 7 to 9 from the license. The query has no ORDER BY, so the
     * database decides the order rows arrive in, and therefore which license a duplicated document
     * keeps.
     */
    private static final String FIND_DOCS = "SELECT d.id, d.guid as docGuid, d.version," +
                                          " d.font_licensedocument_name, d.esp_asset_unmanagedurl, " +
                                              " d.esp_asset_fuid, l.id, l.guid as licenseGuid, l.font_license_name " +
                                          "FROM font__font_licensedocument__font_licensedocument_license x " +
                                            " JOIN font__font_licensedocument d ON d.id = x.eid1" +
                                            " JOIN font__font_license l ON x.eid2=l.id";

    /**
     * Removes only the single link row for one document and license pair; the document and license
     * rows themselves stay.
     */
    private static final String DELETE_DOC_XREF = "DELETE FROM font__font_licensedocument__font_licensedocument_license " +
                                                  " WHERE eid1 = ? and eid2 = ?";

    private static final Log LOG = LogFactory.getLog(FontLicenseDocumentDao.class);

    public FontLicenseDocumentDao(JdbcTemplate jdbcTemplate) {
        this.template = jdbcTemplate;
    }

    public FontLicenseDocumentDao() {
        template = ConnectionUtils.getUtsTemplate();
    }

    public Collection<FontLicenseDocument> getAllLicenseDocumentsRelatedToLicenses() {
        Collection<FontLicenseDocument> documents = template.query(FIND_DOCS, new RowMapper<FontLicenseDocument>() {
            public FontLicenseDocument mapRow(ResultSet rs, int rowNum) throws SQLException {
                FontLicenseDocument document = new FontLicenseDocument();
                // Position 1 is d.id and position 7 below is l.id; these positions must stay in
                // step with the select list in FIND_DOCS.
                document.setDocumentId(rs.getLong(1));
                document.setGuid(rs.getString(2));
                document.setVersion(rs.getInt(3));
                document.setDisplayName(rs.getString(4));
                document.setUnmanagedUrl(rs.getString(5));
                document.setAssetFuid(rs.getString(6));
                document.setLicenseId(rs.getLong(7));
                document.setLicenseGuid(rs.getString(8));
                document.setLicenseName(rs.getString(9));
                return document;
            }
        });

        // sanitize the list being returned to remove any data anomalies for a
        // font license document being assigned to multiple font licenses
        Collection<FontLicenseDocument> docList = purgeListOfDataAnomaliesForMultipleAssignmentsOfSameDocument(documents);
        return docList;
    }

    private Collection<FontLicenseDocument> purgeListOfDataAnomaliesForMultipleAssignmentsOfSameDocument(Collection<FontLicenseDocument> documents) {
        // The key is the document guid; the value is always 1 and only its presence matters. For
        // rows with guids A, B, A, the third row is dropped from the result and its link is
        // deleted, while the first A row is kept.
        Map<String, Integer> guidCounts = new HashMap<String,Integer>();
        List<FontLicenseDocument> docs = new ArrayList<FontLicenseDocument>();

        for (FontLicenseDocument doc : documents) {
            // if the list already contains an assignment to this document...
            if (guidCounts.containsKey(doc.getGuid())) {
                // delete the cross reference between the document and the ESP license
                deleteFontLicenseXRef(doc);
                // add this to a list of the objects to purge
                docs.add(doc);
            } else {
                // Only the first row for each guid reaches this branch, so that row's license is
                // the one the document stays linked to.
                guidCounts.put(doc.getGuid(), 1);
            }
        }

        // remove the bad documents from the list of documents
        documents.removeAll(docs);

        // The collection returned is the same one passed in, changed in place.
        return documents;
    }

    private void deleteFontLicenseXRef(FontLicenseDocument doc) {
        LOG.error("DATA ANOMALY:  A FONT LICENSE WAS RELATED TO MULTIPLE FONT LICENSES:  ");
        LOG.error("Font license name:  " + doc.getLicenseName());
        LOG.error("Font license document name:  " + doc.getDisplayName());
        LOG.error("Font license document url, if any:  " + doc.getUnmanagedUrl());
        // Passing both ids limits the delete to the duplicate pairing described by this row.
        template.update(DELETE_DOC_XREF, new Object[]{doc.getDocumentId(), doc.getLicenseId()});
    }
}
