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
            c.setAutoCommit(false);
            s.executeUpdate("insert into t values (9001)");
            scroll.executeQuery("select id from t"); // left open: connect mode does not resume it
            server.cutSessions();
            SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("insert into t values (9002)"));
            assertTrue(e.getSQLState().startsWith("08"), e.getSQLState());
            s.executeUpdate("insert into t values (9003)");
            c.commit();
            try (ResultSet rs = s.executeQuery("select id from t")) {
                assertTrue(rs.next());
                assertEquals(9003, rs.getInt(1));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void cutWhileReadingRowsReplaysTheQueryAndGoesBackToTheRow() throws Exception {
        try (Connection c = connect(";failoverMode=extended;selectMethod=cursor"); Statement s = c.createStatement()) {
            s.executeUpdate("create table r(id int primary key)");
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
        try (Connection c = connect(";failoverMode=connect;selectMethod=cursor"); Statement s = c.createStatement()) {
            s.setFetchSize(2);
            ResultSet rs = s.executeQuery("select id from r order by id");
            assertTrue(rs.next() && rs.next()); // the rows of the first fetch
            server.cutSessions();
            assertEquals("08S01", assertThrows(SQLException.class, rs::next).getSQLState()); // connect mode drops the rows
        }
    }

    @Test
    void routedLoginWorksAtTheServerNamed() throws Exception {
        try (StandInServer target = StandInServer.start(0, "sa", "secret", "testdb")) {
            server.routeLoginsTo(target.getPort());
            try (Connection c = connect(""); Statement s = c.createStatement()) {
                s.executeUpdate("create table routed(id int)");
                s.executeUpdate("insert into routed values (7)");
            }
            try (Connection c = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + target.getPort()
                    + ";databaseName=testdb", "sa", "secret"); Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("select id from routed")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
            }
        }
    }
}
