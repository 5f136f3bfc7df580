/*
 * Drives the driver through DriverManager against a StandInServer that each test starts on its own
 * port and closes afterwards, so no table or transaction carries over between tests. Each test
 * opens a connection with connect(), and most create the same eight-column table t with
 * createTable. The tests then check login, reading every column type and null, update counts,
 * parameters of each type, server errors, and commit and rollback.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * The driver end to end through DriverManager, against the SQL Server stand-in (stubs/) started
 * on a free loopback port for each test.
 */
class StandInServerTest {

    private StandInServer server;
    private String url;

    @BeforeEach
    void startServer() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
        url = "jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb";
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "sa", "secret");
    }

    /**
     * Column positions 1 to 8 (int, bigint, decimal, float, varchar, nvarchar, date, datetime) are
     * the indexes that the tests read back by number.
     */
    private static void createTable(Statement s) throws SQLException {
        s.executeUpdate("create table t(i int, b bigint, d decimal(10,2), f float, v varchar(20), n nvarchar(20), dt date, ts datetime)");
    }

    @Test
    void loginWithTheServersUserAndRefusalOfAWrongPassword() throws Exception {
        try (Connection c = connect()) {
            assertFalse(c.isClosed());
            // The catalog comes from the databaseName property in the url, so it must read testdb.
            assertEquals("testdb", c.getCatalog());
        }
        // The same user with a wrong password must fail inside getConnection itself, and the
        // exception carries the server's error number and SQLState.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "sa", "wrong"));
        assertEquals(18456, e.getErrorCode());
        assertEquals("28000", e.getSQLState());
        // Only the end of the message is checked, so a prefix added in front of the server's text
        // does not break the test; the message is passed as the failure text.
        assertTrue(e.getMessage().endsWith("Login failed for user 'sa'."), e.getMessage());
    }

    @Test
    void statementQueryReadsEachTypeAndNull() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            createTable(s);
            // The second row is all nulls. With order by i desc the row holding 7 comes first, as
            // the asserts below expect.
            s.executeUpdate("insert into t values (7, 10000000000, 12.34, 1.5, 'abc', N'\u00e9t\u00e9', '2024-02-29', '2024-02-29 13:14:15.678'),"
                    + " (null, null, null, null, null, null, null, null)");
            try (ResultSet rs = s.executeQuery("select * from t order by i desc")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt("i"));
                assertEquals(10000000000L, rs.getLong(2));
                assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(3));
                assertEquals(1.5, rs.getDouble(4));
                assertEquals("abc", rs.getString(5));
                assertEquals("\u00e9t\u00e9", rs.getNString(6));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(7));
                // Trace: 0.678 s is 203.4 ticks of 1/300 s, kept as 203 ticks, which is 0.67667 s
                // and reads back as .677.
                assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.677"), rs.getTimestamp(8)); // datetime keeps 1/300 s
                assertTrue(rs.next());
                // getInt on a null gives 0, so wasNull is the only way to tell it from a stored
                // zero.
                assertEquals(0, rs.getInt(1));
                assertTrue(rs.wasNull());
                assertNull(rs.getBigDecimal(3));
                assertNull(rs.getString(5));
                assertNull(rs.getDate(7));
                assertNull(rs.getTimestamp(8));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void executeUpdateReturnsTheRowCount() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            createTable(s);
            // Expected counts: three rows are inserted; the update matches i = 2 and 3, so it
            // gives 2; only row 1 still has a null v, so the delete removes 1.
            assertEquals(3, s.executeUpdate("insert into t(i) values (1), (2), (3)"));
            assertEquals(2, s.executeUpdate("update t set v = 'x' where i > 1"));
            assertEquals(1, s.executeUpdate("delete from t where v is null"));
        }
    }

    @Test
    void preparedStatementSendsEachTypeAsAParameter() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            createTable(s);
            try (PreparedStatement ps = c.prepareStatement("insert into t values (?, ?, ?, ?, ?, ?, ?, ?)")) {
                // The values sit at edges: a negative int, Long.MIN_VALUE, a negative decimal of
                // scale 2, a quote that must not end the string, a non-Latin character for the
                // nvarchar column, and a half-second fraction.
                ps.setInt(1, -5);
                ps.setLong(2, Long.MIN_VALUE);
                ps.setBigDecimal(3, new BigDecimal("-0.05"));
                ps.setDouble(4, 2.25);
                ps.setString(5, "it's");
                ps.setNString(6, "\u03a9");
                ps.setDate(7, Date.valueOf("1999-12-31"));
                ps.setTimestamp(8, Timestamp.valueOf("2000-01-01 00:00:00.5"));
                assertEquals(1, ps.executeUpdate());
                ps.setInt(1, 6);
                // Parameters 2 to 8 are set to null with the VARCHAR type, even for the numeric
                // and date columns. The count query further down proves they arrive as nulls.
                for (int i = 2; i <= 8; i++)
                    ps.setNull(i, Types.VARCHAR);
                assertEquals(1, ps.executeUpdate());
            }
            // The filter on both i and v matches only the first row, so one row is read and next
            // then returns false.
            try (PreparedStatement ps = c.prepareStatement("select b, d, f, v, n, dt, ts from t where i = ? and v = ?")) {
                ps.setInt(1, -5);
                ps.setString(2, "it's");
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(Long.MIN_VALUE, rs.getLong(1));
                    assertEquals(new BigDecimal("-0.05"), rs.getBigDecimal(2));
                    assertEquals(2.25, rs.getDouble(3));
                    assertEquals("it's", rs.getString(4));
                    assertEquals("\u03a9", rs.getNString(5));
                    assertEquals(Date.valueOf("1999-12-31"), rs.getDate(6));
                    assertEquals(Timestamp.valueOf("2000-01-01 00:00:00.5"), rs.getTimestamp(7));
                    assertFalse(rs.next());
                }
            }
            try (ResultSet rs = s.executeQuery("select count(*) from t where i = 6 and b is null and ts is null")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    @Test
    void serverErrorArrivesWithTheServersMessageAndNumber() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Querying a table that was never created must raise the server's error number,
            // SQLState and message text.
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("select * from nope"));
            assertEquals(208, e.getErrorCode());
            assertEquals("42S02", e.getSQLState());
            assertTrue(e.getMessage().contains("Table \"nope\" not found"), e.getMessage());
        }
    }

    @Test
    void rollbackAndCommitActOnTheServersTransaction() throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            createTable(s);
            // With autocommit off, rollback undoes the first insert and commit keeps the second,
            // so the select finds only the row with 2. Autocommit is switched back on before the
            // select.
            c.setAutoCommit(false);
            s.executeUpdate("insert into t(i) values (1)");
            c.rollback();
            s.executeUpdate("insert into t(i) values (2)");
            c.commit();
            c.setAutoCommit(true);
            try (ResultSet rs = s.executeQuery("select i from t")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(1));
                assertFalse(rs.next());
            }
        }
    }
}
