package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import dratalix.sqlserverutil.ByteStringCodec;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.StreamCharReader;

/**
 * SQLBatchBins that are bound to streams.
 */
@SuppressWarnings("nls")
public class StreamData2 extends BaseData
{
  /**
   * Revision marker.
   */
  private static String footprint = "$Revision: #1 $";

  /**
   * Stored value for this object.
   */
  protected InputStream stream;
  
  /**
   * Whether getCharacterStream wraps its reader in a LimitedReader.
   */
  private boolean wrapReaders;

  /**
   * Construct an unassigned object.
   */
  public StreamData2()
  {
    // Readers start out wrapped; getBlob clears this only while it opens its stream and then sets
    // it back.
    wrapReaders = true;
    // The object starts out as type 15 and goes back to it after every assign and setStream.
    type = 15;
  }

  /**
   * Assign the specified value to this object.
   * Throw an exception if the value is incompatible with the type of this object.
   *
   * @param value The value.
   */
  @Override
  public void populate(BaseData value) throws SQLException
  {
    super.populate(value);
    if (!isNull)
    {
      // Another StreamData2 hands over its stream object itself, so both objects then read from
      // one stream and whichever reads first consumes it.
      if (value instanceof StreamData2)
        stream = ((StreamData2)value).stream;
      else
      {
        // Any other kind of value is opened as a stream with no byte limit (-1), and the
        // exceptions come from this object's connection.
        BaseConnection connection = super.connection;
        stream = value.getAsciiStream(-1, connection, connection.exceptionTranslator);
      }
    }
    // assign may have copied the source's type in super.assign, so it is forced back to 15 here.
    type = 15;
  }

  /**
   * Read the parameter value.
   */
  @Override
  protected void loadFromValues() throws SQLException
  {
    // The first deferred value has to be an InputStream or null; any other type fails the cast
    // with a ClassCastException.
    InputStream streamValue = (InputStream)(values[0]);
    if (streamValue == null)
      isNull = true;
    else
      isNull = false;
    stream = streamValue;
  }

  /**
   * Set this object to null.
   */
  @Override
  public void setNull(int aType) throws SQLException
  {
    // Any type that isCompatibleType accepts is kept as the new type, so after this call the type
    // need not be 15.
    if (!isCompatible(aType))
    {
      throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
    }

    isNull = true;
    type = aType;
    stream = null;
    // Clearing the deferred state stops a later readParameter from bringing back an older bound
    // value.
    cached = false;
    values = null;
  }

  /**
   * Clear this object.
   */
  @Override
  public void setNull()
  {
    isNull = true;
    stream = null;
    cached = false;
    values = null;
  }


  /**
   * Set this object to the specified InputStream.
   */
  @Override
  public void setBinaryStream(InputStream aStream) throws SQLException
  {
    type = 15;
    cached = false;
    values = null;
    if (aStream == null)
    {
      isNull = true;
      stream = null;
    }
    else
    {
      isNull = false;
      stream = aStream;
    }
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
    // Unlike setStream, this keeps the caller's type rather than forcing 15.
    type = aType;
    cached = false;
    values = null;
    if (aValue == null)
    {
      isNull = true;
      stream = null;
    }
    else
    {
      isNull = false;
      // Callers have checked compatibility beforehand, so a value that is not an InputStream fails
      // here with a ClassCastException.
      stream = (InputStream)aValue;
    }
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

    return stream;
  }

  /*
    Return the stored stream.
  */
  @Override
  public InputStream getBinaryStream() throws SQLException
  {
  	// The raw stream is returned even when the value is null, and no limit wrapper is added.
  	return stream;
  }

  /**
   * Return this value as a stream.
   *
   * @param maxBytes The maximum number of bytes to read, or -1.
   * @param conn The associated connection.
   * @param errors Creates the exceptions to throw.
   *
   * @return The stream.
   */
  @Override
  public InputStream getAsciiStream(int maxBytes, BaseConnection conn, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    InputStream result = stream;
    if (result != null)
    {
      // A stream that is already limited is used as it is, so the limit set below changes the
      // shared stream for every later reader.
      if (!(result instanceof LimitedInputStream))
        result = new LimitedInputStream(result, -1L, conn, errors);

      // With -1 the existing limit is left alone; for example, maxBytes 100 caps reads at 100
      // bytes.
      if (maxBytes != -1)
        ((LimitedInputStream)result).maxLength = maxBytes;
    }
    return result;
  }
  
