package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

import dratalix.sqlserverutil.Check;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.TempFile;
import dratalix.sqlserverutil.UtilDataProvider;

/**
 * Character data is kept in fixed-size blocks of chars. At most maxBlocks blocks live in memory,
 * and logical blocks beyond that share slots, paging their content through a temp store. Offsets
 * are 0-based here and 1-based in the ClobSource methods.
 */
public class CharBuffer extends ClobSource
{
  private static String footprint = "$Revision: #2 $";

  //  Physical Block being used for current operation
  private long currentBlockIndex;

  //  Array of Physical Blocks used for performing operations on various
  //  segments.
  private CharBlock[] blocks;

  //  Total number of instantiated blocks
  private long blockCount;

  //  The maximum number of physical blocks before we get into virtual block
  //  territory.
  private long maxBlocks;

  //  Small char array used when reading from a Reader
  private char[] charBuf;

  //  The number of chars held by one block
  //    maxBlocks * blockSize = physical limit in memory
  //    blockCount * blockSize = physical limit in memory currently used
  //    length = logical limit of data set
  private int blockSize;
  private long blockShift;

  //  Data related to our scratch area
  private TempFile tempStore;
  private byte[] byteBuf;

  // Streams handed out for this buffer
  private Reader reader;
  private Writer writer;

  //    The amount of data, in characters, available for access in the scratch area
  long length;

  //    Whether dirty blocks may be flushed to the scratch area to make room.
  boolean pagingEnabled;

  //    Set once a block could not be allocated; from then on only the
  //      already allocated blocks are reused.
  boolean memoryExhausted;

  // Stores the Reference Count
  private int refCount = 1;

  //    Initialize this CharBuffer, starting with the desired number of 
  //    memory-resident blocks.
  //
  //    memorySize - as specified is in bytes.
  //
  public CharBuffer(final int memorySize, ExceptionFactory context)
  {
    super(context);

    // Extract the blockSize in KB (as used here) and the number of blocks
    //  from a requested memory buffer size given in bytes.
    int suggestedBlocksInMemory = memorySize / 2;
    int suggestedBlockSize = 1;
    if (suggestedBlocksInMemory % 2 != 0)
    {

      // An odd count is kept with a block size of 1 KB.
      suggestedBlockSize = 1;
    }
    else
    {
      int shift;
      // Even counts get a block size of at least 2 and at most 64. For example, a count of 6 gives
      // size 2 and 3 blocks, and 32 gives size 32 and 1 block. 128 divides at every step, so the
      // loop runs out at shift 6, giving size 64 and 2 blocks.
      for (shift = 1; shift < 6; shift++)
      {
        // Stop at the first power of two that no longer divides the count.
        if (!(suggestedBlocksInMemory % (1 << (shift + 1)) == 0))
          break;
      }
      suggestedBlockSize = (1 << shift);
      suggestedBlocksInMemory /= suggestedBlockSize;
    }
    initBlocks(suggestedBlocksInMemory, suggestedBlockSize);
  }

  /**
   * Converts the 1-based position of the ClobSource API to the 0-based offset used by readChars.
   */
  @Override
  public int getChars(char[] buffer, int bufferOffset, long offset, int length) throws SQLException
  {
    return readChars(offset - 1, buffer, bufferOffset, length);
  }

  /**
   * Same 1-based to 0-based conversion; a negative result marks a partial write, as in writeChars.
   */
  @Override
  public int setChars(long offset, char[] buffer, int bufferOffset, int length) throws SQLException
  {
    return writeChars(offset - 1, buffer, bufferOffset, length);
  }

  @Override
  public long length() throws SQLException
  {
    return length;
  }

  @Override
  public boolean isLocatorBased()
  {
    return false;
  }

  /**
   * Only the release that takes the count to exactly zero resets. reset(1) closes the temp store
   * and invalidates the memory blocks but keeps them, so the buffer can be reused.
   */
  @Override
  public void release() throws SQLException
  {
    // Decrement the RefCount
    if (--refCount == 0)
    {
      reset(1);
    }
  }

  @Override
  public boolean isReusable()
  {
    return true;
  }

  // To be used to determine if any sources are holding this object
  public int getReferenceCount()
  {
    return refCount;
  }

  // Used to indicate that an additional object has picked up this CharBuffer
  public void addRef()
  {
    refCount++;
  }

