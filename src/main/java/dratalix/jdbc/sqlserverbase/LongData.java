/*
 * Stores one long with an isNull flag, and every getter turns a null into 0, false or null.
 * setLong and setObject clear cached and values after changing the value. populate copies from
 * another BaseData, taking the long straight from a LongData or through the other value's getLong,
 * and copy builds a fresh LongData.
 */
package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Long-valued BaseData (BIGINT, code 5). A null value is carried by isNull; narrowing getters
 * raise error 6104 when the value does not fit.
 */
public class LongData extends BaseData
{
	private static String footprint = "$Revision: #1 $";

	/** The value of this object. */
	protected long value;

	/**
	 * fixedType becomes the type code; copy does not carry it over and always uses 5.
	 */
	public LongData(BaseConnection conn, int fixedType)
	{
		this.type = fixedType;
		this.connection = conn;
	}

	@Override
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		// value is read only when isNull is false after super.populate, so for a null source the
		// old long stays in place.
		if (!isNull)
			value = (source instanceof LongData) ? ((LongData) source).value : source.getLong(connection.getExceptionFactory());
	}

	@Override
	public void setLong(long v) throws SQLException
	{
		value = v;
		isNull = false;
		// setLong also clears isNull, so it undoes an earlier setNull.
		cached = false;
		values = null;
	}

	/**
	 * jdbcType is not used; any object other than a Long fails with a ClassCastException.
	 */
	@Override
	public void setObject(int jdbcType, Object o) throws SQLException
	{
		// Only Long is accepted, like IntData takes only Integer.
		if (o == null)
			isNull = true;
		else
			setLong(((Long) o).longValue());
		cached = false;
		values = null;
	}

	@Override
	public Object getObject() throws SQLException
	{
		return isNull ? null : Long.valueOf(value);
	}

	@Override
	public BigDecimal getBigDecimal(ExceptionFactory f) throws SQLException
	{
		// BigDecimal.valueOf gives scale 0, so 42 reads as 42, not 42.0.
		return isNull ? null : BigDecimal.valueOf(value);
	}

	@Override
	public boolean getBoolean(ExceptionFactory f) throws SQLException
	{
		// Any nonzero value, negative ones included, reads as true.
		return !isNull && value != 0;
	}

	@Override
	public byte getByte(ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return 0;
		// For example 200 exceeds Byte.MAX_VALUE (127) and raises 6104 instead of wrapping to -56.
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
		return isNull ? 0 : value;
	}

	@Override
	public float getFloat(ExceptionFactory f) throws SQLException
	{
		// Above 2^24 a float cannot hold every long: 16777217 reads as 16777216.
		return isNull ? 0 : (float) value;
	}

	@Override
	public double getDouble(ExceptionFactory f) throws SQLException
	{
		return isNull ? 0 : (double) value;
	}

	/** maxLen cuts the digits, -1 means no limit. */
	@Override
	public String getString(int maxLen, ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return null;
		String s = String.valueOf(value);
		// The minus sign counts toward maxLen: -12345 with maxLen 3 gives -12.
		return (maxLen != -1 && s.length() > maxLen) ? s.substring(0, maxLen) : s;
	}

	@Override
	public BaseData copy() throws SQLException
	{
		LongData copy = new LongData(connection, 5);
		if (isNull)
			copy.setNull();
		else
			copy.setLong(value);
		return copy;
	}
}
