/*
 * Tests font licenses over the Font and Core SOAP services as the administrator logged in from
 * MACHINE1. Licenses are added as font.license entities through Core addEntities and tied, with
 * Font modifyFontLicenses, to faces made by FontsTest.addFonts; licensesOf reads the tie back
 * through a Core query. consume sends credentials naming a given machine and login, so seats can
 * be taken and released per machine. compliance counts how often a face appears in
 * queryForFontsByComplianceStatus for one status. Each test adds its own font files, so the two
 * tests share no faces.
 */
package dalveza.font.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static dalveza.font.manager.FontsTest.addFonts;
import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Font licenses, their seats and the compliance query over SOAP Font as the local administrator. */
public class FontLicensesTest {

    static final String MACHINE1 = "0E3F1C2A-0000-4000-8000-00000000F031";
    static final String MACHINE2 = "0E3F1C2A-0000-4000-8000-00000000F032";

    private static String creds;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        // creds is built once and used by license, licensesOf and every font call; consume builds
        // its own credentials so it can name another machine and login.
        creds = adminCreds("arg0", login("administrator", ADMIN_PASSWORD, MACHINE1));
    }

    static Document font(String operation, String parts) throws Exception {
        return call("Font", operation, creds + parts);
    }


    /** Adds a font.license entity through Core addEntities; answers its guid. */
    static String license(String name, int seats, int enforcementMode) throws Exception {
        Document d = call("Core", "addEntities", creds + "<arg1><item entityDef='font.license' version='0'>"
            + attr("font.license.name", name) + attr("font.license.numberOfSeats", "" + seats)
            + attr("font.license.enforcementMode", "" + enforcementMode) + "</item></arg1>");
        // The guid comes from the one item returned for the one entity sent.
        return text(d, "//return/item/@guid");
    }

    static String guids(String... guids) {
        StringBuilder b = new StringBuilder("<arg1>");
        for (String g : guids) {
            b.append("<item>").append(g).append("</item>");
        }
        // guids("a", "b") gives <arg1><item>a</item><item>b</item></arg1>; with no guids it gives
        // an empty arg1.
        return b + "</arg1>";
    }

    static String licensesOf(String face) throws Exception {
        Document d = call("Core", "queryForEntities", creds + "<arg1><entityDefName>font.face</entityDefName>"
            + "<operator>query.criterion.entity.guids</operator><values>" + face + "</values></arg1>"
            + "<arg2><relations name='font.face.license' targetEntityGuid='*'/></arg2>");
        // Only the target of the font.face.license relation is read; the first test expects an
        // empty string once the relation is deleted.
        return text(d, "//return/item/relations[@name='font.face.license']/@targetEntityGuid");
    }

    /** Seats taken from a machine: the credentials carry the machine of the login. */
    static String[] consume(String operation, String machine, String loginId, String... faces) throws Exception {
        Document d = call("Font", operation, creds("arg0", "credentials.esp.user.name", "administrator",
            "credentials.esp.group.name", ALL_USERS, "credentials.esp.loginID", loginId, "credentials.esp.machineID", machine)
            + guids(faces));
        // Each returned item is read by its 1-based XPath position; the test expects these to be
        // the faces whose seats were refused.
        String[] out = new String[nodes(d, "//return/item").getLength()];
        for (int i = 0; i < out.length; i++) {
            out[i] = text(d, "//return/item[" + (i + 1) + "]");
        }
        return out;
    }

    static int compliance(String status, String face) throws Exception {
        Document d = font("queryForFontsByComplianceStatus", "<arg1><item><name>complianceStatus</name><value>" + status
            + "</value></item><item><name>attributeDefname</name><value>font.face.postscript-name</value></item></arg1>");
        // Counts the result items carrying the face's guid; the tests expect 0 or 1.
        return nodes(d, "//return/item[@guid='" + face + "']").getLength();
    }

    @Test
    public void modifyFontLicensesAddsThenDeletesTheRelation() throws Exception {
        String[] f = addFonts(creds, "DejaVuSerifCondensed-Bold.ttf", "DejaVuSerifCondensed-Italic.ttf");
        String lic = license("Site license", 10, 0);
        font("modifyFontLicenses", guids(f[0], f[1]) + "<arg2>" + lic + "</arg2><arg3>add</arg3>");
        assertEquals(lic, licensesOf(f[0]));
        assertEquals(lic, licensesOf(f[1]));
        font("modifyFontLicenses", guids(f[1]) + "<arg2>" + lic + "</arg2><arg3>delete</arg3>");
        assertEquals(lic, licensesOf(f[0]));
        assertEquals("", licensesOf(f[1]));
    }

    @Test
    public void seatsAreConsumedAndReleasedAndComplianceFollowsTheEnforcementMode() throws Exception {
        String[] f = addFonts(creds, "DejaVuSerifCondensed-BoldItalic.ttf", "DejaVuSansCondensed-Oblique.ttf");
        String strict = f[0];
        String notifyOnly = f[1];
        // The strict license has enforcementMode 1 and the notify-only one 0, as the comment below
        // names them; each has a single seat.
        font("modifyFontLicenses", guids(strict) + "<arg2>" + license("Strict", 1, 1) + "</arg2><arg3>add</arg3>");
        font("modifyFontLicenses", guids(notifyOnly) + "<arg2>" + license("Notify", 1, 0) + "</arg2><arg3>add</arg3>");
        String login1 = login("administrator", ADMIN_PASSWORD, MACHINE1);
        String login2 = login("administrator", ADMIN_PASSWORD, MACHINE2);

        // From MACHINE1 both faces get their seat, so nothing comes back; both are then in status
        // 1, and the notify-only face is not in status 2.
        assertEquals(0, consume("consumeFontLicenseSeats", MACHINE1, login1, strict, notifyOnly).length);
        assertEquals(1, compliance("1", strict));
        assertEquals(1, compliance("1", notifyOnly));
        assertEquals(0, compliance("2", notifyOnly));

        // the only seat is taken: a strict license refuses a second machine, a notify-only one lets it go over
        assertArrayEquals(new String[] {strict}, consume("consumeFontLicenseSeats", MACHINE2, login2, strict, notifyOnly));
        // Only the notify-only face went over its one seat, so only it reaches status 2.
        assertEquals(1, compliance("2", notifyOnly));
        assertEquals(0, compliance("2", strict));

        // The WSDL must declare the release operation's soapAction before the test calls it.
        assertTrue(get("/Font?wsdl").contains("soapAction=\"urn:releaseFontLicenseSeats\""));
        consume("releaseFontLicenseSeats", MACHINE1, login1, strict, notifyOnly);
        assertEquals(0, compliance("2", notifyOnly));
        // Releasing MACHINE1's seats freed the strict seat, so MACHINE2 now takes it with nothing
        // refused.
        assertEquals(0, consume("consumeFontLicenseSeats", MACHINE2, login2, strict).length);
        assertEquals(1, compliance("1", strict));
    }
}