   /**
   * Return this value as a stream.
   *
   * @param maxBytes The maximum number of bytes to read, or -1.
   * @param conn The associated connection.
   * @param errors Creates the exceptions to throw.
   * @param noBufferAvailableFlag Not used here.
   *
   * @return The stream.
   */
  @Override
  public InputStream getAsciiStream(int maxBytes, BaseConnection conn, ExceptionFactory errors, 
  		boolean noBufferAvailableFlag) throws SQLException
  {
    if (isNull)
      return null;
    InputStream result = stream;
    // The flag makes no difference here; this gives the same result as openStream(maxBytes, ...).
    int maxLength = -1;
    if (result != null)
    {
      if (!(result instanceof LimitedInputStream))
        result = new LimitedInputStream(result, maxLength, conn, errors);

      if (maxBytes != -1)
        ((LimitedInputStream)result).maxLength = maxBytes;
    }
    return result;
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
    try
    {
      // Every numeric and date getter reads the whole stream as text through getString, which
      // consumes and closes it, so a second get on the same object finds no data.
      String value = getString(-1, errors).trim();
      return new BigDecimal(value);
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      // Any parse failure, such as a NumberFormatException, becomes error 6024; SQLExceptions pass
      // through as they are.
      throw errors.createException(6024);
    }
  }

