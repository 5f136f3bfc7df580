package dratalix.jdbc.sqlserver.tds;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.sqlserverutil.JulianDates;

/**
 * Encodes date and time values into their TDS wire forms: date (3-byte day count from 0001-01-01),
 * time and datetime2 (little-endian units of 10^-scale seconds), datetimeoffset (UTC time, day and
 * offset minutes), datetime (days since 1900 and 1/300 s ticks) and smalldatetime (days since 1900
 * and minutes). All multi-byte output is little-endian.
 */
public final class TemporalCodec {
	private static String footprint = "$Revision: #1 $";

	/**
	 * Byte length of the time part for each scale 0..7.
	 */
	public static final int[] SCALE_LENGTHS = { 3, 3, 3, 4, 4, 5, 5, 5 };

	/**
	 * Millis of the largest datetime value, 9999-12-31 23:59:59.997, in the default time zone
	 * (the zone DateTimeValue.toMillis uses for a value without a calendar).
	 */
	public static final long DATETIME_MAX = new GregorianCalendar(9999, Calendar.DECEMBER, 31, 23, 59, 59)
			.getTimeInMillis() + 997;

	private static final long[] POWERS_OF_TEN = { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L,
			100000000L, 1000000000L };

	private static final long SECONDS_PER_DAY = 86400L;

	private static final int DAY_0001 = JulianDates.toJulianDay(1, 1, 1);

	private static final int DAY_1900 = JulianDates.toJulianDay(1900, 1, 1);

	// yyyy-mm-dd hh:mm[:ss[.fffffff]] {+|-}hh:mm
	private static final Pattern OFFSET_LITERAL = Pattern
			.compile("\\s*(\\d{1,4})-(\\d{1,2})-(\\d{1,2})[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d*))?)?\\s*([+-])(\\d{1,2}):(\\d{1,2})\\s*");

	private TemporalCodec() {
	}

	/**
	 * Writes the days since 0001-01-01 as 3 bytes. With strict set, a year outside 1..9999 throws.
	 */
	public static void encodeDate(DateTimeValue dtv, boolean strict, byte[] out) throws SQLException {
		if (strict && (dtv.getYear() < 1 || dtv.getYear() > 9999)) {
			throw new SQLException("Date value out of range: " + dtv, "22008");
		}
		putLE(daysSince(dtv, DAY_0001), out, 0, 3);
	}

	/**
	 * Writes the time of day in units of 10^-scale seconds, rounded, as len bytes. A value that
	 * rounds up to midnight wraps to 00:00:00. strict has no effect: every time of day is in range.
	 */
	public static void encodeTime(DateTimeValue dtv, int scale, int len, boolean strict, byte[] out) {
		long units = timeUnits(dtv.getHour(), dtv.getMinute(), dtv.getSecond(), dtv.getNanos(), scale);
		// Rounding can carry into a whole day. At scale 3, 23:59:59.9996 gives 86,400,000 units,
		// which is written as 0.
		if (units == SECONDS_PER_DAY * POWERS_OF_TEN[scale]) {
			units = 0;
		}
		putLE(units, out, 0, len);
	}

	/**
	 * Writes the time (len - 3 bytes) then the date (3 bytes); a time that rounds up to midnight
	 * moves to the next day.
	 */
	public static void encodeDateTime2(DateTimeValue dtv, int scale, int len, byte[] out) {
		long units = timeUnits(dtv.getHour(), dtv.getMinute(), dtv.getSecond(), dtv.getNanos(), scale);
		int days = daysSince(dtv, DAY_0001);
		// This is the same carry as in encodeTime, but here the day is added to the date instead
		// of dropped.
		if (units == SECONDS_PER_DAY * POWERS_OF_TEN[scale]) {
			units = 0;
			days++;
		}
		putLE(units, out, 0, len - 3);
		putLE(days, out, len - 3, 3);
	}

