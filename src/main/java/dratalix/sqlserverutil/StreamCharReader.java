package dratalix.sqlserverutil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a byte stream as text, one char per byte (ISO-8859-1, 0..255), so the char count equals
 * the byte count.
 */
public class StreamCharReader extends InputStreamReader {
    private static String footprint = "$Revision: #1 $";

    public StreamCharReader(InputStream in) {
        // ISO-8859-1 maps every byte value, so no input is replaced or rejected.
        super(in, StandardCharsets.ISO_8859_1);
    }
}
