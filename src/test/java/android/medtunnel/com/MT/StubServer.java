package android.medtunnel.com.MT;

import server.MessagingServer;

/**
 * The stand-in messaging server for the tests: started once per test JVM on a free port, with the
 * app's base URL setting pointed at it before the app's server client is first used.
 */
public final class StubServer {
    private static MessagingServer server;

    /** The running server, freshly reseeded, with no one logged in on the app's side. */
    public static synchronized MessagingServer fresh() throws Exception {
        if (server == null) {
            server = new MessagingServer("stubs/server/seed.json");
            server.start(0);
            System.setProperty("medtunnel.server", server.url());
        }
        server.reset();
        android.medtunnel.com.MT.io.MedTunnelInterfaceAO.getInstance().logout();
        return server;
    }

    private StubServer() {
    }
}
