package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

// A specialized reader class which reads bytes from an InputStream and
// combines each pair of bytes, high byte first, into one char value,
// without performing any other filtering, translation or reinterpretation.
//
public class ByteArrayReader extends Reader
{
	private static String footprint="$Revision: #1 $";

	InputStream source;

    public ByteArrayReader(InputStream source)
    { 
        this.source = source;
    }

    // Return the next character from the stream, read
    // as two bytes then combined to create a char value.
    // If the end of the stream is reached, return -1.
    @Override
    public int read() throws IOException
    {
        int msb = source.read();
        if (msb == -1)
            return -1;
        
        int lsb = source.read();
        // An odd trailing byte is discarded and reported as end of stream.
        if (lsb == -1)
            return -1;
        
        // e.g. bytes 20 AC give char 0x20AC. Both values come from read() as 0..255, so no sign
        // bits leak in.
        int ret = (msb << 8) | lsb;

        return ret;
    }
    
    // Read up to len characters from the stream to the char buffer
    // cbuf. If the end of the stream is reached after reading at least one
    // character, the number of characters read is returned. If the stream
    // ends before one character can be read, return -1.
    @Override
    public int read(char[] cbuf,int off, int len)
    throws IOException
    {
        if (len <= 0)
            return 0;
        int cchRead = 0;
        boolean eof = false;
        
        // Fills up to len chars before returning, so one call may take several source reads. off +
        // len must fit in cbuf, or an ArrayIndexOutOfBoundsException is thrown partway through.
        while (!eof)
        {
            int c = read();
            if (c == -1) // End of input, so return
            {
                eof = true;
            }
            else
            {
                cbuf[off + cchRead] = (char) c;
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
