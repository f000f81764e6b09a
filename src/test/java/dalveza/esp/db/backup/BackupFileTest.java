/*
 * Test case for backup files that keeps a list of fixture directory names and a helper that
 * resolves the test data directory on the class path.
 */
package dalveza.esp.db.backup;

import dalveza.esp.util.EspTestCase;

import java.io.File;
import java.net.URL;

public class BackupFileTest extends EspTestCase
{
    public void testWithValidXML_success()
    {
    
    }
    
    /**
     * Each fixture directory name begins with fail- followed by db, main or repo.
     */
    String[] failureDirs = {
            "fail-db-bad-checksum",
            "fail-db-entry-not-present",
            "fail-db-manifest-bad-guid",
            "fail-db-manifest-bad-version",
            "fail-db-manifest-not-present",
            "fail-db-tables-bad-dir",
            "fail-db-tables-dir-not-present",
            "fail-db-tables-table-missing-required-table",
            "fail-db-tables-table-name-not-valid",
            "fail-db-tables-table-name-not-xml",
            "fail-db-tables-table-unknown-table",
            "fail-main-mainfest-lacks-req-attrs",
            "fail-main-mainfest-not-present",
            "fail-main-manifest-bad-version",
            "fail-repo-bad-checksum",
            "fail-repo-dir-bad-name",
            "fail-repo-dir-too-many-levels",
            "fail-repo-entry-not-present",
            "fail-repo-file-name-in-bad-location",
            "fail-repo-file-name-not-guid",
            "fail-repo-file-on-wrong-level",
            "fail-repo-files-dir-not-dir",
            "fail-repo-files-dir-not-present",
            "fail-repo-manifest-bad-guid",
            "fail-repo-manifest-bad-version",
            "fail-repo-manifest-not-present"
    };
    
    public void testBadBackups()
    {
    }
    
    private String getBackupsDir()
    {
        // Resolves data relative to this class's package, so the directory must sit beside the
        // compiled class; if it is absent, getResource returns null and the next line throws a
        // NullPointerException.
        URL url = BackupFileTest.class.getResource("data");
        File file = new File(url.getFile());
        // Returns an absolute filesystem path built from the URL's path part.
        return file.getAbsolutePath();
    }
}
