/*
 * Single-byte codec driven by a 256-entry table that maps each byte value to a char. A table comes
 * from a named resource holding 256 big-endian chars and a default byte, or from a caller's array,
 * and is built into two encode structures: a direct byte array for chars below 0x100 and a sorted
 * key array with parallel values for higher chars, found by binary search. Built tables go into a
 * static cache keyed by name and are restored on later constructions, so instances with the same
 * name share one set of arrays. Decoding indexes the table by the unsigned byte; encoding uses the
 * direct array or the search and falls back to the default byte.
 */
package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.HashMap;

public class TableCodec extends ConversionContext {

 private static String footprint = "$Revision: #1 $";

 /**
  * Indexed by a char below 0x100 and gives its byte; chars that no byte maps to hold defaultByte.
  */
 private byte encodeTable[];

 private char decodeTable[];

 /**
  * Values parallel to highKeys: highValues[k] is the byte for the char highKeys[k].
  */
 private byte highValues[];

 /**
  * Chars of 0x100 or more from decodeTable, sorted so lookupByte can binary-search them.
  */
 private char highKeys[];

 private int highCount;

 private byte defaultByte;

 /**
  * Holder reused by encode for its call to encodeWithLength.
  */
 private int lengthHolder[];

 /**
  * Created on first construction; maps a table name to its TableSnapshot.
  */
 private static HashMap tableCache;

 private InputStream inputStream;

 public TableCodec(String tableName) throws UtilException {
  // A cached name wins, so the resource is not read again.
  if (tableCache == null)
   tableCache = new HashMap();
  TableSnapshot ts = (TableSnapshot) tableCache.get(tableName);
  if (ts != null)
   restoreTable(ts);
  else {
   InputStream tableStream = null;
   decodeTable = new char[256];
   ResourceLoader rl = new ResourceLoader(new PackageFootprint().getClass(), tableName);
   try {
    // A PrivilegedActionException and a null stream are both reported as error 1005 with the table
    // name.
    tableStream = rl.openStream();
   } catch (PrivilegedActionException p) {
    throw new UtilException(1005, tableName);
   }

   if (tableStream == null)
    throw new UtilException(1005, tableName);

   readTable(tableStream, tableName);
   buildTables();
   // Cached before the stream is closed; a failure to close is ignored because the table is
   // already built.
   cacheTable(tableName);

   // All done with the table, close the stream.
   try {
    tableStream.close();
   } catch (Exception e) {
   }
  }

  initialize();
 }

 public TableCodec(String tableName, char table[], byte byteForUnknown) throws UtilException {
  if (tableCache == null)
   tableCache = new HashMap();
  TableSnapshot ts = (TableSnapshot) tableCache.get(tableName);
  // If the name is already cached, the passed table and default byte are not used.
  if (ts != null)
   restoreTable(ts);
  else {
   // Only a 256-entry table is accepted, one char for each byte value.
   if (table.length != 256)
    throw new UtilException(1008, "ctor 2");
   else {
    decodeTable = table;
    defaultByte = byteForUnknown;
    buildTables();
    cacheTable(tableName);
   }
  }
  initialize();
 }

 public static TableCodec getCachedTable(String tableName) throws UtilException {
  if (tableCache == null)
   return null;
  // Returns null unless the name is cached, so this never reads a resource; the new instance
  // shares the cached arrays.
  if (tableCache.get(tableName) == null)
   return null;
  else
   return new TableCodec(tableName);
 }

 // Reads 256 big-endian chars followed by the default byte; nothing may follow.
 private final void readTable(InputStream tableStream, String tableName) throws UtilException {
  try {
   for (int i = 0; i < 256; i++) {
    int first = tableStream.read();
    if (first == -1)
     throw new IOException();
    int second = tableStream.read();
    if (second == -1)
     throw new IOException();
    // Bytes 0x20 and 0xAC, for example, give the char 0x20AC.
    decodeTable[i] = (char) ((first << 8) + second);
   }

   int b = tableStream.read();
   if (b == -1)
    throw new IOException();
   defaultByte = (byte) b;

   // We should be EOF now.
   if (tableStream.read() != -1)
    throw new IOException();
  } catch (IOException i) {
   // A short stream, trailing bytes or a read error all become error 1008.
   throw new UtilException(1008, tableName);
  }
 }

