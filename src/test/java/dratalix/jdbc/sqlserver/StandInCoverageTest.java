/*
 * Checks answers that a StandInServer works out itself: print and raiserror messages, procedures
 * defined with create alias and called through JDBC call escapes, catalog metadata for routines,
 * keys and privileges, identity columns, the type name and value of each column type, and table
 * names for a wildcard select. connect starts a new server and one connection for every test, and
 * close releases both, so each test creates its own tables and aliases. The type test also opens a
 * second connection that sends string parameters as non-Unicode.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * Jobs whose answers the stand-in computes beyond plain SQL: messages, procedures by name, catalog
 * procedures, identity columns and each column type in its own TDS type.
 */
class StandInCoverageTest {

    private StandInServer server;
    private Connection c;

    @BeforeEach
    void connect() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
        c = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb", "sa", "secret");
    }

    @AfterEach
    void close() throws Exception {
        c.close();
        server.close();
    }

    @Test
    void printAndRaiserrorComeBackAsWarningsAndErrors() throws Exception {
        try (Statement s = c.createStatement()) {
            // The + joins the two literals, so the warning text is their concatenation.
            s.execute("print 'hello ' + 'world'");
            SQLWarning w = s.getWarnings();
            assertTrue(w.getMessage().endsWith("]hello world"), w.getMessage());
            // Warnings are cleared so that the next getWarnings returns the raiserror message
            // rather than the print one.
            s.clearWarnings();
            // Severity 10 makes raiserror informational, so it surfaces as a warning; %d and %s
            // take 2 and 'three' in order.
            s.execute("raiserror('step %d of %s', 10, 1, 2, 'three')");
            assertTrue(s.getWarnings().getMessage().endsWith("]step 2 of three"));
            // 50000 is the number SQL Server gives a raiserror with an ad hoc message text.
            assertEquals(50000, s.getWarnings().getErrorCode());
            // Severity 16 makes it an error thrown from execute; %5s pads x to a width of 5,
            // giving four spaces before it.
            SQLException e = assertThrows(SQLException.class, () -> s.execute("raiserror('bad %5s', 16, 1, 'x')"));
            assertEquals(50000, e.getErrorCode());
            assertTrue(e.getMessage().endsWith("]bad     x"), e.getMessage());
        }
    }

    @Test
    void procedureCalledByNameGivesOutputsAndReturnStatus() throws Exception {
        try (Statement s = c.createStatement()) {
            s.execute("create alias twice as 'int twice(int x) { return 2 * x; }'");
            // upto takes the Connection as its first Java parameter, and it is called below with n
            // alone.
            s.execute("create alias upto as 'ResultSet upto(Connection c, int n) throws SQLException {"
                + " return c.createStatement().executeQuery(\"select x from system_range(1, \" + n + \")\"); }'");
        }
        // The return value is parameter 1 and the argument is parameter 2, giving 2 * 21 = 42.
        try (CallableStatement cs = c.prepareCall("{? = call twice(?)}")) {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 21);
            cs.execute();
            assertEquals(42, cs.getInt(1));
        }
        // Here twice is called with two parameters, the second registered as output, and 2 * 5 =
        // 10 must come back in it.
        try (CallableStatement cs = c.prepareCall("{call twice(?, ?)}")) {
            cs.setInt(1, 5);
            cs.registerOutParameter(2, Types.INTEGER);
            cs.execute();
            assertEquals(10, cs.getInt(2));
        }
        // executeQuery returns the rows upto produces, which are 1 to 3.
        try (CallableStatement cs = c.prepareCall("{call upto(?)}")) {
            cs.setInt(1, 3);
            ResultSet rs = cs.executeQuery();
            assertTrue(rs.next() && rs.next() && rs.next());
            assertEquals(3, rs.getInt(1));
            assertFalse(rs.next());
        }
        SQLException e = assertThrows(SQLException.class, () -> c.prepareCall("{call nosuch}").execute());
        assertEquals(2812, e.getErrorCode());
    }

    @Test
    void catalogProceduresOfRoutinesKeysAndPrivileges() throws Exception {
        try (Statement s = c.createStatement()) {
            s.execute("create alias twice as 'int twice(int x) { return 2 * x; }'");
            s.execute("create table t(id int primary key, v int)");
        }
        DatabaseMetaData md = c.getMetaData();
        // tw% matches the alias, and as it is the only routine, exactly one row comes back.
        try (ResultSet rs = md.getProcedures(null, null, "tw%")) {
            assertTrue(rs.next());
            assertEquals("twice", rs.getString("PROCEDURE_NAME"));
            assertFalse(rs.next());
        }
        // Even the pattern % gives one row, because twice is the only function created.
        try (ResultSet rs = md.getFunctions(null, null, "%")) {
            assertTrue(rs.next());
            assertEquals("twice", rs.getString("FUNCTION_NAME"));
            assertFalse(rs.next());
        }
        // The first row is the return value, then the parameter, reported as @P1 rather than x.
        try (ResultSet rs = md.getFunctionColumns(null, null, "twice", "%")) {
            assertTrue(rs.next());
            assertEquals(DatabaseMetaData.functionReturn, rs.getInt("COLUMN_TYPE"));
            assertTrue(rs.next());
            assertEquals("@P1", rs.getString("COLUMN_NAME"));
        }
        // The column pattern @P% selects only the parameter row, leaving out the return row.
        try (ResultSet rs = md.getProcedureColumns(null, null, "twice", "@P%")) {
            assertTrue(rs.next());
            assertEquals("@P1", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertEquals(DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
            assertFalse(rs.next());
        }
        // The primary key id is the best row identifier; v is not part of it.
        try (ResultSet rs = md.getBestRowIdentifier(null, null, "t", DatabaseMetaData.bestRowSession, true)) {
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertFalse(rs.next());
        }
        // t has no version column, so the result is empty.
        assertFalse(md.getVersionColumns(null, null, "t").next());
        // Only the first privilege row is checked, and it must be DELETE.
        try (ResultSet rs = md.getTablePrivileges(null, null, "t")) {
            assertTrue(rs.next());
            assertEquals("DELETE", rs.getString("PRIVILEGE"));
        }
        // For column v, the first privilege row must be INSERT.
        try (ResultSet rs = md.getColumnPrivileges(null, null, "t", "v")) {
            assertTrue(rs.next());
            assertEquals("v", rs.getString("COLUMN_NAME"));
            assertEquals("INSERT", rs.getString("PRIVILEGE"));
        }
        assertFalse(md.isReadOnly());
    }

    @Test
    void identityColumnIsAutoIncrement() throws Exception {
        try (Statement s = c.createStatement()) {
            // id is an identity column and the insert names only v, so id is generated.
            s.execute("create table g(id int identity primary key, v int)");
            s.execute("insert into g(v) values (7)");
            try (ResultSet rs = s.executeQuery("select id, v from g")) {
                assertTrue(rs.getMetaData().isAutoIncrement(1));
                assertFalse(rs.getMetaData().isAutoIncrement(2));
            }
        }
    }

    @Test
    void eachTypeComesBackInItsOwnTdsType() throws Exception {
        // Holds the expected type name of each column in table order, checked against
        // getColumnTypeName.
        String[] types = { "tinyint", "money", "smallmoney", "datetime", "smalldatetime", "char", "varchar", "text", "ntext", "image",
            "datetimeoffset", "xml", "sql_variant" };
        try (Statement s = c.createStatement()) {
            s.execute("create table ty(ti tinyint, m money, sm smallmoney, dt datetime, sdt smalldatetime, ch char(4), vc varchar(10),"
                + " tx text, ntx ntext, im image, dto datetimeoffset(7), x xml, sv sql_variant)");
        }
        // The .5 fraction checks that datetime keeps half seconds on the round trip.
        Timestamp dt = Timestamp.valueOf("2024-02-29 13:45:30.5");
        Timestamp sdt = Timestamp.valueOf("2024-02-29 13:45:00");
        try (PreparedStatement ps = c.prepareStatement("insert into ty values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // 200 fits tinyint's range of 0 to 255, though it would overflow a signed byte.
            ps.setInt(1, 200);
            ps.setBigDecimal(2, new BigDecimal("12345.6789"));
            // -214748.3648 is the lowest value smallmoney can hold.
            ps.setBigDecimal(3, new BigDecimal("-214748.3648"));
            ps.setTimestamp(4, dt);
            // sdt minus 30000 ms is 13:44:30, which smalldatetime rounds up to the minute
            // 13:45:00, the value read back.
            ps.setTimestamp(5, new Timestamp(sdt.getTime() - 30000));
            ps.setString(6, "ab");
            ps.setString(7, "h\u00e9llo");
            ps.setString(8, "long text");
            ps.setString(9, "\u00f1 \u2603");
            ps.setBytes(10, new byte[] { 1, 2, 3 });
            // datetimeoffset(7) keeps all seven fraction digits and the +02:00 offset, and is read
            // back as the same string.
            ps.setString(11, "2024-02-29 13:45:30.1234567 +02:00");
            ps.setString(12, "<a>b</a>");
            ps.setTimestamp(13, dt);
            assertEquals(1, ps.executeUpdate());
        }
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select * from ty")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 0; i < types.length; i++)
                assertEquals(types[i], md.getColumnTypeName(i + 1));
            assertTrue(rs.next());
            assertEquals(200, rs.getInt(1));
            assertEquals(new BigDecimal("12345.6789"), rs.getBigDecimal(2));
            assertEquals(new BigDecimal("-214748.3648"), rs.getBigDecimal(3));
            assertEquals(dt, rs.getTimestamp(4));
            assertEquals(sdt, rs.getTimestamp(5));
            // char(4) pads ab with two spaces.
            assertEquals("ab  ", rs.getString(6));
            assertEquals("h\u00e9llo", rs.getString(7));
            assertEquals("long text", rs.getString(8));
            assertEquals("\u00f1 \u2603", rs.getString(9));
            assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(10));
            assertEquals("2024-02-29 13:45:30.1234567 +02:00", rs.getString(11));
            assertEquals("<a>b</a>", rs.getString(12));
            assertEquals(dt, rs.getTimestamp(13));
        }
        // This second connection sends string parameters as non-Unicode, and the accented
        // character must still survive in varchar.
        try (Connection narrow = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + server.getPort()
                + ";databaseName=testdb;sendStringParametersAsUnicode=false", "sa", "secret");
            PreparedStatement ps = narrow.prepareStatement("update ty set ch = ?, vc = ?")) {
            ps.setObject(1, "cd", Types.CHAR);
            ps.setString(2, "\u00e0 b");
            assertEquals(1, ps.executeUpdate());
            ResultSet rs = narrow.createStatement().executeQuery("select ch + vc from ty");
            assertTrue(rs.next());
            // ch keeps its char(4) padding, so the concatenation reads cd, two spaces, then the vc
            // text.
            assertEquals("cd  \u00e0 b", rs.getString(1));
        }
    }

    @Test
    void wildcardOnOneTableGivesEveryColumnItsTable() throws Exception {
        try (Statement s = c.createStatement()) {
            s.executeUpdate("create table w(id int, v nvarchar(10))");
        }
        // metadataMode=1 is set only on this connection, and with it both columns from select *
        // must report table w.
        try (Connection m = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + server.getPort()
                + ";databaseName=testdb;metadataMode=1", "sa", "secret");
                Statement s = m.createStatement(); ResultSet rs = s.executeQuery("select *, 1 as k from w")) {
            ResultSetMetaData md = rs.getMetaData();
            // Both columns that come from * are checked; the literal column k is not.
            assertEquals("w", md.getTableName(1));
            assertEquals("w", md.getTableName(2));
        }
    }
}