  //    Find a String in a target.
  // <pre>
  // Algorithm:
  //  Get a char from the given string.
  //  Compare to a char from the target string
  //    starting with the desired offset.
  //  If they match, get the next char ...
  //  If they don't match
  //      Get the first char from the given string.
  //    and advance the offset.
  //</pre>
  @Override
  public long findString(String s, long offset) throws SQLException
  {
    // Returns the 1-based position of the first match at or after offset, or -1. An empty s
    // matches at once and returns offset unchanged. For example, target "abab", s "ab" and offset
    // 2 return 3.
    long endOfTarget = this.length;

    //  Compensate for this API's implementation - which is to use the
    //    SQL convention (first char == 1) which translates
    //    to our implementation (first char == 0).
    offset = offset - 1;

    long stringLength = s.length();
    long thisString = 0;
    long thatString = offset;

    char tempChar1;
    char tempChar2;
    while (thisString < stringLength)
    {
      // Reaching the end of the data before the pattern is complete means there is no match.
      if (thatString == endOfTarget)
        return -1;

      tempChar1 = s.charAt((int) thisString++);
      tempChar2 = charAt(thatString++);

      if (tempChar1 != tempChar2)
      {
        // On a mismatch the pattern restarts. The scan looks, from one past the last candidate
        // start, for the pattern's first char; that position becomes the new candidate, and
        // matching resumes at the pattern's second char.
        thisString = 0;
        tempChar1 = s.charAt((int) thisString++);
        thatString = offset + 1;
        while (true)
        {
          if (thatString >= endOfTarget)
            return -1;

          tempChar2 = charAt(thatString++);

          if (tempChar1 == tempChar2)
          {
            offset = thatString - 1;
            break;
          }
        }
      }


    }
    //  Compensate for this API's implementation - which is to use the
    //    SQL convention (first char == 1)
    return offset + 1;
  }

  //    Initialize this CharBuffer with the intended settings.
  //
  //    maxMemoryBlocks - the number of blocks that may be held in memory.
  //    defaultBlockSize - the block size in KB.
  //
  public void initBlocks(final int maxMemoryBlocks, final int defaultBlockSize)
  {
    blocks = null;

    currentBlockIndex = 0;
    blockCount = 0;
    maxBlocks = maxMemoryBlocks;
    // Must run before any offset is mapped, since blockShift and blockSize drive every block index
    // and in-block offset.
    setBlockSize(defaultBlockSize);

    // Sets up our temp store
    tempStore = null;

    length = 0;

    // The Reader for stream
    reader = null;

    // The Writer for stream
    writer = null;

    pagingEnabled = true;
  }

  //    Read all available data from the given stream, organizing resultant
  //      data into available blocks.
  //
  public void load(Reader initialValueStream) throws SQLException
  {

    // Appends at the current end of data until the Reader returns -1. A short read leaves the
    // offset mid-block, and the next read continues there.
    long blockIndex;
    int actualBytesRead;
    int desiredBytesRead;

    // The index of the initialBlock: divide length by blockSize in Chars
    blockIndex = (length >> blockShift);

    //  The offset within the desired block for the first char of this read.
    int offset = (int) (length & (blockSize - 1));

    // Get a return reference to the CharBlock
    CharBlock initialBlock = getBlock(blockIndex, false);

    do
    {
      // Fill at most the rest of the current block; with blockSize 1024 and length 1500 the first
      // read asks for 1024 - 476 = 548 chars.
      desiredBytesRead = blockSize - offset;
      try
      {
        actualBytesRead = initialValueStream.read(initialBlock.chars, offset, desiredBytesRead);

        initialBlock.dirty = true;
      }
      catch (IOException e)
      {
        throw super.context.translateException(e);
      }

      //  Only if there was something read, adjust the length and setup
      //    for a possible subsequent read.
      if (actualBytesRead != -1)
      {
        length += actualBytesRead;

        // Only a completely filled block moves on to the next block at offset 0; that block is
        // fetched without loading because it will be overwritten.
        if (actualBytesRead == desiredBytesRead)
        {
          // Add one to the block index
          ++blockIndex;
          // Set the offset back to zero
          offset = 0;
          // Get a return reference to the CharBlock
          initialBlock = getBlock(blockIndex, false);
        }
        else
        {
          // Set the offset where our actualBytesRead left off
          offset += actualBytesRead;
        }
      }
    }
    while (actualBytesRead != -1);
  }

