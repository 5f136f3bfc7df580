package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SQLServerDriverTest {

    @Test
    void urlOfAnotherDriverIsNotOurs() throws Exception {
        Driver d = new SQLServerDriver();
        assertFalse(d.acceptsURL("jdbc:other://db1:1433"));
        assertNull(d.connect("jdbc:other://db1:1433", new Properties()));
        assertTrue(d.acceptsURL("jdbc:dratalix:sqlserver://db1:1433"));
    }

    @Test
    void malformedUrlOfOursIsError6030() {
        SQLException e = assertThrows(SQLException.class,
                () -> new SQLServerDriver().connect("jdbc:dratalix:sqlserver://db1:port", new Properties()));
        assertEquals(6030, e.getErrorCode());
        assertTrue(e.getMessage().endsWith("The connection URL has an invalid syntax."), e.getMessage());
    }

    @Test
    void versionComesFromTheDriverProperties() {
        Driver d = new SQLServerDriver();
        assertEquals(6, d.getMajorVersion());
        assertEquals(0, d.getMinorVersion());
    }
}
