/*
 * Holds one binary value as an InputStream and serves it as bytes, text, byte and character
 * streams, or as a Blob or Clob built over it. The stream is shared state: every getter works from
 * the same object, and getBytes reads it to the end and closes it. The buffered flag decides
 * whether getBinaryStream and getCharacterStream wrap their results in limiting wrappers, and
 * getBlob and getClob switch it off around their inner call to get the unwrapped form. setNull,
 * setObject, setBinaryStream and readFrom clear cached and values.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import dratalix.sqlserverutil.BufferedByteStream;
import dratalix.sqlserverutil.ByteStringCodec;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.StreamCharReader;

public class StreamData extends BaseData
{
  private static String footprint = "$Revision: #1 $";
  protected InputStream stream;
  /**
   * When true, getBinaryStream and getCharacterStream wrap their results; setStreamLimiting sets
   * it, and getBlob and getClob clear it around their inner call.
   */
  private boolean buffered = true;
  
  public StreamData()
  {
    super.type = 14;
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
    super.populate(source);
    if (!isNull) {
      // For another StreamData, the base fields and the source's stream are copied.
      if ((source instanceof StreamData))
      {
        StreamData baseDataRsult = (StreamData)source;
        // Both holders then refer to one stream object, so reading through either advances the
        // other.
        stream = baseDataRsult.stream;
      }
      else
      {
        BaseConnection conn = super.connection;
        
        // A maxLength of -1 asks the source for its whole binary stream with no limit.
        stream = source.getBinaryStream(-1, conn, conn.exceptionTranslator);
      }
    }
    super.type = 14;
  }
  
  @Override
  protected void loadFromValues()
  throws SQLException
  {
    // The first entry of values is cast to InputStream; a null entry marks the value null.
    InputStream str = (InputStream)values[0];
    if (str == null)
    {
      isNull = true;
    }
    else
    {
      isNull = false;
    }
    stream = str;
  }
  
  @Override
  public void setNull(int typJDBC)
  throws SQLException
  {
    if (isCompatible(typJDBC))
    {
      isNull = true;
      
      super.type = typJDBC;
      stream = null;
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
    stream = null;
    cached = false;
    values = null;
  }
  
  @Override
  public void setBinaryStream(InputStream newStream)
  throws SQLException
  {
    super.type = 14;
    cached = false;
    values = null;
    if (newStream == null)
    {
      isNull = true;
      
      stream = null;
    }
    else
    {
      isNull = false;
      
      stream = newStream;
    }
  }
  
  @Override
  public void setObject(int index, Object rhs)
  throws SQLException
  {
    // A null argument sets only the null flag, hiding the old stream from the getters; an argument
    // that is not an InputStream throws ClassCastException.
    if (rhs == null)
    {
      isNull = true;
    }
    else
    {
      stream = ((InputStream)rhs);
      isNull = false;
    }
    super.type = 14;
    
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
    return stream;
  }
  
  @Override
  public InputStream getAsciiStream(int maxLength, BaseConnection conn, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    // The byte stream is buffered and then wrapped for limiting without consulting the buffered
    // flag; maxLength, when not -1, is set on the wrapper. The stripPadding overload below does
    // the same and does not use its flag.
    InputStream retStream = new BufferedByteStream(stream);
    if (retStream != null)
    {
      if (!(retStream instanceof LimitedInputStream)) {
        retStream = new LimitedInputStream(retStream, -1L, conn, errors);
      }
      if (maxLength != -1) {
        ((LimitedInputStream)retStream).maxLength = maxLength;
      }
    }
    return retStream;
  }
  
  @Override
  public InputStream getAsciiStream(int maxLength, BaseConnection conn, ExceptionFactory errors, boolean stripPadding)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    InputStream retStream = new BufferedByteStream(stream);
    if (retStream != null)
    {
      if (!(retStream instanceof LimitedInputStream)) {
        retStream = new LimitedInputStream(retStream, -1L, conn, errors);
      }
      if (maxLength != -1) {
        ((LimitedInputStream)retStream).maxLength = maxLength;
      }
    }
    return retStream;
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
      // With buffering off, getBinaryStream returns the raw stream, so the BlobSource reads the
      // data directly rather than through a LimitedInputStream; the flag is set to true
      // afterwards.
      buffered = false;
      
      InputStream input = getBinaryStream(-1, conn, errors);
      
      buffered = true;
      
      BlobSource blobSource = new BlobSource(errors, input);
      
      return new BinaryBlob(blobSource, conn, errors);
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
    OutputStream oStream = null;
    try
    {
      oStream = new ByteArrayOutputStream();
      
      // Reads 1024 bytes at a time until read returns -1, then closes the stream; an IOException
      // from read or close is converted with errors.translateException.
      byte[] buffer = new byte[1024];
      
      boolean done = false;
      while (!done)
      {
        int nRead;
        try
        {
          nRead = stream.read(buffer, 0, buffer.length);
        }
        catch (IOException ex1)
        {
          throw errors.translateException(ex1);
        }
        if (nRead == -1)
        {
          done = true;
          try
          {
            stream.close();
          }
          catch (IOException ex2)
          {
            throw errors.translateException(ex2);
          }
        }
        else
        {
          oStream.write(buffer, 0, nRead);
        }
      }
      byte[] bytes = ((ByteArrayOutputStream)oStream).toByteArray();
      // The whole stream is read before trimming, so 3000 bytes with maxLength 1000 takes reads of
      // 1024, 1024 and 952 bytes and returns the first 1000.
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
  public Reader getCharacterStream(int maxLength, BaseConnection conn, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      Reader retReader = null;
      int length = -1;
      
      BufferedByteStream inputStream = new BufferedByteStream(stream);
      // When the stream is a LimitedInputStream its length is doubled before being given to the
      // reader wrapper, so 50 becomes 100; -1 stays -1.
      if ((stream instanceof LimitedInputStream))
      {
        length = (int)((LimitedInputStream)stream).getLength();
        if (length != -1) {
          length <<= 1;
        }
      }
      StreamCharReader streamChar = new StreamCharReader(inputStream);
      
      retReader = streamChar;
      if ((retReader != null) && (buffered))
      {
        if (!(retReader instanceof LimitedReader)) {
          retReader = new LimitedReader(retReader, length, conn, errors);
        }
        // The limit is halved for the reader, so maxLength 100 gives the LimitedReader a limit of
        // 50.
        if (maxLength != -1) {
          ((LimitedReader)retReader).maxLength = (maxLength / 2);
        }
      }
      return retReader;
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
  public Reader getCharacterStream(int maxLength, BaseConnection conn, ExceptionFactory errors, boolean stripPadding)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      Reader retReader = null;
      int length = -1;
      BufferedByteStream inputStream = new BufferedByteStream(stream);
      // Here the length is passed on without doubling, and stripPadding is not used.
      if ((stream instanceof LimitedInputStream)) {
        length = (int)((LimitedInputStream)stream).getLength();
      }
      StreamCharReader streamChar = new StreamCharReader(inputStream);
      
      retReader = streamChar;
      if ((retReader != null) && (buffered))
      {
        if (!(retReader instanceof LimitedReader)) {
          retReader = new LimitedReader(retReader, length, conn, errors);
        }
        if (maxLength != -1) {
          ((LimitedReader)retReader).maxLength = (maxLength / 2);
        }
      }
      return retReader;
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
      // The two-argument getBytes overload supplies the bytes; the decoded text is cut to
      // maxLength characters when longer, and -1 means no cut.
      byte[] bytes = getBytes(maxLength, errors);
      
      String result = ByteStringCodec.bytesToString(bytes, bytes.length);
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
    InputStream retStream = stream;
    // With buffering off the stored stream itself is returned. Otherwise an existing
    // LimitedInputStream is reused, so setting maxLength changes its limit for every holder of it,
    // and any other stream is wrapped with length -1.
    if ((retStream != null) && (buffered))
    {
      if (!(retStream instanceof LimitedInputStream)) {
        retStream = new LimitedInputStream(retStream, -1L, conn, errors);
      }
      if (maxLength != -1) {
        ((LimitedInputStream)retStream).maxLength = maxLength;
      }
    }
    return retStream;
  }
  
  @Override
  public InputStream getBinaryStream(int maxLength, BaseConnection conn, ExceptionFactory errors, boolean stripPadding)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    InputStream retStream = stream;
    // Behaves like the three-argument overload; stripPadding is not used.
    if ((retStream != null) && (buffered))
    {
      if (!(retStream instanceof LimitedInputStream)) {
        retStream = new LimitedInputStream(retStream, -1L, conn, errors);
      }
      if (maxLength != -1) {
        ((LimitedInputStream)retStream).maxLength = maxLength;
      }
    }
    return retStream;
  }
  
  @Override
  public InputStream getBinaryStream()
  throws SQLException
  {
    // Returns the stored stream as is, with no wrapping and no limit.
    return stream;
  }
  
  @Override
  public Clob getClob(BaseConnection conn, ExceptionFactory errors)
  throws SQLException
  {
    if (isNull) {
      return null;
    }
    try
    {
      // As in getBlob, buffering is turned off so the Clob reads the StreamCharReader directly
      // rather than a LimitedReader, then set to true again.
      buffered = false;
      
      Reader reader = getCharacterStream(-1, conn, errors);
      
      buffered = true;
      
      ClobReaderSource clobSource = new ClobReaderSource(errors, reader);
      
      return new ClobImpl(clobSource, conn, errors);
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
      // Closing failures are swallowed so the base error handling still runs and its exception is
      // returned.
      if (stream != null) {
        stream.close();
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
    // The null flag comes first and the stream follows only when non-null, the order readFrom
    // reads them in.
    writer.writeNull(isNull);
    if (!isNull) {
      writer.writeStream(stream, false);
    }
  }
  
  @Override
  public void readFrom(ValueReader reader)
  throws SQLException
  {
    // Mirrors writeTo, and clears cached and values either way.
    isNull = reader.readNull();
    if (isNull) {
      stream = null;
    } else {
      stream = reader.readStream();
    }
    cached = false;
    values = null;
  }
}
