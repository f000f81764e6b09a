/*
 * Checks report generation through the Core service against a server started once for the class.
 * The setup logs in with MACHINE, records the PostScript names of two DejaVu fonts, adds both
 * through FontsTest.addFonts and consumes a licence seat of the first one on that machine. The
 * tests can then find each font's row by its PS name and tell a used font from an unused one. Each
 * test generates a report, whose vault id report returns; renderedAsHtml compares the stored
 * report XML with the HTML that ReportServlet renders from it, and PDF output is checked by its
 * header and page box.
 */
package dalveza.font.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.scheduler.FontComplianceDataBuilderJob;
import dalveza.esp.core.service.ServerFixture;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reports over SOAP Core as the local administrator: font usage and activity reports generated into the
 * vault and rendered by ReportServlet as HTML and PDF, and the compliance report regenerated.
 */
public class ReportsTest {

    /**
     * Same workgroup guid as FontsTest.ALL_FONTS; the compliance details must name it as the
     * workgroup of both fonts.
     */
    static final String ALL_FONTS = "55BD3AC3-CEC6-4635-B799-2B4C176392E1";
    /**
     * Sent both to login and as the machine id of the consumed seat, so the seat is tied to this
     * session's machine.
     */
    static final String MACHINE = "0E3F1C2A-0000-4000-8000-0000000000B1";
    /**
     * Order matters: index 0 is the font whose seat is consumed, and index 1 stays unused.
     */
    static final String[] FONTS = {"DejaVuSerifCondensed-BoldItalic.ttf", "DejaVuSansCondensed-BoldOblique.ttf"};

    private static String creds;
    /**
     * Runs parallel to FONTS and is filled in setup; report rows are looked up by these names.
     */
    private static String[] psNames = new String[FONTS.length];

    @BeforeClass
    public static void addFontsAndUseOne() throws Exception {
        ServerFixture.start();
        String loginId = login("administrator", ADMIN_PASSWORD, MACHINE);
        creds = adminCreds("arg0", loginId);
        for (int i = 0; i < FONTS.length; i++) {
            // The PS name is read from the file the same way FontsTest.face reads it, so it equals
            // the postscript-name the server stored.
            psNames[i] = Font.createFont(Font.TRUETYPE_FONT, new File(FontsTest.DEJAVU + FONTS[i])).getPSName();
        }
        // Index 0 is the guid of the first face, relying on addFonts returning faces in file
        // order.
        String guid = FontsTest.addFonts(creds, FONTS)[0];
        // a seat of the first font taken on this machine
        call("Font", "consumeFontLicenseSeats", creds("arg0", "credentials.esp.user.name", "administrator",
            "credentials.esp.group.name", ALL_USERS, "credentials.esp.loginID", loginId,
            "credentials.esp.machineID", MACHINE) + "<arg1><item>" + guid + "</item></arg1>");
    }



    /**
     * Generates a report of the given type and returns the vault fuid of the stored report;
     * constraints is raw XML placed inside arg1, and an empty string means none.
     */
    static String report(String type, String constraints) throws Exception {
        Document d = call("Core", "generateReport", creds + "<arg1><typeIdentifier>" + type
            + "</typeIdentifier><localizedTitle>Title " + type + "</localizedTitle><localizedTimeLabel>Made:"
            + "</localizedTimeLabel><language>en</language>" + constraints + "</arg1>");
        assertEquals("esp.report", text(d, "//return/@entityDef"));
        return text(d, "//return/attributes[name='esp.asset.fuid']/value");
    }

