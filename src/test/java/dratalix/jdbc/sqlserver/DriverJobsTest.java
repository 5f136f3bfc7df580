/*
 * Runs whole driver jobs against a StandInServer over a real connection: a call escape with an
 * OUTPUT parameter, Blob, Clob and BIT values written by insert and by an updatable result set,
 * the generated key of a prepared insert, a string parameter under lobCompatLevel=1, and a query
 * after a failed describe. connect starts a fresh server and connection before each test, and
 * close shuts both after it, so tables and session state never carry from one test to the next.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * Jobs whose parts had to be joined before they ran end to end (escapes, LOB parameters, generated
 * keys, BIT values), against the SQL Server stand-in.
 */
class DriverJobsTest {

    private StandInServer server;
    private Connection c;

    @BeforeEach
    void connect() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
        // The URL is built from the port the server reports, so the server has to be started
        // first.
        c = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb", "sa", "secret");
    }

    @AfterEach
    void close() throws Exception {
        c.close();
        server.close();
    }

    @Test
    void callEscapeRunsTheProcedureAndReturnsItsOutputParameter() throws Exception {
        // The escape names sp_executesql with three markers: the statement text, the declaration
        // of its parameters, and @x itself, whose OUTPUT value comes back through marker 3.
        try (CallableStatement cs = c.prepareCall("{call sp_executesql(?, ?, ?)}")) {
            cs.setString(1, "SET @x = 5");
            cs.setString(2, "@x int OUTPUT");
            // Registration comes before execute, and the value set by SET @x = 5 is then read back
            // as an int.
            cs.registerOutParameter(3, Types.INTEGER);
            cs.execute();
            assertEquals(5, cs.getInt(3));
        }
    }

    @Test
    void blobAndClobOfTheConnectionBindAsParameters() throws Exception {
        try (Statement s = c.createStatement()) {
            // Column f orders the rows later, with the false row sorting before the true one.
            s.executeUpdate("create table l(id int identity primary key, b varbinary(max), c nvarchar(max), f bit)");
            try (PreparedStatement ps = c.prepareStatement("insert into l(b, c, f) values (?, ?, ?)")) {
                Blob b = c.createBlob();
                b.setBytes(1, new byte[] { 9, 8, 7 });
                Clob cl = c.createClob();
                cl.setString(1, "xyz");
                // The Blob and Clob made by this connection bind directly, so the first row stores
                // bytes 9, 8, 7, the text xyz and bit 1.
                ps.setBlob(1, b);
                ps.setClob(2, cl);
                ps.setBoolean(3, true);
                assertEquals(1, ps.executeUpdate());
                // LOBs from outside the driver go as streams; this row's Blob is empty
                ps.setObject(1, new SerialBlob(new byte[0]));
                ps.setObject(2, new SerialClob("w".toCharArray()));
                ps.setBoolean(3, false);
                assertEquals(1, ps.executeUpdate());
            }
            // With order by f, the second row (f false, empty Blob, text w) comes first and the
            // first row comes second.
            try (ResultSet rs = s.executeQuery("select f, b, c from l order by f")) {
                assertTrue(rs.next());
                // This row's Blob is kept while the cursor moves on, so the length checked below
                // must still be its own 0.
                Blob empty = rs.getBlob(2);
                assertTrue(rs.next());
                assertEquals(Boolean.TRUE, rs.getObject(1));
                assertArrayEquals(new byte[] { 9, 8, 7 }, rs.getBlob(2).getBytes(1, 3));
                assertEquals("xyz", rs.getString(3));
                assertEquals(0, empty.length()); // the next row's bytes don't show through
            }
            // Without order by, absolute(2) reaches whichever row the server returns second; the
            // count below only needs one row to end up with 0x05 and v.
            try (Statement u = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    ResultSet rs = u.executeQuery("select id, b, c from l")) {
                assertTrue(rs.absolute(2));
                rs.updateBlob(2, new SerialBlob(new byte[] { 5 }));
                rs.updateClob(3, new SerialClob("v".toCharArray()));
                rs.updateRow();
            }
            // 0x05 and 'v' are the values set through updateBlob and updateClob, so the count is 1
            // only if updateRow wrote both.
            try (ResultSet rs = s.executeQuery("select count(*) from l where b = 0x05 and c = 'v'")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        }
    }

    @Test
    void generatedKeyOfAPreparedInsertIsTheIdentityValue() throws Exception {
        try (Statement s = c.createStatement()) {
            s.executeUpdate("create table g(id int identity primary key, v int)");
            try (PreparedStatement ps = c.prepareStatement("insert into g(v) values (?)", Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, 10);
                assertEquals(1, ps.executeUpdate());
                ps.setInt(1, 20);
                assertEquals(1, ps.executeUpdate());
                // After two inserts into an empty table whose identity starts at 1 (SQL Server's
                // default seed and step), the key returned belongs to the latest insert, so it is
                // 2 and not 1.
                ResultSet keys = ps.getGeneratedKeys();
                assertTrue(keys.next());
                assertEquals(2, keys.getInt(1));
            }
        }
    }

    @Test
    void aStringParameterUnderLobCompatLevelRunsWithoutExec() {
        String url = "jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb;lobCompatLevel=1";
        // The body runs in its own thread and fails after 20 seconds, so a hang counts as a
        // failure instead of stopping the run.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), () -> {
            try (Connection lc = DriverManager.getConnection(url, "sa", "secret");
                    PreparedStatement ps = lc.prepareStatement("select ?")) {
                ps.setString(1, "x");
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("x", rs.getString(1));
                }
            }
        });
    }

    @Test
    void aFailedDescribeLeavesTheSessionReturningRows() throws Exception {
        // nosuchtable does not exist, so describing the statement through getMetaData fails with
        // an SQLException.
        try (PreparedStatement ps = c.prepareStatement("select a from nosuchtable where a = ?")) {
            assertThrows(java.sql.SQLException.class, ps::getMetaData);
        }
        // The same connection must still run a plain query and return its row after that failure.
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select 1")) {
            assertTrue(rs.next());
        }
    }
}
