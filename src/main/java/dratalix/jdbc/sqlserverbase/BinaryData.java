package dratalix.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import dratalix.sqlserverutil.BufferedByteStream;
import dratalix.sqlserverutil.ByteStringCodec;
import dratalix.sqlserverutil.ConversionContext;

/**
 * Base class for SQLBatchBins that are bound to binary types (such as Varbinary).
 */
@SuppressWarnings("nls")
public class BinaryData extends BaseBinaryData
{
  /**
   * Construct an unassigned object of the specified type and length.
   *
   * @param connection The associated connection.
   * @param aType The desired type of the object.
   * @param aSize The maximum number of bytes for the object.
   */
  public BinaryData(BaseConnection connection, int aType, int aSize)
  {
  	super(connection, aType, aSize);
  }

  /**
   * Construct an empty BINARY (code 2) value; the protocol sets the connection, and setBytes
   * grows the buffer.
   */
  public BinaryData()
  {
    super(null, 2, 0);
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

    // The caller gets a copy, so changes to it do not reach the stored data.
    byte[] result = new byte[length];
    System.arraycopy(data, 0, result, 0, length);
    return result;
  }

  /**
   * Return this object as a stream.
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
    try
    {
      InputStream result = new BufferedByteStream(new ByteArrayInputStream(data, 0, length));
      // The limited stream is given twice the byte count as its total length, though the stream
      // itself holds only length bytes.
      int totalDataLen = length * 2;
      if (result != null)
      {
        if (!(result instanceof LimitedInputStream))
          result = new LimitedInputStream(result, totalDataLen, conn, errors);
        if (maxBytes != -1)
          ((LimitedInputStream)result).maxLength = maxBytes;
      }
      return result;
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }
  
  /**
   * Return this object as a stream.
   *
   * @param maxBytes The maximum number of bytes to read, or -1.
   * @param conn The associated connection.
   * @param errors Creates the exceptions to throw.
   * @param noBufferAvailableFlag Not used here.
   *
   * @return The stream.
   */
  @Override
  public InputStream getAsciiStream(int maxBytes, BaseConnection conn, ExceptionFactory errors, boolean noBufferAvailableFlag) throws SQLException
  {
    // noBufferAvailableFlag is not used here.
    return getAsciiStream(maxBytes,conn,errors);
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
      // Build the stream without the length-limited wrapper.
      wrapStreams = false;
      InputStream inputStream = getBinaryStream(-1, conn, errors);
      wrapStreams = true;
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
      // Binary is shown as text through binaryToString; the length of 2 * bytes assumes two
      // characters per byte.
      String val = ByteStringCodec.bytesToString(data, length);
      Reader result = new StringReader(val);
      int totalDataLen = length * 2;
      if (result != null)
      {
      	if(wrapStreams)
      	{
      		if (!(result instanceof LimitedReader))
	          result = new LimitedReader(result, totalDataLen, conn, errors);
	        // Here maxChars is halved into the reader limit, so maxChars 10 allows 5.
	        if (maxChars != -1)
      		  ((LimitedReader)result).maxLength = (maxChars / 2);
   		}
      }
      return result;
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
  public Reader getCharacterStream(int maxChars, BaseConnection conn, ExceptionFactory errors, boolean 
  		noBufferAvailableFlag) throws SQLException
  {
    // noBufferAvailableFlag is not used here.
  	return getCharacterStream(maxChars,conn,errors);  	
  }

  /**
   * Return this object as a Clob.
   *
   * @param conn The associated connection.
   * @param errors Creates the exceptions to throw.
   *
   * @return A materialized Clob.
   */
  @Override
  public Clob getClob(BaseConnection conn, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      // Build the reader without the length-limited wrapper.
      wrapStreams = false;
      Reader inputStream = getCharacterStream(-1, conn, errors);
      wrapStreams = true;
      ClobReaderSource crs = new ClobReaderSource(errors, inputStream);
      return new ClobImpl(crs, conn, errors);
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
   * @return A materialized byte[].
   */
  @Override
  public byte[] getBytes() throws SQLException
  {
    // There is no null check; a null value returns a copy of whatever the current length and data
    // hold.
    byte[] result = new byte[length];
    System.arraycopy(data, 0, result, 0, length);
    return result;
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
      int actualBytes = length;
      // The result is cut to maxBytes; -1 means no limit. For example, 10 stored bytes with
      // maxBytes 4 gives the first 4.
      if (maxBytes != -1 && actualBytes > maxBytes)
        actualBytes = maxBytes;
      byte[] result = new byte[actualBytes];
      System.arraycopy(data, 0, result, 0, actualBytes);
      return result;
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
   * @return A materialized java.lang.String of this object (or length maxChar).
   */
  @Override
  public String getString(int maxChars, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      String val = ByteStringCodec.bytesToString(data, length);
      if (maxChars != -1 && val.length() > maxChars)
        return val.substring(0, maxChars);
      return val;
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }

  /**
   * Return this BaseData value's InputStream.
   *
   * @param maxChars The maximum number of bytes to read, or -1.
   * @param conn The associated connection.
   * @param errors Creates the exceptions to throw.
   * @param noBufferAvailableFlag Not used here.
   *
   * @return The stream.
   */
  @Override
  public InputStream getBinaryStream(int maxChars, BaseConnection conn, ExceptionFactory errors, boolean 
  		noBufferAvailableFlag) throws SQLException
  {
  	// noBufferAvailableFlag is not used here.
  	return getBinaryStream(maxChars,conn,errors);  	
  }

  /**
   * Return this BaseData value's InputStream.
   *
   * @param maxChars The maximum number of bytes to read, or -1.
   * @param conn The associated connection.
   * @param errors Creates the exceptions to throw.
   *
   * @return The stream.
   */
  @Override
  public InputStream getBinaryStream(int maxChars, BaseConnection conn, ExceptionFactory errors) throws SQLException
  {
    if (isNull)
      return null;
    try
    {
      InputStream result = new ByteArrayInputStream(data, 0, length);
      int totalDataLen = length;
      // When getBlob or getClob clear wrapStreams, the plain ByteArrayInputStream is returned
      // without a limit.
      if (result != null && wrapStreams)
      {
        if (!(result instanceof LimitedInputStream))
          result = new LimitedInputStream(result, totalDataLen, conn, errors);
        if (maxChars != -1)
          ((LimitedInputStream)result).maxLength = maxChars;
      }
      return result;
    }
    catch (Exception exc)
    {
      if (exc instanceof SQLException)
        throw (SQLException)exc;
      throw errors.createException(6024);
    }
  }

}