  /**
   * Return this object as a Blob.
   *
   * @param conn The associated connection.
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized Blob.
   */
  @Override
  public Blob getBlob(BaseConnection conn, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      // The flag goes back to true only if the open succeeds; if it throws, it stays false and
      // later readers go unwrapped.
      wrapReaders = false;
      InputStream inputStream = getBinaryStream(-1, conn, errors);
      wrapReaders = true;
      BlobSource bs = new BlobSource(errors, inputStream);
      return new BinaryBlob(bs, conn, errors);
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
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
    try
    {
      String value = getString(-1, errors).trim();
      // Only true, 1, false and 0 are accepted, in any case and after trimming; anything else
      // gives error 6024.
      if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1"))
        return true;
      else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0"))
        return false;
      throw errors.createException(6024);
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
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
    try
    {
      String value = getString(-1, errors).trim();
      return Byte.parseByte(value);
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }

  /**
   * Return this object as a byte[].
   *
   * @param maxBytes The maximum number of bytes to extract.
   * @param cc The target type and other information.
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized byte[].
   */
  @Override
  public byte[] getBytes(int maxBytes, ConversionContext cc, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      String val = getString(-1, errors);
      // The text is turned back into bytes according to cc, and only then cut, so maxBytes counts
      // converted bytes, not stream bytes.
      byte[] bytesRslt = stringToBytes(val, cc, errors);
      if (maxBytes == -1 || bytesRslt.length <= maxBytes)
        return bytesRslt;
      byte[] returnResult = new byte[maxBytes];
      System.arraycopy(bytesRslt, 0, returnResult, 0, maxBytes);
      return returnResult;
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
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
    try
    {
      String value = getString(-1, errors).trim();
      return Short.parseShort(value);
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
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
    try
    {
      String value = getString(-1, errors).trim();
      return Integer.parseInt(value);
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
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
    try
    {
      String value = getString(-1, errors).trim();
      return Long.parseLong(value);
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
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
    try
    {
      String value = getString(-1, errors).trim();
      return Float.valueOf(value).floatValue();
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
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
    try
    {
      String value = getString(-1, errors).trim();
      return Double.valueOf(value).doubleValue();
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }

  /**
   * Return this object as a String.
   *
   * @param maxChars The maximum number of characters, or -1.
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized String.
   */
  @Override
  public String getString(int maxChars, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      int totalDataLen = -1;
      // A known stream length between 1 and Integer.MAX_VALUE sets the read buffer size; otherwise
      // 5 * 2048 = 10240 bytes is used.
      if (stream instanceof LimitedInputStream)
      {
        long streamLength = ((LimitedInputStream)stream).streamLength;
        if (streamLength > 0 && streamLength <= Integer.MAX_VALUE)
          totalDataLen = (int)streamLength;
      }

      // Fall back to a fixed buffer size when the length is unknown.
      if (totalDataLen == -1)
        totalDataLen = 5 * 2048;

      StringBuilder sb = new StringBuilder(totalDataLen);

      byte[] buffer = new byte[totalDataLen];
      for (boolean done = false; !done;)
      {
        int len;
        try
        {
          // Each chunk is decoded on its own, so the buffer size decides where chunk boundaries
          // fall in the decoded text.
          len = stream.read(buffer, 0, buffer.length);
        }
        catch (IOException e)
        {
          throw errors.translateException(e);
        }
        if (len == -1)
        {
          done = true;
          try
          {
            // The stream is closed once it reaches end of data, so it can be read only one time.
            stream.close();
          }
          catch (IOException e)
          {
            throw errors.translateException(e);
          }
        }
        else
        {
          String str = ByteStringCodec.bytesToLatin1String(buffer, len);
          sb.append(str);
        }
      }
      String value = sb.toString();
      // The cut is made after the whole stream has been read, so maxChars does not reduce how much
      // is read.
      if (maxChars != -1 && value.length() > maxChars)
        return value.substring(0, maxChars);
      return value;
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }

  /**
   * Return this object as a Reader.
   *
   * @param maxChars The maximum number of characters to extract.
   * @param conn The associated connection.
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized Reader.
   */
  @Override
  public Reader getCharacterStream(int maxChars, BaseConnection conn, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      Reader reader = null;
      int totalDataLen = -1;

      reader = new StreamCharReader(stream);
      if (stream instanceof LimitedInputStream)
      {
        // The length is narrowed to int with no range check, unlike getString.
        totalDataLen = (int)((LimitedInputStream)stream).getLength();
      }

      if (reader != null)
      {
        if(wrapReaders)	
        {
        	// A new StreamCharReader is never a LimitedReader, so when wrapping is on it is always
        	// wrapped.
        	if (!(reader instanceof LimitedReader))
          	reader = new LimitedReader(reader, totalDataLen, conn, errors);
        	// The limit is half of maxChars, using integer division: maxChars 9 gives a limit of
        	// 4.
        	if (maxChars != -1)
          	((LimitedReader)reader).maxLength = maxChars / 2;
        }
      }
      return reader;
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }
  
  /**
   * Return this object as a Reader.
   *
   * @param maxChars The maximum number of characters to extract.
   * @param conn The associated connection.
   * @param errors Creates the exceptions to throw.
   * @param noBufferAvailableFlag Not used here.
   *
   * @return A materialized Reader.
   */
  @Override
  public Reader getCharacterStream(int maxChars, BaseConnection conn, ExceptionFactory errors,
  		boolean noBufferAvailableFlag) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      Reader reader = null;
      int totalDataLen = -1;

      // This does the same as getCharacterStream; the flag has no effect.
      reader = new StreamCharReader(stream);
      if (stream instanceof LimitedInputStream)
      {
        totalDataLen = (int)((LimitedInputStream)stream).getLength();
      }

      if (reader != null)
      {
        if(wrapReaders)	
        {
        	if (!(reader instanceof LimitedReader))
          	reader = new LimitedReader(reader, totalDataLen, conn, errors);
        	if (maxChars != -1)
          	((LimitedReader)reader).maxLength = maxChars / 2;
        }
      }
      return reader;
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }


  /**
   * Return this object as a date.
   *
   * @param cc Not used here.
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized date.
   */
  @Override
  public Date getDate(int cc, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      String value = getString(-1, errors).trim();
      // The text must be in the form Date.valueOf accepts (yyyy-[m]m-[d]d); anything else becomes
      // error 6024.
      return Date.valueOf(value);
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }

  /**
   * Return this object as a time.
   *
   * @param cc Not used here.
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized time.
   */
  @Override
  public Time getTime(int cc, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      String value = getString(-1, errors).trim();
      return Time.valueOf(value);
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }

  /**
   * Return this object as a parsed date/time.
   *
   * @param cc Not used here.
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized parsed date/time.
   */
  @Override
  public DateTimeValue getDateTimeValue(int cc, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      String value = getString(-1, errors).trim();
      return DateTimeValue.parse(value);
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }

  /**
   * Close the stream and return the exception that should be thrown.
   *
   * @param errors Creates the exceptions to throw.
   *
   * @return The exception that should be thrown.
   */
  @Override
  protected SQLException handleError(ExceptionFactory errors) throws SQLException
  {
    try
    {
      // Close failures are ignored so that the exception from super.closeAndWrap is the one
      // returned.
      stream.close();
    }
    catch (Exception e)
    {
      // Ignore
    }
    return super.handleError(errors);
  }

  /**
   * Indicate if this BaseData may consume the underlying stream.
   */
  @Override
  public boolean isStreamed()
  {
    return true;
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
    if (!isNull)
      vw.writeStream(stream, false);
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
    if (isNull)
      stream = null;
    else
    {
      stream = sd.readStream();
    }
    cached = false;
    values = null;
  }
}