 // Builds the direct lookup for chars below 0x100 and a sorted key/value table for the rest.
 private final void buildTables() {
  highCount = 0;
  encodeTable = new byte[256];

  int i;
  // First pass fills every slot with defaultByte and counts the chars whose high byte is nonzero
  // (mask 0xFF00) to size the high arrays.
  for (i = 0; i < 256; i++) {
   encodeTable[i] = defaultByte;
   if ((decodeTable[i] & 65280) != 0)
    highCount++;
  }

  highValues = new byte[highCount];
  highKeys = new char[highCount];
  highCount = 0;

  for (i = 0; i < 256; i++) {
   char currChar = decodeTable[i];
   // If two byte values map to the same low char, the later byte wins.
   if ((currChar & 65280) == 0)
    encodeTable[currChar] = (byte) i;
   else {
    highKeys[highCount] = currChar;
    highValues[highCount] = (byte) i;
    highCount++;
   }
  }

  // Keys are sorted without their values, so each value is put back at its key's sorted position:
  // keys [0x20AC, 0x2022] with values [0x80, 0x95] become keys [0x2022, 0x20AC] with values [0x95,
  // 0x80].
  char keyTemp[] = new char[highCount];
  for (i = 0; i < highCount; i++)
   keyTemp[i] = highKeys[i];
  byte valueTemp[] = new byte[highCount];
  for (i = 0; i < highCount; i++)
   valueTemp[i] = highValues[i];
  Arrays.sort(highKeys);
  for (i = 0; i < highCount; i++) {
   int j = Arrays.binarySearch(highKeys, keyTemp[i]);
   highValues[j] = valueTemp[i];
  }

 }

 private final void cacheTable(Object tableName) {
  // The snapshot keeps the same array references, so the cache and every instance restored from it
  // share these arrays.
  TableSnapshot ts = new TableSnapshot();
  ts.encodeTable = encodeTable;
  ts.decodeTable = decodeTable;
  ts.highValues = highValues;
  ts.highKeys = highKeys;
  ts.highCount = highCount;
  ts.defaultByte = defaultByte;
  tableCache.put(tableName, ts);
 }

 private final void restoreTable(TableSnapshot ts) {
  encodeTable = ts.encodeTable;
  decodeTable = ts.decodeTable;
  highValues = ts.highValues;
  highKeys = ts.highKeys;
  highCount = ts.highCount;
  defaultByte = ts.defaultByte;
 }

 private final byte lookupByte(char ch) {
  // A negative index means no byte maps to this char, so it encodes as defaultByte.
  int index = Arrays.binarySearch(highKeys, ch);
  if (index >= 0)
   return highValues[index];
  else
   return defaultByte;
 }

 @Override
 public boolean isFixedWidth() {
  return true;
 }

 @Override
 public int getMaxByteCount() {
  return 1;
 }

 @Override
 public int getMinByteCount() {
  return 1;
 }

 @Override
 public byte[] encode(String text) throws UtilException {
  if (lengthHolder == null)
   lengthHolder = new int[1];
  // encodeWithLength returns the shared byteBuffer, which may be longer than the text, so it goes
  // to ByteUtils.resize with the text length.
  return ByteUtils.resize(encodeWithLength(text, lengthHolder), text.length());
 }

 @Override
 public int encodeChars(char from[], int fromOffset, int inputLength, byte into[], int intoOffset) throws UtilException {
  // One byte per char, so the return always equals inputLength and into needs that many bytes from
  // intoOffset.
  for (int i = 0; i < inputLength; i++) {
   char c = from[fromOffset++];
   if ((c & 65280) == 0)
    into[intoOffset + i] = encodeTable[c];
   else
    into[intoOffset + i] = lookupByte(c);
  }

  return inputLength;
 }

 /**
  * Same mapping as encodeChars, with both arrays starting at index 0.
  */
 private final void encodeCharsInto(char from[], byte to[], int length) {
  for (int i = 0; i < length; i++) {
   char c = from[i];
   if ((c & 65280) == 0)
    to[i] = encodeTable[c];
   else
    to[i] = lookupByte(c);
  }
 }

 private final void decodeInPlace(byte data[], int length) {
  // Replaces each byte with the encodeTable entry at its unsigned value.
  for (int i = 0; i < length; i++)
   data[i] = encodeTable[data[i] & 255];
 }

 @Override
 public byte[] encodeWithLength(String text, int length[]) throws UtilException {
  int inByteLength = text.length();
  // Works in the inherited buffers, so the returned array is reused by the next call on this
  // instance and only its first length[0] bytes hold this result.
  ensureCapacity(inByteLength);
  text.getChars(0, inByteLength, charBuffer, 0);
  encodeCharsInto(charBuffer, byteBuffer, inByteLength);
  length[0] = inByteLength;
  return byteBuffer;
 }

