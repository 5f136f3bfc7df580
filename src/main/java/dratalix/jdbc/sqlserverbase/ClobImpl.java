package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

import dratalix.sqlserverutil.ReaderInputStream2;

/**
 * A java.sql.Clob over a ClobSource. Positions are 1-based and go straight to the source. A reusable
 * source (a column's CharBuffer) gets one more reference, which free() gives back.
 */
public class ClobImpl implements Clob
{
  private static String footprint = "$Revision: #1 $";

  /** The connection the value came from; statements bind a Clob of their own connection as is. */
  public BaseConnection connection;

  protected ClobSource source;

  protected ExceptionFactory errors;

  private boolean freed;

  public ClobImpl(ClobSource source, BaseConnection conn, ExceptionFactory errors) throws SQLException
  {
    this.source = source;
    this.connection = conn;
    this.errors = errors;
    // Only a reusable source is shared, so only it takes a reference here. A non-reusable one
    // belongs to this Clob alone, and free() drops its only reference.
    if (source.isReusable())
      source.addRef();
  }

  final void checkOpen() throws SQLException
  {
    if (freed)
      throw errors.createException(6009);
  }

  /** Fails unless pos lies in 1..length+1; returns the length. */
  final long checkPosition(long pos) throws SQLException
  {
    checkOpen();
    long total = source.length();
    // pos may be length+1, one past the end, so that writes can append. A read there yields
    // nothing.
    if (pos < 1 || pos > total + 1)
      throw errors.createException(6069, new String[]{"pos"});
    return total;
  }

  @Override
  public long length() throws SQLException
  {
    checkOpen();
    return source.length();
  }

  @Override
  public String getSubString(long pos, int length) throws SQLException
  {
    long total = checkPosition(pos);
    if (length < 0)
      throw errors.createException(6069, new String[]{"length"});
    // Clips the request to what is left. For example, pos 4 with length 20 on a 10-char value
    // reads 10 - 4 + 1 = 7 chars.
    int count = (int) Math.min(length, total - pos + 1);
    if (count == 0)
      return "";
    char[] chars = new char[count];
    int read = source.getChars(chars, 0, pos, count);
    // The source may copy fewer than count chars, so only the copied part is used.
    return new String(chars, 0, read);
  }

  /** A LimitedReader of the value's length: statements binding the Clob read that length from it. */
  @Override
  public Reader getCharacterStream() throws SQLException
  {
    checkOpen();
    return new LimitedReader(source.getReader(), source.length(), connection, errors);
  }

  @Override
  public Reader getCharacterStream(long pos, long length) throws SQLException
  {
    long total = checkPosition(pos);
    // The range must end inside the value. On 10 chars, pos 3 with length 8 ends at 3 - 1 + 8 = 10
    // and passes; length 9 gives 11 and fails.
    if (length < 0 || pos - 1 + length > total)
      throw errors.createException(6069, new String[]{"length"});
    // end is exclusive: pos 3 with length 8 gives end 11 and reads chars 3..10.
    return new RangeReader(pos, pos + length);
  }

  /** One byte per char; chars above 0xFF keep only their low byte. */
  @Override
  public InputStream getAsciiStream() throws SQLException
  {
    return new ReaderInputStream2(getCharacterStream());
  }

  @Override
  public long position(String searchstr, long start) throws SQLException
  {
    checkOpen();
    if (start < 1)
      throw errors.createException(6069, new String[]{"start"});
    // A pattern that cannot fit before the end is not searched for.
    if (start - 1 + searchstr.length() > source.length())
      return -1;
    return source.findString(searchstr, start);
  }

  @Override
  public long position(Clob searchstr, long start) throws SQLException
  {
    // The whole search value is read into a String, with its length narrowed to int.
    return position(searchstr.getSubString(1, (int) searchstr.length()), start);
  }

  @Override
  public int setString(long pos, String str) throws SQLException
  {
    return setString(pos, str, 0, str.length());
  }

  /** Returns the count of chars written; a partial write returns the part written. */
  @Override
  public int setString(long pos, String str, int offset, int len) throws SQLException
  {
    checkPosition(pos);
    if (offset < 0 || len < 0 || offset + len > str.length())
      throw errors.createException(6069, new String[]{"len"});
    int written = source.setChars(pos, str.toCharArray(), offset, len);
    // The source reports a partial write as a negative count, which is returned here as a positive
    // one.
    return written < 0 ? -written : written;
  }

  @Override
  public OutputStream setAsciiStream(long pos) throws SQLException
  {
    final Writer writer = setCharacterStream(pos);
    return new OutputStream()
    {
      @Override
      public void write(int b) throws IOException
      {
        // Each byte becomes the char of the same value, 0..255.
        writer.write(b & 0xFF);
      }

      @Override
      public void close() throws IOException
      {
        writer.close();
      }
    };
  }

  @Override
  public Writer setCharacterStream(long pos) throws SQLException
  {
    checkPosition(pos);
    return new PositionWriter(pos);
  }

  @Override
  public void truncate(long len) throws SQLException
  {
    checkOpen();
    if (len < 0 || len > source.length())
      throw errors.createException(6069, new String[]{"len"});
    source.truncate(len);
  }

  /**
   * Gives back this Clob's reference on the source; the last reference frees its data. A second
   * call does nothing.
   */
  @Override
  public void free() throws SQLException
  {
    if (freed)
      return;
    // Set before release(), so that a later call does nothing even if release() throws.
    freed = true;
    source.release();
  }

  /** Reads the chars from position pos up to, not including, end. */
  private class RangeReader extends Reader
  {
    private long pos;
    private final long end;

    RangeReader(long pos, long end)
    {
      this.pos = pos;
      this.end = end;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
      // close() sets pos to -1, after which reads fail with 6009.
      if (pos < 0)
        throw new IOException(errors.createException(6009).getMessage());
      if (len == 0)
        return 0;
      if (pos >= end)
        return -1;
      try
      {
        int n = source.getChars(cbuf, off, pos, (int) Math.min(len, end - pos));
        // A source that yields nothing before end is taken as the end of the data.
        if (n <= 0)
          return -1;
        pos += n;
        return n;
      }
      catch (SQLException e)
      {
        throw new IOException(e.getMessage(), e);
      }
    }

    @Override
    public void close()
    {
      pos = -1;
    }
  }

  /** Writes chars at consecutive positions from pos on. */
  private class PositionWriter extends Writer
  {
    private long pos;

    PositionWriter(long pos)
    {
      this.pos = pos;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
      if (pos < 0)
        throw new IOException(errors.createException(6009).getMessage());
      try
      {
        int n = source.setChars(pos, cbuf, off, len);
        // Unlike setString, a short write fails here, because write() has no way to return a
        // count.
        if (n < 0 || n < len)
          throw new IOException(errors.createException(6069, new String[]{"len"}).getMessage());
        pos += n;
      }
      catch (SQLException e)
      {
        throw new IOException(e.getMessage(), e);
      }
    }

    /** Each write goes straight to the source, so nothing is pending. */
    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
      // Marks the writer closed, so later writes fail with 6009.
      pos = -1;
    }
  }
}
