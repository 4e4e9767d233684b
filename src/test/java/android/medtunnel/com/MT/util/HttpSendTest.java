/*
 * Exercises HttpSend's ways of sending against an in-process HTTPS server whose root handler
 * echoes the method, path, raw query, Authorization header and body back as a JSON object. Each
 * send is given handler, which pushes every reply map onto the replies queue. reply() blocks on
 * that queue, so assertions run on the test thread once the background send has answered.
 * startRequest builds its URL from the medtunnel.backend system property. Bodies are echoed as
 * ISO-8859-1, one char per byte, so binary file content can be compared as a string.
 */
package android.medtunnel.com.MT.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.medtunnel.com.MT.InboxJobsTest;
import android.medtunnel.com.MT.MtTestRunner;
import android.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Each way HttpSend sends, against a local HTTPS server that answers with what it received. */
@RunWith(MtTestRunner.class)
public class HttpSendTest {
    /**
     * Expected multipart separator; the leading CRLF belongs to it, and the closing one in the
     * body gets "--" appended.
     */
    private static final String BOUNDARY = "\r\n--------------0xKhTmLbOuNdArY";
    private HttpsServer server;
    private String base;
    private Activity activity;
    /**
     * Filled by handler on whatever thread HttpSend replies from; the blocking queue hands each
     * map to the test thread in arrival order.
     */
    private final LinkedBlockingQueue<Map<String, String>> replies = new LinkedBlockingQueue<>();
    private final HttpSend.TransactionAction handler = replies::add;