 @Override
 public void decodeStream(InputStream in, int length, OutputStream out) throws UtilException {
  ensureCapacity(chunkSize);
  try {
   while (length > 0) {
    // Each pass reads up to chunkSize bytes; a short read just loops, and end of stream before
    // length bytes is error 1002.
    int seg = Math.min(length, chunkSize);
    int result = in.read(byteBuffer, 0, seg);
    if (result == -1)
     throw new UtilException(1002);
    decodeInPlace(byteBuffer, result);
    out.write(byteBuffer, 0, result);
    length -= result;
   }
  } catch (IOException e) {
   throw UtilException.createError(e.getMessage());
  }
 }

 @Override
 public void encodeStream(Reader in, int length, OutputStream out) throws UtilException {
  ensureCapacity(chunkSize);
  try {
   while (length > 0) {
    int seg = Math.min(length, chunkSize);
    int result = in.read(charBuffer, 0, seg);
    if (result == -1)
     throw new UtilException(1002);
    // Each char becomes exactly one byte, so result bytes are written.
    encodeCharsInto(charBuffer, byteBuffer, result);
    out.write(byteBuffer, 0, result);
    length -= result;
   }
  } catch (IOException e) {
   throw UtilException.createError(e.getMessage());
  }
 }

 private final void decodeAllChars(byte from[], char to[], int length) {
  int i = 0;
  int inputByte = 0;
  int useBytes = length;
  // Unrolled by ten, with i0 counting the bytes left: length 23 runs two blocks of ten, then the
  // tail loop decodes the last 3.
  for (int i0 = useBytes; i0 >= 10; i0 -= 10) {
   to[i] = decodeTable[255 & from[inputByte++]];
   to[i + 1] = decodeTable[255 & from[inputByte++]];
   to[i + 2] = decodeTable[255 & from[inputByte++]];
   to[i + 3] = decodeTable[255 & from[inputByte++]];
   to[i + 4] = decodeTable[255 & from[inputByte++]];
   to[i + 5] = decodeTable[255 & from[inputByte++]];
   to[i + 6] = decodeTable[255 & from[inputByte++]];
   to[i + 7] = decodeTable[255 & from[inputByte++]];
   to[i + 8] = decodeTable[255 & from[inputByte++]];
   to[i + 9] = decodeTable[255 & from[inputByte++]];
   i += 10;
  }

  for (; i < useBytes; i++)
   to[i] = decodeTable[255 & from[inputByte++]];

 }

 // Writes each decoded char as two big-endian bytes.
 private final void decodeToBytes(byte from[], int offset, int length, byte to[], int toOffset) {
  int outPtr = toOffset;
  int useBytes = length + offset;
  char currChar;
  // outPtr moves twice per input byte, once in the body and once in the loop update, so offset 0
  // and length 2 write to[0] through to[3].
  for (int i = offset; i < useBytes; outPtr++) {
   currChar = decodeTable[255 & from[i++]];
   to[outPtr++] = (byte) (currChar >> 8);
   to[outPtr] = (byte) currChar;
  }

 }

 /**
  * Same unrolled decode as decodeAllChars, but reads from from[offset]; output still starts at
  * to[0].
  */
 private final void decodeAtOffset(byte from[], int offset, char to[], int length) {
  int i = 0;
  int inputByte = 0;
  int useBytes = length;
  for (int i0 = useBytes; i0 >= 10; i0 -= 10) {
   to[i] = decodeTable[255 & from[inputByte++ + offset]];
   to[i + 1] = decodeTable[255 & from[inputByte++ + offset]];
   to[i + 2] = decodeTable[255 & from[inputByte++ + offset]];
   to[i + 3] = decodeTable[255 & from[inputByte++ + offset]];
   to[i + 4] = decodeTable[255 & from[inputByte++ + offset]];
   to[i + 5] = decodeTable[255 & from[inputByte++ + offset]];
   to[i + 6] = decodeTable[255 & from[inputByte++ + offset]];
   to[i + 7] = decodeTable[255 & from[inputByte++ + offset]];
   to[i + 8] = decodeTable[255 & from[inputByte++ + offset]];
   to[i + 9] = decodeTable[255 & from[inputByte++ + offset]];
   i += 10;
  }

  for (; i < useBytes; i++)
   to[i] = decodeTable[255 & from[inputByte++ + offset]];

 }

