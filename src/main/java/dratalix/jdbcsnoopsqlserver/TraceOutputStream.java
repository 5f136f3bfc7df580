package dratalix.jdbcsnoopsqlserver;

import java.io.IOException;
import java.io.OutputStream;

/**
 * TraceOutputStream traces bytes that are written
 */
class TraceOutputStream extends OutputStream {
    private static String footprint = "$Revision: #3 $";
    private TracingSocket owner;     // OutputStream owner
    private byte[] oneByte = new byte[1];  // byte buffer for one byte writes

    /**
     * Sets OutputStream owner
     * @param owner  TracingSocket object that owns the output stream
     */
    TraceOutputStream(TracingSocket owner)
    {
	this.owner = owner;
    }

    /**
     * Writes one byte to socket and logs if trace enabled
     */
    @Override
    public void write(int value) throws IOException
    {
	// Only the low 8 bits of the int are traced, matching what OutputStream.write sends.
	oneByte[0] = (byte)value;
	// The bytes are traced before they are written, so a failed write still shows in the trace as
	// sent.
	owner.traceBytes(TracingSocket.OUT,oneByte,0,1);
	owner.rawOut.write(value);
    }

    /**
     * Writes bytes to socket and logs if trace enabled
     * @param buff  buffer to write from
     * @param offset  starting offset of the data
     * @param length  amount to write
     */
    @Override
    public void write(byte[] buff,int offset,int length) throws IOException
    {
	// Unlike input, writes do not call resetDirection; traceBytes itself sees the change to OUT
	// and writes the "Send :" header.
	owner.traceBytes(TracingSocket.OUT,buff,offset,length);
	owner.rawOut.write(buff,offset,length);
    }

    /**
     * Just forwards to write(buff,offset,length) method
     * @param buff  array to write
     */
    @Override
    public void write(byte[] buff) throws IOException
    {
	write(buff,0,buff.length);
    }

    /**
     * Flushes the stream
     */
    @Override
    public void flush() throws IOException
    {
	// Flushing does not flush the trace file; that happens at the end of each traceBytes call.
	owner.rawOut.flush();
    }

    /**
     * forwards to the socket's output stream
     */
    @Override
    public void close() throws IOException
    {
	// Closing here does not finish the trace run.
	owner.rawOut.close();
    }
}
