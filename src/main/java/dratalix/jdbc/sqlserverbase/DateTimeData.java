/*
 * Base for date and time values held as raw bytes: each subclass supplies toDateTimeValue, and the
 * getters build their results from that DateTimeValue, except getBytes, which copies the data
 * bytes. Text comes from format with the connection's dateTimeFormat and this object's scale; Date
 * and Time are rebuilt from the value's fields. The Calendar overloads either pass their calendar
 * to convert or straight to toDateTimeValue. Non-SQL exceptions in the checked getters become
 * errors.createException(6024).
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import dratalix.sqlserverutil.ConversionContext;

public abstract class DateTimeData extends BaseBinaryData {
  private static String footprint = "$Revision: #1 $";
  
  /**
   * Passed to format along with the connection's date-time format; fixed at construction.
   */
  protected final int scale;
  
  public DateTimeData(BaseConnection connection, int type, int scale, int length) {
    super(connection, type, length);
    this.scale = scale;
  }
  
  @Override
  public Object getObject()
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    return toDateTimeValue(null);
  }
  
  @Override
  public String getStringValue()
  throws SQLException
  {
    return toDateTimeValue(null).format(connection.dateTimeFormat, scale);
  }
  
  @Override
  public String getString(int maxLength, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      String result = toDateTimeValue(null).format(connection.dateTimeFormat, scale);
      // Keeps the first maxLength characters; -1 means no cut.
      if ((maxLength != -1) && (result.length() > maxLength)) {
        result = result.substring(0, maxLength);
      }
      return result;
    }
    catch (Exception e)
    {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public Date getDate(int maxLength, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      DateTimeValue value = toDateTimeValue(null);
      
      // The deprecated java.sql.Date(int, int, int) constructor takes the year minus 1900 and a
      // zero-based month; getYear() is the full year.
      return new Date(value.getYear() - 1900, value.getMonth(), value.getDay());
    }
    catch (Exception e)
    {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public Date getDate(int maxLength, Calendar cal, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      // The date is built without the calendar first and only then given to convert with it;
      // maxLength plays no part.
      return convert(
        getDate(maxLength, errors), cal, false);
    }
    catch (Exception e)
    {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public Time getTime(int maxLength, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      DateTimeValue value = toDateTimeValue(null);
      
      // The deprecated java.sql.Time(int, int, int) constructor takes hour, minute and second
      // directly, so the resulting Time has no fraction of a second.
      return new Time(value.getHour(), value.getMinute(), value.getSecond());
    }
    catch (Exception e)
    {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public Time getTime(int maxLength, Calendar cal, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      return convert(
        getTime(maxLength, errors), cal, false);
    }
    catch (Exception e)
    {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public DateTimeValue getDateTimeValue()
  throws SQLException
  {
    return toDateTimeValue(null);
  }
  
  @Override
  public DateTimeValue getDateTimeValue(int maxLength, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      // Passes null to toDateTimeValue, unlike the Calendar overload below, which passes its
      // calendar.
      return toDateTimeValue(null);
    }
    catch (Exception e)
    {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public DateTimeValue getDateTimeValue(int maxLength, Calendar cal, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      return toDateTimeValue(cal);
    }
    catch (Exception e)
    {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public byte[] getBytes()
  throws SQLException
  {
    // Returns a fresh copy of the first length bytes of data, so changes to it do not reach the
    // stored bytes.
    byte[] bytes = new byte[length];
    System.arraycopy(data, 0, bytes, 0, length);
    return bytes;
  }
  
  @Override
  public byte[] getBytes(int maxLength, ConversionContext context, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      // With length 8 and maxLength 4 only the first four bytes are copied; maxLength -1, or any
      // value not below length, copies all eight.
      int byteCount = length;
      if ((maxLength != -1) && (byteCount > maxLength)) {
        byteCount = maxLength;
      }
      byte[] bytes = new byte[byteCount];
      System.arraycopy(data, 0, bytes, 0, byteCount);
      return bytes;
    }
    catch (Exception e)
    {
      if ((e instanceof SQLException)) {
        throw ((SQLException)e);
      }
    }
    throw errors.createException(6024);
  }
  
  protected abstract DateTimeValue toDateTimeValue(Calendar paramCalendar)
  throws SQLException;
}