  //    Read the given number of bytes from the given data provider, organizing
  //      resultant data into available blocks.
  //
  public void load(UtilDataProvider tdsBufferProvider, ConversionContext conversion, int byteCount, byte[] blockBuffer) throws SQLException
  {

    int accessCount;
    int desiredByteCount;

    // Only a transliterating conversion is accepted; anything else fails with error 6069 naming
    // the argument.
    if (!conversion.isFixedWidth())
    {
      throw super.context.createException(
        6069,
        new String[]{"transliterator"});
    }
    // The default chunk holds one block's worth of data at two bytes per char.
    if (blockBuffer == null)
      blockBuffer = new byte[blockSize << 1];

    // Define a processing loop for any overall bytecount to be loaded.
    int remainingBytes = byteCount;
    // Bytes are pulled in chunks no larger than blockBuffer. Each chunk is converted and appended
    // before the next is read, which is what lets blockBuffer be reused.
    while (remainingBytes > 0)
    {
      desiredByteCount = remainingBytes;

      // If we have more, ensure the value does not exceed the limiting array
      // size.
      if (desiredByteCount > blockBuffer.length)
        desiredByteCount = blockBuffer.length;

      try
      {
        tdsBufferProvider.readBytes(blockBuffer, 0, desiredByteCount);
      }
      catch (UtilException utilEx)
      {
        throw super.context.translateException(utilEx);
      }

      // Now append all of the bytes.
      appendBytes(blockBuffer, desiredByteCount, conversion);

      remainingBytes -= desiredByteCount;
    }
  }

  //    Append the characters found in a passed char array
  //
  public void append(char[] buffer, int offset, int length) throws SQLException
  {
    writeChars(this.length, buffer, offset, length);
  }

  //    Append the bytes found in a passed byte array.
  //
  private final void appendBytes(byte[] buffer, int byteCount, ConversionContext conversion) throws SQLException
  {
    // Converts bytes straight into the blocks, starting at the current end of data. Bytes past the
    // last whole char are not converted; for example, 7 bytes at 2 bytes per char give 3 chars.
    int bytesPerChar = conversion.getMaxByteCount();

    // The number of remaining characters to be loaded
    int remainingChars = byteCount / bytesPerChar;

    long blockIndex;
    int bufferOffset = 0;
    int numBytesCopied;

    CharBlock currentBlock;
    int blockCharCount;
    int blockCharBytes;  // byte representation of blockCharCount

    int offset;
    // Ensure there is more data to deposit.
    while (remainingChars > 0)
    {
      blockIndex = (length >> blockShift);
      offset = (int) (length & (blockSize - 1));

      // Get the appropriate physical block
      currentBlock = getBlock(blockIndex, false);

      // Default to the assumption we fill the entire rest of this block
      blockCharCount = blockSize - offset;

      // If we do not have that many to transliterate - just transliterate what
      // we have
      if (blockCharCount >= remainingChars)
      {
        blockCharCount = remainingChars;
      }

      // Bytes used for this block; for example, 548 chars at 2 bytes per char take 1096 bytes.
      blockCharBytes = bytesPerChar * blockCharCount;

      try
      {
        conversion.decodeInto(buffer, bufferOffset, blockCharBytes, currentBlock.chars, offset);

        currentBlock.dirty = true;
      }
      catch (UtilException utilEx)
      {
        throw super.context.translateException(utilEx);
      }

      numBytesCopied = blockCharBytes; // save this for the copy

      // length moves per block, so the next iteration's block index and offset are derived from
      // it.
      length += blockCharCount;
      remainingChars -= blockCharCount;

      // Advance past the bytes converted so far.
      bufferOffset += numBytesCopied;
    }
  }

