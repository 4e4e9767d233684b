/*
 * Checks how the MedTunnelInterfaceAO singleton reports failures. Each test starts from a freshly
 * reseeded MessagingServer and a successful InitializeInstance, then provokes one failure and
 * compares the MtiResult carried by the thrown MtiResultException. The three cases are a session
 * the server has forgotten, a non-success return code, and a truncated JSON reply served over TLS
 * on the server's own port. That last test stops the shared server and must restart it on the same
 * port in finally, because StubServer keeps one server per JVM for every test class.
 */
package android.medtunnel.com.MT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO.MtiResult;
import android.medtunnel.com.MT.io.MtiResultException;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.function.ThrowingRunnable;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import server.MessagingServer;

/** The server client's error paths that the jobs rest on, against the stand-in server. */
@RunWith(MtTestRunner.class)
public class MedTunnelInterfaceAOTest {
    /**
     * The per-JVM server handed out by StubServer.fresh; resetting or stopping it here changes the
     * instance that every other test class uses too.
     */
    private MessagingServer server;
    private MedTunnelInterfaceAO mti;

    @Before
    public void logIn() throws Exception {
        server = StubServer.fresh();
        mti = MedTunnelInterfaceAO.getInstance();
        // StubServer.fresh leaves the app logged out, so each test logs in first; each failure
        // then comes from the case under test and not from a missing session.
        assertEquals(MtiResult.SUCCESS, mti.InitializeInstance(RuntimeEnvironment.getApplication(), "asmith@northclinic", "alpha1", false));
    }

    /**
     * Runs the call and requires it to throw MtiResultException, then compares its error code; a
     * call that returns normally or throws another type fails the test.
     */
    private static void assertFails(MtiResult expected, ThrowingRunnable call) {
        assertEquals(expected, assertThrows(MtiResultException.class, call).getErrorCode());
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIs401() throws Exception {
        server.reset();  // drops every session

        assertFails(MtiResult.BAD_HTTP_RESPONSE_401, mti::getMailboxes);
    }

    @Test
    public void aNonSuccessReturnCodeIsThrownAsThatResult() {
        // Mailbox 203 belongs to another seeded user, so a live session is refused with this code
        // rather than with a 401.
        assertFails(MtiResult.MAILBOX_NOT_FOUND_ERROR, () -> mti.getMailboxMessages("203", "0"));  // bjones's
        assertFails(MtiResult.REQUIRED_ITEM_MISSING_ERROR, () -> mti.sendPushToken(""));
    }

    @Test
    public void malformedJsonIsAParseErrorAndAFailedLogin() throws Exception {
        // a server on the same address that answers a cut-off reply
        int port = server.port();
        // Frees the port so the broken server can bind it; the client still uses the URL set when
        // the server first started, so a server on any other port would not be reached.
        server.stop();
        // Loads the keystore named by the JVM's TLS system properties, so the broken server
        // presents the same key material as the normal one.
        char[] pass = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer broken = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        broken.setHttpsConfigurator(new HttpsConfigurator(ssl));
        broken.createContext("/", ex -> {
            // The body stops inside an object but is sent with status 200 and its exact length, so
            // the failure lies in JSON parsing and not in HTTP.
            byte[] body = "{\"ReturnCode\":1,\"Data\":{\"Id\":\"10".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        try {
            assertFails(MtiResult.JSON_PARSE_ERROR, mti::getUser);
            // A login whose reply cannot be parsed is expected to return UNKNOWN_ERROR and to
            // leave the instance uninitialised.
            assertEquals(MtiResult.UNKNOWN_ERROR, mti.InitializeInstance(RuntimeEnvironment.getApplication(), "asmith@northclinic", "alpha1", false));
            assertFalse(mti.isInitialized());
        } finally {
            broken.stop(0);
            // Restarts the shared server on its original port so that later tests reach it through
            // the same URL.
            server.start(port);
        }
    }
}
