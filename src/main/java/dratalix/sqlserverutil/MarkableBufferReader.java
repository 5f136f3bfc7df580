package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

/*
 * Buffered reader with mark/reset support.
 * 
 * Default-size (64K) buffers are returned to a shared pool on close and
 * reused by later readers. Large reads that need no mark go straight to
 * the underlying reader.
 */
public class MarkableBufferReader extends Reader {
	private Reader	reader;				// This guy will get assigned to underlying reader when reader is open and null when closed
	private char[]	buffer;					// Array for characters read from the stream 
	/**
	 * Shared by every reader. close() only ever pushes arrays of exactly defaultBufferSize, so
	 * anything popped here holds 64K chars.
	 */
	private static final Stack<char[]>	bufferPool = new Stack<char[]>();	// A pool of buffers to use as needed.
	private long	streamSize;				// How big is the data source we're reading from?
	private long	bytesRead;				// The number of chars read from the underlying reader
	private int		count, pos;				// Number of valid chars and the current position in the buffer.
	/**
	 * -1 means no mark has been set; -2 means the mark was dropped because more than
	 * readAheadLimit chars were read past it. reset() reports the two cases differently.
	 */
	private int		markPos = -1;			// The markers current position in the buffer.
	private int		readAheadLimit = 0;  	// Valid only when markPos != -1. readlimit of char
	
	private static int  defaultBufferSize = 1024*64;  			// 64K buffers are recycled. This is the default size of the buffer.
	
	public MarkableBufferReader(Reader reader, long streamSize) {
		super(reader);
		// Zero is accepted. read1 compares streamSize with bytesRead to decide when to read past
		// the buffer.
		if (streamSize < 0) {
			throw new IllegalArgumentException("Stream size <= 0");
		}
		
		this.reader = reader;
		this.streamSize = streamSize;
		count = pos = 0;
	}
    
	/**
     * Check to make sure that this stream has not been closed
     */
    private final void ensureOpen() throws IOException {
    	if (reader == null){
    		throw new IOException("Stream closed");
    	}
    }

    /**
     * Refills the buffer from the underlying reader. While a mark is valid, the chars from markPos
     * to pos are kept at the front so reset() can return to them. Example: markPos=10, pos=50,
     * readAheadLimit=100 gives delta=40, so chars 10..49 move to 0..39, markPos=0, pos=count=40,
     * and new data lands at index 40.
     */
    private final void fill() throws IOException {
    	int dst;
    	
    	// Move one of the buffers until the place where we can read more characters  
    	if (markPos <= -1) {   			// The mark is invalid or we don't have one.
    		dst = 0;   					// Read from the beginning of the buffer
    	} else {
    		int delta = pos - markPos;  // Number of chars collected since the mark
    		// Reading has reached the limit given to mark(). The mark is set to -2 so reset()
    		// reports "Mark invalid", and the whole buffer is reused.
    		if (delta >= readAheadLimit) {  // Invalidate the mark
    			markPos = -2;
    			dst = 0;
    			readAheadLimit = 0;
    		} else {
	    		if (buffer == null) {   // No buffer right now. Grab one from the pool.
	    			// A pooled buffer is only used when its 64K fits the limit. A larger limit
	    			// gets an array of exactly readAheadLimit.
	    			synchronized (bufferPool) {
	    				if ((readAheadLimit > defaultBufferSize) || bufferPool.isEmpty()) {
	    					buffer = new char[readAheadLimit];
	    				} else {
	    					buffer = bufferPool.pop();
	    				}
	    			}
	    			markPos = 0;
	    		} else if (readAheadLimit <= buffer.length){   			// Enough room for just buffer
		    		System.arraycopy(buffer, markPos, buffer, 0, delta);  	// Copy from mark to read position back on top of itself
		    		markPos = 0;
	    		} else {								    		// Need to allocate a new buffer and copy over the current buffer
	    			char[] nbuffer = new char[readAheadLimit];
	    			System.arraycopy(buffer, markPos, nbuffer, 0, delta);	// Copy from mark to end
	    			buffer = nbuffer;
	    			markPos = 0;
	    		}
	    		pos = dst = delta;   				// Delta chars were copied to the top of the buffer, start writing from there
	    		count = delta;
    		}
    	}
    	
    	// Reached when there is no mark or the mark was just dropped, and no buffer is held.
    	if (buffer == null) {   // Construct the buffer if needed.
			synchronized (bufferPool) {
				if (bufferPool.isEmpty()) {
					buffer = new char[defaultBufferSize];
				} else {
					buffer = bufferPool.pop();
				}
			}
		}
    	
    	int		n;	        
        // Read from the stream until characters are read
        do {
            n = this.reader.read(buffer, dst, buffer.length - dst);
            bytesRead += n;
        } while (n == 0);
        
        if (n > 0) {
            count = dst + n;
            pos = dst;
        }
    }
    
