package dratalix.jdbcx.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandInServer;

/**
 * The SQL Server data source and its XA connections, against the stand-in.
 */
class SQLServerDataSourceTest {

    @TempDir
    Path dir;

    private StandInServer server;
    private SQLServerDataSource ds;
    private Connection other;

    @BeforeEach
    void start() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
        ds = new SQLServerDataSource();
        ds.setServerName("localhost");
        ds.setPortNumber(server.getPort());
        ds.setDatabaseName("testdb");
        ds.setUser("sa");
        ds.setPassword("secret");
        other = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb", "sa", "secret");
        other.createStatement().executeUpdate("create table t(id int)");
    }

    @AfterEach
    void stop() throws Exception {
        other.close();
        server.close();
    }

    /**
     * Each call builds a new Xid; format 1 and global id {7} are shared, and the branch byte tells
     * branches apart.
     */
    static Xid xid(int branch) {
        return new Xid() {
            public int getFormatId() { return 1; }
            public byte[] getGlobalTransactionId() { return new byte[] { 7 }; }
            public byte[] getBranchQualifier() { return new byte[] { (byte) branch }; }
        };
    }

    private int rows() throws SQLException {
        try (ResultSet rs = other.createStatement().executeQuery("select count(*) from t")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void xaConnectionHandsOutConnectionsAndTheSpyLogShowsTheCalls() throws Exception {
        Path log = dir.resolve("spy.log");
        ds.setSpyLogName(log.toString());
        XAConnection xa = ds.getXAConnection();
        XAResource res = xa.getXAResource();
        // Two XAResource objects from the same XA connection count as the same resource manager.
        assertTrue(res.isSameRM(xa.getXAResource()));
        List<String> events = new ArrayList<String>();
        xa.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { events.add("closed"); }
            public void connectionErrorOccurred(ConnectionEvent e) { events.add("error"); }
        });
        Connection c = xa.getConnection();
        res.start(xid(1), XAResource.TMNOFLAGS);
        assertEquals(1, c.createStatement().executeUpdate("insert into t values (1)"));
        res.end(xid(1), XAResource.TMSUCCESS);
        // prepare is refused with XAER_RMERR, so the branch is finished by a one-phase commit
        // (true).
        assertEquals(XAException.XAER_RMERR, assertThrows(XAException.class, () -> res.prepare(xid(1))).errorCode);
        res.commit(xid(1), true);
        c.close();
        assertTrue(c.isClosed());
        // Closing the handed-out connection raises connectionClosed; a second handle from the same
        // XA connection raises it again.
        assertEquals(List.of("closed"), events);
        xa.getConnection().close();
        assertEquals(List.of("closed", "closed"), events);
        xa.close();
        String text = Files.readString(log);
        assertTrue(text.contains("DataSource.getXAConnection()"), text);
        assertTrue(text.contains(".getXAResource("), text);
        assertTrue(text.contains(".getConnection("), text);
        assertTrue(text.contains(".prepare(") && text.contains(".commit("), text);
    }

    @Test
    void onePhaseCommitAndRollbackAreSeenFromASecondConnection() throws Exception {
        XAConnection xa = ds.getXAConnection();
        XAResource res = xa.getXAResource();
        Connection c = xa.getConnection();
        res.start(xid(1), XAResource.TMNOFLAGS);
        c.createStatement().executeUpdate("insert into t values (1)");
        res.end(xid(1), XAResource.TMSUCCESS);
        res.commit(xid(1), true);
        // After the one-phase commit the other connection sees 1 row; rolling back branch 2 leaves
        // the count at 1.
        assertEquals(1, rows());
        res.start(xid(2), XAResource.TMNOFLAGS);
        c.createStatement().executeUpdate("insert into t values (2)");
        res.end(xid(2), XAResource.TMSUCCESS);
        res.rollback(xid(2));
        assertEquals(1, rows());
        xa.close();
    }

    @Test
    void refusedCallsLeaveTheBranchAndTheLocalModeAlone() throws Exception {
        XAConnection xa = ds.getXAConnection();
        XAResource res = xa.getXAResource();
        Connection c = xa.getConnection();
        c.setAutoCommit(false);
        res.start(xid(1), XAResource.TMNOFLAGS);
        c.createStatement().executeUpdate("insert into t values (1)");
        // A second start while branch 1 is active fails with XAER_PROTO, and a local rollback
        // inside the branch throws SQLException; neither disturbs branch 1, whose insert commits
        // below.
        assertEquals(XAException.XAER_PROTO, assertThrows(XAException.class, () -> res.start(xid(2), XAResource.TMNOFLAGS)).errorCode);
        assertThrows(SQLException.class, c::rollback);
        res.end(xid(1), XAResource.TMSUCCESS);
        // The auto-commit mode set before the branch is still in force after end.
        assertFalse(c.getAutoCommit());
        XAException refused = assertThrows(XAException.class, () -> res.prepare(xid(1)));
        assertEquals(XAException.XAER_RMERR, refused.errorCode);
        assertTrue(refused.getMessage().contains("XAResource.prepare is not supported"), refused.getMessage());
        res.commit(xid(1), true);
        assertEquals(1, rows());
        xa.close();
    }
}
