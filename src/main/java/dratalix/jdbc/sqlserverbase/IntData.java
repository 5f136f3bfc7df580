package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Integer-valued BaseData. A null value is carried by isNull, and value then keeps whatever it
 * last held, so readers must test isNull before trusting value.
 */
public abstract class IntData extends BaseData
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
    public void copyFrom (BaseData source) throws SQLException
    {
        // The base copy runs first so isNull reflects the source before deciding whether a value
        // needs to be taken.
        super.copyFrom(source);
    
        if (!isNull) {
            // Another IntData is copied directly. Any other type goes through its checked integer
            // conversion, which can throw when the source does not fit.
            if (source instanceof IntData) {
                value = ((IntData)source).value;
            } else {
                value = source.getIntChecked(connection.serverOptions);
            }
        }
    }


    //------------------------------------------------------------------------
    /** Reads a stored parameter value from a prepared param. */
    protected void readParam () throws SQLException
    {
        // The first prepared parameter must be an Integer or null. Any other type fails here with
        // ClassCastException.
        Integer i = (Integer)params[0];

        if (i == null) {
            isNull = true;
            return;
        }

        isNull = false;
        value = i.intValue();
    }


    //------------------------------------------------------------------------
    public void setValue (int v) throws SQLException
    {
        // A direct set drops any bound parameter state, so later reads come from value and not
        // from params.
        value = v;
        isNull = false;
        isBound = false;
        params = null;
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
        isBound = false;
        params = null;
    }
    

    //------------------------------------------------------------------------
    public void setNull (int jdbcType) throws SQLException
    {
        // Rejects jdbc types this object cannot represent as null, before any state changes.
        if (!supportsNull (jdbcType)) {
            throw new SQLException ("It is a development-time error to specify this "
                                + "type to 'setNull' on this BaseData object.","HY000");
        }
    
        isNull = true;
        isBound = false;
        params = null;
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
    
    public BigDecimal getBigDecimal (ErrorFactory errFactory) throws SQLException
    {
        if (isNull) return null;

        try {
            // The int is widened through double, which is exact for every int, so 7 becomes
            // BigDecimal 7.
            return new BigDecimal((double)value);
        } catch (Exception e) {
            if (e instanceof SQLException) throw (SQLException)e;
            throw errFactory.createError(6024);
        }
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public boolean getBoolean (ErrorFactory errFactory) throws SQLException
    {
        if (isNull) return false;
        return (value != 0);
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public byte getByte (ErrorFactory errFactory) throws SQLException
    {
        if (isNull) return (byte)0;
        // Values outside -128..127 raise error 6104 and are not truncated. For example, 200 fails.
        if (value > Byte.MAX_VALUE || value < Byte.MIN_VALUE) {
            throw errFactory.createError(6104);
        }
    
        return (byte)value;
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public short getShort (ErrorFactory errFactory) throws SQLException
    {
        if (isNull) return (short)0;
        // Values outside -32768..32767 raise error 6104 and are not truncated.
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE) {
            throw errFactory.createError(6104);
        }

        return (short)value;
    }


    /** Getters and setters should throw an exception if the scale could cause data loss or 
        precision problems.  */
    public int getInt () throws SQLException
    {
        // Unlike getIntChecked, this ignores isNull and returns the stored value as it stands.
        return value;
    }


    /** Getters and setters should throw an exception if the scale could cause data loss or 
        precision problems.  */
    public int getIntChecked (ErrorFactory errFactory) throws SQLException
    {
        if (isNull) return 0;
        return value;
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public long getLong (ErrorFactory errFactory) throws SQLException
    {
        if (isNull) return (long)0;
        return (long)value;
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public float getFloat (ErrorFactory errFactory) throws SQLException
    {
        if (isNull) return (float)0.0;
        return (float)value;
    }


    // Getters and setters should throw an exception if the scale could cause data loss or 
    // precision problems.  
    
    public double getDouble (ErrorFactory errFactory) throws SQLException
    {
        if (isNull) return (double)0.0;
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
    public String getString (int precision, ErrorFactory errFactory) throws SQLException
    {
        if (isNull) return null;
        
        // Small non-negative values and values down to -1000 are mapped through the ErrorStates
        // tables instead of being formatted as digits. This depends on codes holding at least 7001
        // entries and negativeCodes at least 1001.
        if (value >= 0 && value <= 7000) return ErrorStates.codes[value];
        if (value < 0 && value >= -1000) return ErrorStates.negativeCodes[-value];
        
        try {
        	String ret = String.valueOf(value);
        	// Truncates to precision characters, so 123456 with precision 3 gives "123".
        	if (precision != -1 && ret.length() > precision) ret = ret.substring(0,precision);
        	return ret;
        } catch (Exception e) {
            if (e instanceof SQLException) throw (SQLException)e;
            throw errFactory.createError(6024);
        }
    }


    //------------------------------------------------------------------------
    public void writeValue (ValueWriter w) throws SQLException
    {
        // The null flag is always written first, and the int only when present. readValue must
        // consume the same layout in the same order.
        w.writeNull (isNull);
        if (!isNull) w.writeInt(value);
    }

    
    //------------------------------------------------------------------------
    public void readValue (ValueReader r) throws SQLException
    {
        isNull = r.readBoolean();
        if (!isNull) value = r.readInt();
        isBound = false;
        params = null;
    }


    //------------------------------------------------------------------------
    public BaseData copy () throws SQLException
    {
        ValueBuilder copy = new ValueBuilder (connection);
        // The copy is a ValueBuilder bound to the same connection, not an instance of this
        // subclass.
        if (isNull) copy.setNull();
        else copy.setValue(value);
        return copy;
    }

}
