package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.FedAuthEndpoint;
import stubs.StandInServer;

/**
 * The logins of authenticationMethod against the stand-in: NTLM (NTLMv2 and NTLM2 session
 * response) and federated (ActiveDirectoryPassword, its token from the stand-in's endpoint), each
 * with a query after it and a wrong password refused.
 */
class AuthenticationMethodTest {

    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
        server.sspi.ntlm("CORP", "alice", "Pa55word!");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void activeDirectoryPasswordSendsTheTokenOfTheEndpointTheServerNames() throws Exception {
        try (StandInServer fed = StandInServer.start(0, "sa", "secret", "testdb");
                FedAuthEndpoint endpoint = FedAuthEndpoint.start(fed, "bob@standin.test", "Fed3rated", "standin-client")) {
            String url = "jdbc:dratalix:sqlserver://localhost:" + fed.getPort() + ";databaseName=testdb;authenticationMethod=ActiveDirectoryPassword";
            System.setProperty("dratalix.jdbc.sqlserver.aadClientId", "standin-client");
            try (Connection c = DriverManager.getConnection(url, "bob@standin.test", "Fed3rated")) {
                assertQueryRuns(c);
            }
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "bob@standin.test", "wrong"));
            assertEquals(7034, e.getErrorCode(), e.getMessage());
            assertTrue(e.getMessage().contains("invalid_grant"), e.getMessage());
        } finally {
            System.clearProperty("dratalix.jdbc.sqlserver.aadClientId");
        }
    }

    private static String url(String properties) {
        return "jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb;" + properties;
    }

    private static void assertQueryRuns(Connection c) throws SQLException {
        try (ResultSet rs = c.createStatement().executeQuery("select 6 * 7")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }

    @Test
    void ntlmLoginsCheckTheResponseAgainstTheWindowsAccount() throws Exception {
        for (String method : new String[] { "ntlm2java", "ntlmjava" }) {
            try (Connection c = DriverManager.getConnection(url("authenticationMethod=" + method + ";domain=CORP"), "alice", "Pa55word!")) {
                assertQueryRuns(c);
            }
            SQLException e = assertThrows(SQLException.class,
                    () -> DriverManager.getConnection(url("authenticationMethod=" + method + ";domain=CORP"), "alice", "wrong"));
            assertEquals(18456, e.getErrorCode(), e.getMessage());
            assertTrue(e.getMessage().contains("CORP\\alice"), e.getMessage());
        }
    }
}
