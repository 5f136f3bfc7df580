package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a stream of two-byte big-endian units into their low bytes, e.g. 00 41 00 42 gives 41 42.
 */
public class ByteSkippingInputStream extends InputStream
{
	private static String footprint="$Revision: #1 $";

	InputStream source;

	public ByteSkippingInputStream(InputStream source)
	{ 
		this.source = source;
	}

	// Read one two-byte "character" of big-endian data, returning
	// the low-byte. Skip over all high bytes.  If the end is hit, return
	// -1.
	@Override
	public int read() throws IOException
	{
		if (source.read() == -1) // skip Most Significant Byte
			return -1;
		
		int lsb = source.read(); // read Least Significant Byte

		// A lone trailing byte is dropped and reported as end of stream.
		if (lsb == -1)
			return -1;
		
		return lsb;
	}

	// Read up to len "characters" from the two-byte stream, returning
	// them as a stream of low bytes. If the end is reached after reading
	// at least one character, return the number of characters read.
	// If the stream ends before reading the first character, return -1.
	// If len == 0, no characters are read and 0 is returned without
	// actually reading the source stream.
	@Override
	public int read(byte[] cbuf,int off, int len)
	throws IOException
	{
		if (len <= 0)
			return 0;
		int cchRead = 0;
		boolean eof = false;
		
		// Keeps reading until len bytes or end of stream, so one call may block on several source
		// reads. off + len must fit in cbuf.
		while (!eof)
		{
			int nextByte = read();
			if (nextByte == -1) // End of Input hit, so return whatever number of bytes we've read
			{
				eof = true;
			}
			else
			{
				cbuf[off + cchRead] = (byte) nextByte;
				++cchRead;
				if (cchRead == len)
				eof = true;
			}
		}
		// return -1 if nothing read to signal end of stream
		if (cchRead == 0)
			return -1;
		
		return cchRead;
	}

	@Override
	public void close() throws IOException
	{
		source.close();
	}
}
