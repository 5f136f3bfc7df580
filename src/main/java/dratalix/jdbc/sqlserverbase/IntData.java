package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Integer-valued BaseData. A null value is carried by isNull, and value then keeps whatever it
 * last held, so readers must test isNull before trusting value.
 */
public class IntData extends BaseData
{
	private static String footprint = "$Revision: #1 $";
	
	
    /** The value of this object. */
    protected int value;


    //------------------------------------------------------------------------
    /** Constructor.  Should only be called by subclass constructors in the BaseData hierarchy. */
    protected IntData (BaseConnection conn, int fixedType)
    {
        this.type = fixedType;
        this.connection = conn;
    }

    
    //------------------------------------------------------------------------
    /** Attempts to set the value of this object from the source object.  Raises 
        an exception if the source type is incompatible with the destination. */
    public void populate (BaseData source) throws SQLException
    {
        // The base copy runs first so isNull reflects the source before deciding whether a value
        // needs to be taken.
        super.populate(source);
    
        if (!isNull) {
            // Another IntData is copied directly. Any other type goes through its checked integer
            // conversion, which can throw when the source does not fit.
            if (source instanceof IntData) {
                value = ((IntData)source).value;
            } else {
                value = source.getInt(connection.exceptionTranslator);
            }
        }
    }


    //------------------------------------------------------------------------
    /** Reads a stored parameter value from a prepared param. */
    protected void loadFromValues () throws SQLException
    {
        // The first prepared parameter must be an Integer or null. Any other type fails here with
        // ClassCastException.
        Integer i = (Integer)values[0];

        if (i == null) {
            isNull = true;
            return;
        }

        isNull = false;
        value = i.intValue();
    }


    //------------------------------------------------------------------------
    public void setInt (int v) throws SQLException
    {
        // A direct set drops any bound parameter state, so later reads come from value and not
        // from values.
        value = v;
        isNull = false;
        cached = false;
        values = null;
    }


    //------------------------------------------------------------------------
    public void setObject (int jdbcType, Object o) throws SQLException
    {
        if (o == null) {
            isNull = true;
        } else {
            // Only Integer is accepted whatever jdbcType says. Other boxed numbers throw
            // ClassCastException.
            value = ((Integer)o).intValue();
            isNull = false;
        }
        cached = false;
        values = null;
    }
    

    //------------------------------------------------------------------------
    public void setNull (int jdbcType) throws SQLException
    {
        // Rejects jdbc types this object cannot represent as null, before any state changes.
        if (!isCompatible (jdbcType)) {
            throw new SQLException ("It is a development-time error to specify this "
                                + "type to 'setNull' on this BaseData object.","HY000");
        }
    
        isNull = true;
        cached = false;
        values = null;
    }
    

    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public Object getObject () throws SQLException
    {
        if (isNull) return null;
        else return new Integer (value);
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public BigDecimal getBigDecimal (ExceptionFactory errFactory) throws SQLException
    {
        if (isNull) return null;

        try {
            // The int is widened through double, which is exact for every int, so 7 becomes
            // BigDecimal 7.
            return new BigDecimal((double)value);
        } catch (Exception e) {
            if (e instanceof SQLException) throw (SQLException)e;
            throw errFactory.createException(6024);
        }
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public boolean getBoolean (ExceptionFactory errFactory) throws SQLException
    {
        if (isNull) return false;
        return (value != 0);
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public byte getByte (ExceptionFactory errFactory) throws SQLException
    {
        if (isNull) return (byte)0;
        // Values outside -128..127 raise error 6104 and are not truncated. For example, 200 fails.
        if (value > Byte.MAX_VALUE || value < Byte.MIN_VALUE) {
            throw errFactory.createException(6104);
        }
    
        return (byte)value;
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public short getShort (ExceptionFactory errFactory) throws SQLException
    {
        if (isNull) return (short)0;
        // Values outside -32768..32767 raise error 6104 and are not truncated.
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE) {
            throw errFactory.createException(6104);
        }

        return (short)value;
    }


    /** Getters and setters should throw an exception if the scale could cause data loss or 
        precision problems.  */
    public int getInt () throws SQLException
    {
        // Unlike getInt(ErrorFactory), this ignores isNull and returns the stored value as it stands.
        return value;
    }


    /** Getters and setters should throw an exception if the scale could cause data loss or 
        precision problems.  */
    public int getInt (ExceptionFactory errFactory) throws SQLException
    {
        if (isNull) return 0;
        return value;
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public long getLong (ExceptionFactory errFactory) throws SQLException
    {
        if (isNull) return (long)0;
        return (long)value;
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public float getFloat (ExceptionFactory errFactory) throws SQLException
    {
        if (isNull) return (float)0.0;
        return (float)value;
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public double getDouble (ExceptionFactory errFactory) throws SQLException
    {
        if (isNull) return 0.0;
        return (double)value;
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    /**
     * Get this value as a string
     * 
     * @param precision the maximum length of a computed string, or -1 for no limit.
     * @param errFactory creates the error raised when the conversion fails.
     * @return a string representation of this data.
     * @throws SQLException 
     */
    public String getString (int precision, ExceptionFactory errFactory) throws SQLException
    {
        if (isNull) return null;
        
        // Small non-negative values and values down to -1000 are returned whole, before the
        // precision cut below.
        if (value >= 0 && value <= 7000) return String.valueOf(value);
        if (value < 0 && value >= -1000) return String.valueOf(value);
        
        try {
        	String ret = String.valueOf(value);
        	// Truncates to precision characters, so 123456 with precision 3 gives "123".
        	if (precision != -1 && ret.length() > precision) ret = ret.substring(0,precision);
        	return ret;
        } catch (Exception e) {
            if (e instanceof SQLException) throw (SQLException)e;
            throw errFactory.createException(6024);
        }
    }


    //------------------------------------------------------------------------
    public void writeTo (ValueWriter w) throws SQLException
    {
        // The null flag is always written first, and the int only when present. readFrom must
        // consume the same layout in the same order.
        w.writeNull (isNull);
        if (!isNull) w.writeInt(value);
    }

    
    //------------------------------------------------------------------------
    public void readFrom (ValueReader r) throws SQLException
    {
        isNull = r.readBoolean();
        if (!isNull) value = r.readInt();
        cached = false;
        values = null;
    }


    //------------------------------------------------------------------------
    public BaseData copy () throws SQLException
    {
        IntData copy = new IntData (connection, 4);
        // The copy is an IntData of code 4 bound to the same connection, not an instance of this
        // subclass.
        if (isNull) copy.setNull();
        else copy.setInt(value);
        return copy;
    }

}
