package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Holds a date and time (TIMESTAMP, code 13) as a DateTimeValue; the date, time and timestamp
 * getters all derive from it.
 */
public class TimestampData extends BaseData
{
	private static String footprint = "$Revision: #1 $";

	protected DateTimeValue value;

	public TimestampData()
	{
		type = 13;
		// A new value is SQL NULL until one is set.
		isNull = true;
	}

	@Override
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		// Checks isNull as super.populate left it; a TimestampData source shares its
		// DateTimeValue, and any other source is converted.
		if (!isNull)
			value = (source instanceof TimestampData) ? ((TimestampData) source).value
				: source.getDateTimeValue(-9999, connection.getExceptionFactory());
	}

	@Override
	public void setDateTime(DateTimeValue dtv) throws SQLException
	{
		value = dtv;
		isNull = (dtv == null);
		// Drops state derived from the previous value, so no getter returns it.
		cached = false;
		values = null;
	}

	/** Takes a DateTimeValue, or any java.util.Date (Timestamp, Date, Time) in the default zone. */
	@Override
	public void setObject(int code, Object o) throws SQLException
	{
		// Null makes the value SQL NULL; any object other than those listed throws
		// ClassCastException.
		if (o == null || o instanceof DateTimeValue)
			setDateTime((DateTimeValue) o);
		else if (o instanceof Timestamp)
			setDateTime(new DateTimeValue((Timestamp) o, null));
		else
			setDateTime(new DateTimeValue(new Timestamp(((java.util.Date) o).getTime()), null));
	}

	@Override
	public void setNull()
	{
		super.setNull();
		value = null;
	}

	@Override
	public Object getObject() throws SQLException
	{
		return isNull ? null : value.toTimestamp();
	}

	@Override
	public DateTimeValue getDateTimeValue(int hint, ExceptionFactory f) throws SQLException
	{
		return isNull ? null : value;
	}

	@Override
	public String getString(int maxLen, ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return null;
		String s = text();
		// -1 means no limit; for example, maxLen 10 keeps the first 10 characters.
		return (maxLen != -1 && s.length() > maxLen) ? s.substring(0, maxLen) : s;
	}

	/** The value as text in the connection's date/time format. */
	protected String text()
	{
		// Needs the connection set, since the format comes from it.
		return value.format(connection.dateTimeFormat, -1);
	}
}
