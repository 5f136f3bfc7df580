/*
 * Runs query timeout, cancel, Statement and PreparedStatement batches, and bulk load against a
 * StandInServer, with one connection c opened before each test. The timeout test checks that each
 * interruption ends only the statement, and that later statements on the same connection still get
 * their answers. The batch test follows one table b through plain batches, a failing batch,
 * prepared batches and an emulated batch, and ends on its row count.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dratalix.jdbc.extensions.DDBulkLoad;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BulkLoader;
import stubs.StandInServer;

/**
 * Query timeout and cancel, Statement and PreparedStatement batches, and bulk load, against the
 * SQL Server stand-in.
 */
class TimeoutBatchBulkTest {

    private StandInServer server;
    private String url;
    private Connection c;

    @BeforeEach
    void connect() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
        url = "jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb";
        c = DriverManager.getConnection(url, "sa", "secret");
    }

    @AfterEach
    void close() throws Exception {
        server.close(); // first, so that a statement left waiting for the server ends
        c.close();
    }

    /**
     * Reads the single count(*) row. It is also used to prove that a statement still gets its own
     * answer after a timeout or a cancel.
     */
    private static int count(Statement s, String table) throws SQLException {
        try (ResultSet rs = s.executeQuery("select count(*) from " + table)) {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }

    /**
     * The separate-thread timeout fails the test if one of the 20-second waits is waited out in
     * full.
     */
    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void queryTimeoutAndCancelEndTheStatementAndTheConnectionStaysUsable() throws Exception {
        try (Statement s = c.createStatement()) {
            s.executeUpdate("create table w(i int)");
            s.setQueryTimeout(1);
            // A one-second timeout ends the 20-second wait with HYT00. The count of 0 right after
            // it shows that the connection answers the next query.
            assertEquals("HYT00", assertThrows(SQLException.class, () -> s.execute("WAITFOR DELAY '00:00:20'")).getSQLState());
            assertEquals(0, count(s, "w"));
            // the acknowledgement of the cancel read off by another statement, before one with a timeout
            assertEquals("HYT00", assertThrows(SQLException.class, () -> s.execute("WAITFOR DELAY '00:00:20'")).getSQLState());
            // Two fresh statements, one without a timeout and one with, must each get a correct
            // answer after the second timeout.
            try (Statement other = c.createStatement(); Statement timed = c.createStatement()) {
                assertEquals(0, count(other, "w"));
                timed.setQueryTimeout(5);
                assertEquals(0, count(timed, "w"));
            }

            // With the timeout off, only the cancel from the other thread can end the wait. The
            // one-second sleep lets execute reach the server first.
            s.setQueryTimeout(0);
            Thread canceller = new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    s.cancel();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            canceller.start();
            SQLException cancelled = assertThrows(SQLException.class, () -> s.execute("WAITFOR DELAY '00:00:20'"));
            // The join comes before the asserts so the cancel has finished; a cancel gives HY008,
            // not the timeout's HYT00.
            canceller.join();
            assertEquals("HY008", cancelled.getSQLState());
            assertEquals(0, count(s, "w"));
        }
    }

    @Test
    void batchesReturnACountPerEntryAndAFailingEntryTheCountsBeforeIt() throws Exception {
        try (Statement s = c.createStatement()) {
            s.executeUpdate("create table b(i int primary key, v varchar(10))");
            s.addBatch("insert into b values (1, 'a')");
            s.addBatch("insert into b values (2, 'b'), (3, 'c')");
            s.addBatch("update b set v = 'x' where i > 1");
            s.addBatch("delete from b where i = 9");
            // One count per entry: one inserted row, two rows in one insert, the update matching i
            // = 2 and 3, and a delete matching nothing.
            assertArrayEquals(new int[] { 1, 2, 2, 0 }, s.executeBatch());

            s.addBatch("insert into b values (4, 'd')");
            // Row 1 already exists, so this entry breaks the primary key. The counts hold only the
            // entry before it, and row 4 stays, as the final count of 7 shows.
            s.addBatch("insert into b values (1, 'again')");
            BatchUpdateException failed = assertThrows(BatchUpdateException.class, s::executeBatch);
            assertArrayEquals(new int[] { 1 }, failed.getUpdateCounts());

            try (PreparedStatement ps = c.prepareStatement("update b set v = ? where i = ?")) {
                ps.setString(1, "u");
                ps.setInt(2, 1);
                ps.addBatch();
                // Parameter 1 keeps the value u from the first entry; i = 99 matches no row,
                // giving 0.
                ps.setInt(2, 99);
                ps.addBatch();
                assertArrayEquals(new int[] { 1, 0 }, ps.executeBatch());
            }
            try (PreparedStatement ps = c.prepareStatement("insert into b values (?, ?)")) {
                ps.setInt(1, 5);
                ps.setString(2, "e");
                // On this connection addBatch of this insert is itself refused with error 6172, so
                // row 5 is not added here.
                assertEquals(6172, assertThrows(SQLException.class, ps::addBatch).getErrorCode());
            }
            // With emulateBatch=true in the url, the same insert can be batched, and rows 5 to 7
            // each count 1.
            try (Connection emulating = DriverManager.getConnection(url + ";emulateBatch=true", "sa", "secret");
                    PreparedStatement ps = emulating.prepareStatement("insert into b values (?, ?)")) {
                for (int i = 5; i <= 7; i++) {
                    ps.setInt(1, i);
                    ps.setString(2, "e");
                    ps.addBatch();
                }
                assertArrayEquals(new int[] { 1, 1, 1 }, ps.executeBatch());
            }
            // Rows 1 to 7 remain: four from the plain batches and three from the emulated one.
            assertEquals(7, count(s, "b"));
        }
    }

    @Test
    void bulkLoadWithoutALicenceIsRefusedByTheConnectionPolicy() throws Exception {
        try (Statement s = c.createStatement()) {
            s.executeUpdate("create table src(i int)");
            s.executeUpdate("create table dst(i int)");
            s.executeUpdate("insert into src values (1)");
            // BulkLoader works on the driver's BaseConnection, which is reached through unwrap.
            DDBulkLoad bulk = new BulkLoader(c.unwrap(BaseConnection.class));
            bulk.setTableName("dst");
            try (ResultSet rs = s.executeQuery("select i from src")) {
                // The load is refused with error 6172 while rs is open, and the count after it
                // shows that nothing reached dst.
                assertEquals(6172, assertThrows(SQLException.class, () -> bulk.load(rs)).getErrorCode());
            }
            assertEquals(0, count(s, "dst"));
        }
    }
}
