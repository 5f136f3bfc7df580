/*
 * Implements a growable byte store addressed by long offsets, held in fixed-size memory pages that
 * spill to a temporary file. Every read and write splits its range at page boundaries and asks
 * getPage for each page. getPage maps the page number to one of at most maxPageCount slots. When a
 * slot holds another page, getPage saves that page to the file at pageNumber << pageShift if it is
 * dirty, then reloads the wanted page from there. The logical length only grows contiguously,
 * since no operation may start past it. setLength, reset and the stream getters close open streams
 * before changing state.
 */
package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PagedTempBuffer implements UtilTempBuffer
{

    /**
     * Slot array, grown lazily in getPage up to maxPageCount entries. A slot holds whichever page
     * was last mapped to it.
     */
    protected BufferBlock[] pages;
    /**
     * Slot index of the page most recently returned by getPage; readBytesAt reuses it without a
     * lookup.
     */
    protected long currentPage;
    /**
     * Number of slots with an allocated block. After an allocation failure it becomes the divisor
     * for slot mapping.
     */
    private long pageCount;
    private long maxPageCount;
    private byte scratch[];
    protected int pageSize;
    /**
     * log2 of pageSize, so offset >> pageShift is the page number and pageNumber << pageShift is
     * its position in the temp file.
     */
    protected long pageShift;
    /**
     * Created only when a page is first saved or loaded.
     */
    private TempFile tempStore;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Logical size in bytes. Writes and reads may not start past it, so the stored data never has
     * gaps.
     */
    long length;
    /**
     * When false, getPage refuses to evict a dirty page and returns null instead, which makes the
     * write methods return a negative count.
     */
    boolean evictable;
    /**
     * Set once a block allocation fails. From then on no more blocks are allocated, and pages
     * share the existing ones.
     */
    boolean memoryExhausted;
    /**
     * Cleared by every write path and set again by reset.
     */
    public boolean clean;

    /**
     * Default: up to 128 pages of 16 KB.
     */
    public PagedTempBuffer()
    {
        init(128, 16);
    }

    /**
     * The argument is a total size in KB, factored into a page count and a power-of-two page size.
     * An odd value gives that many 1 KB pages. Otherwise the page size is the largest power of two
     * dividing the value, capped at 64 KB: 48 gives 3 pages of 16 KB, and 256 gives 4 pages of 64
     * KB.
     */
    public PagedTempBuffer(int i)
    {
        int j = i;
        int k;
        if((j % 2) != 0)
            k = 1;
        else
        {
            // split off the largest power of two (at most 32) as block size in KB
            int l;
            for(l = 1; l < 6 && j % (1 << l + 1) == 0; l++);
            k = 1 << l;
            j /= k;
        }
        init(j, k);
    }

    public PagedTempBuffer(int numPages, int pageSize)
    {
        init(numPages, pageSize);
    }

    /**
     * maxPages is the slot limit and pageSizeKb the page size in KB. The page array is not allocated here but on
     * first use in getPage. scratch backs the byte, int and long helpers, which overwrite it on
     * each call.
     */
    public void init(int maxPages, int pageSizeKb)
    {
        pages = null;
        currentPage = 0L;
        pageCount = 0L;
        maxPageCount = maxPages;
        setBlockSize(pageSizeKb);
        tempStore = null;
        length = 0L;
        inputStream = null;
        outputStream = null;
        scratch = new byte[256];
        evictable = true;
        clean = true;
    }

    public void setEvictable(boolean flag)
    {
        evictable = flag;
    }

    @Override
    public int writeByteAt(long position, byte value) throws UtilException 
    {
        scratch[0] = value;
        return writeBytesAt(position, scratch, 0, 1);
    }

    /**
     * Copies page by page and returns the bytes written. The count is negated when a non-evictable
     * dirty page blocked the next page, yet length still grows to the furthest byte written. A
     * length beyond the source is clamped to what remains in buffer.
     */
    @Override
    public int writeBytesAt(long offset, byte buffer[], int bufferOffset, int length)
        throws UtilException
    {
        if(offset < 0L)
            throw new UtilException(1023, "offset can not be negative.");
        if(buffer == null)
            throw new UtilException(1023, "buffer can not be null.");
        if(bufferOffset < 0 || bufferOffset > buffer.length)
            throw new UtilException(1023, "invalid bufferOffset.");
        if(length < 0)
            throw new UtilException(1023, "length can not be negative.");
        if(offset > this.length)
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        clean = false;
        if(length > buffer.length - bufferOffset)
            length = buffer.length - bufferOffset;
        if(length == 0)
            return 0;
        // offset & pageSize - 1 parses as offset & (pageSize - 1), the position inside the page.
        // With 16 KB pages, writing 1000 bytes at 16000 puts 384 bytes at the end of page 0 and
        // 616 at the start of page 1.
        long pageNo = offset >> (int)pageShift;
        int count = 0;
        boolean pageUnavailable = false;
        do
        {
            int pageOffset = (int)(offset & pageSize - 1);
            int chunk = pageSize - pageOffset;
            if(chunk > length)
                chunk = length;
            // a page that is only partly overwritten keeps its stored contents
            boolean loadExisting = true;
            // There is no load when the whole page is overwritten, or when the page starts at or
            // after the end so nothing was stored there. In the second case the block's stale
            // bytes lie only past the new end.
            if(chunk == pageSize || offset >= this.length && pageOffset == 0)
                loadExisting = false;
            BufferBlock memorypage = getPage(pageNo, loadExisting);
            if(memorypage == null)
            {
                pageUnavailable = true;
                break;
            }
            memorypage.dirty = true;
            System.arraycopy(buffer, bufferOffset, memorypage.data, pageOffset, chunk);
            offset += chunk;
            length -= chunk;
            count += chunk;
            if(length == 0)
                break;
            bufferOffset += chunk;
            pageNo++;
        } while(true);
            if(offset > this.length)
                this.length = offset;
            if(pageUnavailable)
                return -count;
            else
                return count;
    }

    /**
     * Reads the stream to its end, within the page limits.
     */
    public int readFrom(long offset, InputStream is) throws Exception
    {
        return readFrom(offset, is, Integer.MAX_VALUE);
    }

    /**
     * Returns the bytes copied, negated if a page could not be obtained. A stream that ends early
     * returns the positive count so far, with length extended to cover it. A stream already
     * exhausted before any byte returns 0.
     */
    public int readFrom(long offset, InputStream is, int length) throws Exception {
        if(offset < 0L)
            throw new UtilException(1023, "offset can not be negative.");
        if(is == null)
            throw new UtilException(1023, "is cannot be null");
        if(length < 0)
            throw new UtilException(1023, "length can not be negative.");
        if(offset > this.length)
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        clean = false;
        if(length == 0)
            return 0;
        long pageNo = offset >> (int)pageShift;
        int count = 0;
        boolean pageUnavailable = false;

        do
        {
            int pageOffset = (int)(offset & pageSize - 1);
            int chunk = pageSize - pageOffset;
            if(chunk > length)
                chunk = length;
            boolean loadExisting = true;
            // The stream may end partway, so only a page starting at or past the end skips loading.
            if(offset >= this.length && pageOffset == 0)
                loadExisting = false;
            // read one byte first so that no page is fetched once the stream is exhausted
            int firstRead = is.read(scratch, 0, 1);
            if(-1 == firstRead)
                break;
            BufferBlock memorypage = getPage(pageNo, loadExisting);
            if(memorypage == null)
            {
                pageUnavailable = true;
                break;
            }
            if(firstRead == 1)
                memorypage.data[pageOffset++] = scratch[0];
            // firstRead is normally 1 here. The rest of the chunk is filled by repeated reads,
            // because one read may return fewer bytes than asked.
            int bytesToRead = chunk - firstRead;
            offset += firstRead;
            count += firstRead;
            length -= firstRead;
            memorypage.dirty = true;
            int remaining = bytesToRead;
            while(bytesToRead > 0) {
                    int bytesRead = is.read(memorypage.data, pageOffset, bytesToRead);
                    if(bytesRead == -1) {
                        if(offset > this.length) {
                            this.length = offset;
                        }
                        return count;
                    }
                    pageOffset += bytesRead;
                    bytesToRead -= bytesRead;
                    offset += bytesRead;
                    count += bytesRead;

            }

            // Together with the earlier firstRead decrement, this takes the whole chunk off
            // length.
            length -= remaining;
            if(length == 0)
                break;
            pageNo++;
        } while(true);
            if(offset > this.length)
                this.length = offset;
            if(pageUnavailable)
                return -count;
            else
                return count;

    }


    /**
     * Follows the same page walk as readFrom, but the data comes from provider.readBytes. The end
     * of the data is signalled by an exception rather than by -1.
     */
    public int readFromProvider(long offset, UtilDataProvider provider, int length)
        throws UtilException
    {
        if(offset < 0L)
            throw new UtilException(1023, "offset can not be negative.");
        if(provider == null)
            throw new UtilException(1023, "dataProvider cannot be null");
        if(length < 0)
            throw new UtilException(1023, "length can not be negative.");
        if(offset > this.length)
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        clean = false;
        if(length == 0)
            return 0;
        long pageNo = offset >> (int)pageShift;
        int count = 0;
        boolean pageUnavailable = false;
        do
        {
            int pageOffset = (int)(offset & pageSize - 1);
            int chunk = pageSize - pageOffset;
            if(chunk > length)
                chunk = length;
            boolean loadExisting = true;
            // The provider may end partway, so only a page starting at or past the end skips loading.
            if(offset >= this.length && pageOffset == 0)
                loadExisting = false;
            BufferBlock memorypage = getPage(pageNo, loadExisting);
            if(memorypage == null)
            {
                pageUnavailable = true;
                break;
            }
            memorypage.dirty = true;
            for(int bytesToRead = chunk; bytesToRead > 0;)
                try
                {
                    int bytesRead = provider.readBytes(memorypage.data, pageOffset, bytesToRead);
                    bytesToRead -= bytesRead;
                    pageOffset += bytesRead;
                    count += bytesRead;
                }
                catch(UtilException ole)
                {
                    // 1001 marks the end of the provider's data
                    if(ole.getCode() == 1001)
                    {
                        // end counts only the bytes placed in this chunk, chunk - bytesToRead. For
                        // example, chunk 384 with 84 still wanted gives offset + 300.
                        long end = offset + (chunk - bytesToRead);
                        if(end > this.length)
                            this.length = end;
                        return count;
                    }
                    throw ole;
                }

            offset += chunk;
            length -= chunk;
            if(length == 0)
                break;
            pageNo++;
        } while(true);
            if(offset > this.length)
                this.length = offset;
            if(pageUnavailable)
                return -count;
            else
                return count;
    }

    /**
     * Stores the value big-endian through scratch: 0x01020304 becomes bytes 01 02 03 04 at offset
     * through offset + 3.
     */
    public int writeInt(long offset, int value)     throws UtilException
    {
        scratch[0] = (byte)(value >>> 24 & 0xff);
        scratch[1] = (byte)(value >>> 16 & 0xff);
        scratch[2] = (byte)(value >>> 8 & 0xff);
        scratch[3] = (byte)(value & 0xff);
        return writeBytesAt(offset, scratch, 0, 4);
    }

    /**
     * Appends at the current end.
     */
    public int write(byte buffer[], int bufferOffset, int length)
        throws UtilException
    {
        return writeBytesAt(this.length, buffer, bufferOffset, length);
    }

    /**
     * Throws code 1016 when no byte is available, as at an offset equal to size().
     */
    @Override
    public byte readByteAt(long offset)
        throws UtilException
    {
        if(readBytesAt(offset, scratch, 0, 1) != 1)
            throw new UtilException(1016);
        else
            return scratch[0];
    }

    /**
     * The request is clamped to the bytes stored, so reading 100 bytes at offset 40 of a 50-byte
     * buffer copies 10. Returns the count copied, which falls short if getPage returns null.
     */
    @Override
    public int readBytesAt(long offset, byte dest[], int bufferOffset, int length)
        throws UtilException
    {
        if(offset < 0L)
            throw new UtilException(1023, "offset can not be negative.");
        if(dest == null)
            throw new UtilException(1023, "dataProvider cannot be null");
        if(bufferOffset < 0 || bufferOffset > dest.length)
            throw new UtilException(1023, "invalid bufferOffset");
        if(length <= 0)
            if(length == 0)
            {
                return 0;
            } else
            {
                throw new UtilException(1023, "length can not be negative.");
            }
        if(offset > this.length)
        {
            throw new UtilException(1023, "specified offset extends beyond current end of buffer.");
        }
        if(offset + length > this.length)
            length = (int)(this.length - offset);
        if(bufferOffset + length > dest.length)
        {
            throw new UtilException(1023, "insufficient space in specified buffer");
        }
        long pageNo = offset >> (int)pageShift;
        int count = 0;
        // Nothing has been paged in yet, or the last used slot is empty, so 0 is returned.
        if(pages == null)
            return count;
        if(pages[(int)currentPage] == null)
            return count;
        do
        {
            int pageOffset = (int)(offset & pageSize - 1);
            int chunk = pageSize - pageOffset;
            if(chunk > length)
                chunk = length;
            // reuse the most recently used page when it already holds the wanted block
            BufferBlock memorypage;
            // The fast path also checks the block's label, since the slot may have been remapped.
            // Otherwise getPage finds the page and, if the slot holds another, loads it from the
            // temp file.
            if(currentPage == pageNo && pages[(int)currentPage].pageNumber == pageNo && pages[(int)currentPage].data.length - pageOffset >= chunk)
                memorypage = pages[(int)currentPage];
            else
                memorypage = getPage(pageNo, true);
            if(memorypage == null)
                break;
            System.arraycopy(memorypage.data, pageOffset, dest, bufferOffset, chunk);
            count += chunk;
            length -= chunk;
            if(length == 0)
                break;
            bufferOffset += chunk;
            offset += chunk;
            pageNo++;
        } while(true);
            return count;
    }

    public int readInt(long offset)
        throws UtilException
    {
        if(readBytesAt(offset, scratch, 0, 4) != 4)
        {
            return -1;
        } else
        {
            return ((scratch[0] & 0xff) << 24) + ((scratch[1] & 0xff) << 16) + ((scratch[2] & 0xff) << 8) + (scratch[3] & 0xff);
        }
    }

    /**
     * Reads eight bytes big-endian and returns -1 when fewer than eight are available. Each byte
     * is masked with 255 before shifting, so sign extension does not spread into the higher bytes.
     */
    public long readLong(long offset)
        throws UtilException
    {
        if(readBytesAt(offset, scratch, 0, 8) != 8)
        {
            return -1L;
        } else
        {
            return ((long)scratch[0] & 255L) << 56 | ((long)scratch[1] & 255L) << 48 | ((long)scratch[2] & 255L) << 40 | ((long)scratch[3] & 255L) << 32 | ((long)scratch[4] & 255L) << 24 | ((long)scratch[5] & 255L) << 16 | ((long)scratch[6] & 255L) << 8 | (long)scratch[7] & 255L;
        }
    }

    /**
     * Only one input stream is tracked, so a new call closes the previous one first.
     */
    @Override
    public InputStream getInputStream() {
        closeInput();
        inputStream = new PagedBufferInputStream(this);
        return inputStream;
    }

    /**
     * Only one output stream is tracked, so a new call closes the previous one first.
     */
    @Override
    public OutputStream getOutputStream() {
        closeOutput();
        outputStream = new TempBufferOutputStream(this);
        return outputStream;
    }

    /**
     * Sets the logical length, shorter or longer. Closes open streams, invalidates pages
     * wholly past the new end and truncates the temp file to length.
     */
    @Override
    public void setLength(long length)
        throws UtilException
    {
        this.length = length;
        closeInput();
        closeOutput();
        // first page that lies wholly beyond the new end
        int i = (int)((length + (long)pageSize) - 1L >> (int)pageShift);
        for(int j = 0; j < pageCount; j++)
        {
            BufferBlock memorypage = pages[j];
            if(memorypage != null && memorypage.pageNumber >= i)
                memorypage.invalidate();
        }

        if(tempStore != null)
            tempStore.setLength(length);
    }

    /**
     * Keeps the allocated pages and the temp file, which is truncated.
     */
    @Override
    public void clear()
        throws UtilException
    {
        reset(2);
    }

    /**
     * Empties the buffer. mode == 2 keeps the temp file truncated to zero; other values close and
     * drop it. mode == 0 also drops every page so memory can be reclaimed and allocation retried;
     * other values only invalidate pages.
     */
    @Override
    public void reset(int mode)
        throws UtilException
    {
        length = 0L;
        closeInput();
        closeOutput();
        if(tempStore != null)
        {
            if(mode == 2)
                tempStore.setLength(0L);
            else
            {
                try
                {
                    tempStore.close();
                }
                catch(IOException ioexception) { }
                tempStore = null;
            }
        }
        if(mode == 0)
        {
            if(pages != null)
            {
                for(int j = 0; j < pageCount; j++)
                    pages[j] = null;

                pageCount = 0L;
                memoryExhausted = false;
            }
        } else
        {
            for(int k = 0; k < pageCount; k++)
            {
                BufferBlock memorypage = pages[k];
                if(memorypage != null)
                    memorypage.invalidate();
            }

        }
        clean = true;
    }

    /**
     * true frees the pages and closes the temp file; false keeps both, with the file truncated.
     */
    @Override
    public void release(boolean dropPages)
        throws UtilException
    {
        if(dropPages)
            reset(0);
        else
            reset(2);
    }

    @Override
    public long size()
    {
        return length;
    }

    /**
     * The argument is in KB and must be a power of two; the loop finds its bit length. For 64, the
     * first zero shift is 64 >> 7, at power 7, so pageShift is 16 and pageSize is 65536. A
     * non-power such as 48 gives shift 15, 32768 bytes, and fails the verify check.
     */
    private final void setBlockSize(int i)
    {
        if(i != 16)
        {
            int power;
            for(power = 1; power < 54; power++)
                if(i >> power == 0)
                {
                    pageShift = power - 1 + 10;
                    break;
                }

            if(power == 54)
            {
                Check.verify("Invalid block size specified.  Block size is in KBytes and must be a power of 2", false);
                pageShift = 14L;
            }
            pageSize = 1 << (int)pageShift;
            Check.verify("Blocksize should be a power of two", pageSize == i << 10);
        } else
        {
            pageSize = 0x4000;
            pageShift = 14L;
        }
    }

    /**
     * Maps a page number to a slot and makes sure the block there holds that page. Below
     * maxPageCount the page number is the slot; above it the number wraps, so with 128 slots page
     * 130 shares slot 2 with page 2. Returns null only when a dirty block would have to be evicted
     * while evictable is false. When load is false the block keeps its old bytes, so callers pass
     * false only for data about to be overwritten or lying past the end.
     */
    protected BufferBlock getPage(long pageNo, boolean load)
        throws UtilException
    {
        long slot;
        if(memoryExhausted)
        {
            if(pageCount == 0L)
                throw new OutOfMemoryError();
            slot = pageNo % pageCount;
        } else
        {
            if(pageNo < maxPageCount)
                slot = pageNo;
            else
                slot = pageNo % maxPageCount;
            if(pages == null || slot >= (long)pages.length)
            {
                // The array grows to 100 slots past the one needed, capped at maxPageCount. The
                // first access to page 0 with a limit of 128 allocates 100 slots.
                BufferBlock memorypages[] = new BufferBlock[(int)Math.min(slot + 100L, maxPageCount)];
                if(pages != null)
                {
                    for(int j = 0; j < pages.length; j++)
                    {
                        memorypages[j] = pages[j];
                    }

                }
                pages = memorypages;
            }
        }
        if(pages == null)
            throw new OutOfMemoryError();
        // When allocation fails, the page falls back to an existing block chosen by modulo over
        // the count allocated so far. With none allocated there is nothing to share, and the error
        // is thrown.
        if(pages[(int)slot] == null)
            try
            {
                pages[(int)slot] = new BufferBlock(pageSize);
                pageCount++;
            }
            catch(OutOfMemoryError e)
            {
                // stop allocating and share the pages already present
                memoryExhausted = true;
                if(pageCount == 0L)
                    throw new OutOfMemoryError();
                slot = pageNo % pageCount;
            }
        BufferBlock page = pages[(int)slot];
        // The slot holds another page. Its dirty contents go to the temp file first; then the
        // block is relabelled and, if load is set, refilled from the file.
        if(page.pageNumber != pageNo)
        {
            if(page.dirty)
            {
                if(!evictable)
                    return null;
                savePage(page);
            }
            page.pageNumber = pageNo;
            page.dirty = false;
            if(load)
            {
                loadPage(page);
                page.dirty = false;
            }
        }
        // Recorded for the fast path in readBytesAt.
        currentPage = slot;
        return pages[(int)slot];
    }

    private final TempFile ensureTempStore()
        throws UtilException
    {
        if(tempStore == null)
        {
            tempStore = new TempFile();
            tempStore.open("ddtb");
        }
        return tempStore;
    }

    private final void savePage(BufferBlock memorypage)
        throws UtilException
    {
        ensureTempStore();
        // The temp file mirrors the buffer layout, so with 16 KB pages page 3 is written at byte
        // 49152.
        long position = memorypage.pageNumber << (int)pageShift;
        tempStore.write(position, memorypage.data);
    }

    /**
     * Reads from the same position that savePage writes to.
     */
    private final void loadPage(BufferBlock memorypage)
        throws UtilException
    {
        ensureTempStore();
        long position = memorypage.pageNumber << (int)pageShift;
        tempStore.read(position, memorypage.data);
    }

    /**
     * The reference is cleared only when close succeeds. An IOException is ignored, and the stream
     * stays recorded.
     */
    private final void closeInput()
    {
        if(inputStream != null)
        {
            try
            {
                inputStream.close();
                inputStream = null;
            }
            catch(IOException ioexception) { }
        }
    }

    /**
     * Handles the output stream the same way closeInput handles the input stream.
     */
    private final void closeOutput()
    {
        if(outputStream != null)
        {
            try
            {
                outputStream.close();
                outputStream = null;
            }
            catch(IOException ioexception) { }
        }
    }

    private static String footprint = "$Revision: #3 $";

}
