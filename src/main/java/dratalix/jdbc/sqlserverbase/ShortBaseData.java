/*
 * Holds a single short column value with a null flag, filled by setShort, setObject, populate,
 * readFrom or loadFromValues. It is read back through widening or range-checked conversions.
 * setShort, setObject, setNull and readFrom clear cached and values after changing the value,
 * while loadFromValues works the other way and takes the value from values[0]. Getters that take
 * an ExceptionFactory return 0, false or null for a null column. writeTo and readFrom carry the
 * null flag first and the short only when the value is not null.
 */
package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * An abstract base class for short column data.
 */
public class ShortBaseData extends BaseData
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Meaningful only while isNull is false; the paths that set null leave the last value in
     * place.
     */
    protected short shortValue;

    /**
     * Construct a column data instance.
     */
    public ShortBaseData(BaseConnection connection,
                         int dataType)
    {
        this.type = dataType;
        this.connection = connection;
    }

    @Override
    public void populate(BaseData data) throws SQLException
    {
        super.populate(data);

        if (!isNull)
        {
            // Another ShortBaseData is copied field to field; any other column type is converted
            // through its own getShort, with errors reported through the connection's exception
            // translator.
            if (data instanceof ShortBaseData)
            {
                shortValue = ((ShortBaseData)data).shortValue;
            }
            else
            {
                shortValue = data.getShort(connection.exceptionTranslator);
            }
        }
    }
    
    @Override
    public BaseData copy() throws SQLException
    {            
        // The copy is always a ShortBaseData of code 3, whatever subclass this object is.
        ShortBaseData t = new ShortBaseData(connection, 3);
                
        if (isNull)
        {
            t.setNull();
        }
        else
        {
            // setShort also clears the copy's null flag and its cached values.
            t.setShort(shortValue);
        }
          
        return t;
    }

    @Override
    protected void loadFromValues() throws SQLException
    {
        // values[0] must hold a Short or null; any other object fails the cast with
        // ClassCastException.
        Short v = (Short)values[0];

        if (v == null)
        {
            isNull = true;
        }
        else
        {
            isNull = false;
            shortValue = v.shortValue();
        }
    }

    //--------------------------------------------------------------------
    //                     ------ Basic client-side data access methods.
    //--------------------------------------------------------------------

    @Override
    public void setShort(short newValue) throws SQLException
    {
        shortValue = newValue;
        isNull = false;
        cached = false;
        values = null;
    }

    @Override
    public void setObject(int bType,
                           Object objValue) throws SQLException
    {
        if (objValue == null)
        {
        	isNull = true;
        }
        else
        {
        	// Only a Short is accepted; an Integer, for example, throws ClassCastException rather
        	// than an SQLException.
        	shortValue = ((Short)objValue).shortValue();
        	isNull = false;
        }
        
        cached = false;
        values = null;
    }

    /**
     * Set null encoding.
     * @param sType int simple type
     */
    @Override
    public void setNull(int sType) throws SQLException
    {

    	// isCompatible decides which simple types may be passed; any other type raises an
    	// SQLException with state HY000.
    	if (!isCompatible(sType)) {
        	throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000"); // Development time error
    	}

        isNull = true;
        cached = false;
        values = null;
    }

    @Override
    public Object getObject()
            throws SQLException {
        return isNull ? null : new Short(shortValue);
    }

    // Numeric conversion methods
    @Override
    public BigDecimal getBigDecimal(ExceptionFactory errors)
            throws SQLException {
        if (isNull)
            return null;
        try {
            // Every short is exact as a double, so the BigDecimal carries no rounding; 42 gives
            // 42.
            return new BigDecimal((double) shortValue);
        } catch (java.lang.Exception e) {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public boolean getBoolean(ExceptionFactory errors)
            throws SQLException {
        return isNull ? false : shortValue != 0;
    }

    @Override
    public byte getByte(ExceptionFactory errors)
            throws SQLException {
        // Example: 100 returns (byte) 100, while 300 or -200 fails with error 6104.
        if (isNull)
            return 0;
        else if (shortValue <= 127 && shortValue >= -128)
            return (byte) shortValue;
        else
            throw errors.createException(6104);
    }

    @Override
    public short getShort(ExceptionFactory errors)
            throws SQLException {
        return isNull ? (short) 0 : shortValue;
    }

    @Override
    public short getShort() throws SQLException
    {
        // Unlike getShort(errors), this method and getInt() return the field without checking
        // isNull.
        return shortValue;
    }

    @Override
    public int getInt() throws SQLException
    {
        return (int)shortValue;
    }
    
    @Override
    public int getInt(ExceptionFactory errors)
            throws SQLException {
        return isNull ? 0 : shortValue;
    }

    @Override
    public long getLong(ExceptionFactory errors)
            throws SQLException {
        return isNull ? 0L : shortValue;
    }

    @Override
    public float getFloat(ExceptionFactory errors)
            throws SQLException {
        return isNull ? 0 : shortValue;
    }

    @Override
    public double getDouble(ExceptionFactory errors)
            throws SQLException {
        return isNull ? 0 : shortValue;
    }

    // String conversion
    @Override
    public String getString(int maxLength,
                            ExceptionFactory errors)
            throws SQLException {
        if (isNull)
            return null;

        // Values from 0 to 7000 and from -1000 to -1 are returned at once; these returns
        // skip the maxLength truncation below.
        if (shortValue >= 0 && shortValue <= 7000) {
            // Precomputed strings for small non-negative values
            return String.valueOf(shortValue);
        }

        // Example: -500 returns "-500" even when maxLength is 2.
        if (shortValue < 0 && shortValue >= -1000) {
            // Precomputed strings for small negative values
            return String.valueOf(shortValue);
        }

        try {
            String str = String.valueOf(shortValue);
            // Example: -12345 with maxLength 3 returns "-12".
            if (maxLength != -1 && maxLength < str.length())
                str = str.substring(0, maxLength);
            return str;
        } catch (java.lang.Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;
            throw errors.createException(6024);
        }
    }

    //--------------------------------------------------------------------
    // Basic IO operations
    //--------------------------------------------------------------------

    @Override
    public void writeTo(ValueWriter out)
            throws SQLException
    {

        out.writeBoolean(isNull);

        if (!isNull) {
            // The short is written only for a non-null value, matching readFrom, which reads it
            // only after a false flag.
            out.writeShort(shortValue);
        }
    }

    @Override
    public void readFrom(ValueReader block)
            throws SQLException
    {
        isNull = block.readBoolean();

        // On a null flag, shortValue keeps its previous value.
        if (!isNull) {
            shortValue = block.readShort();
        }

        cached = false;
        values = null;
    }
}
