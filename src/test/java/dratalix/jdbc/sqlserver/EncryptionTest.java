package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * PRELOGIN's encryption against the stand-in's TLS: all traffic or only the login encrypted, the
 * certificate checks, a server that forces encryption.
 */
class EncryptionTest {

    private StandInServer server;
    private String url;

    @BeforeEach
    void start() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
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
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url + ";encryptionMethod=SSL", "sa", "secret"));
        assertEquals(1039, e.getErrorCode(), e.getMessage());
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                url + ";encryptionMethod=SSL;hostNameInCertificate=db.example" + trusted(), "sa", "secret"));
        assertEquals(1045, e.getErrorCode(), e.getMessage());
    }

    @Test
    void aServerThatForcesEncryptionIsReconnectedWithSsl() throws Exception {
        server.encryptionRequired = true;
        Connection c = DriverManager.getConnection(url + trusted(), "sa", "secret");
        assertTrue(c.getWarnings().getMessage().endsWith("the connection was renegotiated with encryption."));
        assertEquals(42, query(c));
    }
}
