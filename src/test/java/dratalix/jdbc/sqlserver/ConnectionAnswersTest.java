/*
 * Checks what a fresh connection reports: its isolation level, how nativeSQL rewrites JDBC
 * escapes, its schema, and what the metadata says about scrollable and updatable result sets. It
 * also checks that a statement failing partway through a request leaves the connection usable.
 * Each test gets a new StandInServer and connection, and the connection is closed before the
 * server.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * What a new connection and its metadata answer about the session and about what the driver
 * does, and the connection after a request cut short, against the SQL Server stand-in.
 */
class ConnectionAnswersTest {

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
    void newConnectionHasTheServerDefaultIsolation() throws Exception {
        // Read committed is expected before any set call, and the value set afterwards must read
        // back unchanged.
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation());
        c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
    }

    @Test
    void nativeSqlIsTheTextTheStatementSends() throws Exception {
        // Each escape is rewritten: call becomes EXEC with unbracketed arguments; in the fn
        // convert escape the name is upper-cased and SQL_DATE becomes SQL_TYPE_DATE; a time
        // literal becomes a timestamp whose date part the test leaves open.
        assertEquals("EXEC p 1", c.nativeSQL("{call p(1)}"));
        assertEquals("select {fn CONVERT(x, SQL_TYPE_DATE)}", c.nativeSQL("select {fn convert(x, SQL_DATE)}"));
        assertTrue(c.nativeSQL("select {t '13:45:59'}").matches("select \\{ts '\\d{4}-\\d\\d-\\d\\d 13:45:59'\\}"));
    }

    @Test
    void schemaIsTheSessionDefaultSchema() throws Exception {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select schema_name()")) {
            assertTrue(rs.next());
            // getSchema must agree with the schema the server reports for the session.
            assertEquals(rs.getString(1), c.getSchema());
        }
    }

    @Test
    void scrollableAndUpdatableTypesAreReportedAsTheDriverGivesThem() throws Exception {
        DatabaseMetaData md = c.getMetaData();
        assertTrue(md.supportsResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE));
        assertTrue(md.supportsResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE));
        assertTrue(md.supportsResultSetConcurrency(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
        assertTrue(md.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE));
        // an insensitive result set asked for as updatable comes back read-only
        assertFalse(md.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE));
    }

    @Test
    void streamShorterThanItsLengthFailsOnlyItsOwnStatement() throws Exception {
        try (Statement s = c.createStatement(); PreparedStatement ps = c.prepareStatement("insert into b values (?)")) {
            // The table is created inside the test, on this test's own server.
            s.executeUpdate("create table b(v varbinary(max))");
            // longer than one packet, so part of the request has gone out when the stream ends
            ps.setBinaryStream(1, new ByteArrayInputStream(new byte[10000]), 20000);
            // The stream holds 10000 bytes but 20000 are declared, so the insert must fail.
            assertThrows(SQLException.class, ps::executeUpdate);
            // The same connection must still run an insert, and a count of 1 shows that the failed
            // insert left no row.
            assertEquals(1, s.executeUpdate("insert into b values (0x01)"));
            ResultSet rs = s.executeQuery("select count(*) from b");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }
}