  //    Write at the specified offset, characters directly into appropriate
  //          memory blocks.
  //
  //    Returns the number of characters written; the value is negative
  //      if a block could not be obtained because paging is disabled.
  public int writeChars(long offset, char[] buffer, int bufferOffset, int length) throws SQLException
  {

    // offset may equal the current length (an append) but not exceed it, so no gap can arise. A
    // buffer shorter than length clips the write rather than failing.
    if (offset < 0)
    {
      throw super.context.createException(
        6069,
        new String[]{"offset"});
    }
    if (buffer == null)
    {
      throw super.context.createException(
        6069,
        new String[]{"buffer"});
    }

    // Technically, offset at this.length is ok if the buffer is not exhausted.
    if (bufferOffset < 0 || bufferOffset > buffer.length)
    {
      throw super.context.createException(
        6069,
        new String[]{"bufferOffset"});
    }

    if (length < 0)
    {
      throw super.context.createException(
        6069,
        new String[]{"length"});
    }

    if (offset > this.length)
    {
      throw super.context.createException(
        6069,
        new String[]{"offset"});
    }

    // If the client buffer does not hold that much data, just take what's
    // there.
    if (length > buffer.length - bufferOffset)
    {
      length = buffer.length - bufferOffset;
    }

    // If there's nothing to do, we're done.
    if (0 == length)
    {
      return 0;
    }

    // For example, with blockSize 1024 and offset 1500 this is block 1 at offset 476, and the
    // first copy takes at most 548 chars.
    long blockIndex = (offset >> blockShift);
    int targetBlockOffset = (int) (offset & (blockSize - 1));

    CharBlock targetBlock = null;
    int targetBlockRemainder;
    int newLength = 0;
    boolean isMemoryExhausted = false;
    do
    {
      targetBlockRemainder = (blockSize - targetBlockOffset);

      if (targetBlockRemainder > length)
        targetBlockRemainder = length;

      // Get the appropriate physical block; load its stored content unless
      //  it is overwritten completely or lies beyond the end of data.
      targetBlock = getBlock(
        blockIndex,
        !((targetBlockRemainder == blockSize) || ((offset >= this.length) && (targetBlockOffset == 0)))
      );

      // null means the slot holds another logical block's dirty data while paging is off. Chars
      // copied before this stay written.
      if (targetBlock == null)
      {
        isMemoryExhausted = true;
        break;
      }
      else
      {
        targetBlock.dirty = true;

        //  Copy the chars into the block at the specified offset.
        System.arraycopy(buffer, bufferOffset, targetBlock.chars, targetBlockOffset, targetBlockRemainder);

        newLength += targetBlockRemainder;

        //  Advance other cumulative offsets/counters 
        offset += targetBlockRemainder;
        length -= targetBlockRemainder;
        bufferOffset += targetBlockRemainder;
      }

      // Subsequent blocks are written from their beginning.
      targetBlockOffset = 0;

      // Move to the next block.
      ++blockIndex;
    }
    while (length > 0);
    // Adjust the length according to the offset if necessary.
    if (offset > this.length)
    {
      this.length = offset;
    }
    if (isMemoryExhausted)
    {
      //   Report a partial write as a negative value
      newLength = -newLength;
    }

    return newLength;
  }


  //    Write all data from the given Reader at the specified offset.
  public int write(long offset, Reader reader) throws SQLException
  {
    // A bit of parameter checking.
    if (offset < 0)
    {
      throw super.context.createException(
        6069,
        new String[]{"offset"});
    }

    if (offset > length)
    {
      throw super.context.createException(
        6069,
        new String[]{"offset"});
    }

    long blockIndex = (offset >> blockShift);
    int targetBlockOffset = (int) (offset & (blockSize - 1));

    int newLength = 0;
    boolean isMemoryExhausted = false;
    CharBlock targetBlock;
    int readValue;

    // Ensure we have a small character buffer for the first read of each block.
    if (charBuf == null)
    {
      charBuf = new char[2];
    }
    while (true)
    {
      // Load the stored content unless the block starts at its beginning
      //  or lies beyond the end of data.
      boolean load = !(((blockSize - targetBlockOffset) == blockSize) || ((offset >= length) && (targetBlockOffset == 0)));

      // Up to two chars are read before any block is fetched, so an empty Reader never allocates
      // or pages a block.
      try
      {
        readValue = reader.read(charBuf, 0, Math.min(2, blockSize - targetBlockOffset));
      }
      catch (IOException e)
      {
        throw super.context.translateException(e);
      }

      // If no more characters available to be read, then just get out.
      if (-1 == readValue)
      {
        break;
      }

      targetBlock = getBlock(blockIndex, load);

      if (targetBlock == null)
      {
        isMemoryExhausted = true;
        break;
      }

      // Reader.read returns at least one char unless at end of stream, so charBuf[0] is always
      // filled here.
      targetBlock.chars[targetBlockOffset++] = charBuf[0];

      if (readValue == 2)
      {
        targetBlock.chars[targetBlockOffset++] = charBuf[1];
      }

      int targetBlockRemainder = ((blockSize - targetBlockOffset));

      offset += readValue;
      newLength += readValue;

      targetBlock.dirty = true;

      // Fills the rest of this block straight from the Reader; end of stream returns at once, with
      // length updated.
      do
      {
        try
        {
          readValue = reader.read(targetBlock.chars, targetBlockOffset, targetBlockRemainder);
        }
        catch (IOException e)
        {
          throw super.context.translateException(e);
        }
        if (readValue == -1)
        {
          // Adjust the length if necessary.
          if (offset > length)
          {
            length = offset;
          }
          return newLength;
        }
        targetBlockOffset += readValue;
        targetBlockRemainder -= readValue;

        // Advance other relative counters.
        offset += readValue;
        newLength += readValue;
      }
      while (targetBlockRemainder > 0);

      // Subsequent blocks are written from their beginning.
      targetBlockOffset = 0;

      // Move to the next block.
      ++blockIndex;
    }

    // Adjust the length if necessary.
    if (offset > length)
    {
      length = offset;
    }
    if (isMemoryExhausted)
    {
      //   Report a partial write as a negative value
      newLength = -newLength;
    }
    return newLength;
  }


