/*
 * Holds a date-and-time-with-offset value whose wire form is a scaled time count, a three-byte day
 * count and a trailing two-byte signed minute offset, all little-endian. Values are read like the
 * plain date-time form: by prefixed stream read, by caller-given length, or from an array. Type
 * 167 selects calendar form, where conversions yield the UTC DateTimeValue from toDateTimeValue.
 * Any other type yields the string from formatWithOffset, which decodes again through
 * toDateTimeValue and then shifts the result by the offset. Every conversion runs decodeComponents
 * first and overwrites the decoded fields and the shared calendar.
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
import dratalix.sqlserverutil.StringUtil;
import dratalix.sqlserverutil.UtilException;

public class ScaledDateTimeOffsetData extends DateTimeData implements RowVisitor {

	int seconds;
	int fraction;
	int day;
	/**
	 * The signed minutes east of UTC, taken from the last two bytes.
	 */
	int offsetMinutes;
	boolean fullScale;

	private static Date minDate = new Date(Long.MIN_VALUE);
	/**
	 * The calendar is created in the default zone; toDateTimeValue switches it to UTC on each call
	 * before setting fields.
	 */
	private GregorianCalendar calendar = (GregorianCalendar) Calendar
			.getInstance();

	/**
	 * This flag is true only for type 167 and picks between a DateTimeValue and the offset string
	 * in getStringValue, getString and getObject.
	 */
	private final boolean usesCalendarForm;
	
	/**
	 * Entry s is ten to the power 9 minus s, so dividing the getNanos value by it keeps s digits:
	 * at scale 3, 123456700 becomes 123.
	 */
	private static final int[] fractionDivisors = { 1000000000, 100000000, 10000000, 1000000,  100000,  10000,  1000,  100,  10,  1 };
	
	public ScaledDateTimeOffsetData(BaseConnection connection, int type, int scale, int length, boolean fullScale) {
		super(connection, type, scale, length);
		this.fullScale = fullScale;
		usesCalendarForm = (type == 167);
	}

	@Override
	public void onStart(TdsTokenReader tr) throws SQLException {

		try {
			PacketStream s = tr.stream;
			short dataLength = s.readUnsignedByte();

			// A zero length marks null and leaves the buffer untouched; other lengths are
			// bounds-checked before the read.
			if (dataLength == 0) {
				isNull = true;
			} else {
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
			throw connection.getExceptionFactory()
					.translateException(utilEx);
		}
	}

	@Override
	public void onRowAt(TdsTokenReader tr, int valueLength) throws SQLException {

		try {
			// valueLength is the byte count here, so it gets the same 08S01 bounds check as a
			// prefix.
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

		// Passing type keeps usesCalendarForm the same in the copy, and the buffer is sized to
		// this buffer's capacity.
		ScaledDateTimeOffsetData copy = new ScaledDateTimeOffsetData(connection, type, scale, data.length, fullScale);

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
	public String getStringValue() throws SQLException {

		String stringValue;
		
		// There is no isNull check here, so stale buffer contents get decoded.
		if (usesCalendarForm) {
			stringValue  = toDateTimeValue(null).toString();
		} else {
			stringValue = formatWithOffset();
		}
		
		return stringValue;
	}

	@Override
	public String getString(int maxLength, ExceptionFactory errorHandler) throws SQLException {

		if (isNull) {
			return null;
		}

		try {

			String stringValue;
			
			if (usesCalendarForm) {
				stringValue = toDateTimeValue(null).toString();
			} else {
				stringValue = formatWithOffset();
			}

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
	public Object getObject() throws SQLException {

		if (isNull)
			return null;

		Object objectValue;
		
		// Callers get a DateTimeValue for type 167 and a String otherwise.
		if (usesCalendarForm) {
			objectValue = toDateTimeValue(null);
		} else {
			objectValue = formatWithOffset();
		}
		
		return objectValue;
	}
	
	@Override
	protected DateTimeValue toDateTimeValue(Calendar outputCalendar) throws SQLException {

		decodeComponents();

		calendar.setGregorianChange(minDate);
		// UTC is set on every call so the field values are never adjusted for a local zone's
		// daylight-saving gaps.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.set(1, 0, day, 0, 0, seconds);

		return new DateTimeValue(calendar.get(1), calendar.get(2), calendar
				.get(5), calendar.get(11), calendar.get(12), calendar.get(13),
				fraction, new GregorianCalendar(TimeZone.getTimeZone("UTC")));
	}
	
	final void decodeComponents() {
		long timeValue = 0L;

		// The time count ends six bytes from the end; for length 10, bytes 0 to 4 are time, 5 to 7
		// are day, and 8 to 9 are the offset.
		for (int i = length - 6; i >= 0; --i) {
			timeValue = timeValue * 256L + (long) (data[i] & 0xFF);
		}

		int arrayIndex = scale;

		if (fullScale)
			arrayIndex = 7;

		int scaleDivisor = scaleDivisors[arrayIndex];

		seconds = (int) (timeValue / scaleDivisor);
		fraction = (int) (timeValue % scaleDivisor)
				* scaleMultipliers[arrayIndex];

		// The three day bytes sit just before the two offset bytes and are read most significant
		// first.
		int offset = length - 5;

		day = 0;
		for (int i = 2; i >= 0; --i) {
			day = (day << 8) + (data[i + offset] & 0xFF);
		}

		++day;

		// the last two bytes hold the signed offset in minutes, low byte first
		offsetMinutes = (data[length - 1] << 8) + (data[length - 2] & 0xFF);
	}

	final String formatWithOffset() throws SQLException {

		int power;
		DateTimeValue dateTimeValue = toDateTimeValue(null);
		// The UTC fields are loaded into a GMT calendar and the offset is added, so the text shows
		// local time at that offset: 10:00 with +330 minutes prints 15:30 followed by +05:30.
		Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		gmtCalendar.set(dateTimeValue.getYear(), dateTimeValue.getMonth(), dateTimeValue.getDay(), 
						dateTimeValue.getHour(), dateTimeValue.getMinute(), dateTimeValue.getSecond());
		gmtCalendar.add(Calendar.MINUTE, offsetMinutes);
		
		power = fractionDivisors[scale];
		int value = dateTimeValue.getNanos();
		
		if (0 != value)
			value = value/power;
		
		char offsetSign;
		// A zero offset prints '+', and the magnitude is split later with Math.abs, so -90 prints
		// -01:30.
		if (offsetMinutes < 0)
			offsetSign = '-';
		else 
			offsetSign = '+';
			
		// The length is 19 for the date and time, 1 for the point, scale for the fraction digits,
		// and 7 for the space, sign and hh:mm, giving 27 + scale.
		char[] chars = new char[27 + scale];
		int i = 0;
		
		i = StringUtil.writeDigits(chars, i, gmtCalendar.get(Calendar.YEAR), 4);
		
		chars[i++] = '-';
		
		i = StringUtil.writeDigits(chars, i, gmtCalendar.get(Calendar.MONTH) + 1, 2);
		
		chars[i++] = '-';
		
		i = StringUtil.writeDigits(chars, i, gmtCalendar.get(Calendar.DATE), 2);
		
		chars[i] = ' ';
		i += 1;
					
		i = StringUtil.writeDigits(chars, i, gmtCalendar.get(Calendar.HOUR_OF_DAY), 2);
		
		chars[i++] = ':';
		
		i = StringUtil.writeDigits(chars, i, gmtCalendar.get(Calendar.MINUTE), 2);
		
		chars[i++] = ':';
		
		i = StringUtil.writeDigits(chars, i, gmtCalendar.get(Calendar.SECOND), 2);
		
		
		chars[i++] = '.';
		
		i = StringUtil.writeDigits(chars, i, value, scale);
		
		chars[i++] = ' ';
		
		chars[i++] = offsetSign;
	
		i = StringUtil.writeDigits(chars, i, Math.abs(offsetMinutes)/60, 2);
		
		chars[i++] = ':';
		
		i = StringUtil.writeDigits(chars, i, Math.abs(offsetMinutes)%60, 2);

		return String.valueOf(chars);
	}

	private void requireFitsBuffer(int dataLength) throws SQLException {
		if (dataLength < 0 || dataLength > data.length) {
			throw new SQLException("Invalid data length received from the server: " + dataLength, "08S01");
		}
	}

	@Override
	public void onData(TdsTokenReader tr, byte[] data) throws SQLException {

		// A null or empty array marks null; a longer array grows the buffer.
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
