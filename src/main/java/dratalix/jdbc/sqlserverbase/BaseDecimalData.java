package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Base class for SQLBatchBins that have "decimal-like" qualities.
 */
@SuppressWarnings("nls")
public abstract class BaseDecimalData extends BaseBinaryData
{
  /**
   * The precision for this object.
   */
  final int precision;

  /**
   * The scale for this object.
   */
  final int scale;

  /**
   * Construct an unassigned object of the specified type, length, precision, and scale.
   *
   * @param connection The associated connection.
   * @param aType The desired type of the object.
   * @param aSize The maximum number of bytes for the object.
   * @param aPrecision The maximum number of digits for the object.
   * @param aScale The number of fractional digits.
   */
  public BaseDecimalData(BaseConnection connection, int aType, int aSize, int aPrecision, int aScale)
  {
    // Precision and scale are final, so they are fixed for the life of the object.
    super(connection, aType, aSize);
    precision = aPrecision;
    scale = aScale;
  }

  /**
   * Set this object to null.
   */
  @Override
  public void setNull(int aType) throws SQLException
  {
    // Unlike the other types, only the exact current type is accepted here; no compatible types
    // are allowed.
    if (type != aType)
    {
      // Built directly with SQLState HY000 rather than through an ExceptionFactory.
      throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    }

    // cached and values are reset, as in the other setters, so nothing derived from the old value
    // survives.
    isNull = true;
    cached = false;
    values = null;
  }

  /**
   * Set this object to null.
   */
  @Override
  public void setNull()
  {
    // The same reset as setNull(int), without the type check.
    isNull = true;
    cached = false;
    values = null;
  }

  /**
   * Return this object as a java.lang.Object.
   *
   * @return A materialized java.lang.Object representing this object.
   */
  @Override
  public Object getObject() throws SQLException
  {
    if (isNull)
      return null;
    return decimalValue();
  }

  /**
   * Return this object as a java.math.BigDecimal.
   *
   * @return A materialized java.math.BigDecimal.
   */
  @Override
  public BigDecimal getBigDecimal() throws SQLException
  {
    // Unlike getBigDecimal(errors), there is no null check, so the result depends on decimalValue when the
    // value is null.
    return decimalValue();
  }

  /**
   * Return this object as a java.math.BigDecimal.
   *
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized java.math.BigDecimal.
   */
  @Override
  public BigDecimal getBigDecimal(ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    return decimalValue();
  }

  /**
   * Return this object as a boolean.
   *
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized boolean.
   */
  @Override
  public boolean getBoolean(ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return false;
    // Nonzero means true, and the check is made after conversion to double, so a value too small
    // for a double reads as false.
    return (decimalValue().doubleValue() != 0);
  }

  /**
   * Return this object as a byte.
   *
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized byte.
   */
  @Override
  public byte getByte(ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return 0;

    // The bounds are BaseData's BigDecimal constants; a value just past them fails instead of
    // being wrapped.
    BigDecimal left = decimalValue();
    
    // Out-of-range values give error 6104 instead of being wrapped silently; the fractional part
    // is cut off by byteValue.
    if (left.compareTo(BaseData.MAX_BYTE) <= 0 && left.compareTo(BaseData.MIN_BYTE) >= 0)
    {
      return left.byteValue();
    }
    else
    {
      throw errors.createException(6104);
    }
  }

  /**
   * Return this object as a short.
   *
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized short.
   */
  @Override
  public short getShort(ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return 0;
    BigDecimal left = decimalValue();
    // Same range check as getByte, with the short bounds.
    if (left.compareTo(BaseData.MAX_SHORT) <= 0 && left.compareTo(BaseData.MIN_SHORT) >= 0)
    {
      return left.shortValue();
    }
    else
    {
      throw errors.createException(6104);
    }
  }

  /**
   * Return this object as an int.
   *
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized int.
   */
  @Override
  public int getInt(ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return 0;
    BigDecimal left = decimalValue();
    // Same range check, with the int bounds.
    if (left.compareTo(BaseData.MAX_INT) <= 0 && left.compareTo(BaseData.MIN_INT) >= 0)
    {
      return left.intValue();
    }
    else
    {
      throw errors.createException(6104);
    }
  }

  /**
   * Return this object as a long.
   *
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized long.
   */
  @Override
  public long getLong(ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return 0;
    BigDecimal left = decimalValue();
    // Same range check, with the long bounds; the fractional part is cut off by longValue.
    if (left.compareTo(BaseData.MAX_LONG) <= 0 && left.compareTo(BaseData.MIN_LONG) >= 0)
    {
      return left.longValue();
    }
    else
    {
      throw errors.createException(6104);
    }
  }

  /**
   * Return this object as a float.
   *
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized float.
   */
  @Override
  public float getFloat(ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return 0;
    float result = decimalValue().floatValue();
    // Only overflow to infinity is treated as an error; a loss of precision or an underflow to 0
    // is allowed.
    if (result == Float.POSITIVE_INFINITY || result == Float.NEGATIVE_INFINITY)
    {
      throw errors.createException(6104);
    }
    else
    {
      return result;
    }
  }

  /**
   * Return this object as a double.
   *
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized double.
   */
  @Override
  public double getDouble(ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return 0;
    // toDouble is used here, whereas getFloat uses BigDecimal.floatValue.
    double result = toDouble(decimalValue());
    // A value beyond the double range gives infinity, which is reported as error 6104.
    if (result == Double.POSITIVE_INFINITY || result == Double.NEGATIVE_INFINITY)
    {
      throw errors.createException(6104);
    }
    else
    {
      return result;
    }
  }

  /**
   * Return this object as a java.lang.String.
   *
   * @param streamLength Not used here.
   * @param errors Creates the exceptions to throw.
   *
   * @return a materialized java.lang.String representing this object.
   */
  @Override
  public String getString(int streamLength, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    // BigDecimal.toString keeps the scale, so 1.50 stays "1.50", and a negative scale gives
    // exponent notation: 1E+3 rather than 1000.
    BigDecimal scaledValue = decimalValue();
    return scaledValue.toString();
  }

  /**
   * Return the value of this object as a BigDecimal.
   *
   * @return the value represented as a BigDecimal
   */
  protected abstract BigDecimal decimalValue() throws SQLException;
}
