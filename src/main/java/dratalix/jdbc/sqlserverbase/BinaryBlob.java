package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * A java.sql.Blob over a BlobAccessor. Positions are 1-based and go straight to the accessor. A
 * read-only accessor that keeps no cache of its own is read through a BlobCache.
 */
public class BinaryBlob implements Blob
{
  private static String footprint = "$Revision: #1 $";

  /** The connection the value came from; statements bind a Blob of their own connection as is. */
  public BaseConnection connection;

  protected BlobAccessor accessor;

  protected ExceptionFactory errors;

  private boolean freed;

  public BinaryBlob(BlobAccessor accessor, BaseConnection conn, ExceptionFactory errors)
  {
    // Only an accessor that is neither cached nor writable gets the BlobCache; writable ones are
    // used directly.
    if (!accessor.isCached() && !accessor.isWritable())
      accessor = new BlobCache(accessor, errors);
    this.accessor = accessor;
    this.connection = conn;
    this.errors = errors;
  }

  final void checkOpen() throws SQLException
  {
    if (freed)
      throw errors.createException(6009);
  }

  final void checkWritable() throws SQLException
  {
    checkOpen();
    if (!accessor.isWritable())
      throw errors.createException(6003);
  }

  /** Fails unless pos lies in 1..length+1; returns the length. */
  final long checkPosition(long pos) throws SQLException
  {
    checkOpen();
    long total = accessor.length();
    // length+1 is allowed so a write can append at the end; a read there returns no bytes.
    if (pos < 1 || pos > total + 1)
      throw errors.createException(6069, new String[]{"pos"});
    return total;
  }

  @Override
  public long length() throws SQLException
  {
    checkOpen();
    return accessor.length();
  }

  @Override
  public byte[] getBytes(long pos, int length) throws SQLException
  {
    long total = checkPosition(pos);
    if (length < 0)
      throw errors.createException(6069, new String[]{"length"});
    // With length 10, pos 8 and a request for 5 bytes, 3 are read.
    byte[] bytes = new byte[(int) Math.min(length, total - pos + 1)];
    // A short read is trimmed to what was read, and a negative count gives an empty array.
    int read = bytes.length == 0 ? 0 : accessor.readBytes(bytes, 0, pos, bytes.length);
    if (read < bytes.length)
    {
      byte[] part = new byte[Math.max(read, 0)];
      System.arraycopy(bytes, 0, part, 0, part.length);
      return part;
    }
    return bytes;
  }

  /** A LimitedInputStream of the value's length: statements binding the Blob read that length from it. */
  @Override
  public InputStream getBinaryStream() throws SQLException
  {
    checkOpen();
    // The limit is the length at this call; the inner stream's end of -1 would follow the current
    // length.
    return new LimitedInputStream(new BlobInputStream(1, -1), accessor.length(), connection, errors);
  }

  @Override
  public InputStream getBinaryStream(long pos, long length) throws SQLException
  {
    long total = checkPosition(pos);
    // With length 10 and pos 8, a length of 3 ends at byte 10 and passes, while 4 fails.
    if (length < 0 || pos - 1 + length > total)
      throw errors.createException(6069, new String[]{"length"});
    // The end is exclusive, so bytes pos through pos+length-1 are read.
    return new BlobInputStream(pos, pos + length);
  }

  /** The flag (stripPadding) does not apply to a Blob's bytes: this is getBinaryStream(). */
  public InputStream getStream(boolean stripPadding) throws SQLException
  {
    return getBinaryStream();
  }

