/*
 * InputStream over a Reader that returns one byte per char, keeping only the char's low 8 bits.
 */
package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.Reader;

public class ReaderInputStream2 extends java.io.InputStream {
    private static String footprint="$Revision: #1 $";
    Reader in;

    public ReaderInputStream2(Reader in) {
        this.in = in;
    }
    
    public int read() throws IOException {
        int c = in.read();
        if(c != -1) {
            // mask high byte
            c = c & 0x00FF;
        }
        return c;
    }
    public void close() throws IOException {
        in.close();
    }

    
}
