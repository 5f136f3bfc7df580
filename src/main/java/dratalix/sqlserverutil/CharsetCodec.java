/*
 * Converts between text and bytes with a named Java charset, implementing the ConversionContext
 * operations for whole strings, char ranges, streams, readers and a char-as-byte-pair input
 * stream. The constructor checks that the charset is supported, records its per-char byte widths
 * and then calls the inherited initialize(). The stream methods work through the inherited
 * byteBuffer and charBuffer, sized by ensureCapacity(chunkSize). openInputStream passes its
 * arguments through fields to an anonymous stream that copies them when it is built. createCoder
 * hands the charset name to CharsetDecoder.
 */
package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class CharsetCodec extends ConversionContext {

 private static String footprint = "$Revision: #1 $";

 private String charsetName;

 /**
  * Largest byte count the encoder may produce for one char, cut from the encoder's float to int.
  */
 int maxBytesPerChar;

 /**
  * Byte length of "0" in this charset; isFixedWidth compares it with maxBytesPerChar.
  */
 int minBytesPerChar;

 /**
  * Set by openInputStream so the anonymous stream's initializer can pick it up.
  */
 private InputStream inputStream;

 private int streamSize;

 public CharsetCodec(String name) throws UtilException {
  try {
   // Fails early if the charset is not supported.
   " ".getBytes(name);
   charsetName = name;
   maxBytesPerChar = (int) Charset.forName(name).newEncoder().maxBytesPerChar();
   minBytesPerChar = "0".getBytes(name).length;
  } catch (UnsupportedEncodingException e) {
   throw new UtilException(1007, name);
  }

  initialize();
 }

 @Override
 public boolean isFixedWidth() {
  // With UTF-8 the maximum is 3 and the minimum 1, so this is false; with ISO-8859-1 both are 1,
  // so it is true.
  return maxBytesPerChar == minBytesPerChar;
 }

 @Override
 public int getMaxByteCount() {
  return maxBytesPerChar;
 }

 @Override
 public int getMinByteCount() {
  // Reports 1 whatever minBytesPerChar holds.
  return 1;
 }

 @Override
 public byte[] encode(String text) throws UtilException {
  try {
   return text.getBytes(charsetName);
  } catch (UnsupportedEncodingException e) {
   throw UtilException.createError(e.getMessage());
  }
 }

 @Override
 public int encodeChars(char from[], int fromOffset, int inputLength, byte into[], int intoOffset) throws UtilException {
  try {
   // Encodes through a temporary String; into must have room for the whole encoded length at
   // intoOffset or arraycopy throws, and the return counts bytes written, not chars.
   String temp = new String(from, fromOffset, inputLength);
   byte buffer[] = temp.getBytes(charsetName);
   System.arraycopy(buffer, 0, into, intoOffset, buffer.length);
   return buffer.length;
  } catch (UnsupportedEncodingException e) {
   throw UtilException.createError(e.getMessage());
  }
 }

 @Override
 public byte[] encodeWithLength(String text, int length[]) throws UtilException {
  byte temp[] = encode(text);
  // length[0] gets the byte count; the returned array is the exact-size result of encode.
  length[0] = temp.length;
  return temp;
 }

 @Override
 public void decodeStream(InputStream in, int length, OutputStream out) throws UtilException {
  // Called before the loop so the inherited buffers can take up to chunkSize units per pass.
  ensureCapacity(chunkSize);
  try {
   OutputStreamWriter temp = new OutputStreamWriter(out, charsetName);
   while (length > 0) {
    int seg = Math.min(length, chunkSize);
    int result = in.read(byteBuffer, 0, seg);
    // A short read just loops again; only end of stream before length bytes are read throws 1002.
    if (result == -1)
     throw new UtilException(1002);
    // Widens each unsigned byte to the char with the same code, so 0xE9 becomes U+00E9, before the
    // writer encodes it in this charset.
    for (int i = 0; i < result; i++)
     charBuffer[i] = (char) (byteBuffer[i] & 255);

    temp.write(charBuffer, 0, result);
    length -= result;
   }

   // Flush pushes the writer's buffered bytes into out; out is not closed.
   temp.flush();
  } catch (IOException e) {
   throw UtilException.createError(e.getMessage());
  }
 }

 @Override
 public void encodeStream(Reader in, int length, OutputStream out) throws UtilException {
  ensureCapacity(chunkSize);
  try {
   OutputStreamWriter temp = new OutputStreamWriter(out, charsetName);
   while (length > 0) {
    int seg = Math.min(length, chunkSize);
    // Here length counts chars taken from the Reader, not bytes written to out.
    int result = in.read(charBuffer, 0, seg);
    if (result == -1)
     throw new UtilException(1002);
    temp.write(charBuffer, 0, result);
    length -= result;
   }

   temp.flush();
  } catch (IOException e) {
   throw UtilException.createError(e.getMessage());
  }
 }

 @Override
 public String decode(byte data[], int offset, int length) throws UtilException {
  if (length == 0) return EMPTY_STRING;
  try {
   return new String(data, offset, length, charsetName);
  } catch (UnsupportedEncodingException e) {
   throw UtilException.createError(e.getMessage());
  }
 }

 @Override
 public int decodeInto(byte from[], int offset, int length, char to[], int toOffset) throws UtilException {
  if (length == 0)
   return 0;

  try {
   String s = new String(from, offset, length, charsetName);
   int consumed = s.length();
   // Clamps to the room left in to: 5 decoded chars with to.length 8 and toOffset 5 copies 3 and
   // returns 3; the return counts chars, not input bytes.
   if (consumed > to.length - toOffset)
    consumed = to.length - toOffset;
   s.getChars(0, consumed, to, toOffset);
   return consumed;
  } catch (UnsupportedEncodingException e) {
   throw UtilException.createError(e.getMessage());
  }
 }

 @Override
 public Reader openReader(InputStream in) throws UtilException {
  try {
   return new InputStreamReader(in, charsetName);
  } catch (UnsupportedEncodingException e) {
   throw new UtilException(1007, charsetName);
  }
 }

 // Returns a stream of the decoded chars as big-endian byte pairs.
 @Override
 public synchronized InputStream openInputStream(InputStream in, int size) throws UtilException {
  // Fields carry the arguments into the anonymous stream's initializer, and synchronized stops
  // another call replacing them before it runs.
  inputStream = in;
  streamSize = size;
  return new InputStream() {

   private InputStream source;

   char chars[];

   int pos;

   int count;

   Reader reader;

   {
    source = inputStream;
    // Decoded chars from reader; pos is the next char not yet sent and count how many are valid.
    chars = new char[8192];

    pos = 0;
    count = 0;

    try {
     reader = new InputStreamReader(source, charsetName);
    } catch (Exception e) {
     throw new UtilException(1007, charsetName);
    }
   }

   @Override
   public int read() throws IOException {
    throw new IOException("Single byte reads are not supported by this InputStream derivative");
   }

   @Override
   public int read(byte data[], int offset, int length) throws IOException {
    // Rounds down to even because each char becomes two bytes: 7 becomes 6, and 0 or 1 returns 0
    // without reading.
    int doubled = length & -2;
    if (doubled == 0)
     return 0;
    int complete = 0;

    // Copies buffered chars while any remain, otherwise refills, until the even byte count is
    // reached.
    while (complete < doubled)
     if (count > 0 && pos < count) {
      int todo;
      if ((doubled - complete) / 2 < count - pos)
       todo = (doubled - complete) / 2;
      else
       todo = count - pos;

      for (int i = 0; i < todo; i++) {
       // High byte first, then low, so 'A' (0x0041) yields 0x00 then 0x41.
       data[offset + complete++] = (byte) (chars[pos] >> 8);
       data[offset + complete++] = (byte) chars[pos];
       pos++;
      }

     } else {
      count = reader.read(chars, 0, chars.length);
      // At end of input returns -1 only if nothing was copied in this call, otherwise the partial
      // count.
      if (count == -1)
       if (complete == 0)
        return -1;
       else
        return complete;
      pos = 0;
     }
    return complete;
   }

   @Override
   public void close() throws IOException {
    // Closes the underlying byte stream itself, not the reader built on it.
    source.close();
   }

  };
 }

 @Override
 protected Coder createCoder() throws UtilException {
  return new CharsetDecoder(charsetName);
 }
}
