/*
 * Exercises SQLServerDriver as an application starts it: its main method printing a version line,
 * discovery through ServiceLoader and DriverManager, the DriverPropertyInfo list, URLs with
 * another prefix or a non-numeric port, and a connect to a port with no listener. Every test but
 * the first reaches the driver through DriverManager, so those tests also depend on registration
 * through the service file.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The driver's start as users run it: the version printer, DriverManager lookup through the
 * service file, the property list, foreign and malformed URLs, and a refused connection.
 */
class DriverStartTest {

    /**
     * No test connects to this address; it is used only for getDriver, getPropertyInfo and as a
     * prefix to match.
     */
    private static final String URL = "jdbc:dratalix:sqlserver://localhost:1433";

    @Test
    void runningTheDriverClassPrintsTheVersionFromTheBundle() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so a throwing main cannot
        // leave output redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            SQLServerDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim removes any trailing line break, so only the printed text is compared.
        assertEquals("[Acme][SQLServer JDBC Driver]Driver version: 6.0", printed.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    void driverManagerFindsTheDriverThroughTheServiceFile() throws Exception {
        // ServiceLoader's stream lists providers without instantiating them, so this checks that
        // the service file names this class itself.
        assertTrue(ServiceLoader.load(Driver.class).stream().anyMatch(p -> p.type() == SQLServerDriver.class));
        assertTrue(DriverManager.getDriver(URL) instanceof SQLServerDriver);
    }

    @Test
    void propertyInfoListsTheConnectionProperties() throws Exception {
        Driver d = DriverManager.getDriver(URL);
        Map<String, DriverPropertyInfo> byName = Arrays.stream(d.getPropertyInfo(URL, new Properties()))
                .collect(Collectors.toMap(p -> p.name, Function.identity()));
        assertTrue(byName.get("serverName").required);
        // portNumber has no value in the list even though the URL carries 1433.
        assertNull(byName.get("portNumber").value);
        assertTrue(byName.containsKey("databaseName"));
        assertArrayEquals(new String[] { "direct", "cursor" }, byName.get("selectMethod").choices);
    }

    @Test
    void urlOfAnotherDriverIsDeclinedAndAMalformedOneRefusedWith6030() throws Exception {
        Driver d = DriverManager.getDriver(URL);
        // Under the JDBC contract, a URL of another kind must give false or null rather than an
        // exception, so DriverManager can try other drivers.
        assertFalse(d.acceptsURL("jdbc:other://localhost:1433"));
        assertNull(d.connect("jdbc:other://localhost:1433", new Properties()));
        assertNull(d.getPropertyInfo("jdbc:other://localhost:1433", new Properties()));
        // Here the prefix matches but the port is not a number, so the driver must throw instead
        // of returning null.
        SQLException e = assertThrows(SQLException.class, () -> d.connect("jdbc:dratalix:sqlserver://localhost:port", new Properties()));
        assertEquals(6030, e.getErrorCode());
        assertTrue(e.getMessage().endsWith("The connection URL has an invalid syntax."), e.getMessage());
    }

    @Test
    void connectingWhereNothingListensFailsWithTheDriversConnectionError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that was free a moment ago,
        // where nothing should listen when the connect runs.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + port, "sa", "x"));
        // 08001 is the standard SQLState for a client that could not establish a connection; the
        // message must also name the host and port.
        assertEquals("08001", e.getSQLState());
        assertTrue(e.getMessage().startsWith("[Acme][SQLServer JDBC Driver]Could not connect to host localhost on port "
                + port + ":"), e.getMessage());
    }
}
