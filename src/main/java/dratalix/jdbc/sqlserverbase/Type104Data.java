package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Type code 104: an 8-byte big-endian datetime (days since 1900-01-01 and 1/300 s ticks since
 * midnight) read as a DateTimeValue.
 */
public class Type104Data extends ByteArrayData
{
  private static String footprint =
    "$Revision: #1 $";

  Type104Data()
  {
    super(3);
    type = 104;
  }

  @Override
  protected DateTimeValue getDateTime(Calendar cal) throws SQLException
  {
    int days; // days since 1900-01-01
    int tick; // 1/300ths of a second since midnight
    int seconds; // Seconds since midnight
    int nanos; // Fraction of the current second in nanoseconds

    // Big-endian signed ints; the top bytes are left unmasked so the sign is kept.
    days = ((bytes[3] & 0xFF) |
      ((bytes[2] & 0xFF) << 8) |
      ((bytes[1] & 0xFF) << 16) |
      (bytes[0] << 24));

    tick = ((bytes[7] & 0xFF) |
      ((bytes[6] & 0xFF) << 8) |
      ((bytes[5] & 0xFF) << 16) |
      (bytes[4] << 24));

    seconds = (tick / 300);
    // Leftover ticks become truncated ms; for example, tick 301 gives 1 s and 3,000,000 ns.
    nanos = (tick - (seconds * 300)) * 10 / 3;
    // The tick remainder (0 to 299) gives 0 to 996 whole ms, here turned into nanoseconds.
    nanos = nanos * 1000000;

    days++; // DAY_OF_MONTH counts from 1
    if (cal == null)
    {
      cal = new GregorianCalendar();
    }
    else
    {
      // Cloned so the caller's calendar is not changed.
      cal = (Calendar) (cal.clone());
    }
    // Clears the current time, so fields not set below start at January and midnight.
    cal.clear();
    cal.set(cal.YEAR, 1900);
    // A lenient calendar rolls an oversized day forward: days 365 gives day 366 of January 1900,
    // which is 1901-01-01. A negative day rolls back before 1900, and seconds past 59 roll into
    // minutes and hours.
    cal.set(cal.DAY_OF_MONTH, days);
    cal.set(cal.SECOND, seconds);

    return new DateTimeValue(cal, nanos);
  }
}
