/*
 * Converts the 8-byte datetime of the data array into Date, Time, Timestamp, string and
 * DateTimeValue forms. Every conversion first runs decodeFields, which rereads the raw bytes into
 * the day, second, millisecond and nanosecond fields. The result is then built by setting a
 * calendar to a day of January 1900 plus a count of seconds. The public getters return null for
 * NULL. They rethrow SQLException and turn any other failure into the factory's exception 6024.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;

public class RawDateTimeData extends dratalix.jdbc.sqlserverbase.DateTimeData
{
    /**
     * These fields are scratch state that each decodeFields call overwrites; they are valid only
     * right after that call.
     */
    private int nanos;
    private int secondsOfDay;
    private int days;
    private int millis;
    /**
     * Created on first use by getTime and getTimestamp, then reused and cleared before each use.
     */
    GregorianCalendar calendar;

    public RawDateTimeData (BaseConnection conn, int typeIndex)
    {
        super(conn, typeIndex, 3, 8);
    }

    @Override
    protected dratalix.jdbc.sqlserverbase.DateTimeValue toDateTimeValue (Calendar cal)
        throws SQLException
    {
        decodeFields();
        // The day offset is passed in the day-of-month slot and the whole time of day in the
        // seconds slot, neither one split into months or hours.
        return new dratalix.jdbc.sqlserverbase.DateTimeValue(1900, Calendar.JANUARY,
                                      days, 0, 0,
                                      secondsOfDay, nanos, cal);
    }
 
    @Override
    public java.sql.Date getDate (int srcJdbctype, Calendar cal,
                                  ExceptionFactory error_factory) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        else
        {
            try
            {
                // The given calendar is cloned inside toDate, so a null calendar fails there and
                // is reported as 6024 by the catch below.
                return toDate(cal);
            }
            catch (Exception e)
            {
                // Any non-SQL failure, such as a runtime error during calendar arithmetic, is
                // replaced by the factory's exception 6024.
                if (e instanceof SQLException)
                    throw (SQLException) e;
                else
                    throw error_factory.createException(6024);
            }
            
        }
    }

    @Override
    public java.sql.Time getTime (int srcJdbctype,
                                  Calendar cal,
                                  ExceptionFactory error_factory) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        else
        {
            try
            {
                return toTime(cal);
            }
            catch (Exception e)
            {
                if (e instanceof SQLException)
                    throw (SQLException) e;
                else
                    throw error_factory.createException(6024);
            }
        }
    }

    @Override
    public java.sql.Time getTime (int srcJdbctype,
                                  ExceptionFactory error_factory) throws SQLException
    {
        // The shared calendar is cleared before use; toTime works on a clone, so this object's
        // calendar stays unchanged.
        if (calendar == null)
            calendar = new GregorianCalendar();
        calendar.clear();
        return getTime(srcJdbctype, calendar, error_factory);
    }


    @Override
    public dratalix.jdbc.sqlserverbase.DateTimeValue getDateTimeValue (int srcJdbctype,
                                                Calendar cal,
                                                ExceptionFactory error_factory
                                                ) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        else
        {
            try
            {
                // This path uses the lenient calendar of toDateTimeValue2, unlike toDateTimeValue,
                // which hands the raw fields to DateTimeValue.
                return toDateTimeValue2(cal);
            }
            catch (Exception e)
            {
                if (e instanceof SQLException)
                    throw (SQLException) e;
                else
                    throw error_factory.createException(6024);
            }
           
        }
    }


    @Override
    public String getStringValue() throws SQLException
    {   
        return toDateTimeValue((Calendar)null).toString();

    }

    @Override
    public String getString (int len, ExceptionFactory error_factory)
        throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        else
        {
            try
            {
                // Built with no calendar, exactly as getStringValue does.
                String result = (toDateTimeValue((Calendar) null)).toString();
        		    // A len of -1 means no limit; otherwise a longer text is cut, so a
        		    // 21-character result with len 10 keeps its first 10 characters.
        		    if (len == -1)
        		        return result;
		
        		    if (result.length() > len)
        		        return (result.substring(0, len));
        		    return result;
            }
            catch (Exception e)
            {
                if (e instanceof SQLException)
                    throw (SQLException) e;
                else
                    throw error_factory.createException(6024);
            }
        }
    }


    @Override
    public java.sql.Timestamp getTimestamp(ExceptionFactory error_factory) throws SQLException {
        if (isNull)
            return null;
        else
        {
            try
            {
                if (calendar == null)
                    calendar = new GregorianCalendar();
                calendar.clear();
                decodeFields();
                // Only whole seconds go into the calendar, so the millisecond part of timeMillis
                // is 0 and setNanos then supplies the entire fraction.
                calendar.set(1900, Calendar.JANUARY, days, 0, 0, secondsOfDay);
                long timeMillis = calendar.getTimeInMillis();
        
                Timestamp result = new Timestamp(timeMillis);
                result.setNanos(nanos);
                return result;
            }
            catch (Exception e)
            {
                if (e instanceof SQLException)
                    throw (SQLException) e;
                else
                    throw error_factory.createException(6024);
            }
        }
    }

    /**
     * Both 4-byte integers are little-endian. The top byte is left unmasked so that its sign
     * extends, which makes day counts before 1900 negative.
     */
    final void decodeFields()
    {
        byte[] rawData = data;

        // Decode Date fields
        nanos = 0;
        days =
            ((rawData[0] & 0xFF)
                | (rawData[1] & 0xFF) << 8
                | (rawData[2] & 0xFF) << 16
                | (rawData[3]) << 24);
        
        // Decode Time fields, stored in units of 1/300 second
        int msec300 =
            ((rawData[4] & 0xFF)
                | (rawData[5] & 0xFF) << 8
                | (rawData[6] & 0xFF) << 16
                | (rawData[7]) << 24);
        
        // Ticks are 1/300 second; for example, 1080150 ticks give 3600 seconds with 150 ticks left
        // over.
        secondsOfDay = msec300 / 300;
        // This is the whole time of day in milliseconds, rounded to the nearest value by the +1: 1
        // tick gives 3 ms and 2 ticks give 7 ms. A full day of 25,920,000 ticks times 10 still
        // fits in an int.
        millis = (msec300 * 10 + 1) / 3;
        // Only the leftover ticks are converted, at millisecond precision: 150 ticks give 500 ms,
        // which is 500,000,000 ns.
        nanos = ((msec300 - secondsOfDay * 300) * 10 + 1) / 3 * 1000000;
        
        // The stored day offset is 0-based, the calendar's day of month is 1-based.
        days++;
    }

    final java.sql.Date toDate(Calendar cal)
    {
        decodeFields();

        // The caller's calendar is cloned and then cleared, so its zone and leniency are kept
        // while its fields stay untouched.
        Calendar cal1 = (Calendar) cal.clone();
        cal1.clear();
        cal1.set(1900, Calendar.JANUARY, days, 0, 0, secondsOfDay);
        return new java.sql.Date(cal1.getTimeInMillis());	
    }
    
    final dratalix.jdbc.sqlserverbase.DateTimeValue toDateTimeValue2(Calendar cal)
    {
        decodeFields();
        Calendar g1 = (Calendar) cal.clone();
        g1.clear();
        // Leniency lets an out-of-range day carry into later months and years; for example, day 32
        // of January becomes 1 February 1900.
        g1.setLenient(true);
        g1.set(1900, Calendar.JANUARY, days, 0, 0, secondsOfDay);
		    return new dratalix.jdbc.sqlserverbase.DateTimeValue(g1,nanos);
    }
    
    final java.sql.Time toTime(Calendar cal)
    {	
        decodeFields();

        Calendar cal1= (Calendar)cal.clone();
        cal1.clear();
        // The date is fixed at 1970-01-01, and the whole-day millisecond count set below is
        // carried into hours, minutes and seconds, so 3600500 ms becomes 01:00:00.500.
        cal1.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        cal1.set(Calendar.MILLISECOND, millis);
        return new Time(cal1.getTimeInMillis());
    }
}
