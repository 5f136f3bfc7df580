/*
 * Reads bytes sequentially from a PagedTempBuffer, tracking a global byte position plus the
 * current block and an offset into it. Blocks are loaded lazily: a read finding no block, or an
 * exhausted one, calls advanceBlock, which turns the position into a page number with
 * buffer.pageShift and fetches that page from the buffer. mark saves position, block and offset
 * together, and reset restores them and re-reads the buffer length. After close every field is
 * cleared, so later reads end in IOException.
 */
package dratalix.sqlserverutil;

/**
 * InputStream reading from a paged temp buffer, with mark and reset support.
 */
public class PagedBufferInputStream extends java.io.InputStream 
{

    private static String footprint = "$Revision: #1 $";
    
    private PagedTempBuffer buffer;         // Data buffer to read from
    private int position;    // Current byte position in data
    /**
     * Taken from buffer.size() at construction and refreshed only by reset, so bytes added to the
     * buffer later are not visible until reset is called.
     */
    private long length;   // Length of data buffer
    private int markPosition = 0;        // Byte position when mark() was called
    private int markBlockOffset;         // Offset when mark() was called
    private BufferBlock markBlock;    // Block when mark() was called
    /**
     * -1 means no block loaded yet; a value equal to the block length means the block is used up.
     * Either state makes the next read call advanceBlock first.
     */
    private int blockOffset;     // Offset of buffer block
    private BufferBlock currentBlock; // Current buffer block
    
    
    /**
     * Constructor.
     * 
     * @param buffer buffer to wrap 
     */
    public PagedBufferInputStream(PagedTempBuffer buffer)
    {
        this.buffer = buffer;
        position = 0;
        length = buffer.size();
        blockOffset = -1;
        markBlockOffset = -1;
    }
    
    /**
     * Read a byte.
     */
    @Override
    public int read() throws java.io.IOException 
    {
        if (position == length)
            return -1;
        
        try 
        {
            // After close, buffer and currentBlock are null, so this check or advanceBlock throws
            // NullPointerException, which the catch below turns into an IOException.
            if (blockOffset == -1 || blockOffset == currentBlock.data.length)
                advanceBlock();
            byte value = currentBlock.data[blockOffset++];
            ++position;
            // Masking keeps byte 0xFF as 255 instead of -1, which callers would take as end of
            // stream.
            return ((int) value) & 0xFF;
        }
        catch (UtilException e) 
        {
		    throw new java.io.IOException(e.getMessage());
		} 
        catch (NullPointerException e) 
        {
		    throw new java.io.IOException(message(1017));
		}
    }
    
    /**
     * Read an array of bytes.
     */
    @Override
    public int read(byte[] b) throws java.io.IOException 
    {
        return read(b, 0, b.length);
    }

    /**
     * Read a span of bytes.
     */
    @Override
    public int read(byte[] b, int off, int len) throws java.io.IOException 
    {
        if (position == length)
            return -1;
        
        try 
        {
	            
	        long requestLen = 0;
	        // Clamp to what is left, e.g. length 10, position 7, len 5 gives requestLen 3.
	        if (len > (length - position))
	            requestLen = (length - position);
	        else
	            requestLen = len;
	        
	        // A zero len returns 0, not -1, because end of stream was already ruled out above.
	        if (requestLen == 0)
	            return 0;

	        if (blockOffset == -1 || blockOffset == currentBlock.data.length)
	            advanceBlock();
	        
	        int start = off;
	        while (requestLen > 0) 
	        {
	            int copyLen;
	            int blockAvailable = currentBlock.data.length - blockOffset;
	            // The request spills past this block: copy its remaining bytes and move on.
	            // advanceBlock runs after position is updated, so it loads the page holding the
	            // next unread byte; e.g. 96 bytes left and 200 requested copies 96, loads the next
	            // block, then copies 104.
	            if (requestLen > blockAvailable) 
	            {
	                copyLen = blockAvailable;
	                System.arraycopy(currentBlock.data, blockOffset, b, off, copyLen);
	                position += copyLen;
	                off += copyLen;
	                requestLen -= copyLen;
                    advanceBlock();
	            }
	            else 
	            {        
	                copyLen = (int)requestLen;
	                System.arraycopy(currentBlock.data, blockOffset, b, off, copyLen);
	                position += copyLen;
	                off += copyLen;
	                blockOffset += copyLen;
	                requestLen = 0;
	            }
	        }
	        // Bytes copied in this call, equal to the clamped request length.
	        return off - start;
        }
        catch (UtilException e) 
        {
		    throw new java.io.IOException(e.getMessage());
		} 
        catch (NullPointerException e) 
        {
		    throw new java.io.IOException(message(1017));
		}
    }
    
