package dratalix.jdbc.sqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import dratalix.jdbc.sqlserver.tds.TdsSqlCommand;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;

/**
 * Column readers over a stream holding one row value followed by the sentinel byte 0x7F, which
 * must be the next byte read: each reader consumes exactly its value.
 */
class ReaderTest {

	/**
	 * Each failure key becomes an SQLException whose message carries that key, so a failed read
	 * shows which key it raised.
	 */
	static final ExceptionFactory ERRORS = new ExceptionFactory() {
		@Override
		public SQLException createException(int key) {
			return new SQLException("error " + key);
		}
	};

	static TdsTokenReader over(int... bytes) throws Exception {
		PacketStream stream = new PacketStream(null, null, 512, null);
		// pushed back last byte first, so they are read in array order
		for (int i = bytes.length - 1; i >= 0; i--)
			stream.unreadByte((byte) bytes[i]);
		return new TdsSqlCommand(null, stream, null);
	}

	static void assertAtSentinel(TdsTokenReader r) throws Exception {
		assertEquals(0x7F, r.stream.readUnsignedByte());
	}

	@Test
	void smallintIsTwoBytes() throws Exception {
		// The value is little-endian: 0x3039 is 12345.
		TdsTokenReader r = over(0x39, 0x30, 0x7F);
		FixedIntData fixed = new FixedIntData(null);
		fixed.onStart(r);
		assertEquals(12345, fixed.getInt(ERRORS));
		assertAtSentinel(r);

		// INTN: a one-byte length (2, or 0 for NULL), then the two value bytes.
		r = over(2, 0xC7, 0xCF, 0, 0x7F);
		NullableIntData nullable = new NullableIntData(null);
		nullable.onStart(r);
		// Read as signed 16 bits, 0xCFC7 is 53191 - 65536 = -12345.
		assertEquals(-12345, nullable.getInt(ERRORS));
		nullable.onStart(r);
		assertTrue(nullable.isNull());
		assertAtSentinel(r);
	}

	@Test
	void nullableDatetimeHasOneLengthByte() throws Exception {
		// 36524 days after 1900-01-01 is 2000-01-01; 12,960,000 ticks of 1/300 s is noon.
		TdsTokenReader r = over(8, 0xAC, 0x8E, 0, 0, 0, 0xC1, 0xC5, 0, 0, 0x7F);
		ShortLengthData d = new ShortLengthData(null);
		d.onStart(r);
		assertEquals("2000-01-01 12:00:00.0", d.getStringValue());
		// The 0 after the eight value bytes is the length byte of a second value, which is NULL.
		d.onStart(r);
		assertTrue(d.isNull());
		assertAtSentinel(r);
	}

	@Test
	void sqlVariantReadsItsBaseTypeThroughTheProtocolsReader() throws Exception {
		BaseConnection conn = new BaseConnection();
		// The base type of a sql_variant is read through the connection's protocol, so it has to
		// be set before onStart.
		conn.protocol = new SQLServerImplConnection();
		// total length 6 = type byte + property count byte + a 4-byte int (TDS type 56)
		TdsTokenReader r = over(6, 0, 0, 0, 56, 0, 0x39, 0x30, 0, 0, 0x7F);
		SqlVariantData v = new SqlVariantData(conn);
		v.onStart(r);
		// The total length is four bytes (6, 0, 0, 0), and the int 0x3039 is 12345.
		assertEquals(12345, v.getInt(ERRORS));
		assertAtSentinel(r);
	}
}
