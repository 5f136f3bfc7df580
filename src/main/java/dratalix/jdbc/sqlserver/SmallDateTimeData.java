/*
 * Base for smalldatetime values held as 4 bytes: a little-endian unsigned day count from January
 * 1, 1900, then a little-endian unsigned minute count from midnight. Each getter first calls
 * decodeFields, which turns the bytes into a 1-based day and a number of seconds. It then sets a
 * calendar to January 1900 with that day as day of month and the seconds as the second field, and
 * the calendar rolls both forward. The getters return null for a null value, rethrow SQLException
 * unchanged and turn any other failure into the factory's exception 6024. The class is abstract,
 * and subclasses fill data and isNull.
 */
package dratalix.jdbc.sqlserver;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.DateTimeData;
import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;

public abstract class SmallDateTimeData extends DateTimeData {

    // A smalldatetime is an unsigned 2-byte hold number of days from
    // January 1, 1900, followed by a 2-byte int which holds the number
    // of minutes since midnight.
    int days;
    /**
     * After decodeFields this holds seconds since midnight, the stored minutes times 60, which is
     * why it is passed as the seconds field.
     */
    int minutes;

    /**
     * Created on the first getTimestamp call in the default time zone and reused after that.
     */
    GregorianCalendar calendar;

    public SmallDateTimeData(BaseConnection connection, int typeInfo) {
        super(connection, typeInfo, 0, 4);
    }

    final Date toSqlDate(Calendar translationCal) {

        decodeFields();

        // Cloning keeps the caller's calendar unchanged, and clear() removes any leftover fields
        // before set.
        Calendar cal = (Calendar) translationCal.clone();
        cal.clear();
        // Example: stored days 1 and minutes 90 decode to day 2 and 5400 seconds, which rolls over
        // to January 2, 1900 at 01:30:00.
        cal.set(1900 , GregorianCalendar.JANUARY, days, 0, 0, minutes);

        return new java.sql.Date(cal.getTimeInMillis());
    }

    final Time toSqlTime(final Calendar translationCal) {
        decodeFields();

        Calendar cal = (Calendar) translationCal.clone();
        cal.clear();
        // The date is fixed at January 1, 1970 so that only the time of day is kept.
        cal.set(1970, GregorianCalendar.JANUARY, 1, 0, 0, minutes);

        return new Time(cal.getTimeInMillis());
    }

    @Override
    public Date getDate(int offset,
                       Calendar translationCal,
                       ExceptionFactory errors) throws SQLException {

        if (isNull)
            return null;

        try {
            return toSqlDate(translationCal);
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            // This also catches a NullPointerException from a null translationCal, since toSqlDate
            // clones it.
            throw errors.createException(6024);
        }
    }

    @Override
    public Time getTime(int offset,
                       Calendar translationCal,
                       ExceptionFactory errors) throws SQLException {
        if (isNull)
            return null;

        try {
            return toSqlTime(translationCal);
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw errors.createException(6024);
        }
    }

    @Override
    public DateTimeValue getDateTimeValue(int offset,
                                         Calendar translationCal,
                                         ExceptionFactory errors) throws SQLException {
        if (isNull)
            return null;

        try {
            return toDateTime(translationCal);
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw errors.createException(6024);
        }
    }

    @Override
    public String getStringValue() throws SQLException {
        // Passes a null translation calendar, so no translation calendar is applied.
        return toDateTimeValue(null).toString();
    }

    @Override
    public String getString(int trimLength, ExceptionFactory errors) throws SQLException {

        if (isNull)
            return null;

        try {
            String result = toDateTimeValue(null).toString();
            // A trimLength of -1 means no trimming; otherwise a 19-character string with
            // trimLength 10 keeps its first 10 characters.
            return (-1 == trimLength || result.length() <= trimLength) ? result : result
                    .substring(0, trimLength);
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw errors.createException(6024);
        }
    }

    @Override
    public Timestamp getTimestamp(ExceptionFactory errors) throws SQLException {

        if (isNull)
            return null;

        try {
            if(null == calendar)
                	calendar = new GregorianCalendar();
            calendar.clear();

            decodeFields();

            // The same roll-over as toSqlDate, but in the default time zone of the lazily created
            // calendar.
            calendar.set( 1900, 0, days, 0, 0, minutes);
            long millis = calendar.getTimeInMillis();

            return new Timestamp(millis);
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw errors.createException(6024);
        }

    }

    @Override
    protected DateTimeValue toDateTimeValue(Calendar translationCal)
            throws SQLException {

        decodeFields();

        return new DateTimeValue( 1900, 0, days, 0, 0, minutes, 0, translationCal);
    }

    /**
     * Extracts fields from the bits.
     */
    final void decodeFields() {
        // These are both unsigned shorts
        days = (data[0] & 255) | ((data[1] & 255) << 8);
        // The stored minutes are multiplied by 60, so 90 minutes become 5400 seconds.
        minutes = ((data[2] & 255) | ((data[3] & 255) << 8)) * 60;

        // Day of month is 1-based, so a stored 0 becomes 1, January 1, 1900.
        days++;
    }

    /**
     * Converts this date+time value to a DateTimeValue value
     * 
     * @param translationCal
     *        the translation calendar
     * @return a DateTimeValue with the value from within the cell array
     */
    final DateTimeValue toDateTime(Calendar translationCal) {

        decodeFields();

        Calendar cal = (Calendar) translationCal.clone();
        cal.clear();
        // Leniency is set explicitly so that day values above 31 and seconds above 59 roll into
        // later months and hours.
        cal.setLenient(true);
        cal.set(1900 , GregorianCalendar.JANUARY, days, 0, 0, minutes);

        return new DateTimeValue(cal, 0 );

    }

}
