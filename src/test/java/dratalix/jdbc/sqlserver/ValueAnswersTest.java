/*
 * Checks values and metadata read through the driver against a StandInServer, with one connection
 * and statement opened before each test and closed after it. The tests that change the JVM default
 * time zone restore it in finally, because every later test in the same JVM would otherwise see
 * the changed zone.
 */
package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandInServer;

/**
 * Values read through the driver that must match what the server holds: column sizes, time and
 * datetimeoffset values, ASCII streams and narrowing getObject conversions.
 */
class ValueAnswersTest {

    private StandInServer server;
    private Connection c;
    private Statement s;

    @BeforeEach
    void connect() throws Exception {
        server = StandInServer.start(0, "sa", "secret", "testdb");
        c = DriverManager.getConnection("jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=testdb", "sa", "secret");
        s = c.createStatement();
    }

    @AfterEach
    void close() throws Exception {
        c.close();
        server.close();
    }

    @Test
    void fixedTypesReportTheirPrecisionAndDisplaySize() throws Exception {
        s.executeUpdate("create table m(i int, b bigint, sm smallint, bt bit, f float, r real)");
        // Pairs of expected precision and display size, in column order. For the integer types the
        // display size is one more than the precision, leaving room for a sign.
        int[][] sizes = { { 10, 11 }, { 19, 20 }, { 5, 6 }, { 1, 1 }, { 15, 24 }, { 7, 14 } };
        ResultSetMetaData md = s.executeQuery("select i, b, sm, bt, f, r from m").getMetaData();
        ParameterMetaData pm = c.prepareStatement("insert into m values (?, ?, ?, ?, ?, ?)").getParameterMetaData();
        for (int i = 1; i <= sizes.length; i++) {
            assertEquals(sizes[i - 1][0], md.getPrecision(i), md.getColumnTypeName(i));
            assertEquals(sizes[i - 1][1], md.getColumnDisplaySize(i), md.getColumnTypeName(i));
            // Parameter metadata from the prepared insert must give the same precision as the
            // result columns. The column type name labels any failure.
            assertEquals(sizes[i - 1][0], pm.getPrecision(i), md.getColumnTypeName(i));
        }
    }

    @Test
    void timeColumnGivesItsTimeWithTheColumnScale() throws Exception {
        s.executeUpdate("create table tm(v time)"); // SQL Server's default scale: 7
        s.executeUpdate("insert into tm values ('23:59:58.1234567')");
        ResultSet rs = s.executeQuery("select v from tm");
        assertTrue(rs.next());
        // getString keeps all seven digits of the column's scale.
        assertEquals("23:59:58.1234567", rs.getString(1));
        Calendar india = new GregorianCalendar(TimeZone.getTimeZone("Asia/Kolkata"));
        // The time is read as local to UTC+5:30, so 23:59:58.123 there is 18:29:58.123 UTC on
        // 1970-01-01. The fraction is cut to milliseconds.
        assertEquals(Instant.parse("1970-01-01T18:29:58.123Z").toEpochMilli(), rs.getTime(1, india).getTime());
    }

    @Test
    void datetimeoffsetGivesItsInstantInAnyDefaultZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Berlin as the default zone checks that the +05:30 offset, not the default zone, fixes
        // the instant: 12:34:56 minus 5:30 is 07:04:56 UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            s.executeUpdate("create table o(v datetimeoffset)");
            s.executeUpdate("insert into o values ('2020-01-02 12:34:56 +05:30')");
            ResultSet rs = s.executeQuery("select v from o");
            assertTrue(rs.next());
            assertEquals(Instant.parse("2020-01-02T07:04:56Z"), rs.getTimestamp(1).toInstant());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void asciiStreamOfALongTextColumnHasOneBytePerCharacter() throws Exception {
        s.executeUpdate("create table a(v varchar(max), n nvarchar(max))");
        s.executeUpdate("insert into a values ('abc', N'xyz')");
        ResultSet rs = s.executeQuery("select v, n from a");
        assertTrue(rs.next());
        // Both columns must give one byte per character, 3 bytes each, including the nvarchar
        // column, which holds two-byte characters on the server.
        assertArrayEquals("abc".getBytes(), rs.getAsciiStream(1).readAllBytes());
        assertArrayEquals("xyz".getBytes(), rs.getAsciiStream(2).readAllBytes());
    }

    @Test
    void getObjectRefusesANumberOutOfTheClassRange() throws Exception {
        // Column 1 is the bigint maximum, column 2 exceeds Long.MAX_VALUE, and column 3 is a
        // decimal with a fraction.
        ResultSet rs = s.executeQuery("select cast(9223372036854775807 as bigint), cast(12345678901234567890 as numeric(30, 0)), 7.9");
        assertTrue(rs.next());
        SQLException e = assertThrows(SQLException.class, () -> rs.getObject(1, Integer.class));
        // getObject with Integer must fail with exactly the same message as getInt.
        assertEquals(assertThrows(SQLException.class, () -> rs.getInt(1)).getMessage(), e.getMessage());
        assertThrows(SQLException.class, () -> rs.getObject(2, Long.class));
        // 7.9 becomes 7: the fraction is dropped, not rounded up to 8.
        assertEquals(Integer.valueOf(7), rs.getObject(3, Integer.class));
    }

    @Test
    void datetime2AndDatetimeoffsetKeepATimeThatTheDefaultZoneSkips() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // In New York, the hour from 02:00 to 03:00 on 2021-03-14 is skipped. The strings must
        // still show 02:30, not a time shifted by the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            s.executeUpdate("create table g(d datetime2(3), o datetimeoffset(3))");
            s.executeUpdate("insert into g values ('2021-03-14 02:30:00', '2021-03-14 02:30:00 +00:00')");
            ResultSet rs = s.executeQuery("select d, o from g");
            assertTrue(rs.next());
            assertEquals("2021-03-14 02:30:00.000", rs.getString(1));
            assertEquals("2021-03-14 02:30:00.000 +00:00", rs.getString(2));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
