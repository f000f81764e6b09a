/*
 * Exercises the Font SOAP service end to end against a server started once for the class, signed
 * in as the administrator. startServer must run first, because it fills loginId and creds, and
 * every helper that calls the service puts creds in front of its own XML parts. face builds one
 * font.face item from a DejaVu file on disk, addFonts sends a batch of such items and reads back
 * the face guids, and facesIn counts how many of a given set of faces a workgroup holds. Limiting
 * the count to that set keeps it apart from faces other tests add, and ReportsTest reuses DEJAVU
 * and addFonts.
 */
package dalveza.font.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.font.ejb.FontFacadeHome;

import java.awt.Font;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Fonts over SOAP Font as the local administrator, with real font files sent as a client sends
 * them: metadata read from the file, the file Base64 encoded in font.face.file.
 */
public class FontsTest {

    /**
     * Guid of the workgroup that face relates every new face to; querying with it tells a face
     * still on the server from one that has left it.
     */
    static final String ALL_FONTS = "55BD3AC3-CEC6-4635-B799-2B4C176392E1";
    /**
     * Fonts are read from this system directory, so the DejaVu TrueType files must be installed
     * there; a missing file makes Files.readAllBytes throw NoSuchFileException.
     */
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

    /**
     * Kept apart from creds because the last test builds a Credentials object for a direct EJB
     * call and needs the bare login id.
     */
    private static String loginId;
    private static String creds;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        loginId = login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-00000000F001");
        // The arg0 credentials element; each call appends its own arg1, arg2 and arg3 parts after
        // it.
        creds = adminCreds("arg0", loginId);
    }

    /**
     * Calls an operation of the Font service with the shared credentials, so it only works after
     * startServer has set creds.
     */
    static Document font(String operation, String parts) throws Exception {
        return call("Font", operation, creds + parts);
    }


    /** A font.face to add, related to the All Fonts workgroup, as arguments of addFonts. */
    static String face(String fileName) throws Exception {
        // The default foundry DejaVu is what ReportsTest later finds in the Foundry column of the
        // font usage report.
        return face(fileName, "DejaVu");
    }

    static String face(String fileName, String foundry) throws Exception {
        File file = new File(DEJAVU + fileName);
        byte[] data = Files.readAllBytes(file.toPath());
        // Family, full name and PostScript name come from the font itself through java.awt; a file
        // that is not TrueType makes createFont throw FontFormatException.
        Font f = Font.createFont(Font.TRUETYPE_FONT, file);
        StringBuilder sense = new StringBuilder();
        // The font-sense-id is the SHA-1 of the file bytes in upper-case hex, two digits a byte,
        // so 20 bytes give 40 characters and the byte 0x0A gives 0A; identical files give
        // identical ids.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            sense.append(String.format("%02X", b));
        }
        // Version 2.37 and classification Sans Serif are fixed for every file, serif faces
        // included. The size is the byte count as decimal text, the content goes Base64 encoded
        // inside the item, and the relation ties the face to ALL_FONTS.
        return "<item entityDef='font.face' version='0'>" + attr("font.face.postscript-name", f.getPSName())
            + attr("font.face.font-version", "2.37") + attr("font.face.font-sense-id", sense.toString())
            + attr("font.face.type", "TrueType") + attr("font.face.full-name", f.getFontName())
            + attr("font.face.scanned-family", f.getFamily()) + attr("font.face.scanned-foundry", foundry)
            + attr("font.face.scanned-classification", "Sans Serif") + attr("font.face.file.name", fileName)
            + attr("font.face.file.mime-type", "application/x-font-ttf") + attr("font.face.file.size", "" + data.length)
            + attr("font.face.file", Base64.getEncoder().encodeToString(data))
            + "<relations name='font.face.workgroup' targetEntityGuid='" + ALL_FONTS + "'/></item>";
    }

    /** Adds fonts; answers the guids of the font faces returned, in order. */
    static String[] addFonts(String creds, String... files) throws Exception {
        // Every face gets the default foundry; creds here is the parameter, not the field, so
        // another test class can pass its own credentials.
        StringBuilder b = new StringBuilder("<arg1>");
        for (String f : files) {
            b.append(face(f));
        }
        Document d = call("Font", "addFonts", creds + b + "</arg1>");
        String[] guids = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // The position predicate is applied before the entityDef filter, so item i+1 of the
            // response must itself be a face: this relies on the server listing faces first and in
            // request order, ahead of files, families and foundries.
            guids[i] = text(d, "//return/item[" + (i + 1) + "][@entityDef='font.face']/@guid");
        }
        return guids;
    }

    /**
     * An entity reference with version -1; the element name lets the same shape serve as an item
     * inside arg1 or as a whole arg2.
     */
    static String ref(String element, String entityDef, String guid) {
        return "<" + element + " entityDef='" + entityDef + "' guid='" + guid + "' version='-1'/>";
    }

    static String refs(String entityDef, String... guids) {
        StringBuilder b = new StringBuilder("<arg1>");
        for (String g : guids) {
            b.append(ref("item", entityDef, g));
        }
        return b + "</arg1>";
    }

    /** The guids of the given faces that queryForFontFaces finds in a workgroup. */
    static int facesIn(String workgroup, String... faces) throws Exception {
        StringBuilder b = new StringBuilder("<arg1>");
        for (String g : faces) {
            b.append("<item>").append(g).append("</item>");
        }
        Document d = font("queryForFontFaces", b + "</arg1><arg2>" + workgroup + "</arg2>");
        // The response also carries other items, such as the font.file items read in the second
        // test, so only font.face items are counted.
        return nodes(d, "//return/item[@entityDef='font.face']").getLength();
    }

    /**
     * Only the HTTP status is read: 200 while the file is in the vault, 404 once it is gone.
     * HttpURLConnection reports error codes here without throwing.
     */
    static int vaultStatus(String fuid) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/vault?fuid=" + fuid).openConnection();
        return con.getResponseCode();
    }

    @Test
    public void addFontsAddsFacesFamiliesFoundriesAndFilesAndReportsDuplicates() throws Exception {
        // Three faces from two families under one foundry: the two Sans files share a scanned
        // family and the serif file has its own, which gives 3 faces, 3 files, 1 foundry and 2
        // family groups.
        Document added = font("addFonts", "<arg1>" + face("DejaVuSans.ttf", "Bitstream")
            + face("DejaVuSans-Bold.ttf", "Bitstream") + face("DejaVuSerif.ttf", "Bitstream") + "</arg1>");
        assertEquals(3, nodes(added, "//return/item[@entityDef='font.face']").getLength());
        assertEquals(3, nodes(added, "//return/item[@entityDef='font.file']").getLength());
        assertEquals(1, nodes(added, "//return/item[@entityDef='font.foundry']").getLength());
        String family = "//return/item[@entityDef='font.face'][%d]/relations[@name='font.face.scanned-family']/@targetEntityGuid";
        assertEquals(text(added, String.format(family, 1)), text(added, String.format(family, 2)));
        assertNotEquals(text(added, String.format(family, 1)), text(added, String.format(family, 3)));
        assertEquals(2, nodes(added, "//return/item[@entityDef='font.family-group']").getLength());
        String sans = text(added, "//return/item[1]/@guid");
        // From the first face to its file item and on to that file's vault id, so the download
        // below checks that the Base64 content arrived byte for byte.
        String fileGuid = text(added, "//return/item[1]/relations[@name='font.face.file']/@targetEntityGuid");
        String fuid = text(added, "//return/item[@guid='" + fileGuid + "']/attributes[name='esp.asset.fuid']/value");
        try (InputStream in = new URL("http://127.0.0.1:" + PORT + "/vault?fuid=" + fuid).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(DEJAVU + "DejaVuSans.ttf").toPath()), in.readAllBytes());
        }

        // Sending the same file again returns a single item, the face already stored, with no new
        // file, family or foundry.
        Document again = font("addFonts", "<arg1>" + face("DejaVuSans.ttf", "Bitstream") + "</arg1>");
        assertEquals(1, nodes(again, "//return/item").getLength());
        assertEquals(sans, text(again, "//return/item[@entityDef='font.face']/@guid"));
    }

    @Test
    public void relateAndRemoveFontsOfAWorkgroupAndDeleteFromServer() throws Exception {
        // These condensed files are added by no other test here, so each face starts out related
        // to ALL_FONTS only.
        String[] f = addFonts(creds, "DejaVuSansCondensed.ttf", "DejaVuSansCondensed-Bold.ttf", "DejaVuSerifCondensed.ttf");
        Document group = font("addGroup", "<arg1><name>Fonts test</name><type>3</type></arg1>");
        String wg = text(group, "//return/uuid");

        String other = text(font("addGroup", "<arg1><name>Fonts test 2</name><type>3</type></arg1>"), "//return/uuid");
        // f0 and f1 go to wg and f1 also goes to other, so removing f1 from wg leaves it held by
        // other, while f0 has only wg besides ALL_FONTS.
        font("relateFontsToWorkgroup", refs("font.face", f[0], f[1]) + ref("arg2", "font.workgroup", wg));
        font("relateFontsToWorkgroup", refs("font.face", f[1]) + ref("arg2", "font.workgroup", other));
        assertEquals(2, facesIn(wg, f));
        font("removeFontsFromWorkgroup", refs("font.face", f[1]) + ref("arg2", "font.workgroup", wg) + "<arg3>false</arg3>");
        assertEquals(1, facesIn(wg, f));
        assertEquals(1, facesIn(other, f));
        // All three faces are still on the server after f1 left wg.
        assertEquals(3, facesIn(ALL_FONTS, f));
        // a font that its last workgroup gives up leaves the server
        font("removeFontsFromWorkgroup", refs("font.face", f[0]) + ref("arg2", "font.workgroup", wg) + "<arg3>false</arg3>");
        assertEquals(0, facesIn(wg, f));
        // f0 had no workgroup left but ALL_FONTS, so the count there drops from 3 to 2, while f1
        // stays through other.
        assertEquals(2, facesIn(ALL_FONTS, f));

        Document files = font("queryForFontFaces", "<arg1><item>" + f[2] + "</item></arg1><arg2>" + ALL_FONTS + "</arg2>");
        // The font.file item for f2 comes back in the same response and gives the vault id to
        // check before and after the deletion.
        String fuid = text(files, "//return/item[@entityDef='font.file']/attributes[name='esp.asset.fuid']/value");
        assertEquals(200, vaultStatus(fuid));
        // Removing f2 from ALL_FONTS itself with arg3 true takes the face off the server, so the
        // count goes from 2 to 1 and the vault then answers 404 for its file.
        font("removeFontsFromWorkgroup", refs("font.face", f[2]) + ref("arg2", "font.workgroup", ALL_FONTS) + "<arg3>true</arg3>");
        assertEquals(1, facesIn(ALL_FONTS, f));
        assertEquals(404, vaultStatus(fuid));
    }

    @Test
    public void deleteEmptyFamiliesAndFamilyGroupsRemovesAFamilyLeftEmpty() throws Exception {
        // The mono file brings its own family, DejaVu Sans Mono, which the Core query below finds
        // by its original name.
        String mono = addFonts(creds, "DejaVuSansMono.ttf")[0];
        String family = "<arg1><criteriaDefName>font.family.originalName</criteriaDefName><entityDefName>font.family</entityDefName>"
            + "<operator>query.criterion.attribute.value-eq</operator><values>DejaVu Sans Mono</values></arg1><arg2/>";
        assertEquals(1, nodes(call("Core", "queryForEntities", creds + family), "//return/item").getLength());
        // Deleting the face through the Core service leaves its family behind, still one match,
        // until the cleanup below runs.
        call("Core", "deleteEntities", creds + refs("font.face", mono));
        assertEquals(1, nodes(call("Core", "queryForEntities", creds + family), "//return/item").getLength());

        // The facade is looked up by JNDI and called directly, with a Credentials object that
        // carries the same administrator login as creds.
        FontFacadeHome home = (FontFacadeHome) new InitialContext().lookup("java:comp/env/ejb/FontFacade");
        Credentials admin = new Credentials();
        admin.addOrReplaceAttribute(new Attribute("credentials.esp.user.name", "administrator"));
        admin.addOrReplaceAttribute(new Attribute("credentials.esp.group.name", ALL_USERS));
        admin.addOrReplaceAttribute(new Attribute("credentials.esp.loginID", loginId));
        home.create().deleteEmptyFamiliesAndFamilyGroups(admin, 100);
        assertEquals(0, nodes(call("Core", "queryForEntities", creds + family), "//return/item").getLength());
    }
}
