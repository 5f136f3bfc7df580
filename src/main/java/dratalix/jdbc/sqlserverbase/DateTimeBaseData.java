package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * Base class for date and time column data held as raw bytes.
 */
public abstract class DateTimeBaseData extends BaseBinaryData
    
{
    private static String footprint = "$Revision: #1 $";

    protected final int scale;
    /**
     * When true, strings use the connection's dateTimeFormat and getObject returns a
     * DateTimeValue; otherwise canonical strings and a Time object.
     */
    protected final boolean formatted;

    /**
     * Create a temporal type.
     *
     * @param connection the <code>Connection</code> used by the result set
     * @param jdbcType the data type for this column
     * @param scale the decimal places of precision in the fraction
     * @param len the length in bytes of the value
     * @param formatted if the string form uses the connection's date/time format
     */
    public DateTimeBaseData(BaseConnection connection,
                            int jdbcType, int scale, int len, boolean formatted) {
        super(connection, jdbcType, len);
        this.scale = scale;
        this.formatted = formatted;
    }

    //
    //  ----------------------------------------------------------------------
    //     --------    Concrete implementation of Base Class Pure virtuals
    //  ----------------------------------------------------------------------
    //

    @Override
    public Object getObject() throws SQLException {

        if (isNull)
        {
            return null;
        }
        else
        {
            if (this.formatted)
            {
                // The type of the returned object depends on formatted, so callers may get a
                // DateTimeValue or a Time.
                return toDateValue(null);
            }
            else
            {
                return toTime(null);
            }
        }
    }

    /**
     * Return this column as a string, using the connection's date/time
     * format when this type is formatted.
     */
    @Override
    public String getStringValue()
        throws SQLException
    {
        String value;
        // Unlike getString, this method does not check isNull before converting.
        DateTimeValue dcv = toDateValue(null);
        if(formatted) {
            value = dcv.format( connection.dateTimeFormat, -1);
        } else {
            value = dcv.toCanonicalString(scale);
        }
        return value;
    }

    /**
     * Return this column as a string, using the connection's date/time
     * format when this type is formatted.
     *
     * @param maxLength the maximum length, or -1 for no limit
     * @return The String with at most <code>maxLength</code> characters.
     */
    @Override
    public String getString(int maxLength, ExceptionFactory errors)
        throws SQLException
    {
        
        if (isNull)
            return null;
        
        try 
        {
            String value;
            DateTimeValue dcv = toDateValue(null);
            if(formatted) {
                value = dcv.format( connection.dateTimeFormat, -1);
            } else {
                value = dcv.toCanonicalString(scale);
            }
            // Example: a 23-character value with maxLength 10 keeps only its first 10
            // characters.
            if (maxLength != -1 && maxLength < value.length()) {
                value = value.substring(0, maxLength);
            }

            return value;
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }
    
    @Override
    public java.sql.Time getTime(int precisionLimit, ExceptionFactory errors)
        throws SQLException
    {
        if (isNull)
        {
            return null;
        }      
            
        try 
        {
            return toTime(null);
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }
    
    @Override
    public java.sql.Time getTime(int precisionLimit, Calendar cal, ExceptionFactory errors)
        throws SQLException
    {
        if (isNull)
        {
            return null;
        }      
            
        try 
        {
            return toTime(cal);
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }
    
    @Override
    public DateTimeValue getDateTimeValue(int precisionLimit, ExceptionFactory errors)
        throws SQLException
    {
        if (isNull)
        {
            return null;
        }      
            
        try 
        {
            return toDateValue(null);
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }
    
    @Override
    public DateTimeValue getDateTimeValue(int precisionLimit, Calendar cal, ExceptionFactory errors)
        throws SQLException
    {
        if (isNull)
        {
            return null;
        }      
            
        try 
        {
            return toDateValue(cal);
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }
    
    /**
     * Return a copy of this column's internal bytes
     */
    @Override
    public byte[] getBytes()
        throws SQLException
    {
        // Copies length bytes from data without checking isNull.
        byte[] bytes = new byte[length];
        System.arraycopy(data, 0, bytes, 0, length);
        return bytes;
    }
         
    @Override
    public byte[] getBytes(int maxLength, 
			   dratalix.sqlserverutil.ConversionContext convContext, ExceptionFactory errors)
        throws SQLException
    {
        if (isNull)
        {
            return null;
        }

        try
        {
            int effectiveSize = length;
            // Cuts the raw bytes, not a formatted string, so a shortened result may not be a whole
            // encoded value.
            if(maxLength != -1 && effectiveSize>maxLength)
                effectiveSize = maxLength;
            
            byte[] bytes = new byte[effectiveSize];
            System.arraycopy(data, 0, bytes, 0, effectiveSize);
            return bytes;
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    /**
     * Return this date time as a DateTimeValue
     */
    protected abstract DateTimeValue    toDateValue(Calendar cal) ;

    /**
     * Return this object as a java.sql.Time instance.
     */
    protected abstract java.sql.Time    toTime(Calendar cal) ;

}