  @Override
  public long position(byte[] pattern, long start) throws SQLException
  {
    checkOpen();
    if (start < 1)
      throw errors.createException(6069, new String[]{"start"});
    long total = accessor.length();
    int plen = pattern.length;
    // The window holds at least the pattern, so each pass moves on by at least one byte.
    byte[] window = new byte[Math.max(8192, plen * 2)];
    long pos = start;
    while (pos + plen - 1 <= total)
    {
      int n = (int) Math.min(window.length, total - pos + 1);
      n = n == 0 ? 0 : accessor.readBytes(window, 0, pos, n);
      if (n < plen)
        break;
      for (int i = 0; i + plen <= n; i++)
      {
        int j = 0;
        while (j < plen && window[i + j] == pattern[j])
          j++;
        if (j == plen)
          return pos + i;
      }
      // The last plen-1 bytes are read again in the next pass, so a match that crosses two windows
      // is still found: with n 8192 and plen 4, pos moves on by 8189.
      pos += n - plen + 1;
    }
    return -1;
  }

  @Override
  public long position(Blob pattern, long start) throws SQLException
  {
    // The whole pattern is read into memory; its length is cast to int.
    return position(pattern.getBytes(1, (int) pattern.length()), start);
  }

  @Override
  public int setBytes(long pos, byte[] bytes) throws SQLException
  {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  /** Returns the count of bytes written; a partial write returns the part written. */
  @Override
  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
  {
    checkWritable();
    checkPosition(pos);
    if (offset < 0 || len < 0 || offset + len > bytes.length)
      throw errors.createException(6069, new String[]{"len"});
    int written = accessor.writeBytes(pos, bytes, offset, len);
    // A negative count from the accessor marks a partial write, and its magnitude is returned.
    return written < 0 ? -written : written;
  }

  @Override
  public OutputStream setBinaryStream(long pos) throws SQLException
  {
    checkWritable();
    checkPosition(pos);
    return new BlobOutputStream(pos);
  }

  @Override
  public void truncate(long len) throws SQLException
  {
    checkWritable();
    // Only shortening is allowed; len equal to the length leaves the value unchanged.
    if (len < 0 || len > accessor.length())
      throw errors.createException(6069, new String[]{"len"});
    accessor.truncate(len);
  }

  /** Closes the accessor; a second call does nothing. */
  @Override
  public void free() throws SQLException
  {
    if (freed)
      return;
    // Set before close, so a close that throws is not tried again.
    freed = true;
    accessor.close();
  }

  /** Reads from position pos up to, not including, end; an end of -1 means the current length. */
  private class BlobInputStream extends InputStream
  {
    private long pos;
    private final long end;
    private boolean closed;

    BlobInputStream(long pos, long end)
    {
      this.pos = pos;
      this.end = end;
    }

    @Override
    public int read() throws IOException
    {
      byte[] one = new byte[1];
      // Masked to 0..255 so a 0xFF byte is not taken for end of stream.
      return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
      if (closed)
        throw new IOException(errors.createException(6009).getMessage());
      if (off < 0 || len < 0 || len > b.length - off)
        throw new IOException(errors.createException(6065).getMessage());
      if (len == 0)
        return 0;
      try
      {
        // Positions are 1-based, so the exclusive end for the whole value is length+1.
        long limit = end == -1 ? accessor.length() + 1 : end;
        if (pos >= limit)
          return -1;
        int n = accessor.readBytes(b, off, pos, (int) Math.min(len, limit - pos));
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
      closed = true;
    }
  }

  /** Writes bytes at consecutive positions from pos on. */
  private class BlobOutputStream extends OutputStream
  {
    private long pos;
    private boolean closed;

    BlobOutputStream(long pos)
    {
      this.pos = pos;
    }

    @Override
    public void write(int b) throws IOException
    {
      write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
      if (closed)
        throw new IOException(errors.createException(6009).getMessage());
      try
      {
        int n = accessor.writeBytes(pos, b, off, len);
        // A short write fails and pos is not advanced.
        if (n < len)
          throw new IOException(errors.createException(6069, new String[]{"len"}).getMessage());
        pos += n;
      }
      catch (SQLException e)
      {
        throw new IOException(e.getMessage(), e);
      }
    }

    @Override
    public void close()
    {
      closed = true;
    }
  }
}
