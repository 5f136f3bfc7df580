/*
 * Holds a date column as raw little-endian day-count bytes and turns them into calendar dates only
 * when asked. onStart reads a 1-byte length prefix in which 0 means null, and onRowAt reads a
 * length already known. onData takes a byte array, treating null or empty as null, and onEnd skips
 * a value without keeping it. toDateTimeValue and toDate both call readDayCount and let the
 * per-instance calendar, set to pure Gregorian rules, roll the day count forward from January 1 of
 * year 1. That calendar is changed on every conversion, so conversions on one instance must not
 * run concurrently.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.BaseDateTimeData;
import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.sqlserverutil.UtilException;

public class DateData extends BaseDateTimeData implements RowVisitor {
    /**
     * One calendar per instance, reused and overwritten by each conversion instead of being
     * created per call.
     */
    private GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();

    /**
     * A Gregorian change at the earliest possible instant makes GregorianCalendar apply Gregorian
     * rules to all dates, so day counts near year 1 are not shifted by the Julian switch.
     */
    private static Date gregorianChange = new Date(Long.MIN_VALUE);

    public DateData( BaseConnection con) {
        super( con, 0xa2, 4);
    }

    @Override
    public BaseData copy() throws SQLException {
        DateData result = new DateData(connection);
        if (super.isNull) {
            result.isNull = true;
        } else {
            result.isNull = false;
            result.length = length;
            // Only the first length bytes are copied; the new instance's buffer comes from its
            // constructor with size 4.
            System.arraycopy(super.data, 0, result.data, 0, length);
        }
        return result;
    }

    @Override
    public void onStart(TdsTokenReader tdsReader) throws SQLException {
        try {
            PacketStream tdsStream = tdsReader.stream;
            short length = tdsStream.readUnsignedByte();
            // A zero length prefix is the null marker, and then no payload bytes follow.
            if (length != 0) {
                tdsStream.readBytes(super.data, 0, length);
                super.length = length;

                super.isNull = false;
            } else {
                super.isNull = true;
            }
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    @Override
    public void onEnd(TdsTokenReader tdsReader) throws SQLException {
        try {
            PacketStream tdsStream = tdsReader.stream;
            short count = tdsStream.readUnsignedByte();
            if (count != 0) {
                // A zero count means null with no payload, so nothing is skipped.
                tdsStream.skip(count);
            }
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    @Override
    public void onRowAt(TdsTokenReader tdsReader, int length) throws SQLException {
        try {
            tdsReader.stream.readBytes(super.data, 0, length);
            super.length = length;
            super.isNull = false;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

       /**
     * Returns the value represented by this cell as a DateTimeValue
     * 
     * @param translationCal
     *            the optional translation calendar
     * @return a DateTimeValue
     */
    @Override
    protected DateTimeValue toDateTimeValue(Calendar translationCal) {
        // Set again on each call, so conversions always use pure Gregorian rules.
        calendar.setGregorianChange(gregorianChange);

        // Number of days since January 1, year 1, from the little-endian
        // stored value
        int daysIncrement = readDayCount();

        // Year 1, January, day N: the calendar rolls the day count over
        // into the actual date
        calendar.set(1, 0, daysIncrement);

        // The time fields are zero because this type carries only a date.
        return new DateTimeValue(calendar.get(Calendar.YEAR),
                                 calendar.get(Calendar.MONTH),
                                 calendar.get(Calendar.DAY_OF_MONTH),
                                 0,
                                 0,
                                 0,
                                 0,
                                 translationCal);
    }

    @Override
    protected java.sql.Date toDate(Calendar cal) {

        calendar.setGregorianChange(gregorianChange);

        // Number of days since January 1, year 1, from the little-endian
        // stored value
        int daysIncrement = readDayCount();

        // Year 1, January, day N: the calendar rolls the day count over
        // into the actual date
        calendar.set(1, 0, daysIncrement);
        // The deprecated year-month-day constructor places the result at midnight in the JVM's
        // default time zone.
        java.sql.Date result = new java.sql.Date(calendar.get(Calendar.YEAR) - 1900, // Because the
                                                                      // Java Date
                                                                      // constructor
                                                                      // assumes
                                                                      // offset
                                                                      // from
                                                                      // 1900
                               calendar.get(Calendar.MONTH),
                               calendar.get(Calendar.DAY_OF_MONTH));

        // The result passes through convert only when a calendar is supplied; otherwise the
        // default-zone value is returned.
        if (null != cal) {
            result = convert(result, cal, false);
        }
        return result;
    }

    /**
     * Builds the day count from the stored bytes, highest index as most significant, and adds 1
     * because day of month is 1-based. Example: bytes {0x01, 0x02, 0x00} with length 3 give 0,
     * then 2, then 2*256+1 = 513, and the method returns 514. A stored 0 returns 1, which is
     * January 1 of year 1.
     */
    final int readDayCount() {
        int daysIncrement = 0;

        for (int index = length - 1; index >= 0; --index) {
            // Shifting the running total before adding each lower-index byte puts data[length-1]
            // in the highest position.
            daysIncrement *= 256;
            daysIncrement += (super.data[index] & 0xFF);
        }

        daysIncrement += 1;

        return daysIncrement;
    }

    @Override
    public void onData(TdsTokenReader tdsReader, byte[] asBinary) throws SQLException {
        // A null or empty array is treated as a null date.
        if (null != asBinary && asBinary.length != 0) {
            int length = asBinary.length;
            System.arraycopy(asBinary, 0, super.data, 0, length);
            super.length = length;
            super.isNull = false;
        } else {
            super.isNull = true;
        }
    }
}
