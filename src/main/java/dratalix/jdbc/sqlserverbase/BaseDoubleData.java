/*
 * Holds a nullable double column value in a primitive field with an isNull flag. Values arrive
 * through setDouble, setObject, populate, loadFromValues or readFrom, and each of these clears
 * cached and values. Narrowing getters reject values outside the target range with error 6104
 * before casting. getBigDecimal goes through the decimal text of the double, and getString chooses
 * between standard Java text and toChars according to the connection.
 */
package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

public class BaseDoubleData
    extends BaseData
{
	private static String footprint = "$Revision: #2 $";
	
	public BaseDoubleData (BaseConnection con, int type)
	{
		this.type = type;
		connection = con;
	}
	
	@Override
	public void populate (BaseData other)
		throws SQLException
	{
		super.populate (other);
		if (! isNull)
		{
			// Another double holder is copied directly; anything else is converted through its own
			// getDouble with the connection's translator.
			if (other instanceof BaseDoubleData)
				value = ((BaseDoubleData)other).value;
			else
				value = other.getDouble (connection.exceptionTranslator);
		}
	}
	
	@Override
	protected void loadFromValues  () throws SQLException
    {
		Double l = (Double)values[0];
		if (l == null)
			isNull = true;
		else
		{
			isNull = false;
			value = l.doubleValue ();
		}
    }
	
	@Override
	public void setDouble (double d)
		throws SQLException
	{
		value = d;
		// setDouble always sets type to 7, whatever type was set before.
		type = 7;
		isNull = false;
		cached = false;
        values = null; 
	}
	
	@Override
	public void setObject (int type, Object data)
		throws SQLException
	{
		if (data == null)
			isNull = true;
		else
		{
			value = ((Double)data).doubleValue ();
			isNull = false;
		}
		cached = false;
        values = null; 
	}
	
	@Override
	public void setNull (int type)
		throws SQLException
	{
		if (! isCompatible (type))
			throw new SQLException
				("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
		isNull = true;
		cached = false;
        values = null; 
	}
	
	@Override
	public Object getObject ()
		throws SQLException
	{
		if (isNull)
			return null;
		return new Double (value);
	}
	
	@Override
	public BigDecimal getBigDecimal (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			// Building from Double.toString gives the shortest decimal text, so 0.1 becomes
			// BigDecimal 0.1 rather than its exact binary expansion. NaN or an infinity makes the
			// constructor throw, which becomes error 6024.
			String s = Double.toString (value);
			return new BigDecimal (s);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public boolean getBoolean (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return false;
		return value != 0;
	}
	
	@Override
	public byte getByte (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		// Fractions pass only inside the range: 127.0 returns 127, while 127.5 exceeds
		// Byte.MAX_VALUE and throws 6104. NaN fails both comparisons, and the cast yields 0.
		if (value > Byte.MAX_VALUE || value < Byte.MIN_VALUE)
			throw f.createException (6104);
		return (byte)value;
	}
	
	@Override
	public short getShort (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
			throw f.createException (6104);
		return (short)value;
	}
	
	@Override
	public double getDouble ()
		throws SQLException
	{
		// Returns the field without consulting isNull.
		return value;
	}
	
	@Override
	public int getInt (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE)
			throw f.createException (6104);
		return (int)value;
	}
	
	@Override
	public long getLong (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		if (value > Long.MAX_VALUE || value < Long.MIN_VALUE)
			throw f.createException (6104);
		return (long)value;
	}
	
	@Override
	public float getFloat (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		return (float)value;
	}
	
	@Override
	public double getDouble (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		return value;
	}
	
	@Override
	public String getString (int maxLen, ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		// Check for pre-conditions.
		if (connection == null)
			throw f.createException (6024);
		if (connection.standardDoubleFormat)
			return String.valueOf (value);
		else
		{
			// The 32-char scratch buffer is created on first use and reused by later calls on this
			// object.
			if (buffer == null)
				buffer = new char[32];
			return toChars (value, buffer);
		}
	}
	
	@Override
	public void writeTo (ValueWriter writer)
		throws SQLException
	{
		writer.writeNull (isNull);
		if (! isNull)
			writer.writeDouble (value);
	}
	
	@Override
	public void readFrom (ValueReader reader)
		throws SQLException
	{
		isNull = reader.readNull ();
		if (! isNull)
			value = reader.readDouble ();
		cached = false;
        values = null; 
	}
	
	@Override
	public BaseData copy () throws SQLException
    {
        // The copy always gets type 7, which matches what setDouble assigns.
        BaseData col = new BaseDoubleData (connection, 7);
        if (isNull)
			col.setNull ();
		else
			col.setDouble (value);
		return col;
    }
	
	protected double value;
	char[] buffer = null;
}