  //    Read characters sequentially out of the designated memory blocks
  //      into a passed buffer.
  public int readChars(long offset, char[] buffer, int bufferOffset, int length) throws SQLException
  {

    if (offset < 0)
    {
      throw super.context.createException(
        6069,
        new String[]{"offset"});
    }

    if (buffer == null)
    {
      throw super.context.createException(
        6069,
        new String[]{"buffer"});
    }

    // Technically, offset at this.length is ok if the buffer is not exhausted.
    if (bufferOffset < 0 || bufferOffset > buffer.length)
    {
      throw super.context.createException(
        6069,
        new String[]{"bufferOffset"});
    }

    // A zero length returns 0 before the offset is range-checked.
    if (length <= 0)
    {
      if (length == 0)
      {
        return 0;
      }
      else
      { // < 0
        throw super.context.createException(
          6069,
          new String[]{"length"});
      }
    }


    if (offset > this.length)
    {
      throw super.context.createException(
        6069,
        new String[]{"offset"});
    }

    // If there isn't enough data to fill the client buffer, just get what's
    // there.
    if (offset + length > this.length)
    {
      // Reads are clipped to the data present. Unlike writeChars, a buffer too small for the
      // clipped length is an error.
      length = (int) (this.length - offset);
    }

    if (bufferOffset + length > buffer.length)
    {
      throw super.context.createException(
        6069,
        new String[]{"bufferOffset"});
    }

    long blockIndex = (offset >> blockShift);
    int sourceBlockOffset = (int) (offset & (blockSize - 1));
    int sourceBlockRemainder;
    int saveHead = 0;

    if (blocks == null || blocks[(int) currentBlockIndex] == null)
    {
      //  Nothing has been stored yet.
      return saveHead;
    }
    CharBlock sourceBlock = null;
    do
    {

      sourceBlockRemainder = blockSize - sourceBlockOffset;

      if (sourceBlockRemainder > length)
        sourceBlockRemainder = length;

      // Reuse the current block if it already holds the requested data,
      //  otherwise get the appropriate physical block loaded.
      if (currentBlockIndex == blockIndex && blocks[(int) currentBlockIndex].blockIndex == blockIndex && blocks[(int) currentBlockIndex].chars.length - sourceBlockOffset >= sourceBlockRemainder)
      {
        sourceBlock = blocks[(int) currentBlockIndex];
      }
      else
      {
        // With load set, a slot that was reassigned gets this block's content back from the temp
        // store.
        sourceBlock = getBlock(blockIndex, true);
      }
      System.arraycopy(sourceBlock.chars, sourceBlockOffset, buffer, bufferOffset, sourceBlockRemainder);

      //  Advance the write offset into the output buffer by the
      //    amount copied.
      bufferOffset += sourceBlockRemainder;

      //  Advance other cumulative offsets/counters 
      offset += sourceBlockRemainder;
      length -= sourceBlockRemainder;
      saveHead += sourceBlockRemainder;

      // Subsequent blocks are read from their beginning.
      sourceBlockOffset = 0;

      // Move to the next block.
      ++blockIndex;

    }
    while (length > 0);

    // The count copied equals the clipped length.
    return saveHead;
  }

  //    Return the character at the given offset, using the current block
  //      when it holds that offset.
  private final char charAt(long offset) throws SQLException
  {
    long blockIndex = (offset >> blockShift);
    int removablesBlockOffset = (int) (offset & (blockSize - 1));

    CharBlock removablesBlock;

    // Same fast path as readChars: the current slot is used without getBlock only when it is
    // assigned to this logical block.
    if (currentBlockIndex == blockIndex && blocks[(int) currentBlockIndex].blockIndex == blockIndex)
    {
      removablesBlock = blocks[(int) currentBlockIndex];
    }
    else
    {
      removablesBlock = getBlock(blockIndex, true);
    }
    return removablesBlock.chars[removablesBlockOffset];
  }

