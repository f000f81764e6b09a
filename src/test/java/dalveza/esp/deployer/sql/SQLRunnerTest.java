/*
 * Writes a script named for the PostgreSQL dialect into a temporary directory and runs it through
 * SQLRunner.execute with the {$dbdialect} token in the path. It then reads the new row back over
 * the fixture's JDBC connection. A second call, whose resolved file does not exist, must fail with
 * a DeployerException naming that file.
 */
package dalveza.esp.deployer.sql;

import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;
import dalveza.esp.deployer.DeployerException;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** SQLRunner.execute: a SQL file, named with the {$dbdialect} token, run on the database of the db.* preferences. */
public class SQLRunnerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start(); // sets the db.* preferences and creates the database
    }

    @Test
    public void executeRunsTheScriptOfTheDialect() throws Exception {
        File dir = Files.createTempDirectory("sqlrunner").toFile();
        // The query below names the table and columns without brackets, so the test relies on the
        // runner mapping the bracketed identifiers to plain names.
        Files.writeString(new File(dir, "probe.PostgreSQL.sql").toPath(),
            "create table [sqlrunner_probe] ([id] integer, [name] varchar(20));\n"
            + "insert into [sqlrunner_probe] ([id], [name]) values (1, 'one');\n");

        SQLRunner.execute(new File(dir, "probe.{$dbdialect}.sql").getPath());

        try (Connection c = ServerFixture.db();
             ResultSet rs = c.createStatement().executeQuery("select name from sqlrunner_probe where id = 1")) {
            assertTrue(rs.next());
            assertEquals("one", rs.getString(1));
        }

        try {
            SQLRunner.execute(new File(dir, "missing.{$dbdialect}.sql").getPath());
            fail("a missing script ran");
        } catch (DeployerException expected) {
            // The message holds the path after the token was replaced, which shows the dialect
            // resolved to PostgreSQL.
            assertTrue(expected.getMessage().contains("missing.PostgreSQL.sql"));
        }
    }
}
