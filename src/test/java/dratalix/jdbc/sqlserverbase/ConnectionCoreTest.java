/*
 * Covers connection groundwork that needs no server: parsing a URL into connection properties,
 * looking up catalogue messages, building and chaining exceptions, collecting warnings, and the
 * licence policy defaults. Each test builds its objects directly and checks them through their
 * getters.
 */
package dratalix.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.sql.SQLWarning;

import org.junit.jupiter.api.Test;

class ConnectionCoreTest {

    private static final String PREFIX = "[Acme][SQLServer JDBC Driver]";

    @Test
    void urlParserFillsHostPortAndAttributes() throws Exception {
        DriverConnectionProperties p = new DriverConnectionProperties();
        // Braces let a value hold ';' and '=', so databaseName comes back as "a;b=c"; the
        // attribute LoginTimeout is read back under the key loginTimeout.
        assertTrue(new BaseURLParserConnectDrivers().parseURL("SQLServer",
                "jdbc:dratalix:sqlserver://db1\\inst:1533;databaseName={a;b=c};LoginTimeout=5;", p));
        // The backslash and instance name stay inside serverName; only the port is split off.
        assertEquals("db1\\inst", p.getSafeProperty("serverName"));
        assertEquals("1533", p.getSafeProperty("portNumber"));
        assertEquals("a;b=c", p.getSafeProperty("databaseName"));
        assertEquals("5", p.getSafeProperty("loginTimeout"));
    }

    @Test
    void urlParserRejectsMalformedUrls() throws Exception {
        BaseURLParserConnectDrivers parser = new BaseURLParserConnectDrivers();
        // Ours by prefix, but a brace is open, an entry has no '=', the host is missing.
        for (String bad : new String[] { "jdbc:dratalix:sqlserver://db1;a={b",
                "jdbc:dratalix:sqlserver://db1;novalue", "jdbc:dratalix:sqlserver://:1433" }) {
            // With null properties parseURL answers true for each of these prefixed URLs; given
            // properties to fill, it returns false for each.
            assertTrue(parser.parseURL("SQLServer", bad, null), bad);
            assertFalse(parser.parseURL("SQLServer", bad, new DriverConnectionProperties()), bad);
        }
    }

    @Test
    void messagesComeFromBothBundlesWithArguments() throws Exception {
        BaseMessages m = new BaseMessages("SQLServer");
        // Arguments are placed by position: for 7014 the array {"h1", "i1", "refused"} yields
        // "instance i1 on h1" followed by the reason.
        assertEquals(PREFIX + "No column named ID was found.", m.getMessage(6005, new String[] { "ID" }, false));
        assertEquals(PREFIX + "The port of instance i1 on h1 could not be found: refused",
                m.getMessage(7014, new String[] { "h1", "i1", "refused" }, false));
        // A true third argument adds the "[SQLServer]" tag after the common prefix.
        assertEquals(PREFIX + "[SQLServer]Login failed.", m.getMessage(7002, null, true));
        // A key with no catalogue entry yields an internal-error text naming the key instead of
        // throwing.
        assertEquals(PREFIX + "(Internal Error) Message 5999 not found.", m.getMessage(5999, new String[] { "x" }, false));
    }

    @Test
    void exceptionFactoryUsesKeyAsVendorCodeAndStateForSubclass() throws Exception {
        ExceptionFactory f = new ExceptionFactory("SQLServer");
        // The SQLState picks the subclass (class 08 gives a non-transient connection exception,
        // HYT00 a timeout), and the key becomes the vendor code.
        SQLException e = f.createException(6097, new String[] { "user" }, "08001");
        assertTrue(e instanceof java.sql.SQLNonTransientConnectionException);
        assertEquals(6097, e.getErrorCode());
        assertTrue(f.createException(6085, "HYT00") instanceof java.sql.SQLTimeoutException);
        // forward 1 appends the new exception after the one given and returns that one
        SQLException first = f.createException(6009);
        assertSame(first, f.createException(first, 1, 7036));
        assertEquals(7036, first.getNextException().getErrorCode());
    }

    @Test
    void warningCollectorChainsInOrderUntilCleared() throws Exception {
        WarningChain w = new WarningChain(new BaseMessages("SQLServer"));
        // Warnings built from keys take catalogue text and SQLState 01000; an SQLException passed
        // in keeps its own state and vendor code, as the last link shows.
        w.addWarning(6083);
        w.addWarning(6084, new String[] { "3" });
        w.addWarning(new SQLException("gone", "08S01", 1001));
        SQLWarning first = w.getWarnings();
        assertEquals(PREFIX + "A result set was discarded.", first.getMessage());
        assertEquals("01000", first.getSQLState());
        assertEquals(PREFIX + "3 update counts were skipped.", first.getNextWarning().getMessage());
        SQLWarning last = first.getNextWarning().getNextWarning();
        // getWarning gives the most recently added link, while getWarnings gives the head of the
        // chain.
        assertSame(last, w.getWarning());
        assertEquals("08S01", last.getSQLState());
        assertEquals(1001, last.getErrorCode());
        w.clear();
        assertNull(w.getWarnings());
        assertNull(w.getWarning());
    }

    @Test
    void withoutLicenceTheConnectionStaysUnlicensedAndRestricted() throws Exception {
        BaseConnection c = new BaseConnection();
        c.driverName = "SQLServer";
        c.exceptionTranslator = new ExceptionFactory("SQLServer");
        c.connectionProperties = new DriverConnectionProperties();
        c.connectionProperties.putProperty("applicationKey", "'guess'");
        // No licence class, no connectjdbc.properties: nothing is accepted.
        assertTrue(ConnectionPolicy.verifyLicense(c));
        assertFalse(c.evaluationLicense || c.applicationKeyLicensed || c.cpuCheckEnabled || c.hasLicenseTerm);
        c.unlicensed = true;
        // In this case isBlocked follows the unlicensed flag both ways.
        assertTrue(ConnectionPolicy.isBlocked(c));
        c.unlicensed = false;
        assertFalse(ConnectionPolicy.isBlocked(c));
        assertFalse(ConnectionPolicy.isAllowed());
        assertFalse(ConnectionPolicy.allowsClientBatch());
        // The hidden row limit cannot be read, so the default limit holds.
        assertNull(new ValueDecoder().encode("BulkLoadRowLimit"));
        assertEquals(10000, ConnectionPolicy.getDefault());
    }
}
