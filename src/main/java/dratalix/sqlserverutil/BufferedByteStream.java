package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows binary data as text: each byte of the source comes out as two ASCII hex digits, high
 * nibble first, in upper case. The output is twice as long as the source.
 */
public class BufferedByteStream extends InputStream {
    private static String footprint = "$Revision: #1 $";
    InputStream in;
    /** The low digit of the last byte, still to be returned, or -1. */
    int pending = -1;

    public BufferedByteStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (pending != -1) {
            int digit = pending;
            pending = -1;
            return digit;
        }
        int b = in.read();
        if (b == -1)
            return -1;
        // Example: source byte 0x3C returns the digit for 3 now, and the digit for 12 on the next
        // read.
        pending = ByteStringCodec.hexDigits[b & 0x0F];
        return ByteStringCodec.hexDigits[(b >> 4) & 0x0F];
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off)
            throw new IndexOutOfBoundsException();
        if (len == 0)
            return 0;
        int count = 0;
        if (pending != -1) {
            b[off + count++] = (byte) pending;
            pending = -1;
        }
        // Reads half as many source bytes as digits are wanted; an odd count leaves the last
        // low digit pending.
        if (count < len) {
            // Example: len 5 with nothing pending reads 3 bytes, stores 5 digits and keeps 1
            // pending.
            byte[] raw = new byte[(len - count + 1) / 2];
            // At end of source n is -1 and the loop does not run; a short read just gives fewer
            // digits.
            int n = in.read(raw, 0, raw.length);
            for (int i = 0; i < n; i++) {
                // The mask drops the sign extension of a negative byte.
                b[off + count++] = (byte) ByteStringCodec.hexDigits[(raw[i] >> 4) & 0x0F];
                char low = ByteStringCodec.hexDigits[raw[i] & 0x0F];
                if (count < len)
                    b[off + count++] = (byte) low;
                else
                    pending = low;
            }
        }
        // A pending digit is returned before end of stream is reported.
        return count == 0 ? -1 : count;
    }

    public void close() throws IOException {
        in.close();
    }
}
