package dratalix.jdbc.sqlserver.tds;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;

class TemporalCodecTest {

	static DateTimeValue at(int year, int month, int day, int hour, int minute, int second, int nanos) {
		// Month is taken 1-based here and passed on as month - 1.
		return new DateTimeValue(year, month - 1, day, hour, minute, second, nanos, null);
	}

	/**
	 * Lowercase, two digits per byte; the other tests compare wire bytes with this.
	 */
	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	@Test
	void datetime2IsTimeInScaleUnitsThenDaysSinceYearOne() {
		// 45296.1234567 s = 452961234567 units of 100 ns (5 bytes); 2000-01-01 is day 730119.
		assertEquals("87ee977669" + "07240b", hex(TemporalCodec.toDateTime2Bytes(at(2000, 1, 1, 12, 34, 56, 123456700), 7)));
		// At scale 3 the dropped digits round up into the next day: time 0 (4 bytes), day 730119.
		assertEquals("00000000" + "07240b", hex(TemporalCodec.toDateTime2Bytes(at(1999, 12, 31, 23, 59, 59, 999500000), 3)));
		// The scale a value needs: .12 s needs 2 digits.
		assertEquals(2, TemporalCodec.scaleOf(at(2000, 1, 1, 0, 0, 0, 120000000)));
	}

	@Test
	void datetimeOffsetIsStoredAsUtcWithOffsetMinutes() {
		// 03:04:05.123 +05:30 is 21:34:05.123 UTC on the day before; the offset 330 follows.
		assertEquals("43c5a004" + "90400b" + "4a01", hex(TemporalCodec.toDateTimeOffsetBytes("2020-01-02 03:04:05.123 +05:30", 3)));
		assertEquals(3, TemporalCodec.parseScale("2020-01-02 03:04:05.123 +05:30"));
		// A value without fractional seconds throws rather than giving scale 0.
		assertThrows(IllegalArgumentException.class, () -> TemporalCodec.parseScale("2020-01-02 03:04:05"));
	}

	@Test
	void datetimeAndSmalldatetimeRoundLikeTheServer() throws SQLException {
		// .995 s is 298.5 ticks of 1/300 s, rounded to 299 (.997); .999 rolls over to the next day.
		assertArrayEquals(new int[] { 0, 599 }, TemporalCodec.encodeDateTime(at(1900, 1, 1, 0, 0, 1, 995000000)));
		// From 1900-01-01 to 2000-01-01 is 36524 days. The rollover adds one, giving 36525 and
		// time 0.
		assertArrayEquals(new int[] { 36525, 0 }, TemporalCodec.encodeDateTime(at(2000, 1, 1, 23, 59, 59, 999000000)));
		// 29.998 s rounds down to the minute, 29.999 s up.
		assertArrayEquals(new short[] { 1, 0 }, TemporalCodec.encodeSmallDateTime(at(1900, 1, 2, 0, 0, 29, 998000000), false));
		assertArrayEquals(new short[] { 1, 1 }, TemporalCodec.encodeSmallDateTime(at(1900, 1, 2, 0, 0, 29, 999000000), false));
	}

	@Test
	void datetimeRangeStartsIn1753() throws SQLException {
		// Each error key becomes the message, so the test can check which key was raised.
		ExceptionFactory errors = new ExceptionFactory() {
			@Override
			public SQLException createException(int key, String[] args) {
				return new SQLException("error " + key);
			}
		};
		// The extended check accepts 1752-12-31, while validateDateTime refuses the same value
		// with 7013.
		TemporalCodec.validateExtendedDateTime(errors, at(1752, 12, 31, 0, 0, 0, 0));
		assertEquals("error 7013", assertThrows(SQLException.class,
				() -> TemporalCodec.validateDateTime(errors, at(1752, 12, 31, 0, 0, 0, 0))).getMessage());
	}
}