  //    Return a Reader suitable for use from an application class.
  //     If one already exists, it is closed.
  //
  @Override
  public Reader getReader()
  {
    // Only one reader is active at a time; the previous one is closed, so its later reads throw.
    closeReader();

    reader = new CharStreamReader();
    return reader;
  }

  /**
   * Closes the reader and writer handed out, so the next reader starts at the beginning. The data
   * stays.
   */
  public void rewind()
  {
    closeReader();
    closeWriter();
  }

  /**
   * Empties the buffer for reuse; the blocks and the temp store are kept, as reset(2).
   */
  public void clear() throws SQLException
  {
    reset(2);
  }

  @Override
  public void truncate(long lengthInCharacter) throws SQLException
  {
    this.length = lengthInCharacter;
    // Open streams are closed because their positions may lie past the new end.
    closeReader();
    closeWriter();

    // Invalidate every block that lies beyond the new length.
    int blockStart = (int) ((lengthInCharacter + blockSize - 1) >> blockShift);

    CharBlock block;

    // Blocks from the first index wholly past the new length are invalidated, which drops their
    // dirty state so they are never flushed. For example, with blockSize 1024 and length 1500,
    // (1500 + 1023) >> 10 = 2, so blocks 0 and 1 stay.
    for (int currentIndex5 = 0; currentIndex5 < blockCount; currentIndex5++)
    {
      block = blocks[currentIndex5];
      if (block != null)
      {
        if (block.blockIndex >= blockStart)
        {
          block.invalidate();
        }
      }
    }

    // If a temp store was ever used, then truncate it as well.
    if (tempStore != null)
    {
      try
      {
        tempStore.setLength(lengthInCharacter * 2);
      }
      catch (UtilException e)
      {
        throw super.context.translateException(e);
      }
    }
  }

  //    Release the buffered data.
  /**
   *  @param allocationAction 2 rewinds the temp store and keeps it, any other
   *    value closes it; 0 also drops all blocks, any other value only
   *    invalidates them for reuse.
   */
  public void reset(int allocationAction) throws SQLException
  {
    length = 0;
    // Close any open reader or writer.
    closeReader();
    closeWriter();

    if (tempStore != null)
    {
      if (allocationAction == 2)
      {
        try
        {
          //  Rewind
          tempStore.setLength(0);
        }
        catch (UtilException e)
        {
          throw super.context.translateException(e);
        }
      }
      else
      {
        try
        {
          //    Otherwise, close this store...
          tempStore.close();
        }
        catch (IOException e)
        {
        }
        //  Lastly, NULL out the reference...
        tempStore = null;
      }
    }
    if (allocationAction == 0)
    {
      if (blocks != null)
      {
        //clear out the physical blocks ....
        for (int currentIndex3 = 0; currentIndex3 < blockCount; currentIndex3++)
        {
          // Only the entries are cleared and the array keeps its length. memoryExhausted is
          // cleared so allocation may be tried again.
          blocks[currentIndex3] = null;
        }
        blockCount = 0;
        memoryExhausted = false;
      }

      // Next, nullify our local byteBuffer
      byteBuf = null;
    }
    else
    {
      // Keep the physical blocks, but invalidate them for reuse.
      for (int currentIndex4 = 0; currentIndex4 < blockCount; currentIndex4++)
      {
        CharBlock block = blocks[currentIndex4];
        if (block != null)
        {
          // invalidate clears dirty, so discarded content is never flushed to the temp store.
          block.invalidate();
        }
      }
    }
  }

  //    Set the size of a block, given in KB, which should be a power of two.
  //
  private final void setBlockSize(final int requestedBlockSize)
  {
    if (requestedBlockSize == 16)
    {
      blockSize = 0x4000;
      blockShift = 14;
    }
    else
    {
      int shift;
      // The first shift that clears the value is one past its highest set bit, and adding 10 turns
      // KB into chars. For example, 4 >> 3 == 0 gives blockShift 12 and blockSize 4096. A
      // non-power of two rounds down, so 6 also gives 4096 and fails the check below. 0 clears at
      // shift 1, giving 1024.
      for (shift = 1; shift < 54; shift++)
      {
        // The first shift that clears the value gives the highest bit.
        if (requestedBlockSize >> shift == 0)
        {
          blockShift = ((shift - 1) + 10);
          break;
        }
      }
      // Any positive int clears by shift 31. Only a negative value, which an arithmetic shift
      // never clears, reaches 54 and falls back to 16 KB.
      if (shift == 54)
      {
        // Set to the default
        Check.verify("Invalid block size specified.  Block size is in KBytes and must be a power of 2", false);
        blockShift = 14;
      }
      // Set the BlockSize based on the leftshift
      blockSize = (1 << blockShift);
      Check.verify("Blocksize should be a power of two", (blockSize == (requestedBlockSize << 10)));
    }
  }

