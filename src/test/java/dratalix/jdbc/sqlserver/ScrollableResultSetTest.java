/*
 * Exercises scrollable and updatable result sets on a fresh server and connection per test, with
 * table t holding the four rows (1, a) to (4, d) that connect creates. Cursors move to absolute,
 * relative, first, last and outside positions, update, delete and insert rows, rerun with new
 * parameters, and share one connection with a plain statement. Two tests open their own
 * connections with scrollingDisabled or useServerCursors=false. Changes are checked afterwards
 * through separate plain queries, so each test also shows that the table itself changed.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * Scrollable and updatable result sets, which the driver reads through server cursors
 * (sp_cursoropen / sp_cursorprepexec, sp_cursorfetch, sp_cursor), against the SQL Server stand-in.
 */
class ScrollableResultSetTest {

    private StandInServer server;
    private Connection c;

    @BeforeEach
    void connect() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
        c = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb", "sa", "secret");
        // id is the primary key, so each of the four rows has a unique id.
        try (Statement s = c.createStatement()) {
            s.executeUpdate("create table t(id int primary key, v nvarchar(10))");
            s.executeUpdate("insert into t values (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd')");
        }
    }

    @AfterEach
    void close() throws Exception {
        c.close();
        server.close();
    }

    @Test
    void scrollInsensitiveResultSetMovesToEveryPosition() throws Exception {
        try (Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = s.executeQuery("select id, v from t order by id")) {
            assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
            // last goes to row 4, which also gives the total of four rows.
            assertTrue(rs.last());
            assertEquals(4, rs.getInt(1));
            assertEquals(4, rs.getRow()); // asked while the row's second column is still unread
            assertTrue(rs.isLast());
            assertTrue(rs.first());
            assertEquals("a", rs.getString(2));
            assertTrue(rs.isFirst());
            // absolute(3) is c; previous then goes to row 2 (b), and relative(2) goes from row 2
            // to row 4 (d).
            assertTrue(rs.absolute(3));
            assertEquals("c", rs.getString(2));
            assertTrue(rs.previous());
            assertEquals("b", rs.getString(2));
            assertTrue(rs.relative(2));
            assertEquals("d", rs.getString(2));
            // Negative positions count from the end: -1 is row 4, so -3 is row 2 with id 2.
            assertTrue(rs.absolute(-3));
            assertEquals(2, rs.getInt(1));
            // Only four rows exist, so absolute(9) returns false and leaves the cursor after the
            // last row, from where previous goes back to row 4.
            assertFalse(rs.absolute(9));
            assertTrue(rs.isAfterLast());
            assertTrue(rs.previous());
            assertEquals(4, rs.getInt(1));
            // beforeFirst puts the cursor back before row 1, so next gives id 1.
            rs.beforeFirst();
            assertTrue(rs.isBeforeFirst());
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void updatableResultSetUpdatesDeletesAndInsertsThroughTheServerCursor() throws Exception {
        try (Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                ResultSet rs = s.executeQuery("select id, v from t")) {
            assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
            assertTrue(rs.absolute(2));
            rs.updateString(2, "X");
            rs.refreshRow(); // drops the pending update
            assertEquals("b", rs.getString(2));
            // updateRow writes B, and the row's own getString then shows it.
            rs.updateString(2, "B");
            rs.updateRow();
            assertEquals("B", rs.getString(2));
            assertTrue(rs.absolute(3));
            // Row 3 (c) is deleted and marked by rowDeleted; the insert row then adds (9, z).
            rs.deleteRow();
            assertTrue(rs.rowDeleted());
            rs.moveToInsertRow();
            rs.updateInt(1, 9);
            rs.updateString(2, "z");
            rs.insertRow();
            rs.moveToCurrentRow();
        }
        StringBuilder rows = new StringBuilder();
        // A new plain statement reads the table after the cursor statement has closed, so the
        // expected text lists what updateRow, deleteRow and insertRow left: row 2 changed, row 3
        // gone, row 9 added.
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select id, v from t order by id")) {
            while (rs.next())
                rows.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
        }
        assertEquals("1a 2B 4d 9z ", rows.toString());
    }

    @Test
    void preparedScrollableQueryRunsAgainWithNewParameters() throws Exception {
        // The statement is prepared once as scroll-insensitive and run twice with a new parameter.
        try (PreparedStatement ps = c.prepareStatement("select v from t where id > ? order by id",
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            for (int from = 1; from <= 2; from++) {
                ps.setInt(1, from);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.last());
                    // For from = 1 the ids above 1 are 2, 3 and 4, so 4 - 1 = 3 rows starting at
                    // b; for from = 2 they are 3 and 4, so 2 rows starting at c.
                    assertEquals(4 - from, rs.getRow());
                    assertTrue(rs.first());
                    assertEquals(from == 1 ? "b" : "c", rs.getString(1));
                }
            }
        }
    }

    @Test
    void twoCursorsAndAPlainStatementShareOneConnection() throws Exception {
        // a is scroll-sensitive and updatable, b is scroll-insensitive and read-only; both stay
        // open next to plain on the same connection.
        try (Statement s1 = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                Statement s2 = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                Statement plain = c.createStatement();
                ResultSet a = s1.executeQuery("select id, v from t");
                ResultSet b = s2.executeQuery("select id, v from t order by id")) {
            assertTrue(a.absolute(2));
            assertEquals(2, a.getRow()); // a's row is left unread
            assertTrue(b.absolute(3)); // so is b's
            // The plain query runs while both cursors sit on unread rows, and it must still count
            // the four rows.
            try (ResultSet p = plain.executeQuery("select count(*) from t")) {
                assertTrue(p.next());
                assertEquals(4, p.getInt(1));
            }
            // refreshRow loads a's row 2 before that row is read and changed to B.
            a.refreshRow();
            assertEquals("b", a.getString(2));
            a.updateString(2, "B");
            a.updateRow();
            // b stays on row 3 and still reads c after a's update.
            assertEquals(3, b.getRow());
            b.refreshRow();
            assertEquals("c", b.getString(2));
            // Another plain query confirms that a's update reached the table.
            try (ResultSet p = plain.executeQuery("select v from t where id = 2")) {
                assertTrue(p.next());
                assertEquals("B", p.getString(1));
            }
            StringBuilder rows = new StringBuilder();
            for (ResultSet rs : new ResultSet[] { a, b }) {
                // Each result set is walked from row 1 to its end; a shows 2B, while b, fixed when
                // it opened, still shows 2b.
                assertTrue(rs.absolute(1));
                do
                    rows.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
                while (rs.next());
            }
            assertEquals("1a 2B 3c 4d 1a 2b 3c 4d ", rows.toString()); // b is static
        }
    }

    /**
     * Opens a separate connection whose URL ends with the given options; the caller closes it.
     */
    private Connection open(String options) throws Exception {
        return DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb" + options, "sa", "secret");
    }

    /**
     * Reads v through c, the connection from connect, so a change made on another connection is
     * seen only once it has reached the table.
     */
    private String valueOfRow(int id) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("select v from t where id = ?")) {
            ps.setInt(1, id);
            try (ResultSet p = ps.executeQuery()) {
                assertTrue(p.next());
                return p.getString(1);
            }
        }
    }

    @Test
    void withoutServerCursorsTheDriverBuffersAScrollableResultSetAndUpdatesByKey() throws Exception {
        // Each case holds the URL options and the value to write, or null for a read-only pass:
        // scrollingDisabled only reads, and useServerCursors=false reads and then changes row 2 to
        // B.
        String[][] cases = { { ";scrollingDisabled=true", null }, { ";useServerCursors=false", "B" } };
        for (String[] each : cases) {
            try (Connection own = open(each[0]);
                    Statement s = own.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, each[1] == null ? ResultSet.CONCUR_READ_ONLY : ResultSet.CONCUR_UPDATABLE);
                    ResultSet rs = s.executeQuery("select id, v from t order by id")) {
                assertTrue(rs.last());
                assertEquals(4, rs.getInt(1));
                // absolute(2) and then previous must give row 1 with both of its columns.
                assertTrue(rs.absolute(2));
                assertEquals("b", rs.getString(2));
                assertTrue(rs.previous());
                assertEquals(1, rs.getInt(1));
                assertEquals("a", rs.getString(2));
                if (each[1] != null) {
                    assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
                    // Back on row 2, updateRow writes B, and valueOfRow reads it through the other
                    // connection.
                    assertTrue(rs.absolute(2));
                    rs.updateString(2, each[1]);
                    rs.updateRow();
                    assertEquals("B", valueOfRow(2));
                }
            }
        }
    }

    @Test
    void forwardOnlyUpdatableResultSetWithoutServerCursorsKeepsItsColumnsAndUpdates() throws Exception {
        // The result set is forward-only and updatable, with server cursors off on its own
        // connection.
        try (Connection own = open(";useServerCursors=false");
                Statement s = own.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                ResultSet rs = s.executeQuery("select id, v from t order by id")) {
            assertEquals(2, rs.getMetaData().getColumnCount()); // the key columns the driver adds stay hidden
            // Two calls to next reach row 2 (b), which is changed to B and checked through c.
            assertTrue(rs.next());
            assertTrue(rs.next());
            assertEquals("b", rs.getString(2));
            rs.updateString(2, "B");
            rs.updateRow();
            assertEquals("B", valueOfRow(2));
        }
    }
}