	/**
	 * Parses "yyyy-mm-dd hh:mm:ss[.f...] +hh:mm" and writes the UTC time (len - 5 bytes), the UTC
	 * date (3 bytes) and the offset in minutes (2 bytes, signed).
	 */
	public static void encodeDateTimeOffset(String text, int scale, int len, byte[] out) {
		// Groups: 1-3 are the date, 4 and 5 the hour and minute, 6 the seconds and 7 the fraction
		// (both optional), 8 the sign, and 9-10 the offset hours and minutes.
		Matcher m = matchOffsetLiteral(text);
		int year = Integer.parseInt(m.group(1));
		int month = Integer.parseInt(m.group(2));
		int day = Integer.parseInt(m.group(3));
		int hour = Integer.parseInt(m.group(4));
		int minute = Integer.parseInt(m.group(5));
		int second = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
		String fraction = m.group(7) == null ? "" : m.group(7);
		// Fraction digits are padded on the right to nine and cut there. ".5" gives 500,000,000
		// ns, ".1234567891" gives 123,456,789, and a bare "." gives 0.
		int nanos = fraction.length() == 0 ? 0 : Integer.parseInt((fraction + "00000000").substring(0, 9));
		int offset = Integer.parseInt(m.group(9)) * 60 + Integer.parseInt(m.group(10));
		if ("-".equals(m.group(8))) {
			offset = -offset;
		}

		// local time minus the offset gives UTC; the day count follows when it crosses midnight
		long units = timeUnits(hour, minute, second, nanos, scale);
		long unitsPerDay = SECONDS_PER_DAY * POWERS_OF_TEN[scale];
		// Example at scale 0: 01:30 at +02:00 is 5,400 - 7,200 = -1,800 units.
		units -= offset * 60L * POWERS_OF_TEN[scale];
		int days = JulianDates.toJulianDay(year, month, day) - DAY_0001;
		// Unlike / and %, floorDiv and floorMod move a negative result into the previous day:
		// -1,800 becomes day - 1 at 84,600 units (23:30).
		days += (int) Math.floorDiv(units, unitsPerDay);
		units = Math.floorMod(units, unitsPerDay);

		putLE(units, out, 0, len - 5);
		putLE(days, out, len - 5, 3);
		// Only the low two bytes of the int are written, so a negative offset such as -300 goes
		// out in two's complement.
		putLE(offset, out, len - 2, 2);
	}

	public static byte[] toDateTime2Bytes(DateTimeValue dtv, int scale) {
		// The 3 date bytes follow the time; scale 7 gives 5 + 3 = 8 bytes.
		byte[] out = new byte[3 + SCALE_LENGTHS[scale]];
		encodeDateTime2(dtv, scale, out.length, out);
		return out;
	}

	public static byte[] toDateTimeOffsetBytes(String text, int scale) {
		// The 3 date bytes and 2 offset bytes follow the time; scale 7 gives 5 + 5 = 10 bytes.
		byte[] out = new byte[5 + SCALE_LENGTHS[scale]];
		encodeDateTimeOffset(text, scale, out.length, out);
		return out;
	}

	/**
	 * datetime parts: {days since 1900-01-01, ticks of 1/300 second since midnight}, the ticks
	 * rounded half up (so .001 becomes .000, .002 becomes .003 and .999 the next day).
	 */
	public static int[] encodeDateTime(DateTimeValue dtv) {
		int days = daysSince(dtv, DAY_1900);
		long nanosOfDay = (dtv.getHour() * 3600L + dtv.getMinute() * 60L + dtv.getSecond()) * 1000000000L
				+ dtv.getNanos();
		// nanos * 3 / 10^7 counts 1/300 s ticks, and adding half the divisor rounds. At .002 s,
		// 6,000,000 + 5,000,000 divided by 10^7 gives 1 tick (.00333 s).
		long ticks = (nanosOfDay * 3 + 5000000L) / 10000000L;
		// 23:59:59.999 rounds to 25,920,000 ticks, a full day, so it becomes 00:00 of the next
		// day.
		if (ticks >= 300 * SECONDS_PER_DAY) {
			ticks -= 300 * SECONDS_PER_DAY;
			days++;
		}
		return new int[] { days, (int) ticks };
	}

	public static int[] toDateTimeParts(DateTimeValue dtv) {
		return encodeDateTime(dtv);
	}

	/**
	 * smalldatetime parts: {days since 1900-01-01, minutes since midnight}. 29.998 seconds or less
	 * round down, 29.999 or more round up. With strict set, a value outside 1900-01-01 to
	 * 2079-06-06 23:59 throws instead of wrapping in the unsigned 16-bit day count.
	 */
	public static short[] encodeSmallDateTime(DateTimeValue dtv, boolean strict) throws SQLException {
		int days = daysSince(dtv, DAY_1900);
		int minutes = dtv.getHour() * 60 + dtv.getMinute();
		// Only whole milliseconds count; nanoseconds below one millisecond are lost in the
		// division.
		if (dtv.getSecond() * 1000 + dtv.getNanos() / 1000000 >= 29999) {
			minutes++;
		}
		// 23:59:30 rounds up to minute 1440, which wraps to 00:00 of the next day.
		if (minutes == 1440) {
			minutes = 0;
			days++;
		}
		// Day 65,535 is the upper limit. The short cast below keeps the low 16 bits, so days above
		// 32,767 come out negative but with the right unsigned bits.
		if (strict && (days < 0 || days > 0xFFFF)) {
			throw new SQLException("Smalldatetime value out of range: " + dtv, "22008");
		}
		return new short[] { (short) days, (short) minutes };
	}