    /**
     * Skip bytes.
     */
    @Override
    public long skip(long n) 
    {
        // Same clamping as read; a failed page load ends the skip early and returns the count
        // skipped so far (0 if the first load fails) instead of throwing.
        long requestLen;
        if (n > (length - position))
            requestLen = (length - position);
        else
            requestLen = n;
        
        if (requestLen == 0)
            return 0;
        
        if (blockOffset == -1 || blockOffset == currentBlock.data.length) {
            try 
            {
                advanceBlock();
            } 
            catch (UtilException e) 
            {
                return 0;
            }
        }
        
        long skipped = 0;
        while (requestLen > 0) {
            int blockAvailable = currentBlock.data.length - blockOffset;
            if (requestLen > blockAvailable) {
                position += blockAvailable;
                skipped += blockAvailable;
                requestLen -= blockAvailable;
                try 
                {
                    advanceBlock();
                } 
                catch (UtilException e) 
                {
                    return skipped;
                }
            }
            else 
            {        
                position += requestLen;
                blockOffset += requestLen;
                skipped += requestLen;
                requestLen = 0;
            }
        }
        return skipped;
    }
    
    /**
     * Close the Stream.
     */
    @Override
    public void close() throws java.io.IOException 
    {
        // Only drops references; nothing is called on the wrapped buffer, so releasing it is up to
        // its owner.
        buffer = null;
        position = -1;
        length = 0;
        markBlock = null;
        currentBlock = null;
    }

    @Override
    public void reset() 
    {
        position = markPosition;
        // If mark was never called, markPosition is 0 and markBlockOffset is -1, so reset rewinds
        // to the start and the next read reloads the first block.
        length = buffer.size();
        
        if (markBlockOffset == -1) 
        {
            blockOffset = -1;
            currentBlock = null;
        }
        else 
        {
            blockOffset = markBlockOffset;
            currentBlock = markBlock;
        }
    }

    @Override
    public void mark(int readAheadLimit) 
    {
        // readAheadLimit is ignored; the mark is just the saved position, block and offset.
        markPosition = position;
        markBlockOffset = blockOffset;
        markBlock = currentBlock;
    }

    @Override
    public boolean markSupported() 
    {
        return true;
    }

    private final String message(int key) 
    {
        return new UtilException(key).getMessage(); 
    }

    /**
     * Get number of unread bytes.
     */
    @Override
    public int available() 
    {
        // Counts up to the length known at construction or at the last reset.
        return (int) (length - position);
    }

	/**
	 * Advances the stream "block" pointer such that it is referencing the block that was conceptually defined in the
	 * buffer at position, "position"
	 */
    final void advanceBlock() throws UtilException 
    {
    	// Page number of the byte at position, e.g. with pageShift 12, position 5000 gives page 1.
    	long blockId = position >> (int)buffer.pageShift;

    	// Reuse the buffer's current page only if its index is this page and the block stored
    	// there still holds this page number; short-circuiting means pages is indexed only when
    	// currentPage equals blockId. Otherwise getPage supplies the block.
    	if(buffer.currentPage != blockId || buffer.pages[(int) 
    			buffer.currentPage].pageNumber != blockId)
    	{
    		currentBlock = 
    			buffer.getPage(blockId, true);
    	}
    	else
    		currentBlock = buffer.pages[(int) buffer.currentPage]; 
    	// The new block is read from its first byte.
    	blockOffset = 0;
	} 

}
