/*
 * Stores one float for a column or parameter and converts it on demand to the other Java types.
 * setFloat and setObject write the value or null flag and reset cached and values. populate takes
 * the float directly from another BaseFixedData and converts any other source through its
 * getFloat. getString reuses a lazily built buffer unless the connection asks for standard
 * formatting.
 */
package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Holds one float (REAL, code 6) with a null flag; narrowing getters check range and raise error
 * 6104 on overflow.
 */
public class BaseFixedData extends BaseData
{
	private static String footprint = "$Revision: #1 $";

	protected float value;
	/**
	 * Allocated at 32 chars by the first non-standard getString and reused by later calls on this
	 * object.
	 */
	private char[] buffer;

	public BaseFixedData(BaseConnection con, int type)
	{
		this.type = type;
		connection = con;
	}

	@Override
	public void populate(BaseData other) throws SQLException
	{
		super.populate(other);
		if (!isNull)
			value = (other instanceof BaseFixedData) ? ((BaseFixedData) other).value : other.getFloat(connection.getExceptionFactory());
	}

	@Override
	public void setFloat(float f) throws SQLException
	{
		value = f;
		isNull = false;
		cached = false;
		values = null;
	}

	@Override
	public void setObject(int type, Object data) throws SQLException
	{
		// A null sets only the flag, so the old float stays in value but is ignored while isNull
		// holds; a non-Float object fails the cast.
		if (data == null)
			isNull = true;
		else
			setFloat(((Float) data).floatValue());
		cached = false;
		values = null;
	}

	@Override
	public Object getObject() throws SQLException
	{
		return isNull ? null : Float.valueOf(value);
	}

	@Override
	public BigDecimal getBigDecimal(ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return null;
		try
		{
			// The short decimal text of the float, 0.1 rather than its binary expansion.
			return new BigDecimal(Float.toString(value));
		}
		catch (NumberFormatException e)
		{
			throw f.createException(6024);
		}
	}

	@Override
	public boolean getBoolean(ExceptionFactory f) throws SQLException
	{
		return !isNull && value != 0;
	}

	@Override
	public byte getByte(ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return 0;
		// Compared in float before truncating: 127.0 passes, 127.5 fails, and -3.9 becomes -3. NaN
		// fails both tests and casts to 0.
		if (value > Byte.MAX_VALUE || value < Byte.MIN_VALUE)
			throw f.createException(6104);
		return (byte) value;
	}

	@Override
	public short getShort(ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return 0;
		if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
			throw f.createException(6104);
		return (short) value;
	}

	@Override
	public int getInt(ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return 0;
		if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE)
			throw f.createException(6104);
		return (int) value;
	}

	@Override
	public long getLong(ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return 0;
		if (value > Long.MAX_VALUE || value < Long.MIN_VALUE)
			throw f.createException(6104);
		return (long) value;
	}

	@Override
	public float getFloat(ExceptionFactory f) throws SQLException
	{
		return isNull ? 0 : value;
	}

	@Override
	public double getDouble(ExceptionFactory f) throws SQLException
	{
		return isNull ? 0 : value;
	}

	/** Formatted as BaseDoubleData formats a double, from the float's short decimal text. */
	@Override
	public String getString(int maxLen, ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return null;
		if (connection == null)
			throw f.createException(6024);
		if (connection.standardDoubleFormat)
			return String.valueOf(value);
		if (buffer == null)
			buffer = new char[32];
		// Parsing the float's short text gives the double nearest to it, so 0.1f prints as 0.1,
		// not 0.10000000149011612.
		return toChars(Double.parseDouble(Float.toString(value)), buffer);
	}

	@Override
	public BaseData copy() throws SQLException
	{
		// The copy always gets type 6, whatever type this object was built with.
		BaseData col = new BaseFixedData(connection, 6);
		if (isNull)
			col.setNull();
		else
			col.setFloat(value);
		return col;
	}
}
