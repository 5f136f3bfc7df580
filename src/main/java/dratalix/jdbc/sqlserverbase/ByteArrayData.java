/*
 * Holds a column value as a raw byte array that subclasses decode into a DateTimeValue through
 * getDateTime. Every string, Date, Time and object getter goes through that one method, while
 * getBytes, the binary streams and writeTo use the bytes directly. isNull tracks SQL NULL and
 * makes the guarded getters return null. The setters and readFrom clear cached and values. The
 * guarded getters rethrow an SQLException as is and turn any other failure into error 6024 from
 * the given ExceptionFactory.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

import dratalix.sqlserverutil.ConversionContext;

public abstract class ByteArrayData extends BaseData
{
  private static String footprint =
    "$Revision: #1 $";

  /**
   * Fixed at construction and passed to format, so the string form depends on it, unlike type,
   * which setNull and setObject change.
   */
  protected final int sqlType;
  protected byte[] bytes;
  /**
   * True by default; while set, both getBinaryStream overloads wrap the array stream in a
   * LimitedInputStream.
   */
  private boolean limitStreams = true;

  public ByteArrayData(int type)
  {
    this.sqlType = type;
  }

  @Override
  public void setStreamLimiting(boolean limit)
  {
    this.limitStreams = limit;
  }

  @Override
  public void populate(BaseData source) throws SQLException
  {
    // The superclass runs first because it sets isNull, which decides whether bytes are copied
    // from the source at all.
    super.populate(source);
    if (!isNull)
    {
      if (!(source instanceof ByteArrayData))
      {
        throw new SQLException("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
      }
      // The array reference is shared with the source; a later setObject or readFrom only replaces
      // this field.
      bytes = ((ByteArrayData) source).bytes;
    }
  }

  @Override
  protected void loadFromValues() throws SQLException
  {
    // values[0] must be a byte[] or null; a null array makes the value SQL NULL.
    byte[] b = (byte[]) values[0];
    isNull = (b == null);
    bytes = b;
  }

  @Override
  public void setNull(int type) throws SQLException
  {
    // An incompatible type throws HY000 before any state changes.
    if (!isCompatible(type))
    {
      throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    }

    this.isNull = true;
    this.type = type;
    bytes = null;
    // Clearing cached and values keeps no earlier derived form alongside the new null state.
    cached = false;
    values = null;
  }

  @Override
  public void setNull()
  {
    isNull = true;
    bytes = null;
    cached = false;
    values = null;
  }

  @Override
  public void setObject(int type, Object value) throws SQLException
  {
    this.type = type;
    cached = false;
    values = null;
    if (value == null)
    {
      isNull = true;
      bytes = null;
    }
    else
    {
      isNull = false;
      // The caller's array is stored as is; a value that is not a byte[] fails the cast.
      bytes = (byte[]) value;
    }
  }

  // IMPLEMENT BaseData METHODS THAT SHOULD BE THE SAME FOR ALL BYTE ARRAY CLASSES:

  @Override
  public Object getObject() throws SQLException
  {
    if (isNull)
    {
      return null;
    }
    // Returns the decoded DateTimeValue, with no Calendar, rather than the raw bytes.
    return getDateTime((Calendar) null);
  }

  @Override
  public byte[] getBytes() throws SQLException
  {
    // Returns the internal array itself; after setNull or a null setObject it is null.
    return bytes;
  }

  @Override
  public byte[] getBytes(int maxLength, ConversionContext cc, ExceptionFactory ec) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      byte[] temp = bytes;
      // -1 means no limit. For example, 10 bytes with maxLength 4 yield a new 4-byte array holding
      // the first 4 bytes; otherwise the internal array itself is returned.
      if (maxLength != -1 && temp.length > maxLength)
      {
        byte[] temp2 = new byte[maxLength];
        System.arraycopy(temp, 0, temp2, 0, maxLength);
        temp = temp2;
      }
      return temp;
    }
    catch (Exception e)
    {
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      else
        throw ec.createException(6024);
    }
  }

  @Override
  public String getStringValue() throws SQLException
  {
    // Not guarded by isNull; formatting uses the connection's dateTimeFormat together with
    // sqlType.
    return getDateTime((Calendar) null).format(connection.dateTimeFormat, sqlType);
  }

  @Override
  public String getString(int maxLength, ExceptionFactory ec) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      String temp = getDateTime((Calendar) null).format(connection.dateTimeFormat, sqlType);
      // For example, a 19-character formatted value with maxLength 10 keeps its first 10
      // characters.
      if (maxLength != -1 && temp.length() > maxLength)
      {
        temp = temp.substring(0, maxLength);
      }
      return temp;
    }
    catch (Exception e)
    {
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      else
        throw ec.createException(6024);
    }
  }

  @Override
  public Date getDate(int maxLength, ExceptionFactory ec) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      DateTimeValue dtv = getDateTime((Calendar) null);
      // The deprecated java.sql.Date constructor counts years from 1900, hence the subtraction;
      // month and day are passed as DateTimeValue reports them.
      return new Date(dtv.getYear() - 1900, dtv.getMonth(), dtv.getDay());
    }
    catch (Exception e)
    {
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      else
        throw ec.createException(6024);
    }
  }

  @Override
  public Date getDate(int columnIndex, Calendar cal, ExceptionFactory ec) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      // The plain Date is built first, then convert adjusts it by cal.
      return convert(getDate(columnIndex, ec), cal, false);
    }
    catch (Exception e)
    {
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      else
        throw ec.createException(6024);
    }
  }

  @Override
  public Time getTime(int maxLength, ExceptionFactory ec) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      DateTimeValue dtv = getDateTime((Calendar) null);
      // Only hour, minute and second are kept; the date part of the value is dropped.
      return new Time(dtv.getHour(), dtv.getMinute(), dtv.getSecond());
    }
    catch (Exception e)
    {
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      else
        throw ec.createException(6024);
    }
  }

  @Override
  public Time getTime(int columnIndex, Calendar cal, ExceptionFactory ec) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      return convert(getTime(columnIndex, ec), cal, false);
    }
    catch (Exception e)
    {
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      else
        throw ec.createException(6024);
    }
  }

  @Override
  public DateTimeValue getDateTimeValue() throws SQLException
  {
    return getDateTime((Calendar) null);
  }

  @Override
  public DateTimeValue getDateTimeValue(int maxLength, ExceptionFactory ec) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      return getDateTime((Calendar) null);
    }
    catch (Exception e)
    {
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      else
        throw ec.createException(6024);
    }

  }

  @Override
  public DateTimeValue getDateTimeValue(int columnIndex, Calendar cal, ExceptionFactory ec) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      // Only this overload hands the caller's Calendar to getDateTime; all the others pass null.
      return getDateTime(cal);
    }
    catch (Exception e)
    {
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      else
        throw ec.createException(6024);
    }
  }

  @Override
  public InputStream getBinaryStream(int maxLength, BaseConnection conn, ExceptionFactory ec, boolean b) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      // The stream reads the internal array directly, so it reflects that array and not a copy.
      InputStream bais = new ByteArrayInputStream(bytes);

      int l = bytes.length;
      // Wrapped only while limitStreams is set. The wrapper gets the full length, and a maxLength
      // other than -1 lowers its limit.
      if (bais != null && limitStreams)
      {
        if (!(bais instanceof LimitedInputStream))
        {
          bais = new LimitedInputStream(bais, l, conn, ec);
        }
        // For example, 100 bytes with maxLength 20 give a wrapper built with length 100 whose
        // maxLength is then set to 20.
        if (maxLength != -1)
        {
          ((LimitedInputStream) bais).maxLength = maxLength;
        }
      }

      return bais;
    }
    catch (Exception e)
    {
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      else
        throw ec.createException(6024);
    }
  }

  /**
   * Wraps the stream the same way as the overload above; with limitStreams cleared, the plain
   * ByteArrayInputStream is returned.
   */
  @Override
  public InputStream getBinaryStream(int maxLength, BaseConnection conn, ExceptionFactory ec) throws SQLException
  {
    if (isNull)
      return null;

    try
    {
      InputStream bais = new ByteArrayInputStream(bytes);

      int l = bytes.length;
      if (bais != null && limitStreams)
      {
        if (!(bais instanceof LimitedInputStream))
        {
          bais = new LimitedInputStream(bais, l, conn, ec);
        }
        if (maxLength != -1)
        {
          ((LimitedInputStream) bais).maxLength = maxLength;
        }
      }
      return bais;
    }
    catch (Exception e)
    {
      if (e instanceof SQLException)
      {
        throw (SQLException) e;
      }
      else
        throw ec.createException(6024);
    }
  }

  @Override
  public void writeTo(ValueWriter writer) throws SQLException
  {
    if (isNull)
    {
      // A length of -1 marks null, which readFrom reads back as null; otherwise the length is
      // followed by exactly that many bytes.
      writer.writeLength(-1);
    }
    else
    {
      writer.writeLength(bytes.length);
      writer.writeBytes(bytes, 0, bytes.length);
    }
  }

  @Override
  public void readFrom(ValueReader reader) throws SQLException
  {
    int dataLength = reader.readLength();
    if (dataLength == -1)
    {
      // bytes keeps its old array here; isNull alone makes the getters treat the value as null.
      isNull = true;
    }
    else
    {
      // A new array each time: the old one may be shared, e.g. with a populate source.
      bytes = new byte[dataLength];
      reader.readBytes(bytes, 0, dataLength);
      isNull = false;
    }
    // Any previously derived form is dropped, because the bytes or the null state may have
    // changed.
    cached = false;
    values = null;
  }

  /**
   * Decodes bytes into a DateTimeValue; a null cal is passed by every caller except
   * getDateTimeValue with a Calendar.
   */
  protected abstract DateTimeValue getDateTime(Calendar cal) throws SQLException;
}
