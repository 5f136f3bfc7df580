/*
 * Drives the driver's failoverMode settings against a StandInServer whose cutSessions drops live
 * sessions mid-use, and tests login routing through routeLoginsTo. connect builds a URL for the
 * current test's server and appends extra properties, so each test chooses its mode and
 * selectMethod. Connect mode reconnects but fails the interrupted statement or fetch, while
 * extended and select modes replay a query and return to the current row. The routing tests point
 * logins at a free port or at a second server.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * Failover after a lost connection and server routing, against the SQL Server stand-in.
 */
class FailoverTest {

    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
    }

    private Connection connect(String properties) throws SQLException {
        return DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + server.getPort()
                + ";databaseName=testdb" + properties, "sa", "secret");
    }

    @Test
    void lostConnectionInATransactionFailsTheStatement() throws Exception {
        try (Connection c = connect(";failoverMode=connect"); Statement s = c.createStatement();
                Statement scroll = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            s.executeUpdate("create table t(id int)");
            // With autocommit off, the 9001 row belongs to an open transaction that the cut
            // discards.
            c.setAutoCommit(false);
            s.executeUpdate("insert into t values (9001)");
            scroll.executeQuery("select id from t"); // left open: connect mode does not resume it
            server.cutSessions();
            // The first statement after the cut fails with an 08-class SQLState, yet the next
            // statement on the same connection runs.
            SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("insert into t values (9002)"));
            assertTrue(e.getSQLState().startsWith("08"), e.getSQLState());
            s.executeUpdate("insert into t values (9003)");
            c.commit();
            // Only 9003 remains: 9001 was lost with the cut transaction, and 9002 never ran.
            try (ResultSet rs = s.executeQuery("select id from t")) {
                assertTrue(rs.next());
                assertEquals(9003, rs.getInt(1));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void cutWhileReadingRowsReplaysTheQueryAndGoesBackToTheRow() throws Exception {
        // With the cursor select method and a fetch size of 2, rows arrive from the server in
        // fetches of two, so reads after the cut need further fetches, which extended mode serves
        // by replaying the query and moving back to the current row.
        try (Connection c = connect(";failoverMode=extended;selectMethod=cursor"); Statement s = c.createStatement()) {
            s.executeUpdate("create table r(id int primary key)");
            // system_range(1, 20) yields one row for each integer from 1 to 20.
            s.executeUpdate("insert into r select x from system_range(1, 20)");
            s.setFetchSize(2);
            try (ResultSet rs = s.executeQuery("select id from r order by id")) {
                for (int i = 1; i <= 20; i++) {
                    if (i == 6) {
                        server.cutSessions();
                    }
                    assertTrue(rs.next());
                    assertEquals(i, rs.getInt(1));
                }
                assertFalse(rs.next());
            }
        }
        // The table r created by the first connection is still on the server, and is read here in
        // connect mode.
        try (Connection c = connect(";failoverMode=connect;selectMethod=cursor"); Statement s = c.createStatement()) {
            s.setFetchSize(2);
            ResultSet rs = s.executeQuery("select id from r order by id");
            assertTrue(rs.next() && rs.next()); // the rows of the first fetch
            server.cutSessions();
            assertEquals("08S01", assertThrows(SQLException.class, rs::next).getSQLState()); // connect mode drops the rows
        }
    }

    /**
     * MODES[i] pairs with TYPES[i]: extended mode uses an insensitive scroll cursor, and select
     * mode with cursor selectMethod uses a sensitive one.
     */
    private static final String[] MODES = { ";failoverMode=extended", ";failoverMode=select;selectMethod=cursor" };
    private static final int[] TYPES = { ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.TYPE_SCROLL_SENSITIVE };

    /**
     * Creates r with ids 1 to 20 on a connection of its own, which is closed before the test opens
     * its connection.
     */
    private void createRows() throws SQLException {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.executeUpdate("create table r(id int primary key)");
            s.executeUpdate("insert into r select x from system_range(1, 20)");
        }
    }

    @Test
    void scrollableResultSetCutAfterAMoveGoesBackToItsRow() throws Exception {
        createRows();
        for (int i = 0; i < 2; i++) {
            try (Connection c = connect(MODES[i]); Statement s = c.createStatement(TYPES[i], ResultSet.CONCUR_READ_ONLY)) {
                s.setFetchSize(2);
                try (ResultSet rs = s.executeQuery("select id from r order by id")) {
                    assertTrue(rs.first());
                }
                try (ResultSet rs = s.executeQuery("select id from r order by id")) { // records its moves afresh
                    // absolute(7) is the move replayed after the cut, so next lands on 8 and not
                    // on 1.
                    assertTrue(rs.absolute(7));
                    server.cutSessions();
                    assertTrue(rs.next());
                    assertEquals(8, rs.getInt(1), MODES[i]);
                    assertTrue(rs.next());
                    assertEquals(9, rs.getInt(1), MODES[i]);
                    server.cutSessions(); // a second cut replays the moves the first replay recorded
                    assertTrue(rs.next());
                    assertEquals(10, rs.getInt(1), MODES[i]);
                }
            }
        }
    }

    @Test
    void scrollableMovesOtherThanNextFailOverToo() throws Exception {
        createRows();
        for (int i = 0; i < 2; i++) {
            try (Connection c = connect(MODES[i]); Statement s = c.createStatement(TYPES[i], ResultSet.CONCUR_READ_ONLY)) {
                s.setFetchSize(2);
                try (ResultSet rs = s.executeQuery("select id from r order by id")) {
                    // absolute(12) then previous() leaves the cursor on 11; after the cut,
                    // relative(2) must give 13, so both recorded moves are replayed before the new
                    // one.
                    assertTrue(rs.absolute(12));
                    assertTrue(rs.previous());
                    server.cutSessions();
                    assertTrue(rs.relative(2));
                    assertEquals(13, rs.getInt(1), MODES[i]);
                    // The connection itself stays open across the cut.
                    assertFalse(c.isClosed());
                }
            }
        }
    }

    @Test
    void forwardOnlyLargeValuesAreReadInExtendedMode() throws Exception {
        try (Connection c = connect(";failoverMode=extended"); Statement s = c.createStatement()) {
            // t is nvarchar(max), so the row carries a large value on a forward-only cursor in
            // extended mode.
            s.executeUpdate("create table l(id int, t nvarchar(max))");
            s.executeUpdate("insert into l values (1, 'one'), (2, 'two')");
            try (ResultSet rs = s.executeQuery("select id, t from l order by id")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1)); // a streamed row is the application's to read, not a bookmark's
                assertEquals("one", rs.getString(2));
            }
        }
    }

    @Test
    void routeToAServerThatDoesNotAnswerFailsWithTheRoutingError() throws Exception {
        int port;
        // The port is taken from a socket that is closed at once, so routing points at a port
        // where nothing listens.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Logins to the first server are redirected to that port, while connect still dials the
        // first server's port.
        server.routeLoginsTo(port);
        SQLException e = assertThrows(SQLException.class, () -> connect(""));
        assertEquals("08001", e.getSQLState());
        // The routed failure must carry code 7030 and name the target host and port, with the
        // connect error kept as the cause.
        assertEquals(7030, e.getErrorCode());
        assertTrue(e.getMessage().endsWith("]The routed connection to localhost:" + port + " failed."), e.getMessage());
        assertEquals("08001", ((SQLException) e.getCause()).getSQLState()); // the connect failure
    }

    @Test
    void routedLoginWorksAtTheServerNamed() throws Exception {
        // A second server serves as the routing target, and the connection below is opened against
        // the first server.
        try (StandInServer target = StandInServer.start(0, "sa", "secret", "testdb")) {
            server.routeLoginsTo(target.getPort());
            try (Connection c = connect(""); Statement s = c.createStatement()) {
                s.executeUpdate("create table routed(id int)");
                s.executeUpdate("insert into routed values (7)");
            }
            // A direct connection to target sees the table and row written through the routed
            // connection, which shows the work ran there.
            try (Connection c = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + target.getPort()
                    + ";databaseName=testdb", "sa", "secret"); Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("select id from routed")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
            }
        }
    }
}
