package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.PagedTempBuffer;

/**
 * The byte-stream twin of LimitedReader: reads stop at maxLength and, when a declared length is
 * known (not -1), fail if the stream yields more or fewer bytes than declared.
 */
public class LimitedInputStream extends InputStream
{
  private static String footprint = "$Revision: #1 $";
  InputStream stream;
  /** The declared length in bytes, or -1 while unknown. */
  public long streamLength;
  Object lock;
  long count;
  boolean closed;
  public long maxLength = Long.MAX_VALUE;
  ExceptionFactory messages;
  BaseConnection connection;
  boolean needsCheck = true;
  PagedTempBuffer buffer;

  public LimitedInputStream(InputStream stream, long length, BaseConnection connection, ExceptionFactory messages)
  {
    this.stream = stream;
    this.messages = messages;
    this.streamLength = length;
    this.count = 0L;
    this.closed = false;
    this.connection = connection;
    // Reads are serialized with other work on the same connection.
    if (connection != null)
      this.lock = connection;
    else
      this.lock = this;
  }

  /** Reads no longer check the connection's state, as LimitedReader.disableCheck. */
  final void init()
  {
    this.needsCheck = false;
  }

  final void checkOpen() throws IOException
  {
    // Fails with 6009 when this stream is closed, or when its connection has no protocol or the
    // protocol is in mode 1.
    if ((this.closed) || ((this.connection != null) && ((this.connection.protocol == null) || (this.connection.protocol.mode == 1)))) {
      throw new IOException(this.messages.createException(6009).getMessage());
    }
  }

  final IOException lengthMismatch()
  {
    return new IOException(this.messages.getMessages().getLocalMessages().getMessage(6031, null));
  }

  @Override
  public void close() throws IOException
  {
    synchronized (this.lock) {
      // Closing twice is a no-op.
      if (this.closed)
        return;
      this.stream.close();
      this.closed = true;
      if (this.buffer != null) {
        try {
          // Drops the pages and the temp file of a stream buffered by getLength.
          this.buffer.release(true);
          this.buffer = null;
        }
        catch (UtilException e) {
        }
      }
    }
  }

  @Override
  public synchronized void mark(int readLimit)
  {
    synchronized (this.lock) {
      if (this.closed)
        return;
      this.stream.mark(readLimit);
    }
  }

  @Override
  public boolean markSupported()
  {
    synchronized (this.lock) {
      if (this.closed)
        return false;
      return this.stream.markSupported();
    }
  }

  @Override
  public int available() throws IOException
  {
    synchronized (this.lock) {
      if (this.needsCheck)
        checkOpen();
      // The result never exceeds the bytes left before maxLength.
      return (int) Math.min(this.stream.available(), this.maxLength - this.count);
    }
  }

  @Override
  public int read() throws IOException
  {
    synchronized (this.lock) {
      if (this.needsCheck)
        checkOpen();
      // At maxLength this returns -1 without touching the underlying stream.
      if (this.count == this.maxLength)
        return -1;
      int b = this.stream.read();
      if (b != -1)
        this.count += 1L;
      // With a declared length, surplus bytes fail as soon as they are read, and end of stream
      // fails unless exactly the declared count arrived. Declared 10 with 12 available fails on
      // the 11th byte; declared 10 with 8 available fails at end of stream.
      if (this.streamLength != -1L && (b != -1 ? this.count > this.streamLength : this.count != this.streamLength))
        throw lengthMismatch();
      return b;
    }
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    synchronized (this.lock) {
      if (this.needsCheck)
        checkOpen();
      if (this.count == this.maxLength)
        return -1;
      // Bad offset or length bounds raise 6065.
      if (off < 0 || len < 0 || b.length - off < len)
        throw new IOException(this.messages.createException(6065).getMessage());
      // A single read never crosses maxLength.
      if (this.count + len > this.maxLength)
        len = (int) (this.maxLength - this.count);
      int n = this.stream.read(b, off, len);
      if (n != -1)
        this.count += n;
      if (this.streamLength != -1L && (n != -1 ? this.count > this.streamLength : this.count != this.streamLength))
        throw lengthMismatch();
      return n;
    }
  }

  @Override
  public int read(byte[] b) throws IOException
  {
    return read(b, 0, b.length);
  }

  @Override
  public synchronized void reset() throws IOException
  {
    synchronized (this.lock) {
      if (this.needsCheck)
        checkOpen();
      this.stream.reset();
      // Count restarts at zero, which matches the stream only if the mark was set at its start.
      this.count = 0L;
    }
  }

  @Override
  public long skip(long n) throws IOException
  {
    synchronized (this.lock) {
      if (this.needsCheck)
        checkOpen();
      // Skipped bytes count towards maxLength and the declared length.
      long skipped = this.stream.skip(Math.min(n, this.maxLength - this.count));
      this.count += skipped;
      return skipped;
    }
  }

  /** The declared length; an unknown one (-1) is found by buffering the whole stream. */
  public long getLength() throws SQLException
  {
    synchronized (this.lock) {
      if (this.streamLength == -1L) {
        try {
          // The stream is drained into a paged buffer, which spills to a temp file when large,
          // and then read back from it, so the data stays readable after being measured.
          this.buffer = new PagedTempBuffer();
          this.buffer.readFrom(0L, this.stream);
          this.stream.close();
          this.stream = this.buffer.getInputStream();
          // Later reads are checked against the measured size.
          this.streamLength = this.buffer.size();
        }
        catch (Exception e) {
          // Any failure while buffering surfaces as an SQLException.
          throw this.messages.translateException(e);
        }
      }
      return this.streamLength;
    }
  }
}
