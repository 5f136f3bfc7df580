/*
 * Holds a fixed-length binary column value read from a TDS stream and pads every non-null value
 * with zero bytes up to maxLength. onStart reads a 2-byte length prefix in which 0xFFFF marks
 * null, and onRowAt reads a length the caller already knows. onData copies from a byte array, and
 * onEnd consumes a value of the onStart shape without keeping it. Stream failures are turned into
 * SQLException through the connection's exception factory.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BinaryData;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.sqlserverutil.UtilException;

public class BigCharData extends BinaryData implements RowVisitor {
    /**
     * Length that every non-null value read from the stream reports, whatever number of bytes
     * actually arrived.
     */
    private final int maxLength;

    public BigCharData( BaseConnection con, int maxLength) {
        super( con, 0xA3, maxLength);

        this.maxLength = maxLength;
    }

    @Override
    public void onStart(TdsTokenReader tdsReader) throws SQLException {
        try {
            PacketStream tdsStream = tdsReader.stream;
            int chunkSize = tdsStream.readUnsignedShort();
            // 0xFFFF is the null marker, so no payload follows and data is left as it was.
            if (chunkSize == 0xFFFF) {
                isNull = true;
            } else {
                // Example: chunkSize 3 with maxLength 5 copies bytes 0 to 2 from the stream,
                // zeroes bytes 3 and 4, and sets length to 5.
                tdsStream.readBytes(data, 0, chunkSize);

                int index = chunkSize;
                while (index < maxLength) {
                    data[index++] = 0x0;
                }
                length = maxLength;

                super.isNull = false;
            }
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    @Override
    public void onEnd(TdsTokenReader tdsReader) throws SQLException {
        try {
            PacketStream tdsStream = tdsReader.stream;
            int count = tdsStream.readUnsignedShort();
            if (count != 0xFFFF) {
                // The payload is skipped so the stream is positioned at the next value; a null has
                // no payload to skip.
                tdsStream.skip(count);
            }
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    @Override
    public void onRowAt(TdsTokenReader tdsReader, int length) throws SQLException {
        try {
            tdsReader.stream.readBytes(data, 0, length);
            int index = length;
            while (index < maxLength) {
                data[index++] = 0x0;
            }
            this.length = maxLength;

            super.isNull = false;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    @Override
    public void onData(TdsTokenReader tdsReader, byte[] asBinary) throws SQLException {
        if (null == asBinary) {
            super.isNull = true;
        } else {
            int length = asBinary.length;
            // The buffer is replaced only when the array is longer than it, so a shorter array
            // reuses the existing buffer.
            if (length > data.length)
                data = new byte[length];
            System.arraycopy(asBinary, 0, data, 0, length);

            // Pad with zeros up to the maxLength
            int index = length;
            while (index < maxLength)
                data[index++] = 0x0;

            // index ends at the larger of the array length and maxLength: 3 bytes with maxLength 5
            // gives 5, and 7 bytes with maxLength 5 gives 7 with no padding.
            this.length = index;
            super.isNull = false;
        }
    }
    
}
