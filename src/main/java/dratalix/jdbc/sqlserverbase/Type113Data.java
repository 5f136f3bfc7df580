/*
 * Puts one decoded temporal value behind a single BaseData. setTemporalBytes picks a decoder from
 * the type code, feeds it the received bytes and records the code and flag. Each getter then
 * answers null under the null flag and otherwise forwards to that decoder. populate takes over
 * another Type113Data's decoder, flag and code, and setNull drops the decoder again.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import dratalix.jdbc.sqlserver.ScaledDateTimeData;
import dratalix.jdbc.sqlserver.ScaledDateTimeOffsetData;
import dratalix.sqlserverutil.ConversionContext;

/**
 * Type codes 113 (time), 114 (datetime2) and 115 (datetimeoffset) received as raw TDS bytes.
 * The scale arrives only with the bytes, so each setTemporalBytes builds the matching decoder
 * with that scale and the getters delegate to it. The flag makes getObject return a Timestamp;
 * otherwise a time gives a Time and a datetimeoffset its text.
 */
public class Type113Data extends BaseData
{
	private static String footprint = "$Revision: #1 $";

	/**
	 * Null whenever the value is SQL NULL; populate hands this same instance to the copy rather
	 * than building another.
	 */
	protected BaseData decoder;
	protected boolean asTimestamp;

	public Type113Data()
	{
		type = 113;
		isNull = true;
	}

	/**
	 * Any code besides 113 and 114 gets the offset decoder, so 115 and unexpected codes take the
	 * same path.
	 */
	@Override
	public void setTemporalBytes(byte[] value, int len, int scale, boolean flag, int code) throws SQLException
	{
		// Cleared ahead of the null check, so a stale cached conversion is dropped on both the
		// null and the non-null path.
		cached = false;
		values = null;
		if (value == null)
		{
			setNull();
			return;
		}
		BaseData d;
		if (code == 113)
			d = new dratalix.jdbc.sqlserver.TimeData(connection, 160, scale, len, false);
		else if (code == 114)
			d = new ScaledDateTimeData(connection, scale, len, false);
		else
			d = new ScaledDateTimeOffsetData(connection, 168, scale, len, false);
		// Only len bytes reach the decoder: a 10-byte buffer with len 8 becomes an 8-byte copy,
		// while a buffer of exactly len is passed as it is.
		d.setBytes(len < value.length ? java.util.Arrays.copyOf(value, len) : value, code);
		decoder = d;
		asTimestamp = flag;
		// getObject's choice follows this received code, not the 113 the constructor sets.
		type = code;
		isNull = false;
	}

	@Override
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (isNull)
			return;
		// Reached only for a non-null value, so a null source of any class is accepted; a non-null
		// source without a decoder to share is refused with HY000.
		if (!(source instanceof Type113Data))
			throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
		Type113Data t = (Type113Data) source;
		decoder = t.decoder;
		asTimestamp = t.asTimestamp;
		type = t.type;
	}

	@Override
	public void setNull()
	{
		super.setNull();
		decoder = null;
	}

	@Override
	public Object getObject() throws SQLException
	{
		if (isNull)
			return null;
		ExceptionFactory f = connection.getExceptionFactory();
		if (asTimestamp)
			return decoder.getTimestamp(f);
		// Without the flag, 113 yields a Time and any other code the decoder's text; for example
		// code 114 gives a String.
		return type == 113 ? decoder.getTime(-9999, f) : decoder.getString(-1, f);
	}

	@Override
	public String getString(int maxLen, ExceptionFactory f) throws SQLException
	{
		return isNull ? null : decoder.getString(maxLen, f);
	}

	@Override
	public byte[] getBytes(int maxLen, ConversionContext ctx, ExceptionFactory f) throws SQLException
	{
		return isNull ? null : decoder.getBytes(maxLen, ctx, f);
	}

	@Override
	public DateTimeValue getDateTimeValue(int hint, ExceptionFactory f) throws SQLException
	{
		return isNull ? null : decoder.getDateTimeValue(hint, f);
	}

	@Override
	public DateTimeValue getDateTimeValue(int hint, Calendar cal, ExceptionFactory f) throws SQLException
	{
		return isNull ? null : decoder.getDateTimeValue(hint, cal, f);
	}

	@Override
	public Date getDate(int hint, ExceptionFactory f) throws SQLException
	{
		return isNull ? null : decoder.getDate(hint, f);
	}

	@Override
	public Date getDate(int hint, Calendar cal, ExceptionFactory f) throws SQLException
	{
		return isNull ? null : decoder.getDate(hint, cal, f);
	}

	@Override
	public Time getTime(int hint, ExceptionFactory f) throws SQLException
	{
		return isNull ? null : decoder.getTime(hint, f);
	}

	@Override
	public Time getTime(int hint, Calendar cal, ExceptionFactory f) throws SQLException
	{
		return isNull ? null : decoder.getTime(hint, cal, f);
	}

	@Override
	public Timestamp getTimestamp(ExceptionFactory f) throws SQLException
	{
		return isNull ? null : decoder.getTimestamp(f);
	}

	@Override
	public Timestamp getTimestamp(Calendar cal, ExceptionFactory f) throws SQLException
	{
		return isNull ? null : decoder.getTimestamp(cal, f);
	}
}
