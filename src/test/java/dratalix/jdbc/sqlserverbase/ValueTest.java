/*
 * Checks the value holders one at a time: datetime bytes, failing conversions, the type codes
 * chosen for binding, ScaledDecimal, DateTimeValue arithmetic and parsing, calendar shifts, and
 * the text of DateData and TimeData. ERRORS turns each error key into an SQLException whose
 * message is "error" followed by the key, so the tests compare keys by message.
 */
package dratalix.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import dratalix.sqlserverutil.ScaledDecimal;

class ValueTest {

	// Plain exceptions: the message catalogue is not on the test class path.
	static final ExceptionFactory ERRORS = new ExceptionFactory() {
		@Override
		public SQLException createException(int key) {
			return new SQLException("error " + key);
		}
	};

	@Test
	void datetimeBytesGiveDateOfFullYear() throws Exception {
		// 36524 days after 1900-01-01 is 2000-01-01; 12,960,000 ticks of 1/300 s is noon.
		Type104Data d = new Type104Data();
		d.setObject(104, new byte[] { 0, 0, (byte) 0x8E, (byte) 0xAC, 0, (byte) 0xC5, (byte) 0xC1, 0 });
		assertEquals(2000, d.getDateTimeValue(-9999, ERRORS).getYear());
		assertEquals("2000-01-01", d.getDate(-9999, ERRORS).toString());
		assertEquals("12:00:00", d.getTime(-9999, ERRORS).toString());
	}

	@Test
	void unsupportedConversionAndOverflowRaiseErrors() throws Exception {
		DefaultTypeData array = new DefaultTypeData(22);
		array.setObject(22, "x");
		assertEquals("error 6024", assertThrows(SQLException.class, () -> array.getInt(ERRORS)).getMessage());

		// 1L << 40 is 1,099,511,627,776, which fits a long but is above Integer.MAX_VALUE
		// (2,147,483,647), so getLong succeeds and getInt raises an error.
		LongData big = new LongData(null, 5);
		big.setLong(1L << 40);
		assertEquals(1L << 40, big.getLong(ERRORS));
		assertEquals("error 6104", assertThrows(SQLException.class, () -> big.getInt(ERRORS)).getMessage());
		// Once the value is null, getInt gives 0 and getObject gives null.
		big.setNull();
		assertEquals(0, big.getInt(ERRORS));
		assertNull(big.getObject());
	}

	@Test
	void bindingPicksInternalTypeCodes() {
		// The same empty stream gets different codes for LONGVARCHAR and BLOB, so the code depends
		// on the declared SQL type as well as on the value.
		assertEquals(15, BaseData.internalTypeFor(new ByteArrayInputStream(new byte[0]), Types.LONGVARCHAR));
		assertEquals(14, BaseData.internalTypeFor(new ByteArrayInputStream(new byte[0]), Types.BLOB));
		assertEquals(8, BaseData.internalTypeFor(null, Types.DECIMAL));
		assertEquals(13, BaseData.internalTypeOf(new Timestamp(0)));
		assertEquals(0, BaseData.internalTypeOf(new Object()));
		assertEquals(20, BaseData.mapSqlType(Types.NCLOB));
	}

	@Test
	void scaledDecimalKeepsCode21() throws Exception {
		Type21Data money = new Type21Data();
		// 12345 at scale 2 is 123.45; BigDecimal.equals also compares scale, so the result must
		// carry scale 2.
		money.setNumeric(new ScaledDecimal(12345, 2));
		assertEquals(new BigDecimal("123.45"), money.getBigDecimal(ERRORS));
		assertTrue(money.isCompatible(21));
	}

	@Test
	void dateTimeValueNormalisesAndParses() {
		// Months count from 0, and day 1 + 36524 rolls over into 2000-01-01; 3661 seconds
		// normalise to 01:01:01, and 5 nanoseconds show as .000000005.
		DateTimeValue v = new DateTimeValue(1900, 0, 1 + 36524, 0, 0, 3661, 5, null);
		assertEquals("2000-01-01 01:01:01.000000005", v.toString());
		// With 7 fraction digits the time keeps steps of a hundred nanoseconds, so the 5
		// nanoseconds drop out.
		assertEquals("01:01:01.0000000", v.toCanonicalString(7));

		DateTimeValue p = DateTimeValue.parse("2001-02-03 04:05:06.7");
		// Month 1 is February, and .7 seconds is 700,000,000 nanoseconds.
		assertEquals(1, p.getMonth());
		assertEquals(700000000, p.getNanos());
		assertEquals(Timestamp.valueOf("2001-02-03 04:05:06.7"), p.toTimestamp());
		// Hour 25 is out of range, so parsing throws.
		assertThrows(IllegalArgumentException.class, () -> DateTimeValue.parse("25:00:00"));
	}

	@Test
	void calendarShiftRoundTrips() {
		Calendar far = new GregorianCalendar(TimeZone.getTimeZone("Pacific/Kiritimati"));
		Time t = Time.valueOf("10:20:30");
		// Shifting with the calendar and back gives the original Time, and with no calendar the
		// same instance comes back.
		Time bound = BaseData.convert(t, far, true);
		assertEquals(t, BaseData.convert(bound, far, false));
		assertSame(t, BaseData.convert(t, null, true));
	}

	@Test
	void dateAndTimeTextKeepTheFieldsOfTheirOwnCalendar() throws Exception {
		Calendar far = new GregorianCalendar(TimeZone.getTimeZone("Pacific/Kiritimati"));
		DateData d = new DateData();
		// Month 2 is March; the text comes from the value's own fields in that calendar, not from
		// the default time zone.
		d.setDateTime(new DateTimeValue(2024, 2, 10, 0, 0, 0, 0, far));
		assertEquals("2024-03-10", d.getString(-1, ERRORS));
		TimeData t = new TimeData();
		t.setDateTime(new DateTimeValue(1970, 0, 1, 10, 20, 30, 0, far));
		assertEquals("10:20:30", t.getString(-1, ERRORS));
	}
}
