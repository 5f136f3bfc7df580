/*
 * Holds one binary large-object value and converts it to the JDBC forms a caller asks for. The
 * value is whatever was stored, such as an accessor from readFrom, another BlobData's object, or a
 * Blob from setObject or from another data's getBlob. getBlob replaces a BlobAccessor with a
 * BinaryBlob in place, and getBytes, getString and both getBinaryStream overloads all go through
 * getBlob. Each getter checks the null flag before touching value.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import dratalix.sqlserverutil.ByteStringCodec;
import dratalix.sqlserverutil.ConversionContext;

public class BlobData extends BaseData
{
  private static String footprint = "$Revision: #1 $";
  protected Object value;
  /**
   * When true, both getBinaryStream overloads wrap their result in a LimitedInputStream;
   * setStreamLimiting changes it.
   */
  private boolean buffered = true;
  
  public BlobData()
  {
    super.type = 19;
  }
  
  @Override
  public void setStreamLimiting(boolean newBuffered)
  {
    buffered = newBuffered;
  }
  
  @Override
  public void populate(BaseData source)
  throws SQLException
  {
    // The null flag is read only after the base populate call, and type is forced back to 19 at
    // the end, whatever that call left in it.
    super.populate(source);
    if (!isNull) {
      // Another BlobData hands over its stored object as is, so both holders then refer to the
      // same accessor or Blob; any other source is asked for a Blob through the connection's
      // exception translator.
      if ((source instanceof BlobData))
      {
        BlobData baseDataRsult = (BlobData)source;
        
        value = baseDataRsult.value;
      }
      else
      {
        BaseConnection conn = super.connection;
        
        value = source.getBlob(conn, conn.exceptionTranslator);
      }
    }
    super.type = 19;
  }
  
  @Override
  protected void loadFromValues()
  throws SQLException
  {
    Object blobInput = values[0];
    if (blobInput == null) {
      isNull = true;
    } else {
      isNull = false;
    }
    value = blobInput;
  }
  
  @Override
  public void setNull(int typJDBC)
  throws SQLException
  {
    // Only a JDBC type accepted by isCompatible is stored in place of 19; any other raises
    // SQLException with SQLState HY000 and changes nothing.
    if (isCompatible(typJDBC))
    {
      isNull = true;
      
      super.type = typJDBC;
      value = null;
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
  public void setObject(int index, Object rhs)
  throws SQLException
  {
    // A null argument sets only the null flag, and the old object is hidden because each getter
    // checks isNull first; the index is not used.
    if (rhs == null) {
      isNull = true;
    } else {
      value = rhs;
      isNull = false;
    }
    super.type = 19;
    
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
  public Blob getBlob(BaseConnection conn, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      // The accessor is wrapped once and the wrapper stored back, so later calls return the same
      // BinaryBlob. A value that is neither an accessor nor a Blob fails the cast, and that
      // ClassCastException, like any non-SQL exception, ends in errors.createException(6024).
      if ((value instanceof BlobAccessor)) {
        value = new BinaryBlob((BlobAccessor)value, conn, errors);
      }
      return (Blob)value;
    }
    catch (Exception ex)
    {
      if ((ex instanceof SQLException)) {
        throw ((SQLException)ex);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public byte[] getBytes(int maxLength, ConversionContext dataContext, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      Blob blobObj = getBlob(null, errors);
      
      // The length is narrowed to int and capped when maxLength is non-negative; a 5000-byte blob
      // with maxLength 1000 reads positions 1 to 1000, since Blob positions start at 1. The second
      // trim covers a Blob returning more than asked; -1 means no limit.
      int byteCount = (int)blobObj.length();
      if ((maxLength >= 0) && (byteCount > maxLength)) {
        byteCount = maxLength;
      }
      byte[] bytes = blobObj.getBytes(1L, byteCount);
      if ((maxLength != -1) && (bytes.length > maxLength))
      {
        byte[] newBytes = new byte[maxLength];
        System.arraycopy(bytes, 0, newBytes, 0, maxLength);
        
        bytes = newBytes;
      }
      return bytes;
    }
    catch (Exception ex)
    {
      if ((ex instanceof SQLException)) {
        throw ((SQLException)ex);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public String getString(int maxLength, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      String result = null;
      
      Blob blobObj = getBlob(null, errors);
      
      int byteCount = (int)blobObj.length();
      // The byte count is capped at half of maxLength, so maxLength 9 reads at most 4 bytes, and
      // the decoded text is then cut to maxLength characters if still longer.
      if ((maxLength >= 0) && (byteCount > maxLength / 2)) {
        byteCount = maxLength / 2;
      }
      byte[] bytes = blobObj.getBytes(1L, byteCount);
      
      result = ByteStringCodec.bytesToString(bytes, bytes.length);
      if ((maxLength != -1) && (result.length() > maxLength)) {
        result = result.substring(0, maxLength);
      }
      return result;
    }
    catch (Exception ex)
    {
      if ((ex instanceof SQLException)) {
        throw ((SQLException)ex);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public InputStream getBinaryStream(int maxLength, BaseConnection conn, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      InputStream retStream = null;
      int length = -1;
      Blob blobObj = getBlob(conn, errors);
      
      retStream = blobObj.getBinaryStream();
      // A stream that is already a LimitedInputStream is reused, and maxLength, when not -1, is
      // written into its field, so its existing limit is replaced.
      if ((retStream != null) && (buffered))
      {
        if (!(retStream instanceof LimitedInputStream)) {
          retStream = new LimitedInputStream(retStream, length, conn, errors);
        }
        if (maxLength != -1) {
          ((LimitedInputStream)retStream).maxLength = maxLength;
        }
      }
      return retStream;
    }
    catch (Exception ex)
    {
      if ((ex instanceof SQLException)) {
        throw ((SQLException)ex);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  public InputStream getBinaryStream(int maxLength, BaseConnection conn, ExceptionFactory errors, boolean stripPadding)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      Object retStream = null;
      int length = -1;
      Blob blobObj = getBlob(conn, errors);
      // Only a BinaryBlob receives stripPadding; any other Blob gives its plain binary stream and
      // the flag has no effect.
      if ((blobObj instanceof BinaryBlob)) {
        retStream = ((BinaryBlob)blobObj).getStream(stripPadding);
      } else {
        retStream = blobObj.getBinaryStream();
      }
      if ((retStream != null) && (buffered))
      {
        if (!(retStream instanceof LimitedInputStream)) {
          retStream = new LimitedInputStream((InputStream)retStream, length, conn, errors);
        }
        if (maxLength != -1) {
          ((LimitedInputStream)retStream).maxLength = maxLength;
        }
      }
      return (InputStream)retStream;
    }
    catch (Exception ex)
    {
      if ((ex instanceof SQLException)) {
        throw ((SQLException)ex);
      }
    }
    throw errors.createException(6024);
  }
  
  @Override
  protected SQLException handleError(ExceptionFactory errors)
  throws SQLException
  {
    try
    {
      // Any failure to close, including a cast failure when value holds a Blob, is swallowed so
      // the base error handling still runs and its exception is returned.
      if (value != null) {
        ((BlobAccessor)value).close();
      }
    }
    catch (Exception ex1) {}
    return super.handleError(errors);
  }
  
  @Override
  public boolean isStreamed()
  {
    return true;
  }
  
  @Override
  public void writeTo(ValueWriter writer)
  throws SQLException
  {
    writer.writeNull(isNull);
    if (!isNull) {
      // getBlob may have wrapped the accessor, and setObject may have given an ordinary Blob.
      BlobAccessor accessor;
      // A plain Blob is read again through its binary stream inside a new BlobSource built with
      // the connection's exception translator.
      if (value instanceof BlobAccessor)
        accessor = (BlobAccessor)value;
      else if (value instanceof BinaryBlob)
        accessor = ((BinaryBlob)value).accessor;
      else
        accessor = new BlobSource(connection.exceptionTranslator, ((Blob)value).getBinaryStream());
      writer.writeBlob(accessor);
    }
  }
  
  @Override
  public void readFrom(ValueReader reader)
  throws SQLException
  {
    // Reads in the order writeTo writes: the null flag, then an accessor only for a non-null
    // value; cached and values are cleared either way.
    isNull = reader.readNull();
    if (isNull) {
      value = null;
    } else {
      value = reader.readBlobAccessor();
    }
    cached = false;
    values = null;
  }
}
