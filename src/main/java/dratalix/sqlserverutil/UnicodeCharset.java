/*
 * Converts between Java chars and two-byte UTF-16 code units, big-endian by default or
 * little-endian after setLittleEndian. String and char-array encoding, whole-stream encoding and
 * decoding, byte-array decoding, and the Reader and InputStream wrappers all branch on the one
 * bigEndian flag. Switching that flag changes every later call, including calls on wrappers that
 * were already opened. The inherited charBuffer and byteBuffer are shared scratch space, so any
 * result that returns them is overwritten by the next conversion on the same instance.
 */
package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class UnicodeCharset
  extends ConversionContext
{
  private static String footprint = "$Revision: #1 $";
  /**
   * Byte-order flag read on every conversion; true puts the high byte of each char first.
   */
  private boolean bigEndian;
  /**
   * One-element holder, created on first use, that encode reuses to receive the byte length from
   * encodeWithLength.
   */
  private int[] lengthHolder;
  /**
   * Passes the stream given to openReader or openInputStream to the new wrapper, which copies it
   * into its own field when it is created.
   */
  private InputStream inputStream;
  /**
   * Raw input buffer for decodeStream, separate from the inherited byteBuffer that receives the
   * widened output; each raw byte becomes two output bytes.
   */
  private byte[] byteBuffer;
  
  public UnicodeCharset()
  {
    super.initialize();
    // Big-endian is the default; setLittleEndian is the only call that changes it, and no call
    // sets it back.
    bigEndian = true;
  }
  
  @Override
  public boolean isFixedWidth()
  {
    return true;
  }
  
  @Override
  public int getMaxByteCount()
  {
    return 2;
  }
  
  @Override
  public int getMinByteCount()
  {
    return 1;
  }
  
  /**
   * After this call, getCoder drops a cached big-endian coder so that the next coder matches the
   * new order.
   */
  public void setLittleEndian()
  {
    bigEndian = false;
  }
  
  @Override
  public byte[] encode(String s)
    throws UtilException
  {
    if (lengthHolder == null) {
      lengthHolder = new int[1];
    }
    // encodeWithLength returns the shared buffer, which can be longer than the data.
    // ByteUtils.resize is therefore asked for exactly two bytes per char; for example, "ab" gives
    // 4 bytes.
    return ByteUtils.resize(encodeWithLength(s, lengthHolder), s.length() << 1);
  }
  
  @Override
  public byte[] encodeWithLength(String s, int[] len)
    throws UtilException
  {
    int strLen = s.length();
    ensureCapacity(strLen);
    
    // The loops below fill strLen chars of the inherited charBuffer and 2 * strLen bytes of the
    // inherited byteBuffer, so ensureCapacity must have made both buffers that large.
    s.getChars(0, strLen, super.charBuffer, 0);
    int i;
    if (bigEndian)
    {
      for (i = 0; i < strLen; i++)
      {
        char currentChar = super.charBuffer[i];
        // '\b' is the char value 8, so this line takes the high byte. For example, 'é' (0x00E9)
        // becomes 0x00 0xE9 here and 0xE9 0x00 in the little-endian loop.
        super.byteBuffer[(i << 1)] = ((byte)(currentChar >>> '\b'));
        super.byteBuffer[((i << 1) + 1)] = ((byte)currentChar);
      }
    }
    else
    {
      for (i = 0; i < strLen; i++)
      {
        char currentChar = super.charBuffer[i];
        super.byteBuffer[(i << 1)] = ((byte)currentChar);
        super.byteBuffer[((i << 1) + 1)] = ((byte)(currentChar >>> '\b'));
      }
    }
    // The returned array is the shared inherited buffer, so callers must read only len[0] bytes
    // and copy them before the next conversion.
    len[0] = (strLen << 1);
    return super.byteBuffer;
  }
  
  @Override
  public int encodeChars(char[] charArray, int charOffset, int charLength, byte[] byteArray, int byteOffset)
    throws UtilException
  {
    int i;
    if (bigEndian)
    {
      for (i = 0; i < charLength; i++)
      {
        // Bytes go into the caller's array from byteOffset, which needs room for 2 * charLength
        // bytes. The returned byte count is that size; for example, 3 chars give 6.
        char currentChar = charArray[(charOffset++)];
        byteArray[(byteOffset + (i << 1))] = ((byte)(currentChar >>> '\b'));
        byteArray[(byteOffset + (i << 1) + 1)] = ((byte)currentChar);
      }
    }
    else
    {
      for (i = 0; i < charLength; i++)
      {
        char currentChar = charArray[(charOffset++)];
        byteArray[(byteOffset + (i << 1))] = ((byte)currentChar);
        byteArray[(byteOffset + (i << 1) + 1)] = ((byte)(currentChar >>> '\b'));
      }
    }
    return charLength << 1;
  }
  
  @Override
  public void decodeStream(InputStream ins, int len, OutputStream out)
    throws UtilException
  {
    ensureCapacity(super.chunkSize);
    try
    {
      if (byteBuffer == null) {
        byteBuffer = new byte[super.chunkSize];
      }
      while (len > 0)
      {
        // Reads at most one chunkSize per pass, for example 4, 4 and 2 bytes when len is 10 and
        // chunkSize is 4. A short read that is not end of stream just takes another pass.
        int difference = Math.min(len, super.chunkSize);
        
        int count = ins.read(byteBuffer, 0, difference);
        // End of stream before len bytes have arrived is reported as UtilException 1002.
        if (count == -1) {
          throw new UtilException(1002);
        }
        // each single byte becomes a two-byte character with a zero high byte
        int i;
        if (bigEndian)
        {
          for (i = 0; i < count; i++)
          {
            super.byteBuffer[(i << 1)] = 0;
            super.byteBuffer[((i << 1) + 1)] = byteBuffer[i];
          }
        }
        else
        {
          for (i = 0; i < count; i++)
          {
            super.byteBuffer[(i << 1)] = byteBuffer[i];
            super.byteBuffer[((i << 1) + 1)] = 0;
          }
        }
        // Writes only the bytes filled in this pass: count raw bytes become count * 2 output
        // bytes.
        out.write(super.byteBuffer, 0, count << 1);
        
        len -= count;
      }
    }
    catch (IOException e)
    {
      // An IOException from either stream is rethrown as a UtilException that carries only its
      // message.
      throw UtilException.createError(e.getMessage());
    }
  }
  
  @Override
  public void encodeStream(Reader reader, int charCount, OutputStream byteStream)
    throws UtilException
  {
    ensureCapacity(super.chunkSize);
    try
    {
      while (charCount > 0)
      {
        int difference = Math.min(charCount, super.chunkSize);
        
        // Reads at most chunkSize chars into the inherited charBuffer. End of input before
        // charCount chars have been read throws UtilException 1002, as decodeStream does.
        int count = reader.read(super.charBuffer, 0, difference);
        if (count == -1) {
          throw new UtilException(1002);
        }
        int i;
        if (bigEndian)
        {
          for (i = 0; i < count; i++)
          {
            char currentChar = super.charBuffer[i];
            super.byteBuffer[(i << 1)] = ((byte)(currentChar >>> '\b'));
            super.byteBuffer[((i << 1) + 1)] = ((byte)currentChar);
          }
        }
        else
        {
          for (i = 0; i < count; i++)
          {
            char currentChar = super.charBuffer[i];
            super.byteBuffer[(i << 1)] = ((byte)currentChar);
            super.byteBuffer[((i << 1) + 1)] = ((byte)(currentChar >>> '\b'));
          }
        }
        byteStream.write(super.byteBuffer, 0, count << 1);
        
        charCount -= count;
      }
    }
    catch (IOException e)
    {
      throw UtilException.createError(e.getMessage());
    }
  }
  
  /**
   * Builds numChars chars from consecutive byte pairs starting at byteOffset. Each byte is masked
   * with 0xFF so negative bytes add no sign bits; for example, big-endian 0x30 0xC0 gives (0x30 <<
   * 8) | 0xC0 = 0x30C0.
   */
  private final void decodeBytes(byte[] byteData, int byteOffset, char[] charData, int charOffset, int numChars)
  {
    int bPos = 0;
    int cPos = 0;
    if (bigEndian)
    {
      while (cPos < numChars)
      {
        charData[(cPos + charOffset)] = ((char)((byteData[(bPos + byteOffset)] & 0xFF) << 8 | byteData[(bPos + 1 + byteOffset)] & 0xFF));
        bPos += 2;
        cPos++;
      }
    }
    else
    {
      while (cPos < numChars)
      {
        charData[(cPos + charOffset)] = ((char)((byteData[(bPos + 1 + byteOffset)] & 0xFF) << 8 | byteData[(bPos + byteOffset)] & 0xFF));
        
        bPos += 2;
        cPos++;
      }
    }
  }
  
  @Override
  public String decode(byte[] byteData, int byteOffset, int byteCount)
    throws UtilException
  {
    // Zero bytes return the inherited EMPTY_STRING without touching the buffers.
    if (byteCount == 0) {
      return EMPTY_STRING;
    }
    // Integer division drops an odd final byte; for example, 5 bytes give 2 chars.
    int charCount = byteCount / 2;
    ensureCapacity(charCount);
    decodeBytes(byteData, byteOffset, super.charBuffer, 0, charCount);
    return new String(super.charBuffer, 0, charCount);
  }
  
  @Override
  public int decodeInto(byte[] byteData, int byteOffset, int byteCount, char[] charArray, int charOffset)
    throws UtilException
  {
    if (byteCount == 0) {
      return 0;
    }
    int charCount = byteCount / 2;
    if (charCount > charArray.length) {
      charCount = charArray.length;
    }
    decodeBytes(byteData, byteOffset, charArray, charOffset, charCount);
    return charCount;
  }
  
  /**
   * Picks the UTF-16 decoder whose byte order matches bigEndian at the moment of the call.
   */
  @Override
  protected Coder createCoder()
    throws UtilException
  {
    if (bigEndian) {
      return new Utf16BeDecoder();
    }
    return new Utf16LeDecoder();
  }
  
  // drops the cached buffer so that one of the matching byte order gets created
  @Override
  public synchronized Coder getCoder()
    throws UtilException
  {
    if ((bigEndian) && ((super.cachedCoder instanceof Utf16LeDecoder))) {
      super.cachedCoder = null;
    } else if ((super.cachedCoder instanceof Utf16BeDecoder)) {
      super.cachedCoder = null;
    }
    return super.getCoder();
  }
  
  @Override
  public synchronized Reader openReader(InputStream in)
    throws UtilException
  {
    // The wrapper copies this field when it is created, and the method is synchronized, so a later
    // call cannot swap the stream of a reader that was already returned.
    inputStream = in;
    
    return new Reader()
    {
      private InputStream inputStream = UnicodeCharset.this.inputStream;
      private byte[] byteBuffer;
      
      @Override
      public int read()
        throws IOException
      {
        // Each char needs two bytes. If either read hits end of stream the method returns -1, so a
        // lone final byte never becomes a char.
        int ch1 = inputStream.read();
        int ch2 = inputStream.read();
        if ((ch1 == -1) || (ch2 == -1)) {
          return -1;
        }
        // bigEndian is read from the outer instance on each call, not fixed when the reader was
        // opened.
        return bigEndian ? (char)((ch1 & 0xFF) << 8 | ch2 & 0xFF) : (char)((ch2 & 0xFF) << 8 | ch1 & 0xFF);
      }
      
      @Override
      public int read(char[] cbuf, int off, int len)
        throws IOException
      {
        int byteCount = len << 1;
        // The scratch array is reused across calls and only grows, to two bytes per requested
        // char.
        if ((byteBuffer == null) || (byteBuffer.length < byteCount)) {
          byteBuffer = new byte[byteCount];
        }
        int length = inputStream.read(byteBuffer, 0, byteCount);
        // Passes -1 (end of stream) or 0 straight back to the caller.
        if (length <= 0) {
          return length;
        }
        // Converts bytes read into chars; for example, 8 bytes give 4 chars written into cbuf
        // starting at off.
        byteCount = length / 2;
        
        decodeBytes(byteBuffer, 0, cbuf, off, byteCount);
        
        return byteCount;
      }
      
      @Override
      public void close()
        throws IOException
      {
        inputStream.close();
      }
    };
  }
  
  @Override
  public synchronized InputStream openInputStream(InputStream in, int rawLen)
    throws UtilException
  {
    inputStream = in;
    
    return new InputStream()
    {
      private InputStream inputStream = UnicodeCharset.this.inputStream;
      
      @Override
      public int read()
        throws IOException
      {
        // Every single-byte read fails; only read(byte[], int, int) returns data.
        throw new IOException("Single byte reads are not supported by this InputStream derivative");
      }
      
      @Override
      public int read(byte[] b, int off, int len)
        throws IOException
      {
        // only whole two-byte characters are read
        len &= 0xFFFFFFFE;
        if (len == 0) {
          return 0;
        }
        // Reads raw bytes into the caller's array; in big-endian mode they are returned unchanged.
        len = inputStream.read(b, off, len);
        // Little-endian input is swapped pair by pair, so callers receive big-endian bytes; for
        // example, 0x41 0x00 becomes 0x00 0x41. A -1 result skips the loop and is returned as is.
        if (!bigEndian) {
          for (int i = 0; i < len; i += 2)
          {
            byte tmp = b[off];
            b[off] = b[(off + 1)];
            b[(off + 1)] = tmp;
            off += 2;
          }
        }
        return len;
      }
      
      @Override
      public void close()
        throws IOException
      {
        inputStream.close();
      }
    };
  }
}
