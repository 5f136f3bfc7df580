/*
 * Runs connections over TLS against a StandInServer: whole-session and login-only encryption,
 * rejection of an untrusted certificate and of a mismatched host name, a server that demands
 * encryption, and TLS carried through a local HTTP CONNECT proxy. start and stop give each test a
 * new server. The url field carries the database and a login timeout, and trusted appends the
 * StandInServer trust store so its certificate validates. query runs a fixed select and closes the
 * connection it is given, so callers pass a new connection inline.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * PRELOGIN's encryption against the stand-in's TLS: all traffic or only the login encrypted, the
 * certificate checks, a server that forces encryption, SSL through an HTTP CONNECT proxy.
 */
class EncryptionTest {

    private StandInServer server;
    private String url;

    @BeforeEach
    void start() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
        // loginTimeout=10 bounds each login, so a stalled TLS or proxy setup fails the test
        // instead of hanging it.
        url = "jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb;loginTimeout=10";
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    private String trusted() throws Exception {
        return ";trustStore=" + StandInServer.trustStore() + ";trustStorePassword=standin";
    }

    private static int query(Connection c) throws Exception {
        // Declaring c again as a resource closes the connection on return, even if the assertion
        // fails; 6 * 7 gives the 42 that every caller checks.
        try (Connection closing = c; ResultSet rs = c.createStatement().executeQuery("select 6 * 7")) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    @Test
    void queriesRunOverSslAndAfterALoginOnlySsl() throws Exception {
        assertEquals(42, query(DriverManager.getConnection(url + ";encryptionMethod=SSL" + trusted(), "sa", "secret")));
        assertEquals(42, query(DriverManager.getConnection(url + ";encryptionMethod=LoginSSL" + trusted(), "sa", "secret")));
    }

    @Test
    void untrustedCertificateAndWrongHostNameAreRefused() throws Exception {
        // Without trusted(), the server certificate cannot be validated, and the test expects
        // error code 1039.
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url + ";encryptionMethod=SSL", "sa", "secret"));
        assertEquals(1039, e.getErrorCode(), e.getMessage());
        // With the trust store present but hostNameInCertificate set to a name other than the
        // server's, the expected code is 1045 instead.
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                url + ";encryptionMethod=SSL;hostNameInCertificate=db.example" + trusted(), "sa", "secret"));
        assertEquals(1045, e.getErrorCode(), e.getMessage());
    }

    @Test
    void aServerThatForcesEncryptionIsReconnectedWithSsl() throws Exception {
        // No encryptionMethod is set on this URL, so only the server's demand triggers the
        // encrypted reconnect, which is reported as a warning on the connection.
        server.encryptionRequired = true;
        Connection c = DriverManager.getConnection(url + trusted(), "sa", "secret");
        assertTrue(c.getWarnings().getMessage().endsWith("the connection was renegotiated with encryption."));
        assertEquals(42, query(c));
    }

    @Test
    void sslRunsThroughOneProxyTunnel() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Closing this socket at the end of the block makes the proxy's accept throw, which ends
        // the tunnel thread.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> tunnel(proxy, requests));
            // The thread is a daemon, so a thread blocked in accept cannot keep the JVM alive.
            t.setDaemon(true);
            t.start();
            assertEquals(42, query(DriverManager.getConnection(url + ";encryptionMethod=SSL" + trusted()
                    + ";proxyHost=127.0.0.1;proxyPort=" + proxy.getLocalPort(), "sa", "secret")));
        }
        // Exactly one CONNECT line must be recorded, so TLS setup and login share one tunnel; the
        // target is the host and port as written in the URL.
        assertEquals(List.of("CONNECT localhost:" + server.getPort()), requests);
    }

    /** A CONNECT proxy: records each request line, opens the tunnel and copies both ways. */
    private static void tunnel(ServerSocket proxy, List<String> requests) {
        try {
            while (true) {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                ByteArrayOutputStream header = new ByteArrayOutputStream();
                // Reads one byte at a time until the blank line that ends the header, so no
                // tunnelled byte after it is taken from the stream.
                while (!header.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n"))
                    header.write(in.read());
                // Keeps the request line before the protocol; for example, CONNECT localhost:1433
                // HTTP/1.1 becomes CONNECT localhost:1433.
                String line = header.toString(StandardCharsets.US_ASCII).split(" HTTP/")[0];
                requests.add(line);
                // substring(8) drops the seven letters of CONNECT and the space, leaving host:port
                // to split.
                String[] target = line.substring(8).split(":");
                Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // One thread is started per direction, so the loop returns to accept at once while
                // both copies run.
                copy(upstream.getInputStream(), client.getOutputStream());
                copy(in, upstream.getOutputStream());
            }
        } catch (Exception e) {
            // the proxy was closed
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            // Closing out when its input ends passes the end of stream on to the other side of the
            // tunnel.
            try (OutputStream closing = out) {
                in.transferTo(out);
            } catch (Exception e) {
                // one side closed
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