    /**
     * DocumentBuilderFactory is not namespace aware by default, so the plain /report paths used
     * below match the stored XML.
     */
    static Document xml(String path) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(get(path).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Status only: HttpURLConnection gives 4xx codes here without throwing, which the servlet
     * refusal test needs.
     */
    static int status(String path) throws Exception {
        return ((HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection()).getResponseCode();
    }

    /**
     * The status is asserted first because getInputStream throws IOException on an error status,
     * which would hide the code.
     */
    static byte[] bytes(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * DOTALL lets the dot match line breaks inside a row or cell, and the reluctant group stops at
     * the first closing tag, so <td>a</td><td>b</td> gives [a, b]. Cell text is compared raw, with
     * any markup or entities left in.
     */
    static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    static List<String> texts(Document doc, String xpath) throws Exception {
        List<String> found = new ArrayList<String>();
        NodeList list = nodes(doc, xpath);
        for (int i = 0; i < list.getLength(); i++) {
            found.add(list.item(i).getTextContent());
        }
        return found;
    }

    /**
     * The report rendered as HTML: a table with the report's columns as headings and, in order, one row per
     * row of the report XML stored in the vault. Answers the page.
     */
    static String renderedAsHtml(String fuid) throws Exception {
        // The stored XML comes from the vault and the page from ReportServlet for the same fuid,
        // so both belong to one report.
        Document stored = xml("/vault?fuid=" + fuid);
        String html = get("/ReportServlet?fuid=" + fuid + "&output=html");
        assertEquals(text(stored, "/report/title"), all("<h1>(.*?)</h1>", html).get(0));
        assertEquals(texts(stored, "/report/column-list/column"), all("<th>(.*?)</th>", html));
        // Rows are taken only after <tbody>, which keeps the heading row out of the count; a page
        // without <tbody> makes indexOf answer -1 and substring throw.
        List<String> rows = all("<tr>(.*?)</tr>", html.substring(html.indexOf("<tbody>")));
        assertEquals(nodes(stored, "/report/row-list/row").getLength(), rows.size());
        for (int r = 0; r < rows.size(); r++) {
            // XPath positions start at 1, so HTML row r is compared with report row r + 1, cell by
            // cell and in order.
            assertEquals(texts(stored, "/report/row-list/row[" + (r + 1) + "]/column"), all("<td>(.*?)</td>", rows.get(r)));
        }
        return html;
    }

    /** All entities of the definition over SOAP, with the attributes named. */
    static Document entities(String def, String... names) throws Exception {
        // arg2 is an entity template that names the attributes to bring back; the criterion
        // selects every entity of the definition.
        StringBuilder template = new StringBuilder("<arg2 entityDef='" + def + "'>");
        for (String name : names) {
            template.append("<attributes><name>").append(name).append("</name></attributes>");
        }
        return call("Core", "queryForEntities", creds + "<arg1><entityDefName>" + def + "</entityDefName><operator>"
            + "query.criterion.entity.defname</operator><criteriaDefName>" + def + "</criteriaDefName></arg1>"
            + template + "</arg2><arg3/>");
    }

    /** The cells of the HTML table row whose cell at index key holds value. */
    static List<String> row(String html, int key, String value) {
        // Scans every row of the page; heading rows have th cells and no td cells, so the size
        // check skips them, and the first matching row wins.
        for (String tr : all("<tr>(.*?)</tr>", html)) {
            List<String> tds = all("<td>(.*?)</td>", tr);
            if (tds.size() > key && tds.get(key).equals(value)) {
                return tds;
            }
        }
        throw new AssertionError("no row with " + value);
    }

    @Test
    public void fontUsageReportRendersAsHtmlAndPdf() throws Exception {
        // An empty constraint list makes the page say Constraints: None.
        String fuid = report("uts.report.font-usage", "");
        String html = renderedAsHtml(fuid);
        assertTrue(html.contains("Constraints: None"));
        // columns: Font, PS Name, Family, Foundry, Version, FontSense ID, License, Enforcement, Licensed Seats, Seats in Use, In Compliance
        assertEquals(Arrays.asList("DejaVu", "2.37"), row(html, 1, psNames[0]).subList(3, 5));
        // Seats in Use, at index 9, shows the seat consumed in setup for the first font and none
        // for the second.
        assertEquals("1", row(html, 1, psNames[0]).get(9));
        assertEquals("0", row(html, 1, psNames[1]).get(9));

        // Reading the bytes as ISO-8859-1 maps each byte to one character, so the binary PDF can
        // be searched as a string. A4 portrait is 595.275 by 841.889 points, which is 210 by 297
        // mm at 72 points to the inch.
        String pdf = new String(bytes("/ReportServlet?fuid=" + fuid + "&output=pdf&pageSize=A4&orientation=portrait"),
            StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("/MediaBox [0 0 595.275 841.889]"));
    }

    @Test
    public void activityReportListsTheFontsAddedAsHtmlAndPdf() throws Exception {
        String fuid = report("uts.report.activity", "");
        String html = renderedAsHtml(fuid);
        for (String name : psNames) {
            // columns: Event Time, Event, Font Name, ...
            assertEquals("Font added to server", row(html, 2, name).get(1));
        }
        // Without pageSize and orientation the PDF comes out 792 by 612 points, a Letter page of
        // 11 by 8.5 inches laid landscape.
        String pdf = new String(bytes("/ReportServlet?fuid=" + fuid + "&output=pdf"), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("/MediaBox [0 0 792 612]"));
    }

    @Test
    public void complianceJobIsTriggeredAndTheReportListsFontsWithTheirStatus() throws Exception {
        // triggers the scheduled FontComplianceDataBuilderJob; unlicensed (directory services module) it builds nothing,
        // so its building step behind that check is run here as the job would run it
        call("Core", "regenerateReport", creds + "<arg1>compliance</arg1>");
        // buildData is private and static, hence getDeclaredMethod, setAccessible and invoke with
        // a null target; if it is renamed, this test fails with NoSuchMethodException.
        Method buildData = FontComplianceDataBuilderJob.class.getDeclaredMethod("buildData");
        buildData.setAccessible(true);
        buildData.invoke(null);

        // The overall compliance entity reads false after the build.
        assertEquals("false", text(entities("font.compliance", "font.compliance.in-compliance"),
            "//return/item/attributes[name='font.compliance.in-compliance']/value"));
        Document details = entities("font.compliance.detail", "font.compliance.detail.name",
            "font.compliance.detail.workgroup");
        Document summaries = entities("font.compliance.summary", "font.compliance.summary.name",
            "font.compliance.summary.compliance");
        // For each font, the detail row names ALL_FONTS as its workgroup and the summary's
        // compliance value is Integer.MIN_VALUE as decimal text, -2147483648; rows are picked by
        // an attribute whose value is the PS name.
        for (String name : psNames) {
            assertEquals(ALL_FONTS, text(details, "//return/item[attributes[value='" + name + "']]"
                + "/attributes[name='font.compliance.detail.workgroup']/value"));
            // no licence, one user in the workgroup: the unlicensed flag
            assertEquals("" + Integer.MIN_VALUE, text(summaries, "//return/item[attributes[value='" + name + "']]"
                + "/attributes[name='font.compliance.summary.compliance']/value"));
        }

        // Filtered to in-compliance fonts, the usage report still lists both fonts, each with Yes
        // at index 10, In Compliance; row throws AssertionError if the filter dropped one.
        String fuid = report("uts.report.font-usage", "<constraints><typeIdentifier>uts.compliance-status-filter"
            + "</typeIdentifier><values>uts.compliance-status.in</values><displayValues>In compliance</displayValues>"
            + "</constraints>");
        String html = renderedAsHtml(fuid);
        assertTrue(html.contains("Constraints: Compliance Status = In compliance"));
        for (String name : psNames) {
            assertEquals("Yes", row(html, 1, name).get(10));
        }
    }

    @Test
    public void reportRequestsWithoutAKnownTypeAreRefused() throws Exception {
        // A request without a typeIdentifier and a regenerate of an unknown name must each end in
        // a SOAP fault whose message names the cause; fail runs only if no fault arrives.
        try {
            call("Core", "generateReport", creds + "<arg1><language>en</language></arg1>");
            fail("a report without a type identifier was made");
        } catch (SoapFault expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("no type identifier"));
        }
        try {
            call("Core", "regenerateReport", creds + "<arg1>nonesuch</arg1>");
            fail("an unknown report was regenerated");
        } catch (SoapFault expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("unsupported report type"));
        }
    }

    @Test
    public void reportServletRefusesBadAndUnknownFileIds() throws Exception {
        // A fuid that is not a UUID gets 400, while a well-formed random one, upper case like the
        // other ids here, gets 404.
        assertEquals(400, status("/ReportServlet?fuid=not-a-uuid&output=html"));
        assertEquals(404, status("/ReportServlet?fuid=" + java.util.UUID.randomUUID().toString().toUpperCase() + "&output=pdf"));
    }
}
