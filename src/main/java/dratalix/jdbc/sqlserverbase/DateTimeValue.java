package dratalix.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date and time as wall-clock fields (full year, zero-based month, day, hour, minute, second,
 * nanoseconds) plus the calendar whose zone they are read in; a null calendar means the default
 * zone. It is passed between the value handlers, the statements and the TDS encoding.
 */
public class DateTimeValue
{
	private static String footprint = "$Revision: #1 $";

	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;
	private final int second;
	private final int nanos;
	private final Calendar calendar;

	/**
	 * Fields may overflow (a day count in day, the seconds of the day in second); they are
	 * normalised as a lenient calendar would.
	 */
	public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int nanos, Calendar cal)
	{
		GregorianCalendar n = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		if (cal instanceof GregorianCalendar)
			n.setGregorianChange(((GregorianCalendar) cal).getGregorianChange());
		n.setLenient(true);
		n.clear();
		n.set(year, month, day, hour, minute, second + nanos / 1000000000);
		this.year = n.get(Calendar.ERA) == GregorianCalendar.BC ? 1 - n.get(Calendar.YEAR) : n.get(Calendar.YEAR);
		this.month = n.get(Calendar.MONTH);
		this.day = n.get(Calendar.DAY_OF_MONTH);
		this.hour = n.get(Calendar.HOUR_OF_DAY);
		this.minute = n.get(Calendar.MINUTE);
		this.second = n.get(Calendar.SECOND);
		this.nanos = nanos % 1000000000;
		this.calendar = cal;
	}

	/** The fields cal holds now. */
	public DateTimeValue(Calendar cal, int nanos)
	{
		this(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
			cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), nanos, cal);
	}

	/** The wall-clock time of ts in the zone of cal (the default zone when cal is null). */
	public DateTimeValue(Timestamp ts, Calendar cal)
	{
		this(calendarAt(ts.getTime(), cal), ts.getNanos(), cal);
	}

	private DateTimeValue(Calendar at, int nanos, Calendar cal)
	{
		this(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY),
			at.get(Calendar.MINUTE), at.get(Calendar.SECOND), nanos, cal);
	}

	private static Calendar calendarAt(long millis, Calendar cal)
	{
		Calendar c = cal == null ? new GregorianCalendar() : (Calendar) cal.clone();
		c.setTimeInMillis(millis);
		return c;
	}

	/**
	 * Parses JDBC escape text: yyyy-[m]m-[d]d, optionally followed by hh:mm:ss[.f...], or the time
	 * alone (on 1970-01-01). Callers trim the text; anything else throws IllegalArgumentException.
	 */
	public static DateTimeValue parse(String s)
	{
		int y = 1970, mo = 0, d = 1, h = 0, mi = 0, sec = 0, ns = 0;
		String time = s;
		if (s.indexOf('-', 1) > 0)
		{
			int sp = s.indexOf(' ');
			String date = sp < 0 ? s : s.substring(0, sp);
			time = sp < 0 ? null : s.substring(sp + 1).trim();
			String[] p = date.split("-");
			if (p.length != 3)
				throw new IllegalArgumentException(s);
			y = Integer.parseInt(p[0]);
			mo = Integer.parseInt(p[1]) - 1;
			d = Integer.parseInt(p[2]);
			if (mo < 0 || mo > 11 || d < 1 || d > 31)
				throw new IllegalArgumentException(s);
		}
		if (time != null)
		{
			String[] p = time.split(":");
			if (p.length != 3)
				throw new IllegalArgumentException(s);
			h = Integer.parseInt(p[0]);
			mi = Integer.parseInt(p[1]);
			String secs = p[2];
			int dot = secs.indexOf('.');
			if (dot >= 0)
			{
				String frac = secs.substring(dot + 1);
				if (frac.length() == 0 || frac.length() > 9)
					throw new IllegalArgumentException(s);
				ns = Integer.parseInt((frac + "000000000").substring(0, 9));
				secs = secs.substring(0, dot);
			}
			sec = Integer.parseInt(secs);
			if (h > 23 || mi > 59 || sec > 59 || h < 0 || mi < 0 || sec < 0)
				throw new IllegalArgumentException(s);
		}
		return new DateTimeValue(y, mo, d, h, mi, sec, ns, null);
	}

	/** Parses text in the connection's date/time format (JDBC text when it has none); error 6024 otherwise. */
	public static DateTimeValue parse(String s, BaseConnection connection) throws SQLException
	{
		try
		{
			String pattern = connection.dateTimeFormat;
			if (pattern == null)
				return parse(s.trim());
			SimpleDateFormat fmt = new SimpleDateFormat(pattern);
			fmt.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			java.util.Date parsed = fmt.parse(s.trim(), pos);
			if (parsed == null || pos.getIndex() != s.trim().length())
				throw new IllegalArgumentException(s);
			return new DateTimeValue(calendarAt(parsed.getTime(), null), 0, null);
		}
		catch (RuntimeException e)
		{
			throw connection.getExceptionFactory().createException(6024);
		}
	}

	public int getYear()
	{
		return year;
	}

	/** Zero-based, as Calendar.MONTH. */
	public int getMonth()
	{
		return month;
	}

	public int getDay()
	{
		return day;
	}

	public int getHour()
	{
		return hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public int getSecond()
	{
		return second;
	}

	public int getNanos()
	{
		return nanos;
	}

	private Calendar zoned()
	{
		Calendar c = calendar == null ? new GregorianCalendar() : (Calendar) calendar.clone();
		c.setLenient(true);
		c.clear();
		return c;
	}

	/** The instant of these fields in the value's zone, in milliseconds. */
	public long toMillis()
	{
		Calendar c = zoned();
		c.set(year, month, day, hour, minute, second);
		return c.getTimeInMillis() + nanos / 1000000;
	}

	public Timestamp toTimestamp()
	{
		Calendar c = zoned();
		c.set(year, month, day, hour, minute, second);
		Timestamp ts = new Timestamp(c.getTimeInMillis());
		ts.setNanos(nanos);
		return ts;
	}

	public Date toDate()
	{
		Calendar c = zoned();
		c.set(year, month, day);
		return new Date(c.getTimeInMillis());
	}

	/** The time of day on 1970-01-01; the fraction is dropped. */
	public Time toTime()
	{
		Calendar c = zoned();
		c.set(1970, 0, 1, hour, minute, second);
		return new Time(c.getTimeInMillis());
	}

	private static void pad(StringBuilder sb, int value, int width)
	{
		String s = String.valueOf(value);
		for (int i = s.length(); i < width; i++)
			sb.append('0');
		sb.append(s);
	}

	private StringBuilder dateAndTime()
	{
		StringBuilder sb = new StringBuilder(29);
		pad(sb, year, 4);
		sb.append('-');
		pad(sb, month + 1, 2);
		sb.append('-');
		pad(sb, day, 2);
		sb.append(' ');
		pad(sb, hour, 2);
		sb.append(':');
		pad(sb, minute, 2);
		sb.append(':');
		pad(sb, second, 2);
		return sb;
	}

	/** yyyy-mm-dd hh:mm:ss followed by scale fraction digits (0..9); -1 gives toString(). */
	public String toStringWithScale(int scale)
	{
		if (scale < 0)
			return toString();
		StringBuilder sb = dateAndTime();
		if (scale > 0)
		{
			StringBuilder f = new StringBuilder(9);
			pad(f, nanos, 9);
			sb.append('.').append(f, 0, Math.min(scale, 9));
		}
		return sb.toString();
	}

	/** The canonical form of a time: hh:mm:ss followed by scale fraction digits (0..9). */
	public String toCanonicalString(int scale)
	{
		return toStringWithScale(scale).substring(11);
	}

	/** As java.sql.Timestamp.toString: the fraction without trailing zeros, at least one digit. */
	@Override
	public String toString()
	{
		StringBuilder f = new StringBuilder(9);
		pad(f, nanos, 9);
		int len = 9;
		while (len > 1 && f.charAt(len - 1) == '0')
			len--;
		return dateAndTime().append('.').append(f, 0, len).toString();
	}

	/**
	 * Text in the given SimpleDateFormat pattern (the connection's dateTimeFormat), or JDBC text
	 * with scale fraction digits when the pattern is null; scale -1 is the default form.
	 */
	public String format(String pattern, int scale)
	{
		if (pattern == null)
			return toStringWithScale(scale);
		SimpleDateFormat fmt = new SimpleDateFormat(pattern);
		fmt.setTimeZone(calendar == null ? TimeZone.getDefault() : calendar.getTimeZone());
		return fmt.format(toTimestamp());
	}
}
