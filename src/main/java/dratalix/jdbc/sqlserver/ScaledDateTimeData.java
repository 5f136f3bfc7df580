/*
 * Holds a date-and-time value whose wire form is a little-endian scaled time count followed by a
 * three-byte little-endian day count. The bytes arrive in one of three ways: from the stream
 * behind a one-byte length prefix (zero means null), from the stream with a caller-given length,
 * or as a ready array. On conversion, decodeComponents splits the bytes into seconds, fraction and
 * day. toDateTimeValue then resolves those fields through a pure-Gregorian UTC calendar. The
 * decoded fields and the calendar are per-instance state that each conversion overwrites.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.DateTimeData;
import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.sqlserverutil.UtilException;

public class ScaledDateTimeData extends DateTimeData implements RowVisitor {

	/**
	 * These are set by decodeComponents: whole seconds of the day, the sub-second remainder scaled
	 * by scaleMultipliers, and a one-based day number.
	 */
	int seconds;
	int fraction;
	int day;
	/**
	 * When true, the divisor and multiplier at index 7 are used regardless of scale.
	 */
	boolean fullScale;

	/**
	 * Used as the Gregorian change date so the calendar applies Gregorian rules to every date and
	 * never switches early years to Julian.
	 */
	private static Date minDate = new Date(Long.MIN_VALUE);
	private GregorianCalendar calendar = (GregorianCalendar) Calendar
	.getInstance(TimeZone.getTimeZone("UTC"));

	public ScaledDateTimeData(BaseConnection connection, int scale, int length, boolean fullScale) {
		super(connection, 166, scale, length);
		this.fullScale = fullScale;
	}

	@Override
	public void onStart(TdsTokenReader tr) throws SQLException {

		try {
			PacketStream s = tr.stream;
			// A zero length marks null and leaves data and length untouched.
			short dataLength = s.readUnsignedByte();

			if (dataLength == 0) {
				isNull = true;
			} else {
				// The length is checked before reading, so an oversized prefix throws SQLState
				// 08S01 instead of overrunning data.
				requireFitsBuffer(dataLength);
				s.readBytes(data, 0, dataLength);
				length = dataLength;
				isNull = false;
			}
		} catch (UtilException utilEx) {
			throw connection.getExceptionFactory().translateException(utilEx);
		}
	}

	@Override
	public void onEnd(TdsTokenReader tr) throws SQLException {

		try {
			PacketStream s = tr.stream;
			short dataLength = s.readUnsignedByte();

			// The prefix is consumed and the value skipped without being stored.
			if (dataLength != 0)
				s.skip(dataLength);
		} catch (UtilException utilEx) {
			throw connection.getExceptionFactory().translateException(utilEx);
		}
	}

	@Override
	public void onRowAt(TdsTokenReader tr, int valueLength) throws SQLException {

		try {
			// Here valueLength is used as the byte count, so it gets the same bounds check as a
			// length prefix.
			requireFitsBuffer(valueLength);
			tr.stream.readBytes(data, 0, valueLength);
			length = valueLength;
			isNull = false;
		} catch (UtilException utilEx) {
			throw connection.getExceptionFactory().translateException(utilEx);
		}
	}

	@Override
	public BaseData copy() throws SQLException {

		// The copy's buffer is sized to this buffer's capacity, not to length.
		ScaledDateTimeData copy = new ScaledDateTimeData(connection, scale, data.length, fullScale);

		if (isNull) {
			copy.isNull = true;
		} else {
			copy.isNull = false;
			copy.length = length;
			System.arraycopy(data, 0, copy.data, 0, length);
		}

		return copy;
	}

	@Override
	public String getString(int maxLength, ExceptionFactory errorHandler) throws SQLException {

		if (isNull) {
			return null;
		}

		try {
			// A maxLength of -1 means no truncation, and any non-SQL failure becomes error 6024.
			String stringValue = toDateTimeValue(null).toStringWithScale(scale);

			if ((maxLength != -1) && (stringValue.length() > maxLength)) {
				stringValue = stringValue.substring(0, maxLength);
			}

			return stringValue;
		} catch (Exception e) {
			if (e instanceof SQLException)
				throw (SQLException) e;
			else
				throw errorHandler.createException(6024);
		}
	}

	@Override
	public String getStringValue() throws SQLException {

		// There is no isNull check here, so whatever bytes are in the buffer get decoded.
		DateTimeValue dateTimeValue = toDateTimeValue(null);
		String stringValue = dateTimeValue.toString();

		return stringValue;
	}

	@Override
	protected DateTimeValue toDateTimeValue(Calendar outputCalendar) throws SQLException {

		decodeComponents();

		calendar.setGregorianChange(minDate);
		// The fields are year 1, month 0, the one-based day, and seconds; the lenient calendar
		// rolls overflow forward, so day 32 with 3661 seconds gives February 1, 01:01:01.
		calendar.set(1, 0, day, 0, 0, seconds);

		return new DateTimeValue(calendar.get(1), calendar.get(2), calendar.get(5), calendar
				.get(11), calendar.get(12), calendar.get(13), fraction, outputCalendar);
	}

	final void decodeComponents() {
		long timeValue = 0L;

		// The time count is data[0..length-4], read most-significant byte last; for length 8,
		// bytes 0 to 4 are time and bytes 5 to 7 are day.
		for (int i = length - 4; i >= 0; --i) {
			timeValue = timeValue * 256L + (long) (data[i] & 0xFF);
		}

		int arrayIndex = scale;

		if (fullScale)
			arrayIndex = 7;

		int scaleDivisor = scaleDivisors[arrayIndex];

		// With divisor d, a timeValue of 3*d + r gives 3 seconds and a fraction of r times the
		// multiplier.
		seconds = (int) (timeValue / scaleDivisor);
		fraction = (int) (timeValue % scaleDivisor) * scaleMultipliers[arrayIndex];

		int offset = length - 3;

		day = 0;
		// The loop runs downward, so data[offset+2] is the most significant byte; the bytes 01 00
		// 00 give 1.
		for (int i = 2; i >= 0; --i) {
			day = day * 256 + (data[i + offset] & 0xFF);
		}

		// The stored count is zero-based and day-of-month is one-based, so a stored 0 becomes
		// January 1 of year 1.
		++day;
	}

	private void requireFitsBuffer(int dataLength) throws SQLException {
		if (dataLength < 0 || dataLength > data.length) {
			throw new SQLException("Invalid data length received from the server: " + dataLength, "08S01");
		}
	}

	@Override
	public void onData(TdsTokenReader tr, byte[] data) throws SQLException {

		// A null or empty array marks null; a longer array grows the buffer instead of being
		// rejected.
		if ((null == data) || (data.length == 0)) {
			isNull = true;
		} else {
			if (this.data.length < data.length) {
				this.data = new byte[data.length];
			}

			System.arraycopy(data, 0, this.data, 0, data.length);
			length = (data.length);
			isNull = false;
		}
	}
}
