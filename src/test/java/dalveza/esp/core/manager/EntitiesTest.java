/*
 * Exercises the Core SOAP service end to end against a server started once for the class. Every
 * request body starts with the administrator credentials fragment captured at startup, and
 * responses are read back with XPath. The main test chains its calls: guids returned by
 * addEntities feed later updates, queries and deletes, and each write passes the version left by
 * the step before it. The last test drives the persistor's transactions directly, then checks the
 * outcome through a SOAP count query.
 */
package dalveza.esp.core.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.core.service.ServerFixture;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Entities of a font entity def over SOAP Core: add, update, query, delete attributes and entities. */
public class EntitiesTest {

    /**
     * Credentials fragment set once in startServer and prepended to every call body, so all tests
     * share one administrator login.
     */
    private static String creds;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        // The server is started before logging in, and the result is kept for every test in the
        // class.
        creds = adminCreds("arg0", login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-0000000000E1"));
    }


    /**
     * Builds a relations element; a null target omits targetEntityGuid, so rel("x", null) gives
     * <relations name='x'/>, which the query templates use to ask for a relation without naming
     * one.
     */
    static String rel(String name, String target) {
        return "<relations name='" + name + "'" + (target == null ? "" : " targetEntityGuid='" + target + "'") + "/>";
    }

    /**
     * Argument order differs from element order: term("=", "d", "c", "v") yields criteriaDefName
     * c, entityDefName d, operator =, values v, all inside arg1.
     */
    private static String term(String operator, String def, String criteria, String value) {
        return "<arg1><criteriaDefName>" + criteria + "</criteriaDefName><entityDefName>" + def + "</entityDefName><operator>"
            + operator + "</operator><values>" + value + "</values></arg1>";
    }

    @Test
    public void entitiesAreAddedUpdatedQueriedAndDeleted() throws Exception {
        // A random tag keeps names and texts unique, so the value-eq and starts-with queries match
        // only rows made by this run.
        String tag = UUID.randomUUID().toString();
        Document added = call("Core", "addEntities", creds + "<arg1><item entityDef='font.license-restriction'>"
            + attr("font.license-restriction.text", tag + " web") + "</item><item entityDef='font.license-restriction'>"
            + attr("font.license-restriction.text", tag + " print") + "</item></arg1>");
        // Returned items are read by position, so item[1] is the web restriction and item[2] the
        // print one, following request order.
        String web = text(added, "//return/item[1]/@guid");
        String print = text(added, "//return/item[2]/@guid");
        added = call("Core", "addEntities", creds + "<arg1><item entityDef='font.license'>" + attr("font.license.name", tag)
            + attr("font.license.numberOfSeats", "5") + rel("font.license.license-restriction", web) + "</item></arg1>");
        String license = text(added, "//return/item/@guid");
        assertEquals("0", text(added, "//return/item/@version"));

        // Passes version 0, the value asserted just above; adding the print relation here is why
        // the license later reports two relations.
        call("Core", "updateEntities", creds + "<arg1><item entityDef='font.license' guid='" + license + "' version='0'>"
            + attr("font.license.numberOfSeats", "10") + rel("font.license.license-restriction", print) + "</item></arg1>");
        Document ex = call("Core", "updateEntitiesEx", creds + "<arg1><item entityDef='font.license' guid='" + license
            + "' version='1'>" + attr("font.license.purchasingAgent", "Ann") + "</item></arg1>");
        // After the add and two updates the license is at version 2, returned as a name/value pair
        // keyed by its guid.
        assertEquals("2", text(ex, "//return/item[name='" + license + "']/value"));

        // The arg2 template names the attributes and relation to return, with null values; arg3 is
        // left empty.
        String template = "<arg2 entityDef='font.license'>" + attr("font.license.numberOfSeats", null)
            + attr("font.license.purchasingAgent", null) + rel("font.license.license-restriction", null) + "</arg2><arg3/>";
        Document found = call("Core", "queryForEntities", creds
            + term("query.criterion.attribute.value-eq", "font.license", "font.license.name", tag) + template);
        assertEquals(license, text(found, "//return/item/@guid"));
        assertEquals("10", text(found, "//return/item/attributes[name='font.license.numberOfSeats']/value"));
        assertEquals("Ann", text(found, "//return/item/attributes[name='font.license.purchasingAgent']/value"));
        // Two relations, web from the add and print from the update, so the update added a
        // relation rather than replacing one.
        assertEquals(2, nodes(found, "//return/item/relations[@name='font.license.license-restriction']").getLength());

        String restrictions = term("query.criterion.attribute.value-starts-with", "font.license-restriction",
            "font.license-restriction.text", tag);
        Document guids = call("Core", "queryForGuids", creds + restrictions + "<arg2/>");
        assertEquals(2, nodes(guids, "//return/item").getLength());
        // Both restriction texts start with the tag, hence a count of 2, matching the two guids
        // above.
        assertEquals("2", text(call("Core", "queryForCount", creds + restrictions + "<arg2/>"), "//return"));
        Document example = call("Core", "queryByExample", creds + "<arg1 entityDef='font.license-restriction'>"
            + attr("font.license-restriction.text", tag + " print") + "</arg1><arg2 entityDef='font.license-restriction'>"
            + attr("font.license-restriction.text", null) + "</arg2><arg3/>");
        assertEquals(print, text(example, "//return/item/@guid"));
        // queryByExample matches the exact text "<tag> print", so the web restriction is not
        // returned.
        assertEquals(1, nodes(example, "//return/item").getLength());

        Document deleted = call("Core", "deleteAttributesFromEntitiesEx", creds + "<arg1><item entityDef='font.license' guid='"
            + license + "' version='2'>" + attr("font.license.numberOfSeats", null) + "</item></arg1>");
        // Deleting an attribute is itself a write, moving the version from 2 to 3.
        assertEquals("3", text(deleted, "//return/item[name='" + license + "']/value"));
        call("Core", "deleteEntities", creds + "<arg1><item entityDef='font.license-restriction' guid='" + web + "' version='1'/></arg1>");

        // With web deleted, only print still starts with the tag.
        assertEquals("1", text(call("Core", "queryForCount", creds + restrictions + "<arg2/>"), "//return"));
        found = call("Core", "queryForEntities", creds
            + term("query.criterion.attribute.value-eq", "font.license", "font.license.name", tag) + template);
        // The deleted attribute comes back with an empty value.
        assertEquals("", text(found, "//return/item/attributes[name='font.license.numberOfSeats']/value"));
        // The relation to the deleted web entity is gone, leaving print alone.
        assertEquals(print, text(found, "//return/item/relations/@targetEntityGuid"));
        assertEquals(1, nodes(found, "//return/item/relations").getLength());
    }

