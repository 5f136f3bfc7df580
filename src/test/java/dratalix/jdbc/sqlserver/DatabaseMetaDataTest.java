/*
 * Checks Connection.getMetaData() results end to end against a StandInServer that is started fresh
 * for each test on a free port. connect opens the server and one connection before every test, and
 * close tears both down afterward, so each test sees an empty testdb and must create any table it
 * queries. Tests read result sets by column label in row order and end with a false next(), so an
 * extra or missing row fails the test.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * Connection.getMetaData() end to end: the catalog procedures and selects the driver sends, against
 * the SQL Server stand-in.
 */
class DatabaseMetaDataTest {

    private StandInServer server;
    private Connection c;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 lets the system pick a free port, and the URL is built from getPort afterwards,
        // so the server must start before the connection opens.
        server = StandInServer.start(0, "sa", "secret", "testdb");
        c = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb", "sa", "secret");
    }

    @AfterEach
    void close() throws Exception {
        // The connection is closed first, while the server it talks to is still up.
        c.close();
        server.close();
    }

    @Test
    void tablesColumnsAndPrimaryKeyOfANewTable() throws Exception {
        try (Statement s = c.createStatement()) {
            // The composite key is declared as (region, id), so region has key sequence 1 and id
            // has 2, which the primary-key check below relies on.
            s.executeUpdate("create table orders(region nvarchar(10) not null, id int not null, total decimal(9,2), primary key (region, id))");
        }
        DatabaseMetaData md = c.getMetaData();
        assertEquals("SQL Server", md.getDatabaseProductName());
        assertEquals(15, md.getDatabaseMajorVersion());
        // The pattern ORD% is upper case while the table is named orders, so the match is expected
        // to ignore case; the TABLE type filter limits rows to that type.
        try (ResultSet rs = md.getTables(null, null, "ORD%", new String[] { "TABLE" })) {
            assertTrue(rs.next());
            assertEquals("testdb", rs.getString("TABLE_CAT"));
            assertEquals("orders", rs.getString("TABLE_NAME"));
            assertEquals("TABLE", rs.getString("TABLE_TYPE"));
            assertFalse(rs.next());
        }
        // A null column pattern means all columns; rows come back in ordinal order: region, id,
        // total.
        try (ResultSet rs = md.getColumns(null, null, "orders", null)) {
            assertTrue(rs.next());
            assertEquals("region", rs.getString("COLUMN_NAME"));
            assertEquals("nvarchar", rs.getString("TYPE_NAME"));
            assertEquals(10, rs.getInt("COLUMN_SIZE"));
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
            assertTrue(rs.next());
            // The third row is total decimal(9,2): precision 9 becomes COLUMN_SIZE and scale 2
            // becomes DECIMAL_DIGITS, and as it lacks not null, IS_NULLABLE reads YES.
            assertEquals(Types.DECIMAL, rs.getInt("DATA_TYPE"));
            assertEquals(9, rs.getInt("COLUMN_SIZE"));
            assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
            assertEquals("YES", rs.getString("IS_NULLABLE"));
            assertEquals(3, rs.getInt("ORDINAL_POSITION"));
            assertFalse(rs.next());
        }
        try (ResultSet rs = md.getPrimaryKeys(null, null, "orders")) {
            // JDBC orders the key columns by name, the server by key sequence
            assertTrue(rs.next());
            assertEquals("id", rs.getString("COLUMN_NAME"));
            // KEY_SEQ keeps the declared position, so id reads 2 even though it sorts first.
            assertEquals(2, rs.getShort("KEY_SEQ"));
            assertTrue(rs.next());
            assertEquals("region", rs.getString("COLUMN_NAME"));
            assertEquals(1, rs.getShort("KEY_SEQ"));
            assertFalse(rs.next());
        }
    }

    @Test
    void catalogsAndSchemasByCatalogAndPattern() throws Exception {
        DatabaseMetaData md = c.getMetaData();
        try (ResultSet rs = md.getCatalogs()) {
            assertTrue(rs.next());
            assertEquals("testdb", rs.getString("TABLE_CAT"));
            assertFalse(rs.next());
        }
        // The catalog is given by name and the schema by pattern; PUB% must match only PUBLIC in
        // testdb.
        try (ResultSet rs = md.getSchemas("testdb", "PUB%")) {
            assertTrue(rs.next());
            assertEquals("PUBLIC", rs.getString("TABLE_SCHEM"));
            assertEquals("testdb", rs.getString("TABLE_CATALOG"));
            assertFalse(rs.next());
        }
    }

    @Test
    void typeInfoGivesTheServersRadixAndIdentityTypes() throws Exception {
        int found = 0;
        try (ResultSet rs = c.getMetaData().getTypeInfo()) {
            while (rs.next()) {
                String name = rs.getString("TYPE_NAME");
                if (name.equals("int") || name.equals("float") || name.equals("int identity")) {
                    found++;
                    // Radix 2 is expected for float and 10 for both integer types; the type name
                    // is passed as the failure message.
                    assertEquals(name.equals("float") ? 2 : 10, rs.getInt("NUM_PREC_RADIX"), name);
                    // Only the identity variant may report AUTO_INCREMENT true.
                    assertEquals(name.endsWith("identity"), rs.getBoolean("AUTO_INCREMENT"), name);
                }
            }
        }
        // All three names must occur, so a type missing from the list fails here even though no
        // check in the loop failed.
        assertEquals(3, found);
    }
}