 /**
  * Same unrolled decode, reading from from[0] and writing from to[offset].
  */
 private final void decodeToCharsAt(byte from[], char to[], int offset, int length) {
  int i = 0;
  int inputByte = 0;
  int useBytes = length;
  for (int i0 = useBytes; i0 >= 10; i0 -= 10) {
   to[i + offset] = decodeTable[255 & from[inputByte++]];
   to[i + 1 + offset] = decodeTable[255 & from[inputByte++]];
   to[i + 2 + offset] = decodeTable[255 & from[inputByte++]];
   to[i + 3 + offset] = decodeTable[255 & from[inputByte++]];
   to[i + 4 + offset] = decodeTable[255 & from[inputByte++]];
   to[i + 5 + offset] = decodeTable[255 & from[inputByte++]];
   to[i + 6 + offset] = decodeTable[255 & from[inputByte++]];
   to[i + 7 + offset] = decodeTable[255 & from[inputByte++]];
   to[i + 8 + offset] = decodeTable[255 & from[inputByte++]];
   to[i + 9 + offset] = decodeTable[255 & from[inputByte++]];
   i += 10;
  }

  for (; i < useBytes; i++)
   to[i + offset] = decodeTable[255 & from[inputByte++]];

 }

 @Override
 public String decode(byte data[], int offset, int length) throws UtilException {
  if (length == 0) return EMPTY_STRING;
  ensureCapacity(length);

  // Offset 0 takes the variant without the per-byte offset addition.
  if (offset == 0)
   decodeAllChars(data, charBuffer, length);
  else
   decodeAtOffset(data, offset, charBuffer, length);

  // The String copies the chars, so charBuffer can be reused afterwards.
  return new String(charBuffer, 0, length);
 }

 @Override
 public int decodeInto(byte from[], int offset, int length, char to[], int toOffset) throws UtilException {
  if (length == 0)
   return 0;

  char table[] = decodeTable;
  int useBytes = length;

  if (0 == toOffset) {
   // Walks backward; the post-decrement tests before it reduces, so useBytes runs from length-1
   // down to 0.
   while (0 < useBytes--)
    to[useBytes] = table[255 & from[offset + useBytes]];

  } else {

   while (0 < useBytes--)
    to[toOffset + useBytes] = table[255 & from[offset + useBytes]];

  }
  return length;
 }

 @Override
 public synchronized Reader openReader(InputStream in) throws UtilException {
  // Field carries the stream into the anonymous reader's initializer under the lock.
  inputStream = in;
  return new Reader() {

   private InputStream source;
   private byte byteBuffer[];

   @Override
   public int read() throws IOException {
    // Returns the decoded char as an int and keeps -1 for end of stream.
    int value = source.read();
    if (value == -1)
     return -1;
    else
     return decodeTable[value & 0xff];
   }

   @Override
   public int read(char buffer[], int offset, int desiredLength) throws IOException {
    // This private buffer hides the inherited byteBuffer; it grows to the largest request seen and
    // is then reused.
    if (byteBuffer == null || byteBuffer.length < desiredLength)
     byteBuffer = new byte[desiredLength];
    int actualLength = source.read(byteBuffer, 0, desiredLength);
    // A result of 0 or -1 passes straight through.
    if (actualLength <= 0)
     return actualLength;
    // One char per byte read, so the byte count is also the char count.
    decodeToCharsAt(byteBuffer, buffer, offset, actualLength);
    return actualLength;
   }

   @Override
   public void close() throws IOException {
    source.close();
   }

   {
    source = inputStream;
   }
  };
 }

 // Returns a stream of the decoded chars as big-endian byte pairs.
 @Override
 public synchronized InputStream openInputStream(InputStream in, int size) throws UtilException {
  inputStream = in;
  return new InputStream() {

   private InputStream source;

   @Override
   public int read() throws IOException {
    throw new IOException("Single byte reads are not supported by this InputStream derivative");
   }

   @Override
   public int read(byte data[], int offset, int length) throws IOException {
    // Rounded down to even because each byte decodes to a two-byte char: length 9 asks the source
    // for 4 bytes.
    int doubled = length & -2;
    if (doubled == 0)
     return 0;
    int halved = doubled / 2;
    // Raw bytes are read into the tail of the buffer, then expanded in front of it.
    int start = data.length - halved;
    // With data.length 100 and length 10, up to five raw bytes land in data[95] to data[99].
    int result = source.read(data, start, halved);
    if (result <= 0)
     return result;
    decodeToBytes(data, start, halved, data, offset);
    // Doubled because each byte read became two output bytes: 5 bytes read returns 10.
    return result << 1;
   }

   @Override
   public void close() throws IOException {
    source.close();
   }

   {
    source = inputStream;
   }
  };
 }

 @Override
 protected Coder createCoder() throws UtilException {
  // The decoder gets the decode table itself.
  return new TableDecoder(decodeTable);
 }

 /**
  * Value stored in tableCache, holding one table's built arrays, count and default byte.
  */
 private class TableSnapshot {

  byte encodeTable[];

  char decodeTable[];

  byte highValues[];

  char highKeys[];

  int highCount;

  byte defaultByte;

  private TableSnapshot() {
  }

 }

}