    @Before
    public void startServer() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The key comes from the keystore file named by the javax.net.ssl.keyStore property; the
        // same password unlocks both the store and its key.
        ks.load(new FileInputStream(System.getProperty("javax.net.ssl.keyStore")), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the OS choose a free port, which base then reads back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The root context takes every path not claimed by a more specific context, so /flaky in
        // the retry test gets its own handler.
        server.createContext("/", ex -> {
            JSONObject echo = new JSONObject();
            try {
                echo.put("method", ex.getRequestMethod()).put("path", ex.getRequestURI().getPath())
                        .put("query", String.valueOf(ex.getRequestURI().getRawQuery()))
                        .put("auth", ex.getRequestHeaders().getFirst("Authorization"))
                        .put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] out = echo.toString().getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which can differ from the char count
            // for non-ASCII echoes.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
        // A created activity serves as the context for every HttpSend built here.
        activity = Robolectric.buildActivity(Activity.class).create().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("medtunnel.backend");
    }

    private Map<String, String> reply() throws InterruptedException {
        // Waits up to 20 s; an empty poll returns null and fails the assertion instead of hanging
        // the test.
        Map<String, String> m = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull("no reply reached the handler", m);
        return m;
    }

    /**
     * Pairs alternating arguments as key then value, so item("user", "ann b") gives {user=ann b}
     * and item() an empty map; an odd count throws on the last key.
     */
    private static Map<String, String> item(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void startRequestGetsAndPostsUnderTheBackendSetting() throws Exception {
        System.setProperty("medtunnel.backend", base);
        // SERVERLOGIN is sent as a GET of /login under the backend base.
        new HttpSend(activity).startRequest(HttpSend.ServerFunctionCodes.SERVERLOGIN.ordinal(),
                item("user", "ann b"), 0, handler);
        Map<String, String> get = reply();
        // The space in "ann b" arrives form-encoded as "+", which shows GET parameters go into the
        // query.
        assertEquals("GET /login user=ann+b", get.get("method") + " " + get.get("path") + " " + get.get("query"));

        new HttpSend(activity).startRequest(HttpSend.ServerFunctionCodes.SERVERNEWUSER.ordinal(),
                item("user", "ann"), 0, handler);
        Map<String, String> post = reply();
        assertEquals("POST /newUser2", post.get("method") + " " + post.get("path"));
        // For SERVERNEWUSER the parameters travel as a JSON body instead of a query.
        assertEquals("ann", new JSONObject(post.get("body")).getString("user"));
        // the POST's thread ends once the reply is handled
        InboxJobsTest.waitUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(HttpSend.class.getName() + "$") && f.getMethodName().equals("run")));
    }

    @Test
    public void startRequestPostWithNoServerHandsAnEmptyReplyToItsHandler() throws Exception {
        // With the server stopped the connection fails, yet the handler must still be called, and
        // with an empty map.
        server.stop(0);
        System.setProperty("medtunnel.backend", base);
        new HttpSend(activity).startRequest(HttpSend.ServerFunctionCodes.SERVERUPDATEACCOUNT.ordinal(),
                item("user", "ann"), 0, handler);
        assertEquals(0, reply().size());
    }

    @Test
    public void startRequestRetriesAnUnreadableReply() throws Exception {
        // Counts requests so the first gets text that is not JSON and later ones get JSON naming
        // their hit number.
        AtomicInteger hits = new AtomicInteger();
        server.createContext("/flaky", ex -> {
            // Hit 1 answers "oops"; hit 2 answers {"hit":2}.
            byte[] out = (hits.incrementAndGet() == 1 ? "oops" : "{\"hit\":" + hits + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        System.setProperty("medtunnel.backend", base + "/flaky");
        // Called with 1 as its third argument; receiving hit 2 shows the unreadable first reply
        // was sent again rather than handed to the handler.
        new HttpSend(activity).startRequest(HttpSend.ServerFunctionCodes.SERVERGETRATING.ordinal(), item(), 1, handler);
        assertEquals("2", reply().get("hit"));
    }

    @Test
    public void sendToURLWithMethodHandsTheReplyToItsHandler() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        // The value holds a colon and spaces, which must come back unchanged.
        headers.put("Authorization", "Token a:b c");
        // Takes a full URL rather than the backend property; id goes into the query even for PUT.
        new HttpSend(activity).sendToURLWithMethod("PUT", base + "/mail", new HashMap<>(item("id", "7")), headers, handler);
        Map<String, String> m = reply();
        assertEquals("PUT /mail id=7 Token a:b c", m.get("method") + " " + m.get("path") + " " + m.get("query") + " " + m.get("auth"));
    }

    /** Sends two values and a PNG file; the body comes back one char per byte. */
    private void assertMultipart(boolean large) throws Exception {
        // Fixture image read relative to the working directory.
        File png = new File("stubs/server/xray.png");
        // Three parts: a plain value, a value with its own content type, and a file part whose
        // bytes are read from path.
        new HttpSend(activity).sendToURL(base + "/up", List.of(item("name", "a", "value", "1"),
                item("name", "b", "value", "2", "mimeType", "text/plain"),
                item("name", "scan", "fileName", "xray.png", "mimeType", "image/png", "path", png.getPath())),
                large, false, null, handler);
        // Parts keep list order, each opened by BOUNDARY, its headers and a blank line; the file's
        // bytes follow unchanged and the body ends with BOUNDARY and "--".
        assertEquals(BOUNDARY + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1"
                + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"b\"\r\nContent-Type: text/plain\r\n\r\n2"
                + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"scan\"; filename=\"xray.png\"\r\nContent-Type: image/png\r\n\r\n"
                + new String(Files.readAllBytes(png.toPath()), StandardCharsets.ISO_8859_1)
                + BOUNDARY + "--\r\n", reply().get("body"));
    }

    @Test
    public void multipartSmallBodyCarriesValuesAndFileBytes() throws Exception {
        assertMultipart(false);
    }

    @Test
    public void multipartLargeBodyKeepsEveryPartAndOnlyTheBytesRead() throws Exception {
        // The large flag must yield the very same body as the small path.
        assertMultipart(true);
    }

    private void assertJsonBody(boolean large) throws Exception {
        File f = new File(activity.getCacheDir(), "doc.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Non-ASCII text shows the file travels as raw bytes, decoded back as UTF-8 after
            // Base64.
            out.write("héllo".getBytes(StandardCharsets.UTF_8));
        }
        // true selects a JSON body, in which the file entry becomes a nested object with fileName,
        // mimeType and Base64 fileData.
        new HttpSend(activity).sendToURL(base + "/json", List.of(item("name", "a", "value", "x\"y"),
                item("name", "doc", "fileName", "doc.txt", "mimeType", "text/plain", "path", f.getPath())),
                large, true, null, handler);
        String body = reply().get("body");
        JSONObject json = new JSONObject(body);
        // Matching the re-serialised object shows the body is one JSON object with no extra text
        // around it.
        assertEquals(body, json.toString());
        // The quote in the value must survive escaping.
        assertEquals("x\"y", json.getString("a"));
        JSONObject doc = json.getJSONObject("doc");
        assertEquals("doc.txt text/plain héllo", doc.getString("fileName") + " " + doc.getString("mimeType") + " "
                + new String(Base64.decode(doc.getString("fileData"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void jsonSmallBodyCarriesValuesAndFiles() throws Exception {
        assertJsonBody(false);
    }

    @Test
    public void jsonLargeBodyIsOneJsonObjectReadFromWhereItWasWritten() throws Exception {
        assertJsonBody(true);
    }
}