	public static short[] toSmallDateTimeParts(DateTimeValue dtv, boolean strict) throws SQLException {
		return encodeSmallDateTime(dtv, strict);
	}

	/**
	 * The 8 bytes of datetime parts: days then ticks, each a little-endian int.
	 */
	public static byte[] toBytes(int[] parts) {
		byte[] out = new byte[8];
		putLE(parts[0], out, 0, 4);
		putLE(parts[1], out, 4, 4);
		return out;
	}

	/**
	 * The 4 bytes of smalldatetime parts: days then minutes, each a little-endian short.
	 */
	public static byte[] toBytes(short[] parts) {
		byte[] out = new byte[4];
		// Parts hold unsigned values in a short. putLE writes only the low two bytes, so sign
		// extension to long never reaches the output.
		putLE(parts[0], out, 0, 2);
		putLE(parts[1], out, 2, 2);
		return out;
	}

	/**
	 * Fraction digits (0..7) needed to hold the value's nanoseconds; digits past the seventh are
	 * not representable and count as 7.
	 */
	public static int scaleOf(DateTimeValue dtv) {
		int nanos = dtv.getNanos();
		if (nanos == 0) {
			return 0;
		}
		int digits = 9;
		// Trailing zeros are dropped. 120,000,000 ns leaves 12 after seven divisions, which is 2
		// digits; 1 ns keeps all 9 and is capped at 7.
		while (nanos % 10 == 0) {
			nanos /= 10;
			digits--;
		}
		return Math.min(digits, 7);
	}

	/**
	 * Fraction digits of a datetimeoffset literal. Text that is no such literal, or has more than 7
	 * fraction digits, throws IllegalArgumentException.
	 */
	public static int parseScale(String text) {
		Matcher m = matchOffsetLiteral(text);
		// A '.' without digits counts as scale 0.
		int scale = m.group(7) == null ? 0 : m.group(7).length();
		if (scale > 7) {
			throw new IllegalArgumentException("More than 7 fraction digits: " + text);
		}
		return scale;
	}

	/**
	 * datetime range: 1753-01-01 to 9999-12-31; anything else throws error 7013 naming the value.
	 */
	public static void validateDateTime(ExceptionFactory errors, DateTimeValue dtv) throws SQLException {
		checkYears(errors, dtv, 1753);
	}

	/**
	 * datetime2, date and datetimeoffset range: 0001-01-01 to 9999-12-31.
	 */
	public static void validateExtendedDateTime(ExceptionFactory errors, DateTimeValue dtv) throws SQLException {
		checkYears(errors, dtv, 1);
	}

	private static void checkYears(ExceptionFactory errors, DateTimeValue dtv, int minYear) throws SQLException {
		if (dtv.getYear() < minYear || dtv.getYear() > 9999) {
			String[] args = { dtv.toString() };
			throw errors.createException(7013, args);
		}
	}

	private static Matcher matchOffsetLiteral(String text) {
		Matcher m = OFFSET_LITERAL.matcher(text);
		if (!m.matches()) {
			throw new IllegalArgumentException("Not a datetimeoffset literal: " + text);
		}
		return m;
	}

	// DateTimeValue months are zero-based; JulianDates takes 1..12.
	private static int daysSince(DateTimeValue dtv, int epochDay) {
		return JulianDates.toJulianDay(dtv.getYear(), dtv.getMonth() + 1, dtv.getDay()) - epochDay;
	}

	// Time of day in units of 10^-scale seconds, the dropped nanosecond digits rounded half up.
	private static long timeUnits(int hour, int minute, int second, int nanos, int scale) {
		// scale must be 0..7 to index 9 - scale. At scale 3, (999,600,000 + 500,000) / 10^6 =
		// 1000, a carry into the next second; that is why callers check for a full day.
		long divisor = POWERS_OF_TEN[9 - scale];
		long fraction = (nanos + divisor / 2) / divisor;
		return (hour * 3600L + minute * 60L + second) * POWERS_OF_TEN[scale] + fraction;
	}

	private static void putLE(long value, byte[] out, int offset, int count) {
		for (int i = 0; i < count; i++) {
			// The shift is arithmetic, so a negative value is written in two's complement; bytes
			// beyond count are dropped.
			out[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
