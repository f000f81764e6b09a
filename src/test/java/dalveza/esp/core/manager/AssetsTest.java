/*
 * Checks the ways a license document's file reaches the vault and the way an upload is dropped.
 * prepareToAddAssets returns an upload URL, a fuid and a rep, which are then passed back to
 * addEntities or abortAddAssets; createAssetsWithData instead takes the bytes as Base64 in one
 * call. Files move over plain HTTP through upload and download, and each test makes its own
 * document with a random name, so the tests share only the login.
 */
package dalveza.esp.core.manager;

import static dalveza.esp.core.service.ServerFixture.*;
import static org.junit.Assert.*;

import dalveza.esp.core.service.ServerFixture;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Assets over SOAP Core and the vault servlet: upload, add, download, add with data, abort. */
public class AssetsTest {

    /**
     * The arg0 credentials from a single administrator login, used by every test.
     */
    private static String creds;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerFixture.start();
        creds = adminCreds("arg0", login("administrator", ADMIN_PASSWORD, "0E3F1C2A-0000-4000-8000-0000000000E4"));
    }


    /**
     * Takes name/value pairs as alternating arguments after a random document name; an odd count
     * would index past the end of the array.
     */
    private static String document(String... attributes) {
        StringBuilder b = new StringBuilder("<arg1><item entityDef='font.licenseDocument'>");
        b.append(attr("font.licenseDocument.name", "doc-" + UUID.randomUUID()));
        for (int i = 0; i < attributes.length; i += 2) {
            b.append(attr(attributes[i], attributes[i + 1]));
        }
        return b.append("</item></arg1>").toString();
    }

    /**
     * Reads one named attribute of the first item in a response.
     */
    private static String value(Document d, String name) throws Exception {
        return text(d, "//return/item/attributes[name='" + name + "']/value");
    }

    /** POSTs the bytes as a multipart file, as clients upload. */
    private static int upload(String url, byte[] data) throws Exception {
        // A random boundary keeps it from appearing inside the payload.
        String boundary = "----" + UUID.randomUUID();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = con.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // The raw bytes are written between the part header and the closing boundary, with no
            // encoding.
            out.write(data);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        // The status code is returned unchecked, so callers assert on it.
        return con.getResponseCode();
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 gives null, which the abort test reads as the file being gone.
        if (con.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String sha1(byte[] data) throws Exception {
        StringBuilder b = new StringBuilder();
        // "%02x" prints a byte's unsigned value in two digits; for example, -1 becomes "ff" and 10
        // becomes "0a". The result is therefore 40 lower-case hex digits.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    @Test
    public void anUploadedFileIsAddedAndDownloaded() throws Exception {
        // Random text makes each file's digest unique to this run.
        byte[] data = ("licence text " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        Document prepared = call("Core", "prepareToAddAssets", creds + document("esp.asset.filename", "eula.txt"));
        String uploadUrl = value(prepared, "esp.asset.uploadURL");
        String fuid = value(prepared, "esp.asset.fuid");
        // The upload URL must end in the vault path followed by the same fuid.
        assertTrue(uploadUrl, uploadUrl.startsWith("http://") && uploadUrl.endsWith(":8080/vault?fuid=" + fuid));
        assertEquals(200, upload(uploadUrl, data));

        // addEntities receives the rep and fuid from the preparation step, along with the byte
        // count and the digest of what was uploaded.
        Document added = call("Core", "addEntities", creds + document("esp.asset.filename", "eula.txt", "esp.asset.rep",
            value(prepared, "esp.asset.rep"), "esp.asset.fuid", fuid, "esp.asset.filesize", Integer.toString(data.length),
            "esp.asset.sha1", sha1(data)));
        assertEquals("available", value(added, "esp.asset.filestatus"));

        // The query asks for the download URL attribute by name.
        Document found = call("Core", "queryForEntities", creds + "<arg1><entityDefName>font.licenseDocument</entityDefName>"
            + "<operator>query.criterion.entity.guids</operator><values>" + text(added, "//return/item/@guid") + "</values></arg1>"
            + "<arg2 entityDef='font.licenseDocument'><attributes><name>esp.asset.downloadURL</name></attributes></arg2><arg3/>");
        assertArrayEquals(data, download(value(found, "esp.asset.downloadURL")));
    }

    @Test
    public void anAssetIsCreatedWithBase64Data() throws Exception {
        byte[] data = ("addendum " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        Document created = call("Core", "createAssetsWithData", creds + document("esp.asset.filename", "addendum.txt",
            "esp.asset.filesize", Integer.toString(data.length),
            "esp.asset.transient.base64-file-data", Base64.getEncoder().encodeToString(data)));
        // The digest the server reports for the decoded bytes must match the one computed here.
        assertEquals(sha1(data), value(created, "esp.asset.sha1"));
        assertEquals("available", value(created, "esp.asset.filestatus"));
        assertArrayEquals(data, download(value(created, "esp.asset.downloadURL")));
    }

    @Test
    public void anAbortedUploadIsRemoved() throws Exception {
        Document prepared = call("Core", "prepareToAddAssets", creds + document());
        String uploadUrl = value(prepared, "esp.asset.uploadURL");
        assertEquals(200, upload(uploadUrl, "never committed".getBytes(StandardCharsets.UTF_8)));
        // Before the abort, the uploaded file can be fetched back from its upload URL.
        assertNotNull(download(uploadUrl));

        call("Core", "abortAddAssets", creds + document("esp.asset.rep", value(prepared, "esp.asset.rep"), "esp.asset.fuid",
            value(prepared, "esp.asset.fuid")));
        // After the abort the file cannot be downloaded, and no document records its fuid.
        assertNull(download(uploadUrl));
        assertEquals(0, nodes(call("Core", "queryForGuids", creds + "<arg1><entityDefName>font.licenseDocument</entityDefName>"
            + "<operator>query.criterion.attribute.value-eq</operator><criteriaDefName>esp.asset.fuid</criteriaDefName><values>"
            + value(prepared, "esp.asset.fuid") + "</values></arg1><arg2/>"), "//return/item").getLength());
    }
}
