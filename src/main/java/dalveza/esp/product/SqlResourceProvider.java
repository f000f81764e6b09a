package dalveza.esp.product;

import dalveza.esp.db.util.DbUtils;
import dalveza.esp.db.util.SqlResourceIF;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the product's sql scripts, packaged as resources in the
 * <code>sql</code> folder next to {@link DbUtils}. Script names are
 * <code>&lt;base&gt;.&lt;dialect&gt;.sql</code>; only PostgreSQL is supported.
 */
public class SqlResourceProvider implements SqlResourceIF {

    private static final String SCRIPT_FOLDER = "sql/";

    private static final String SUPPORTED_DIALECT = "PostgreSQL";

    /** Core tables first, then the hard-schema tables of the domains. */
    private static final String[] DELETE_SCRIPTS = { "core_delete", "domain_delete" };

    private static final String[] CREATE_SCRIPTS = { "core_create", "domain_create" };

    /** Domain definitions first, then the seed data that uses them. */
    private static final String[] INSERT_SCRIPTS = { "domain_insert", "data_insert" };

    public List<String> getListOfCreateSQLScripts(String simpleDialectName) throws EspException {
        return getScriptNames(CREATE_SCRIPTS, simpleDialectName);
    }

    public List<String> getListOfInsertSQLScripts(String simpleDialectName) throws EspException {
        return getScriptNames(INSERT_SCRIPTS, simpleDialectName);
    }

    public List<String> getListOfDeleteSQLScripts(String simpleDialectName) throws EspException {
        return getScriptNames(DELETE_SCRIPTS, simpleDialectName);
    }

    /** @return the script, or null if the product has no script of that name (e.g. the post-restore fix) */
    public StringBuffer loadSQLScriptFromResource(String scriptName) throws EspException {
        if (null == DbUtils.class.getResource(SCRIPT_FOLDER + scriptName)) {
            return null;
        }
        return DbUtils.loadSQLScriptFromResource(SCRIPT_FOLDER + scriptName);
    }

    private static List<String> getScriptNames(String[] baseNames, String simpleDialectName) throws EspException {
        if (!SUPPORTED_DIALECT.equals(simpleDialectName)) {
            throw new EspException("Unsupported database dialect: " + simpleDialectName);
        }
        List<String> names = new ArrayList<String>();
        for (String baseName : baseNames) {
            names.add(baseName + "." + simpleDialectName + ".sql");
        }
        return names;
    }
}
