/*
 * Holds a single nullable byte column value in a primitive field with an isNull flag. Values enter
 * through the setters, populate, loadFromValues (which unboxes the first element of values) or
 * readFrom, and every mutator clears cached and values. Getters widen the byte to the requested
 * type and return 0 or false for NULL. The stream form writes a null flag, followed by the byte
 * only when the value is not NULL.
 */
package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

public class BaseByteData
    extends BaseData
{
	private static String footprint = "$Revision: #1 $";
	
	public BaseByteData (BaseConnection con, int type)
	{
		this.type = type;
		connection = con;
	}
	
	@Override
	public BaseData copy () throws SQLException
    {
		// The copy is built with type 1 rather than this object's type, and it takes either the
		// NULL state or the value through its own setters.
		BaseData data = new BaseByteData (connection, 1);
		if (isNull)
			data.setNull ();
		else
			data.setByte (value);
		return data;
    }
	
	@Override
	public void populate (BaseData other)
		throws SQLException
	{
		super.populate (other);
		
		if (! isNull) 
		{
			// Another byte holder is copied directly; any other kind is converted through its
			// getByte, which may throw through the connection's exception translator.
			if ( other instanceof BaseByteData )
				value = ((BaseByteData)other).value;
			else
				value = other.getByte(connection.exceptionTranslator);
		}
	}
	
	@Override
	protected void loadFromValues  () throws SQLException
    {
		// Only the first element is read; a null entry marks the value as NULL and leaves the old
		// byte in place.
		Byte b = (Byte)values[0];
		if (b == null)
			isNull = true;
		else
		{
			isNull = false;
			value = b.byteValue (); 
		} 
    }
	
	@Override
	public void setByte (byte b)
		throws SQLException
	{
		value = b;
		isNull = false;
		cached = false;
        values = null; 
	}
	
	@Override
	public void setObject (int type, Object data)
		throws SQLException
	{
		// The type argument is not checked here; a non-Byte object raises ClassCastException in
		// the cast.
		if (data == null)
			isNull = true;
		else
		{
			value = ((Byte)data).byteValue ();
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
		return new Byte (value);
	}
	
	@Override
	public BigDecimal getBigDecimal (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			// Widening to double is exact for every byte value, so for example -5 becomes a
			// BigDecimal of -5 with scale 0.
			double d = value;
			return new BigDecimal (d);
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
		return value;
	}
	
	@Override
	public short getShort (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		return value;
	}
	
	@Override
	public int getInt ()
		throws SQLException
	{
		// Unlike the overload taking a factory, this does not consult isNull and returns whatever
		// byte is stored.
		return value;
	}
	
	@Override
	public int getInt (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		return value;
	}
	
	@Override
	public long getLong (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		return value;
	}
	
	@Override
	public float getFloat (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		return value;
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
		return String.valueOf (value);
	}
	
	@Override
	public void writeTo (ValueWriter writer)
		throws SQLException
	{
		writer.writeNull (isNull);
		if (! isNull)
			writer.writeByte (value);
	}
	
	@Override
	public void readFrom (ValueReader reader)
		throws SQLException
	{
		isNull = reader.readNull ();
		if (! isNull)
			value = reader.readByte ();
		cached = false;
        values = null; 
	}
	
	protected byte value;
}
