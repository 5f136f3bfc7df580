package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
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
            s.execute("print 'hello ' + 'world'");
            SQLWarning w = s.getWarnings();
            assertTrue(w.getMessage().endsWith("]hello world"), w.getMessage());
            s.clearWarnings();
            s.execute("raiserror('step %d of %s', 10, 1, 2, 'three')");
            assertTrue(s.getWarnings().getMessage().endsWith("]step 2 of three"));
            assertEquals(50000, s.getWarnings().getErrorCode());
            SQLException e = assertThrows(SQLException.class, () -> s.execute("raiserror('bad %5s', 16, 1, 'x')"));
            assertEquals(50000, e.getErrorCode());
            assertTrue(e.getMessage().endsWith("]bad     x"), e.getMessage());
        }
    }

    @Test
    void procedureCalledByNameGivesOutputsAndReturnStatus() throws Exception {
        try (Statement s = c.createStatement()) {
            s.execute("create alias twice as 'int twice(int x) { return 2 * x; }'");
            s.execute("create alias upto as 'ResultSet upto(Connection c, int n) throws SQLException {"
                + " return c.createStatement().executeQuery(\"select x from system_range(1, \" + n + \")\"); }'");
        }
        try (CallableStatement cs = c.prepareCall("{? = call twice(?)}")) {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 21);
            cs.execute();
            assertEquals(42, cs.getInt(1));
        }
        try (CallableStatement cs = c.prepareCall("{call twice(?, ?)}")) {
            cs.setInt(1, 5);
            cs.registerOutParameter(2, Types.INTEGER);
            cs.execute();
            assertEquals(10, cs.getInt(2));
        }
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
        try (ResultSet rs = md.getProcedures(null, null, "tw%")) {
            assertTrue(rs.next());
            assertEquals("twice", rs.getString("PROCEDURE_NAME"));
            assertFalse(rs.next());
        }
        try (ResultSet rs = md.getFunctions(null, null, "%")) {
            assertTrue(rs.next());
            assertEquals("twice", rs.getString("FUNCTION_NAME"));
            assertFalse(rs.next());
        }
        try (ResultSet rs = md.getProcedureColumns(null, null, "twice", "@P%")) {
            assertTrue(rs.next());
            assertEquals("@P1", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertEquals(DatabaseMetaData.procedureColumnIn, rs.getInt("COLUMN_TYPE"));
            assertFalse(rs.next());
        }
        try (ResultSet rs = md.getBestRowIdentifier(null, null, "t", DatabaseMetaData.bestRowSession, true)) {
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertFalse(rs.next());
        }
        assertFalse(md.getVersionColumns(null, null, "t").next());
        try (ResultSet rs = md.getTablePrivileges(null, null, "t")) {
            assertTrue(rs.next());
            assertEquals("DELETE", rs.getString("PRIVILEGE"));
        }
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
            s.execute("create table g(id int identity primary key, v int)");
            s.execute("insert into g(v) values (7)");
            try (ResultSet rs = s.executeQuery("select id, v from g")) {
                assertTrue(rs.getMetaData().isAutoIncrement(1));
                assertFalse(rs.getMetaData().isAutoIncrement(2));
            }
        }
    }
}
