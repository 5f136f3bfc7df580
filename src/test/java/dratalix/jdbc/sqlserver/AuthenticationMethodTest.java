/*
 * Drives each authenticationMethod of the driver through DriverManager against one StandInServer
 * shared by the whole class, started in start and closed in stop. Every login that should work is
 * checked by running select 6 * 7 through assertQueryRuns. Each login path also checks the
 * SQLException code and message of a refused login. The Kerberos test brings up its own KDC on
 * loopback and swaps the JVM-wide JAAS configuration and krb5.conf property, restoring both in
 * finally. The federated test starts its own server and token endpoint and sets a client-id system
 * property for the call.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.FedAuthEndpoint;
import stubs.StandInServer;

/**
 * The logins of authenticationMethod against the stand-in: NTLM (NTLMv2 and NTLM2 session
 * response), Kerberos (a ticket from a KDC on loopback), and federated (ActiveDirectoryPassword,
 * its token from the stand-in's endpoint), each with a query after it and a wrong password refused;
 * the native methods end in 1037, as no native security library ships.
 */
class AuthenticationMethodTest {

    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        // The port passed is 0; the tests never assume a port and always read the real one back
        // through getPort.
        server = StandInServer.start(0, "sa", "secret", "testdb");
        // Registers the Windows account CORP\alice that the NTLM test logs in with; any password
        // other than Pa55word! is expected to be refused.
        server.sspi.ntlm("CORP", "alice", "Pa55word!");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void nativeMethodsEndIn1037NamingTheLibraryOfSecurityOptions() {
        // Both methods are expected to load the library named by securityOptions;
        // NoSuchSecurityLib matches none, so each connect must fail.
        for (String method : new String[] { "type2", "ntlm" }) {
            SQLException e = assertThrows(SQLException.class,
                    () -> DriverManager.getConnection(url("authenticationMethod=" + method + ";securityOptions=NoSuchSecurityLib")));
            assertEquals(1037, e.getErrorCode(), e.getMessage());
            // The assertion has no platform check, so the message must name the library with a
            // .dll suffix wherever the test runs.
            assertTrue(e.getMessage().contains("NoSuchSecurityLib.dll"), e.getMessage());
        }
    }

    @Test
    void kerberosLoginUsesTheJaasEntryAndTheServerSpn(@TempDir File dir) throws Exception {
        // A Kerby KDC in the JUnit temp dir serves realm STANDIN.TEST on localhost, over TCP only,
        // at a free port from NetworkUtil; the outer finally stops it.
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("STANDIN.TEST");
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(NetworkUtil.getServerPort());
        kdc.init();
        kdc.start();
        // Keeps the JVM-wide JAAS configuration so the finally block can put it back for tests
        // that run later.
        Configuration jaas = Configuration.getConfiguration();
        try {
            String spn = "MSSQLSvc/localhost:" + server.getPort() + "@STANDIN.TEST";
            File keytab = new File(dir, "standin.keytab");
            // Creates the service principal and the user carol in the KDC and writes both keys
            // into one keytab, which the client login and the server then both use.
            kdc.createAndExportPrincipals(keytab, spn, "carol");
            server.sspi.kerberos(spn, keytab, "carol@STANDIN.TEST", "carol");
            // Points the JDK's Kerberos code at krb5.conf in the KDC work dir; the
            // refreshKrb5Config option below makes Krb5LoginModule reread it instead of keeping a
            // config loaded earlier.
            System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
            Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab.getPath(), "principal", "carol@STANDIN.TEST",
                    "doNotPrompt", "true", "refreshKrb5Config", "true");
            // Answers only for the entry name StandInKerberos, which the URL passes as
            // loginConfigName; any other name gets null, meaning no entry.
            Configuration.setConfiguration(new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                    return name.equals("StandInKerberos") ? new AppConfigurationEntry[] { new AppConfigurationEntry(
                            "com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) } : null;
                }
            });
            // The URL carries no user or password, so the identity comes from the keytab login
            // alone.
            String url = url("authenticationMethod=kerberos;loginConfigName=StandInKerberos;serverSPN=" + spn);
            try (Connection c = DriverManager.getConnection(url)) {
                assertQueryRuns(c);
            }
            // routed, the login (which names no user) goes on at the server named
            try (StandInServer target = StandInServer.start(0, "sa", "secret", "testdb")) {
                target.sspi.kerberos(spn, keytab, "carol@STANDIN.TEST", "carol");
                // Makes the first server send logins on to target, which was given the same SPN
                // and keytab so the Kerberos exchange can complete there.
                server.routeLoginsTo(target.getPort());
                try (Connection c = DriverManager.getConnection(url)) {
                    assertQueryRuns(c);
                }
            } finally {
                // Sets routing back to 0 whatever happened, before the refused-login check below
                // connects to server again.
                server.routeLoginsTo(0);
            }
            // a new password makes the keytab's key a wrong one: the KDC refuses the login
            kdc.getKadmin().changePassword("carol@STANDIN.TEST", "changed");
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
            // Both the code 1026 and the KDC's error name must reach the SQLException.
            assertEquals(1026, e.getErrorCode(), e.getMessage());
            assertTrue(e.getMessage().contains("PREAUTH_FAILED"), e.getMessage());
        } finally {
            // Restored even when an assertion fails, so later tests in the same JVM see the old
            // JAAS setup and no krb5.conf override.
            Configuration.setConfiguration(jaas);
            System.clearProperty("java.security.krb5.conf");
            kdc.stop();
        }
    }

    @Test
    void activeDirectoryPasswordSendsTheTokenOfTheEndpointTheServerNames() throws Exception {
        // This test has its own server and endpoint, both closed by try-with-resources; the
        // endpoint is given the server, the federated user and password, and the client id it
        // expects.
        try (StandInServer fed = StandInServer.start(0, "sa", "secret", "testdb");
                FedAuthEndpoint endpoint = FedAuthEndpoint.start(fed, "bob@standin.test", "Fed3rated", "standin-client")) {
            String url = "jdbc:dratalix:sqlserver://localhost:" + fed.getPort() + ";databaseName=testdb;authenticationMethod=ActiveDirectoryPassword";
            // Sets the client id the driver sends so it matches standin-client; it is cleared in
            // finally because the property is JVM-wide.
            System.setProperty("dratalix.jdbc.sqlserver.aadClientId", "standin-client");
            try (Connection c = DriverManager.getConnection(url, "bob@standin.test", "Fed3rated")) {
                assertQueryRuns(c);
            }
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "bob@standin.test", "wrong"));
            // A wrong password gets code 7034, with the endpoint's invalid_grant in the message.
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
        // A fixed expression: 6 * 7 must come back as one row holding 42, showing that the session
        // can run a query after login.
        try (ResultSet rs = c.createStatement().executeQuery("select 6 * 7")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }

    @Test
    void ntlmLoginsCheckTheResponseAgainstTheWindowsAccount() throws Exception {
        // Both NTLM variants use the same account, with the domain taken from the URL and the user
        // and password from the arguments.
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
