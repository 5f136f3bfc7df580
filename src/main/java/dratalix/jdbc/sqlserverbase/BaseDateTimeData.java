/*
 * Supplies the read side for date and time columns whose value sits in the inherited byte buffer.
 * Each guarded getter checks isNull and then delegates decoding to the abstract toDate or
 * toDateTimeValue. Those getters turn any non-SQL exception into the factory's error 6024. The
 * byte getters copy the stored bytes unchanged, and the string forms are taken from the decoded
 * java.sql.Date.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import dratalix.sqlserverutil.ConversionContext;

/**
 * Date and time values kept as raw bytes; subclasses decode them through toDate and toDateTimeValue,
 * which receive a null Calendar when none is given.
 */
abstract public class BaseDateTimeData
    extends BaseBinaryData
{
	private static String footprint = "$Revision: #1 $";
	
	public BaseDateTimeData (BaseConnection con, int type, int capacity)
	{
		super (con, type, capacity);
	}
	
	abstract protected DateTimeValue toDateTimeValue (Calendar cal);
	abstract protected Date toDate (Calendar cal);
	
	@Override
	public Object getObject ()
		throws SQLException
	{
		if (isNull)
			return null;
		return toDate ((Calendar)null);
	}
	
	@Override
	public byte[] getBytes ()
		throws SQLException
	{
		// Copies exactly length bytes without checking isNull, so the caller gets a fresh array
		// that it may modify.
		byte[] d = new byte[length];
		System.arraycopy (data, 0, d, 0, length);
		return d;
	}
	
	@Override
	public byte[] getBytes (int maxLen,
			ConversionContext ctx,
			ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			int len = length;
			// A maxLen of -1 means no limit; for example, with 8 stored bytes and maxLen 4, only
			// the first 4 bytes are returned.
			if (maxLen != -1 && len > maxLen)
				len = maxLen;
			byte[] bytes = new byte[len];
			System.arraycopy (data, 0, bytes, 0, len);
			return bytes;
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public String getStringValue ()
		throws SQLException
	{
		// There is no isNull check here; the text is the Date's toString form.
		Date dt = toDate ((Calendar)null);
		return dt.toString ();
	}
	
	@Override
	public String getString (int maxLen, ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			Date dt = toDate ((Calendar)null);
			String s = dt.toString ();
			// Truncation applies to the text, so maxLen 4 keeps only the first four characters of
			// the Date's string.
			if (maxLen != -1 && s.length () > maxLen)
				s = s.substring (0, maxLen);
			return s;
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public DateTimeValue getDateTimeValue ()
		throws SQLException
	{
		return toDateTimeValue ((Calendar)null);
	}
	
	@Override
	public DateTimeValue getDateTimeValue (int maxLen, ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			return toDateTimeValue ((Calendar)null);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public DateTimeValue getDateTimeValue (int maxLen,
			Calendar cal,
			ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			// The caller's Calendar is passed through unchanged and may be null.
			return toDateTimeValue (cal);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public Date getDate (int maxLen, ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			return toDate ((Calendar)null);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public Date getDate (int maxLen, Calendar cal, ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			return toDate (cal);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
}
