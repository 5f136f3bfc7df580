/*
 * Reads an integer whose width is given by a one-byte length prefix and sets value and isNull.
 * onStart reads it from the stream, and onData decodes an array already pulled from the row by the
 * same width rules. onEnd skips the value, and onRowAt always throws.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.IntData;
import dratalix.sqlserverutil.UtilException;

/**
 * Class for a variable length integer type.
 */
final public class VariantData extends IntData implements RowVisitor {
    public VariantData(BaseConnection conn) {
        super(conn, 0x34);
    }

    @Override
    public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            PacketStream stream = tdsTokenReader.stream;

            // Read the length prefix; a length of 0 marks a NULL value.
            short streamLength = stream.readUnsignedByte();

            // NULL also resets value to 0, so a number from an earlier row is not left behind.
            if (streamLength == 0) {
                isNull = true;
                value = 0;
            } else {
                isNull = false;

                // The width picks the read: 1 reads an unsigned byte (0 to 255), 2 reads a short,
                // and any other non-zero length, such as 4, reads a four-byte int.
                if (streamLength == 1) {
                    value = stream.readUnsignedByte();
                } else if (streamLength == 2) {
                    value = stream.readShort();
                } else {
                    value = stream.readInt();
                }
            }
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    @Override
    public void onRowAt(TdsTokenReader tdsTokenReader, int length) throws SQLException {
        throw new SQLException(
                "It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    @Override
    public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            PacketStream stream = tdsTokenReader.stream;

            // Read the length prefix.
            short streamLength = stream.readUnsignedByte();

            // Skip past the data portion of the stream.
            if (streamLength != 0) {
                stream.skip(streamLength);
            }
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    @Override
    public void onData(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        if (null == bytes || 0 == bytes.length) {
            isNull = true;
            value = 0;
        } else {
            isNull = false;

            // Same width choice as onStart, taken from the array length.
            if (bytes.length == 1) {
                value = decodeByte(bytes);
            } else if (bytes.length == 2) {
                value = decodeShort(bytes);
            } else {
                value = decodeInt(bytes);
            }
        }
    }
}
