/*
 * Wraps a character Reader, counting characters read or skipped so it can stop at maxLength and,
 * when a length was declared, throw if the stream turns out longer or shorter. Each operation
 * first refuses to run once the reader is closed or the owning connection has no usable protocol,
 * unless disableCheck was called. All work locks on the connection when one is given, so it
 * serializes with other code that locks the connection. getLength can buffer the whole stream into
 * a PagedTempBuffer to learn an unknown length and then swaps in a reader over that buffer.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import dratalix.sqlserverutil.PagedTempBuffer;
import dratalix.sqlserverutil.ByteArrayReader;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.ReaderInputStream;

public class LimitedReader extends Reader
{
  private static String footprint = "$Revision: #1 $";
  Reader reader;
  /**
   * -1 means the length was not declared; loadLength replaces it with the measured length.
   */
  long length;
  /**
   * The connection if there is one, otherwise this reader.
   */
  Object lock;
  /**
   * Characters delivered or skipped so far; reset sets it back to zero.
   */
  long count;
  boolean closed;
  public long maxLength = Long.MAX_VALUE;
  ExceptionFactory messages;
  BaseConnection connection;
  boolean needsCheck = true;
  /**
   * Set only by loadLength and released when the reader is closed.
   */
  PagedTempBuffer buffer;

  public LimitedReader(Reader paramReader, long declaredLength, BaseConnection paramBaseConnection, ExceptionFactory paramErrorFactory)
  {
    this.reader = paramReader;
    this.messages = paramErrorFactory;
    this.length = declaredLength;
    this.count = 0L;
    this.closed = false;
    this.connection = paramBaseConnection;
    if (paramBaseConnection != null)
      this.lock = paramBaseConnection;
    else
      this.lock = this;
  }

  final void disableCheck()
  {
    this.needsCheck = false;
  }

  final void checkOpen() throws IOException {
    // Throws message 6009 when the reader is closed, or the connection has no protocol or its
    // protocol mode is 1.
    if ((this.closed) || ((this.connection != null) && ((this.connection.protocol == null) || (this.connection.protocol.mode == 1)))) {
      throw new IOException(this.messages.createException(6009).getMessage());
    }
  }

  @Override
  public void close()
    throws IOException
  {
    synchronized (this.lock) {
      if (this.closed)
        return;
      this.reader.close();
      // closed is set only after the inner close returns, so if that throws the reader stays open.
      this.closed = true;

      if (this.buffer != null) {
        try {
          // Release errors are ignored so close still succeeds.
          this.buffer.release(true);
          this.buffer = null;
        }
        catch (UtilException localUtilException)
        {
        }
      }
    }
  }

  @Override
  public synchronized void mark(int paramInt)
    throws IOException
  {
    synchronized (this.lock) {
      if (this.closed)
        return;
      this.reader.mark(paramInt);
    }
  }

  @Override
  public boolean markSupported()
  {
    synchronized (this.lock) {
      if (this.closed)
        return false;
      return this.reader.markSupported();
    }
  }

  @Override
  public int read()
    throws IOException
  {
    synchronized (this.lock) {
      if (this.needsCheck) {
        checkOpen();
      }
      // Once maxLength characters have been counted, this reports end of stream without touching
      // the inner reader.
      if (this.count == this.maxLength) {
        return -1;
      }
      int i = this.reader.read();
      if (i != -1) {
        this.count += 1L;
      }
      boolean lengthMismatch = false;
      // With a declared length of 5, reading a 6th character makes count 6 > 5 and throws 6031;
      // hitting end of stream at count 4 also throws, because 4 != 5.
      if (this.length != -1L) {
        if (i != -1) {
          if (this.count > this.length) {
            lengthMismatch = true;
          }
        }
        else if (this.count != this.length) {
          lengthMismatch = true;
        }
        if (lengthMismatch) {
          throw new IOException(this.messages.messages.getLocalMessages().getMessage(6031, null));
        }
      }
      return i;
    }
  }

  @Override
  public int read(char[] cbuf, int off, int len)
    throws IOException
  {
    synchronized (this.lock) {
      if (this.needsCheck) {
        checkOpen();
      }
      if (this.count == this.maxLength) {
        return -1;
      }
      // Checks there is room in the array; length 10, off 8, len 5 leaves 2 < 5 and throws 6065.
      if (cbuf.length - off < len) {
        throw new IOException(this.messages.createException(6065).getMessage());
      }
      if (this.count + len > this.maxLength) {
        // Trims the request to what maxLength still allows; with maxLength 100 and count 95, a len
        // of 10 becomes 5.
        len = (int)(this.maxLength - this.count);
      }
      int i = this.reader.read(cbuf, off, len);
      if (i != -1) {
        // Counted also when the length is unknown, so maxLength caps the total read.
        this.count += i;
      }
      boolean lengthMismatch = false;
      if (this.length != -1L) {
        if (i != -1) {
          if (this.count > this.length) {
            lengthMismatch = true;
          }
        }
        else if (this.count != this.length) {
          lengthMismatch = true;
        }
        if (lengthMismatch) {
          throw new IOException(this.messages.messages.getLocalMessages().getMessage(6031, null));
        }
      }
      return i;
    }
  }

  @Override
  public int read(char[] paramArrayOfChar)
    throws IOException
  {
    synchronized (this.lock) {
      // The lock is reentrant, so taking it again in the three-argument read is fine.
      return read(paramArrayOfChar, 0, paramArrayOfChar.length);
    }
  }

  @Override
  public synchronized void reset()
    throws IOException
  {
    synchronized (this.lock) {
      if (this.needsCheck) {
        checkOpen();
      }
      this.reader.reset();
      this.count = 0L;
    }
  }

  @Override
  public long skip(long n)
    throws IOException
  {
    synchronized (this.lock) {
      if (this.needsCheck) {
        checkOpen();
      }
      // Skipped characters are added to count, so later length checks and the maxLength cap see them.
      if (n > this.maxLength - this.count) {
        n = this.maxLength - this.count;
      }
      long l = this.reader.skip(n);
      this.count += l;
      return l;
    }
  }

  /**
   * Not locked; with an unknown length the first call reads the whole inner reader through
   * loadLength.
   */
  public long getLength()
    throws SQLException
  {
    if (this.length == -1L) {
      loadLength();
    }
    return this.length;
  }

  // Buffers the whole reader to find its length; the length is the byte count halved.
  public long loadLength()
    throws SQLException
  {
    try
    {
      // Reader characters are turned into bytes and stored in 2048-byte pages; 2048 bytes stored
      // gives a length of 1024.
      InputStream bytes = new ReaderInputStream(this.reader);
      this.buffer = new PagedTempBuffer(2048);
      long byteCount = 0L;
      byte[] arrayOfByte = new byte[1024];
      int i = 0;
      while (i != -1) {
        i = bytes.read(arrayOfByte);
        if (i != -1) {
          this.buffer.writeBytesAt(byteCount, arrayOfByte, 0, i);
          byteCount += i;
        }
      }
      bytes.close();
      this.reader.close();
      // Later reads come from the buffered copy, because the original reader has been drained and
      // closed.
      this.reader = new ByteArrayReader(this.buffer.getInputStream());
      this.length = (byteCount / 2L);
    } catch (IOException localIOException) {
      // IO and utility failures come back to the caller as SQLExceptions.
      throw this.messages.translateException(localIOException);
    }
    catch (UtilException localUtilException) {
      throw this.messages.translateException(localUtilException);
    }
    return this.length;
  }
}
