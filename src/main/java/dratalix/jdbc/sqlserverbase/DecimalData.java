/*
 * Holds one exact decimal as a BigDecimal and converts it to Java numeric, boolean and text forms.
 * The integral getters compare the value against the inherited MIN_ and MAX_ bounds and raise
 * errors.createException(6104) when it lies outside, and the floating getters raise the same error
 * on an infinite result. A null value reads as zero, false or null depending on the getter. Values
 * travel as text through writeTo and readFrom, with a length of -1 written for null.
 */
package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

public class DecimalData
  extends BaseData
{
  private static String footprint = "$Revision: #1 $";
  protected BigDecimal value;
  
  public DecimalData()
  {
    type = 8;
  }
  
  @Override
  public void populate(BaseData source)
  throws SQLException
  {
    super.populate(source);
    if (!isNull) {
      // Another DecimalData shares its BigDecimal, which is immutable; other sources are converted
      // through getBigDecimal with the connection's translator, and type is reset to 8 afterwards.
      if ((source instanceof DecimalData)) {
        value = ((DecimalData)source).value;
      } else {
        value = source.getBigDecimal(super.connection.exceptionTranslator);
      }
    }
    type = 8;
  }
  
  @Override
  protected void loadFromValues()
  throws SQLException
  {
    BigDecimal decVal = (BigDecimal)values[0];
    if (decVal == null)
    {
      isNull = true;
    }
    else
    {
      isNull = false;
      value = decVal;
    }
  }
  
  @Override
  public void setBigDecimal(BigDecimal input)
  throws SQLException
  {
    if (input == null)
    {
      value = null;
      isNull = true;
    }
    else
    {
      value = input;
      isNull = false;
    }
    type = 8;
    
    cached = false;
    values = null;
  }
  
  @Override
  public void setObject(int index, Object rhs)
  throws SQLException
  {
    if (rhs == null)
    {
      isNull = true;
    }
    else
    {
      // The argument is cast, so an object that is not a BigDecimal throws ClassCastException; the
      // index is not used.
      value = ((BigDecimal)rhs);
      isNull = false;
    }
    type = 8;
    
    cached = false;
    values = null;
  }
  
  @Override
  public void setNull(int typeJDBC)
  throws SQLException
  {
    if (isCompatible(typeJDBC))
    {
      isNull = true;
      type = typeJDBC;
      cached = false;
      values = null;
    }
    else
    {
      throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    }
  }
  
  @Override
  public void setNull()
  {
    isNull = true;
    value = null;
    cached = false;
    values = null;
  }
  
  @Override
  public Object getObject()
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    return value;
  }
  
  @Override
  public BigDecimal getBigDecimal()
  throws SQLException
  {
    return value;
  }
  
  @Override
  public BigDecimal getBigDecimal(ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    return value;
  }
  
  @Override
  public boolean getBoolean(ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return false;
    }
    // Zero in any scale, such as 0.00, gives false; since the test goes through doubleValue, a
    // magnitude too small for a double, such as 1E-400, also becomes 0.0 and gives false.
    return value.doubleValue() != 0.0D;
  }
  
  @Override
  public byte getByte(ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return 0;
    }
    // The range test sees the whole value, but byteValue drops any fraction, so 12.7 returns 12.
    if ((value.compareTo(MAX_BYTE) > 0) || (value.compareTo(MIN_BYTE) < 0)) {
      throw errors.createException(6104);
    }
    return value.byteValue();
  }
  
  @Override
  public short getShort(ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return 0;
    }
    if ((value.compareTo(MAX_SHORT) > 0) || (value.compareTo(MIN_SHORT) < 0)) {
      throw errors.createException(6104);
    }
    return value.shortValue();
  }
  
  @Override
  public int getInt(ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return 0;
    }
    if ((value.compareTo(MAX_INT) > 0) || (value.compareTo(MIN_INT) < 0)) {
      throw errors.createException(6104);
    }
    return value.intValue();
  }
  
  @Override
  public long getLong(ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return 0L;
    }
    if ((value.compareTo(MAX_LONG) > 0) || (value.compareTo(MIN_LONG) < 0)) {
      throw errors.createException(6104);
    }
    return value.longValue();
  }
  
  @Override
  public float getFloat(ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return 0.0F;
    }
    float floatVal = value.floatValue();
    
    // floatValue turns magnitudes beyond float range into infinity, so 1E39 raises 6104 instead of
    // returning a number.
    if ((floatVal == Float.POSITIVE_INFINITY) || (floatVal == Float.NEGATIVE_INFINITY)) {
      throw errors.createException(6104);
    }
    return floatVal;
  }
  
  @Override
  public double getDouble(ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return 0.0D;
    }
    double doubleVal = toDouble(value);
    if ((doubleVal == Double.POSITIVE_INFINITY) || (doubleVal == Double.NEGATIVE_INFINITY)) {
      throw errors.createException(6104);
    }
    return doubleVal;
  }
  
  @Override
  public String getString(int maxLength, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    // maxLength is not applied, and toString may use exponent notation, for example 1E+3 for a
    // value with negative scale.
    return value.toString();
  }
  
  @Override
  public void readFrom(ValueReader reader)
  throws SQLException
  {
    String bidecStr = reader.readString();
    if (bidecStr == null) {
      setNull();
    } else {
      // Surrounding whitespace is trimmed before parsing; text that BigDecimal cannot parse throws
      // NumberFormatException out of this method.
      setBigDecimal(new BigDecimal(bidecStr.trim()));
    }
  }
  
  @Override
  public void writeTo(ValueWriter writer)
  throws SQLException
  {
    if (isNull) {
      writer.writeLength(-1);
    } else {
      // This text parses back through the BigDecimal(String) constructor in readFrom to an equal
      // value with the same scale.
      writer.writeString(value.toString());
    }
  }
}
