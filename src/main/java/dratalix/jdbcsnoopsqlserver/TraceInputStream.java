package dratalix.jdbcsnoopsqlserver;

import java.io.IOException;
import java.io.InputStream;

/**
 * TraceInputStream traces bytes that are read
 */
class TraceInputStream extends InputStream {
    private static String footprint = "$Revision: #3 $";
    private TracingSocket owner;     // InputStream owner
    private int count = 0;
    private byte[] oneByte = new byte[1];  // byte buffer for one byte reads

    /**
     * Sets InputStream owner
     * @param owner  TracingSocket object that owns the input stream
     */
    TraceInputStream(TracingSocket owner)
    {
        // Every stream operation goes through the owner, so the owner's raw stream and trace state
        // must be set before the first read.
        this.owner = owner;
    }

    /**
     * Reads one byte from socket and logs if trace enabled
     */
    @Override
    public int read() throws IOException
    {
        // Reset the trace direction to force header if there was a change
        // in I/O direction
        owner.resetDirection();

	// Read the one byte
	int rv = owner.rawIn.read();

	// Trace it or log EOF
	if(rv == -1)
	{
	    // EOF
	    return(-1);
	}
	else
	{
	    // Trace the byte we read
	    oneByte[0] = (byte)rv;
	    // The single-byte read goes through the same trace path as bulk reads, so one-byte traffic
	    // still appears in hex lines and counts.
	    owner.traceBytes(TracingSocket.IN,oneByte,0,1);
	}

	// Return read byte to caller
	return(rv);
    }

    /**
     * Reads bytes from socket and logs if trace enabled
     * @param buff  buffer to read into
     * @param offset  starting offset for reading data
     * @param length  Maximum amount to read
     */
    @Override
    public int read(byte[] buff,int offset,int length) throws IOException
    {
        // Reset the trace direction to force header if there was a change
        // in I/O direction
        owner.resetDirection();

	// Read bytes
	int rv = owner.rawIn.read(buff,offset,length);

	// Trace what we read or log EOF
	if(rv == -1)
	{
	    // EOF
	    return(-1);
	}
	else
	{
	    // Trace the bytes
	    owner.traceBytes(TracingSocket.IN,buff,offset,rv);
	}

	// Return the byte count
	return(rv);
    }

    /**
     * Just forwards to read(buff,offset,length) method
     * @param buff  array to read into
     */
    @Override
    public int read(byte[] buff) throws IOException
    {
	// Delegating keeps tracing in one place; overriding the three-argument read alone would still
	// trace this call.
	return(read(buff,0,buff.length));
    }

    /**
     * Forwards to the socket's input stream
     */
    @Override
    public int available() throws IOException
    {
	return(owner.rawIn.available());
    }

    /**
     * Forwards to the socket's input stream
     */
    @Override
    public void mark(int readLimit)
    {
	owner.rawIn.mark(readLimit);
    }

    /**
     * Forwards to the socket's input stream
     */
    @Override
    public boolean markSupported()
    {
	return(owner.rawIn.markSupported());
    }

    /**
     * Forwards to the socket's input stream
     */
    @Override
    public long skip(long skipCount) throws IOException
    {
	// Skipped bytes bypass tracing, so the trace shows fewer received bytes than were consumed
	// from the socket.
	return(owner.rawIn.skip(skipCount));
    }

    /**
     * Forwards to the socket's input stream
     */
    @Override
    public void close() throws IOException
    {
	// Closing here closes only the raw stream and does not end the trace; TracingSocket.close does
	// that.
	owner.rawIn.close();
    }
}
