/*
 * Posts tab-separated user lists to ImportUsersServlet as a multipart form that carries the
 * administrator's name, password and login id, and checks that the servlet answers with the number
 * of users imported. The results are then read back through the Font service: users, their
 * workgroups and their roles. startServer must run first to set loginId, which both the form and
 * every SOAP call use.
 */
package dalveza.font.servlet;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Importing users from a tab-separated file posted to ImportUsersServlet. */
public class ImportUsersServletTest {

    private static String loginId;

    /**
     * Builds fresh arg0 credentials from loginId on each call.
     */
    private static Document font(String operation, String parts) throws Exception {
        return call("Font", operation, adminCreds("arg0", loginId) + parts);
    }

    /**
     * Builds the multipart body by hand: three text fields, then the file part named file, each
     * opened by two dashes and the boundary, with CRLF line ends.
     */
    private static String post(byte[] file) throws Exception {
        String boundary = "----import-users-boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"userName", "administrator"}, {"password", ADMIN_PASSWORD}, {"loginID", loginId}};
        for (String[] f : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1]
                + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"users.txt\"\r\n"
            + "Content-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        // The CRLF before the closing boundary belongs to the delimiter, not to the file, and the
        // trailing two dashes end the body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/ImportUsersServlet")
            .openConnection();
        // Writing to the connection's output turns the request into a POST.
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.toByteArray());
        }
        // getInputStream throws IOException on an error status, so a refused import fails the
        // test; the body is trimmed to the bare count.
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        loginId = login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-000000000012");
    }

    @Test
    public void importsUsersWithRolesAndWorkgroups() throws Exception {
        Document roles = font("getRoles", "");
        String regular = text(roles, "//return/item[name='Regular User']/uuid");
        String fontAdmin = text(roles, "//return/item[name='Font Administrator']/uuid");
        String design = text(font("addGroup", "<arg1><defaultRoleGuid>" + fontAdmin + "</defaultRoleGuid>"
            + "<name>Design</name></arg1>"), "//return/uuid");
        String print = text(font("addGroup", "<arg1><name>Print</name></arg1>"), "//return/uuid");

        // One user a line: name, long name, email, a fourth field, password, role, then one or
        // more workgroups; imp-c lists both Design and Print.
        String file = "imp-a\tAnn Import\tann@example.com\tfirst\tpw-a\tRegular User\tDesign\n"
            + "imp-b\tBen Import\tben@example.com\t\tpw-b\tNo Such Role\tDesign\n"
            + "imp-c\tCid Import\tcid@example.com\t\tpw-c\tRegular User\tDesign\tPrint\n";
        // All three lines are imported, imp-b included despite its unknown role.
        assertEquals("3", post(file.getBytes(StandardCharsets.UTF_8)));

        Document users = font("getUsers", "");
        assertEquals("Ann Import", text(users, "//return/item[name='imp-a']/longName"));
        assertEquals("ben@example.com", text(users, "//return/item[name='imp-b']/email"));
        String a = text(users, "//return/item[name='imp-a']/uuid");
        String b = text(users, "//return/item[name='imp-b']/uuid");
        String c = text(users, "//return/item[name='imp-c']/uuid");
        // imp-a gets Regular User, the role named in its line, not Design's default Font
        // Administrator.
        assertEquals(regular, text(font("getGroupsForUser", "<arg1>" + a + "</arg1>"),
            "//return/item[groupUUID='" + design + "']/roleUUID"));
        // an unknown role gives the workgroup's default role
        assertEquals(fontAdmin, text(font("getGroupsForUser", "<arg1>" + b + "</arg1>"),
            "//return/item[groupUUID='" + design + "']/roleUUID"));
        Document cGroups = font("getGroupsForUser", "<arg1>" + c + "</arg1>");
        assertEquals(regular, text(cGroups, "//return/item[groupUUID='" + design + "']/roleUUID"));
        // Print has no default role; imp-c still gets Regular User there, because its line names
        // that role.
        assertEquals(regular, text(cGroups, "//return/item[groupUUID='" + print + "']/roleUUID"));

        // UTF-16LE after its byte-order mark; a name that exists already is skipped
        ByteArrayOutputStream utf16 = new ByteArrayOutputStream();
        // FF FE is the UTF-16LE byte-order mark, and the lines after it are read in that encoding.
        utf16.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
        utf16.write("imp-a\tAnn Again\nimp-d\tD\u00e9 Import\n".getBytes(StandardCharsets.UTF_16LE));
        // Only imp-d counts: imp-a already exists and keeps its long name, é survives the
        // decoding, and a line with just a name and a long name is enough.
        assertEquals("1", post(utf16.toByteArray()));
        users = font("getUsers", "");
        assertEquals("Ann Import", text(users, "//return/item[name='imp-a']/longName"));
        assertEquals("D\u00e9 Import", text(users, "//return/item[name='imp-d']/longName"));

        // a file above the upload's in-memory threshold is read from disk
        assertEquals("1", post(("imp-e\tEve Import\n" + "\n".repeat(11000)).getBytes(StandardCharsets.UTF_8)));
    }
}
