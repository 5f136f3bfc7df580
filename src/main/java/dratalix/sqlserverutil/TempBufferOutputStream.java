package dratalix.sqlserverutil;

/**
 * OutputStream writing into a UtilTempBuffer.
 */
public class TempBufferOutputStream extends java.io.OutputStream 
{
    private static String footprint = "$Revision: #1 $";
	private UtilTempBuffer buffer; // Data buffer to write to
    private int position; // Current byte position 
    
    /**
     * Constructor.
     * 
     * @param buffer buffer to wrap 
     */
    public TempBufferOutputStream(UtilTempBuffer buffer) {
        this.buffer = buffer; 
        position = 0;
    } 
    
    /**
     * Write a byte.
     * @param b byte to write
     */
    @Override
    public void write(int b) throws java.io.IOException {
	    try 
	    {
	    	// A negative return from the buffer counts as its absolute value, and 0 means nothing
	    	// could be written, which is reported as a full buffer.
	    	int length = buffer.writeByteAt(position, (byte) b);
	    	if (length < 0)
	    		length = -length;
	    	
	        position += length;
	        if (length == 0)
	        	throw new java.io.IOException(message(1023, "The temp buffer is full"));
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
     * Write an array of bytes.
     * @param b The byte array to write
     */
    @Override
    public void write(byte[] b) throws java.io.IOException {
        write(b, 0, b.length);
    }

    
    /**
     * Write a span of bytes.
     * @param b The array from which bytes are to be written
     * @param off offset within b to start writing from
     * @param len number of bytes to write
     */
    @Override
    public void write(byte[] b, int off, int len) throws java.io.IOException 
    {
        try 
        {
        	int wroteLength = buffer.writeBytesAt(position, b,off,len);
        	if (wroteLength < 0)
		    	wroteLength = -wroteLength;
        	// position moves on even for a partial write, and a partial write raises an
        	// error.
        	position += wroteLength;
            if (wroteLength == 0 || wroteLength < len)
            	throw new java.io.IOException(message(1023, "The temp buffer is full"));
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
     * Close the Stream.
     */
    @Override
    public void close() throws java.io.IOException 
    {
        buffer = null;
        position = -1;
    }

    private final String message(int key) 
    {
        return new UtilException(key).getMessage(); 
    }

    private final String message(int key, String arg) 
    {
        return new UtilException(key, arg).getMessage(); 
    }
 
}
