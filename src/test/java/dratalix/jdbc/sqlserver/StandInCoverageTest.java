package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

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
}