  // Return the physical block for the given block index, allocating blocks
  //  as needed.  A dirty block held for another index is first flushed to
  //  the temp store (or null is returned when paging is disabled); if load
  //  is set, the block's content is then read back from the temp store.
  //
  //    maxBlocks - specifies the limit on the total number of blocks
  //        that can exist in memory for each CharBuffer object; block
  //        indexes beyond it share physical blocks.
  //
  private final CharBlock getBlock(long blockIndex, boolean load) throws SQLException
  {
    long operatingBlockIndex;

    if (!memoryExhausted)
    {
      // Logical blocks beyond maxBlocks wrap onto shared slots; for example, with maxBlocks 4,
      // blocks 2, 6 and 10 all use slot 2.
      if (blockIndex < maxBlocks)
      {
        operatingBlockIndex = blockIndex;
      }
      else
      {
        operatingBlockIndex = (blockIndex) % maxBlocks;
      }

      //  Ensure the blocks array has enough space.
      if (blocks == null || operatingBlockIndex >= blocks.length)
      {
        // Grows by up to 100 slots past the needed one, never beyond maxBlocks, keeping existing
        // blocks at their slots.
        CharBlock newBlocks[] = new CharBlock[(int) Math.min(operatingBlockIndex + 100, maxBlocks)];

        if (blocks != null)
        {
          for (int currentIndex = 0; currentIndex < blocks.length; currentIndex++)
          {
            newBlocks[currentIndex] =
              blocks[currentIndex];
          }
        }
        blocks = newBlocks;
      }
    }
    else
    {
      //  Memory - cannot grow the block array, not enough left
      if (blockCount == 0)
      {
        throw new OutOfMemoryError();
      }
      else
      {
        //  Reuse the available blocks ...
        operatingBlockIndex = blockIndex % blockCount;
      }
    }

    if (blocks == null)
      throw new OutOfMemoryError();

    //  If we do not have a block at the operatingBlockIndex, then
    //    create and place into the block[].
    if (blocks[(int) operatingBlockIndex] == null)
    {

      try
      {
        blocks[(int) operatingBlockIndex] = new CharBlock(blockSize);
        ++blockCount;
      }
      catch (OutOfMemoryError Ouch)
      {
        // A failed allocation switches this and every later call to reusing existing blocks.
        memoryExhausted = true;

        // If no blocks managed to be allocated before, simply
        //   have that exception propagate.
        if (blockCount == 0)
        {
          throw new OutOfMemoryError();
        }
        operatingBlockIndex = blockIndex % blockCount;
      }
    }

    CharBlock activeBlock = blocks[(int) operatingBlockIndex];
    // A new or invalidated block has index -1, so it always goes through reassignment.
    if (activeBlock.blockIndex != blockIndex)
    {

      // If the block is dirty, then save it.
      if (activeBlock.dirty)
      {
        // Without paging, a dirty block cannot be given up, and null tells the writer to stop.
        if (!pagingEnabled)
          return null;
        try
        {
          flushBlock(activeBlock);
        }
        catch (UtilException e)
        {
          throw super.context.translateException(e);
        }
      }

      // Now assign the block to the requested index.
      activeBlock.blockIndex = blockIndex;
      activeBlock.dirty = false;

      // Reload the persisted content of the block.
      if (load)
      {
        try
        {
          loadBlock(activeBlock);
        }
        catch (UtilException e)
        {
          throw super.context.translateException(e);
        }

        // Content just loaded matches the temp store, so it is clean.
        activeBlock.dirty = false;
      }
    }
    // Holds the slot, not the logical block; the fast paths in readChars and charAt therefore also
    // compare the block's own index.
    currentBlockIndex = operatingBlockIndex;

    return blocks[(int) currentBlockIndex];
  }

