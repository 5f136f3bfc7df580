package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Boolean SQLBatchBin objects.
 */
@SuppressWarnings("nls")
public class BooleanData extends BaseData
{
  /**
   * Revision marker.
   */
  private static String footprint = "$Revision: #1 $";

  /**
   * Stored value for this object.
   */
  protected boolean value;

  /**
   * Construct an unassigned object of the specified type.
   *
   * @param connection The associated connection.
   * @param aType The desired boolean type.
   */
  public BooleanData(BaseConnection connection, int aType)
  {
    type = aType;
    // There is no super call with the connection; the field is set directly.
    this.connection = connection;
  }

  /**
   * Assign the specified value to this object.
   *
   * @param val The value.
   */
  @Override
  public void populate(BaseData val) throws SQLException
  {
    super.populate(val);
    if (!isNull)
    {
      if (val instanceof BooleanData)
        value = ((BooleanData)val).value;
      else
      {
        value = val.getBoolean(connection.exceptionTranslator);
      }
    }
  }

  /**
   * Returns a new BooleanData (code 9) holding the same value as this object.
   *
   *@return The duplicate.
   */
  @Override
  public BaseData copy() throws SQLException
  {
    // The duplicate is always a BooleanData of code 9, whatever the type of this object.
    BooleanData result = new BooleanData(connection, 9);
    if (isNull)
    {
      result.setNull();
    }
    else
    {
      result.setBoolean(this.value);
    }
    return result;
  }

  /**
   * Read the parameter value.
   */
  @Override
  protected void loadFromValues() throws SQLException
  {
    Boolean data = (Boolean)(values[0]);
    if (data == null)
      isNull = true;
    else
    {
      isNull = false;
      value = data.booleanValue();
    }
  }

  /**
   * Set the boolean value of this object.
   *
   * @param valueToSet The value.
   */
  @Override
  public void setBoolean(boolean valueToSet) throws SQLException
  {
    value = valueToSet;
    isNull = false;
    cached = false;
    values = null;
  }

  /**
   * Set the value of this object from a string.
   * Values other than true/1/false/0 leave the stored value unchanged.
   *
   * @param aValue The value.
   */
  @Override
  public void setString(String aValue) throws SQLException
  {
    cached = false;
    values = null;
    if (aValue == null)
    {
      isNull = true;
      return;
    }
    isNull = false;
    // Surrounding whitespace is ignored before matching, so " 1 " counts as true.
    aValue = aValue.trim();
    cached = false;
    values = null;

    // An unrecognised string leaves the old value but still marks it non-null, so the prior or
    // default value shows through.
    if (aValue.equalsIgnoreCase("true") || aValue.equalsIgnoreCase("1"))
      value = true;
    else if (aValue.equalsIgnoreCase("false") || aValue.equalsIgnoreCase("0"))
      value = false;
  }

  /**
   * Set the value of this object.
   * This will only be called on objects that have already verified the value is type-compatible.
   *
   * @param aType The type of 'value'.
   * @param aValue The value.
   */
  @Override
  public void setObject(int aType, Object aValue) throws SQLException
  {
    if (aValue == null)
      isNull = true;
    else
    {
      // Callers have checked the type beforehand; a value that is not a Boolean fails with a
      // ClassCastException. The type field is not changed.
      value = ((Boolean)aValue).booleanValue();
      isNull = false;
    }
    cached = false;
    values = null;
  }

  /**
   * Set this object to null.
   */
  @Override
  public void setNull(int aType) throws SQLException
  {
    if (!isCompatible(aType))
    {
      throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    }

    isNull = true;
    cached = false;
    values = null;
  }

  /**
   * Materialize the boolean value of this object.
   *
   * @return A java boolean representation of this object.
   */
  @Override
  public boolean getBoolean() throws SQLException
  {
    // There is no null check; a null object returns whatever value was last stored.
    return value;
  }

  /**
   * Materialize the java object representation of this object.
   *
   * @return A java object representation of this object.
   */
  @Override
  public Object getObject() throws SQLException
  {
    if (isNull)
      return null;

    return new Boolean(value);
  }

  /**
   * Return this object as a decimal.
   *
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized BigDecimal.
   */
  @Override
  public BigDecimal getBigDecimal(ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    if (value)
      return new BigDecimal(1.0);
    else
      return new BigDecimal(0.0);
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
    return value;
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
    if (value)
      return 1;
    else
      return 0;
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
    if (value)
      return 1;
    else
      return 0;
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
    if (value)
      return 1;
    else
      return 0;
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
    if (value)
      return 1;
    else
      return 0;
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
    if (value)
      return (float)1.0;
    else
      return (float)0.0;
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
    if (value)
      return 1.0;
    else
      return 0.0;
  }

  /**
   * Return this object as a String.
   *
   * @param maxChars Not used here.
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized String.
   */
  @Override
  public String getString(int maxChars, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    // Gives "true" or "false", which setString reads back.
    return String.valueOf(value);
  }

  /**
   * Write the value stored in this object to the given writer.
   *
   * @param vw the writer to write to
   */
  @Override
  public void writeTo(ValueWriter vw) throws SQLException
  {
    vw.writeBoolean(isNull);
    // The null flag goes first and the value follows only when it is non-null; readFrom must keep
    // the same order.
    if (!isNull)
      vw.writeBoolean(value);
  }

  /**
   * Read the value of this object from the given reader.
   *
   * @param sd the reader to read from
   */
  @Override
  public void readFrom(ValueReader sd) throws SQLException
  {
    isNull = sd.readBoolean();
    if (!isNull)
      value = sd.readBoolean();
    cached = false;
    values = null;
  }
}