    @Test
    public void anUnknownQueryOperatorIsAFault() throws Exception {
        try {
            // "=" is not one of the query.criterion operator names, so the query must be refused.
            call("Core", "queryForGuids", creds + term("=", "font.license", "font.license.name", "x") + "<arg2/>");
            fail("an unknown operator was accepted");
        } catch (SoapFault expected) {
            // The fault message doubles as the assertion message, so a failure shows what was
            // actually returned.
            assertTrue(expected.getMessage(), expected.getMessage().contains("IllegalQuerySyntaxException"));
        }
    }

    @Test
    public void theCascadedPermissionSetOfTheAdministratorGrantsEverything() throws Exception {
        Document perms = call("Core", "getCascadedPermissionSet", creds + "<arg1>font.permissions</arg1>");
        assertEquals("true", text(perms, "//return/attributes[name='font.permissions.canCreateOrDeleteFonts']/value"));
        assertEquals("true", text(perms, "//return/attributes[name='font.permissions.isFullAdmin']/value"));
    }

    @Test
    public void aNestedRollbackRollsBackTheOuterTransaction() throws Exception {
        String tag = UUID.randomUUID().toString();
        Entity restriction = new Entity();
        restriction.setEntityDef("font.license-restriction");
        restriction.setVersion(0);
        restriction.addAttribute(new Attribute("font.license-restriction.text", tag));
        TransactionIF transaction = PersistorFactory.getPersistor().getTransactionIF();
        // Two begins nest one unit inside another; rolling back the inner one must make the outer
        // commit throw PersistenceException.
        transaction.beginTransaction();
        transaction.beginTransaction();
        PersistorFactory.getPersistor().getCrudIF().createEntity(restriction, Credentials.getAdministratorCreds());
        transaction.rollbackTransaction();
        try {
            transaction.commitTransaction();
            fail("the outer commit kept what the nested unit rolled back");
        } catch (PersistenceException expected) {
        }
        // The count, made through SOAP after the failed commit, confirms that the entity written
        // inside the nested unit was not kept; the unique tag means no other row can match.
        assertEquals("0", text(call("Core", "queryForCount", creds + term("query.criterion.attribute.value-eq",
            "font.license-restriction", "font.license-restriction.text", tag) + "<arg2/>"), "//return"));
    }
}
