package dratalix.sqlserverutil;

/**
 * A block of bytes in a paged temp buffer. Each block also contains a bit
 * indicating if the block is "dirty", i.e. its contents have changed since
 * last written to a file.
 */
class BufferBlock
{
    private static String footprint = "Contained By: UtilPagedTempBuffer";
    
    public byte[] data;         // block data
    public long pageNumber;         // contains block number
    public boolean dirty;        // set if data has changed

    /**
     * Constructor.
     * 
     * @param blockSize Number of bytes in block
     */
    BufferBlock(int blockSize) 
    {
        data = new byte[blockSize];
        // -1 marks the block as holding no page; invalidate() returns it to that state without clearing
        // data.
        pageNumber = -1;
        dirty = false;
    }
    
    final void invalidate() 
    {
        pageNumber = -1;
        dirty = false;
    }
}