  //    Return the temp store, creating and opening it on first use.
  //
  private final TempFile getTempStore() throws UtilException
  {

    if (tempStore == null)
    {
      // Created on first flush or load, so a buffer that never pages never opens a temp store.
      tempStore = new TempFile();
      tempStore.open("ddtb");
    }
    return tempStore;
  }

  //    Write one of our character blocks into the temp store, two bytes
  //      per character, high byte first.
  //
  private final void flushBlock(CharBlock blockToFlush) throws UtilException
  {
    // byteBuf is shared by flushBlock and loadBlock and holds exactly one block at two bytes per
    // char.
    if (byteBuf == null)
    {
      byteBuf = new byte[blockSize << 1];
    }

    // The whole block is written, including chars past the end of data.
    int transliterateLength = blockSize;
    char[] sourceChars = blockToFlush.chars;
    int sourceValue;
    int currentTransliterateOffset = 0;

    int currentTransliterateTarget = 0;
    while (transliterateLength-- > 0)
    {
      //  Get the character from our internal cache.
      char nextSourceChar = sourceChars[currentTransliterateOffset];

      sourceValue = (int) nextSourceChar;

      byteBuf[currentTransliterateTarget++] = (byte) (sourceValue >> 8);

      byteBuf[currentTransliterateTarget++] = (byte) sourceValue;

      ++currentTransliterateOffset;
    }

    // Ensure the TempStore is open.
    getTempStore();

    //    Write the entire buffer into the temp file at the block's location.
    long byteFileOffset = (blockToFlush.blockIndex << blockShift) * 2;

    // The block's place in the store is its first char offset times 2 bytes; for example,
    // blockShift 10 and block 3 give (3 << 10) * 2 = 6144.
    tempStore.write(byteFileOffset, byteBuf);
  }

  //    Read one of our character blocks back from the temp store.
  private final void loadBlock(CharBlock blockToLoad) throws UtilException
  {
    if (byteBuf == null)
    {
      byteBuf = new byte[blockSize << 1];
    }
    // Ensure the TempStore is open.
    getTempStore();

    long byteFileOffset = (blockToLoad.blockIndex << blockShift) * 2;

    tempStore.read(byteFileOffset, byteBuf);

    //  Two bytes, high byte first, form one character.

    int transliterateLength = blockSize;
    char[] destinationChars = blockToLoad.chars;
    int currentSourceOffset = 0;
    int currentTransliteratorOffset = 0;
    int sourceValue;

    while (transliterateLength-- > 0)
    {
      // Masking with 0xFF stops sign extension; for example, bytes 0x12 and 0xFE give 0x12FE.
      sourceValue = byteBuf[currentSourceOffset++] & 0x000000FF;
      sourceValue = (sourceValue << 8) | byteBuf[currentSourceOffset++] & 0x000000FF;

      destinationChars[currentTransliteratorOffset++] = (char) sourceValue;
    }
  }

  private final void closeReader()
  {
    if (reader != null)
    {
      try
      {
        reader.close();
        reader = null;
      }
      catch (IOException e)
      {
      }
    }
  }

  private final void closeWriter()
  {
    if (writer != null)
    {
      try
      {
        writer.close();
        writer = null;
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Reads the live buffer from position 0, so data written after it was handed out is visible. A
   * position of -1 marks it closed.
   */
  private class CharStreamReader extends Reader
  {
    private long position;

    public CharStreamReader()
    {
      position = 0;
    }

    @Override
    public int read(char[] buffer, int offset, int count) throws java.io.IOException
    {
      // A closed reader fails with the message of error 6009.
      if (position == -1)
      {
        throw new java.io.IOException(
          CharBuffer.super.context.createException(6009).getMessage());
      }

      // End of stream is reported only at the current end of data; readChars clips each read to
      // what remains.
      if (position == length)
        return -1;

      try
      {
        int result = readChars(position, buffer, offset, count);

        position += result;

        return result;
      }
      catch (SQLException e)
      {
        throw new java.io.IOException(e.getMessage());
      }
    }

    @Override
    public void close() throws java.io.IOException
    {
      // Only this reader is closed; the buffered data stays.
      position = -1;
    }
  }

  /**
   * A blockIndex of -1 means the block is assigned to no logical block. dirty means its chars
   * differ from what the temp store holds.
   */
  private static class CharBlock
  {
    CharBlock(int size)
    {
      chars = new char[size];
      blockIndex = -1;
    }

    final void invalidate()
    {
      blockIndex = -1;
      dirty = false;
    }

    char[] chars;
    long blockIndex;
    boolean dirty;
  }


}