    /**
     * Read a single character
     */
    public int read() throws IOException {
        synchronized (lock) {
            ensureOpen();
        	
            if (pos >= count){
        		fill();  // Need to refill the buffer from the stream
        		if (pos >= count){
        			return -1;
        		}
        	}
        	
            return buffer[pos++];
        }
    }
    
    // Called with the lock held after the stream and the arguments have been checked.
    private final int read1(char cbuf[], int off, int len) throws IOException {
    	if (pos >= count){
    		if (((len >= defaultBufferSize) || (bytesRead + len >= streamSize)) && markPos <= -1) {
    	        int    n = reader.read(cbuf, off, len);
    	        bytesRead += n;
    	        return n;
    	    }
    		fill();  // Need to refill the buffer from the stream
    	}
    	if (pos >= count) {
			return -1;
		}
		
		int sz = Math.min(len, count - pos);
		System.arraycopy(buffer, pos, cbuf, off, sz);
		pos += sz;
		
		return sz;
    }

	public int read(char cbuf[], int off, int len) throws IOException {
		synchronized (lock) {
			ensureOpen();
			
			if ((off < 0) || (off > cbuf.length) || (len < 0)  ||
				((off + len) > cbuf.length) || ((off + len) < 0)) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return 0;
			}
	
			int n = read1(cbuf, off, len);
			if (n <= 0) return n;
	
			int m;
			// Keeps reading only while the underlying reader says it can answer without blocking.
			// A short count here is therefore not end of stream.
			while ((n < len) && this.reader.ready()) { 
		        m = read1(cbuf, off + n, len - n);
		        if (m <= 0)break;
		        n += m;                                  
		    }
			
			return n;
		}
	}
    
    /**
     * Skip the absCount characters
     */
    public long skip(long absCount) throws IOException {
    	long n = absCount;
        if (n < 0) {
            throw new IllegalArgumentException("skip value is negative");
        }
        synchronized (lock) {
            ensureOpen();
            
        	// Skipping goes through the buffer, so a mark set earlier is kept within its limit.
        	// The return value is less than absCount when the stream ends first.
        	while (n > 0) {
            	if (pos >= count){
            		fill();  // Need to refill the buffer from the stream
            	}
            	if (pos >= count) {
            		break;
            	}
            	
            	
            	long sz = count - pos;
            	if (n <= sz) {
            		// n is at most count - pos here, so the int cast cannot overflow.
            		pos = (int) (pos + n);
            		n = 0;
            		break;
            	}        	

            	n -= sz;
            	pos = count;
        	}
        	
        	return absCount - n;
        }
    }
    
    /**
     *  This reader will tell you with true we already have buff count characters or the reader is ready
     *  otherwise false
     */
    public boolean ready() throws IOException {
        synchronized (lock) {
            ensureOpen();
            return ((pos < count) || reader.ready());
        }
    }
    
    /**
     * Tell user that we support marks
     */
    public boolean markSupported() {
        return true;
    }
    
    /**
     * Mark the present position in the stream.  Subsequent calls to reset()
     * will attempt to reposition the stream to this point.
     *
     * @param _markLimit   Limit on the number of characters that may be
     *                  read while still preserving the mark.  An attempt
     *                  to reset the stream after reading characters up to this
     *                  limit or beyond may fail.
     * @exception  IllegalArgumentException  If _markLimit is < 0
     * @exception  IOException  If an I/O error occurs
     */
    public void mark(int _markLimit) throws IOException {
    	if (_markLimit < 0) {
    		throw new IllegalArgumentException("Read-ahead limit < 0");
    	}
    	synchronized (lock) {
            ensureOpen();
    		// No buffer space is reserved here. fill() grows or moves the buffer once the limit is
    		// needed.
    		readAheadLimit = _markLimit;
    		markPos = pos;
    	}
    }
    
    
    /**
     * Rest the stream to the most recent mark.
     * @exception  IOException  If the stream has never been marked,
     *                          or if the mark has been invalidated
     */
    public void reset() throws IOException {
       synchronized (lock) {
           ensureOpen();
           if (markPos < 0) {
               throw new IOException((markPos == -2) ? "Mark invalid" : "Stream not marked");
           }
           pos = markPos;
       }
    }
    
   
    /**
     * Close the stream, deallocating allocated resources.
     */
    public void close() throws IOException {
        synchronized (lock) {
            // A second close() does nothing.
            if (reader == null){
            	return;
            }
            reader.close();
            reader = null;
            
            // Buffers grown for a large mark limit are not pooled. This keeps the pool to 64K
            // arrays only, which fill() relies on.
            if (buffer != null && buffer.length == defaultBufferSize) {
		    	bufferPool.push(buffer);    	// Return the buffer to the pool - only default-size buffers are pooled.
		    }
            buffer = null;	
        }
    }
}
