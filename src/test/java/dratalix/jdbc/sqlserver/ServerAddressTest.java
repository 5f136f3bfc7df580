package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * How the driver finds the stand-in: a named instance through the SQL Server Browser, and
 * multi-subnet failover over the addresses of one name (in a JVM of its own that resolves names
 * from a hosts file).
 */
class ServerAddressTest {

    @Test
    void namedInstanceIsResolvedThroughTheBrowserAndAnUnknownOneRefused() throws Exception {
        try (StandInServer server = StandInServer.start(0, "sa", "secret", "testdb")) {
            // The URL names no port, so the connect works only if the driver learns INST1's port.
            server.setInstanceName("INST1");
            try (Connection c = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost\\INST1;databaseName=testdb", "sa", "secret");
                    ResultSet rs = c.createStatement().executeQuery("select db_name()")) {
                assertTrue(rs.next());
                assertEquals("testdb", rs.getString(1));
            }
            SQLException e = assertThrows(SQLException.class,
                    () -> DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost\\INST2;databaseName=testdb", "sa", "secret"));
            assertEquals(7014, e.getErrorCode(), e.getMessage());
        }
    }

    @Test
    void multiSubnetFailoverPassesADeadAddressAndLeavesNoReadTimeoutAfterLogin() throws Exception {
        // The first address has to be passed over before the driver reaches 127.0.0.1.
        String out = runMain("127.0.0.2 standin-msf\n127.0.0.1 standin-msf\n");
        assertTrue(out.endsWith("waited"), out);
    }

    @Test
    void multiSubnetFailoverSkipsAnAddressWhoseConnectFailsAtOnce() throws Exception {
        // a connect to the broadcast address is refused before any packet is sent
        String out = runMain("255.255.255.255 standin-msf\n127.0.0.1 standin-msf\n");
        assertTrue(out.endsWith("waited"), out);
    }

    /** Runs main in a JVM whose hosts file holds the given lines and gives back its output. */
    private static String runMain(String hostsLines) throws Exception {
        Path hosts = Files.createTempFile("standin", ".hosts");
        Files.writeString(hosts, hostsLines);
        // The hosts file is given when the child JVM starts, so standin-msf resolves only there.
        // The class path falls back to java.class.path when run outside surefire.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djdk.net.hosts.file=" + hosts,
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), ServerAddressTest.class.getName())
                .redirectErrorStream(true).start();
        // Output is read before waitFor so a full pipe cannot block the child.
        String out = new String(p.getInputStream().readAllBytes());
        Files.delete(hosts);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** The multi-subnet connect, run by the tests above in a JVM where standin-msf names a dead address, then 127.0.0.1. */
    public static void main(String[] args) throws Exception {
        try (StandInServer server = StandInServer.start(0, "sa", "secret", "testdb");
                Connection c = DriverManager.getConnection("jdbc:dratalix:sqlserver://standin-msf:" + server.getPort()
                        + ";databaseName=testdb;multiSubnetFailover=true;loginTimeout=1", "sa", "secret")) {
            c.createStatement().execute("WAITFOR DELAY '00:00:01.500'");
            // There is no newline, so the caller's endsWith("waited") matches.
            System.out.print("waited");
        }
    }
}
