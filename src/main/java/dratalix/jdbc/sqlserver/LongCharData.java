/*
 * Reads a long character column value from the TDS stream. The layout is a one-byte length, that
 * many bytes plus eight more that are skipped, a four-byte length, then the character data.
 * onStart decodes into a reusable CharBuffer held by this object, and getValue either does the
 * same or builds a separate value from the connection. onEnd steps over the same layout without
 * decoding, and a zero first byte marks NULL with nothing after it.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.CharBuffer;
import dratalix.sqlserverutil.UtilException;

/**
 * Class representing BaseData operations on long character columns.
 */
public class LongCharData extends AbstractValue {
    public LongCharData(BaseConnection baseConnection) {
        super(baseConnection, 0x4a);
    }

    /**
     * Start the move operation.
     */
    @Override
    public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            PacketStream stream = tdsTokenReader.stream;

            // Set up for reading a stream from the server.
            releaseBuffer();

            short streamLength = stream.readUnsignedByte();
            if (streamLength != 0) {
                isNull = false;

                // Steps past the bytes counted by the first byte plus eight more before the
                // four-byte length; a first byte of 16 skips 24 bytes.
                stream.skip(8 + streamLength);
                int dataCharLength = stream.readInt();

                // Reuses the buffer from an earlier row when one exists; a bufferSize of -1 means
                // the 2048 default.
                if (null == charBuffer) {
                    int memoryCharSize = (this.bufferSize == -1) ?
                            2048 :
                            this.bufferSize;
                    charBuffer = new CharBuffer(memoryCharSize, connection.getExceptionFactory());
                } else {
                    charBuffer.clear();
                }

                bufferInUse = true;

                // Data is loaded through a 16384-byte scratch array taken from the connection and
                // decoded with its ucs2Encoder.
                byte[] memoryBuffer = tdsTokenReader.connection.getByteScratch(16384);
                charBuffer.load(stream, tdsTokenReader.connection.ucs2Encoder, dataCharLength, memoryBuffer);
            } else {
                isNull = true;
            }
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    /**
     * Reads the value; format 20 is read into this object, any other format
     * into a new value object from the connection.
     */
    @Override
    public BaseData getValue(TdsTokenReader tdsTokenReader, int valueLength) throws SQLException {
        // Only format 0x14 reuses this object and its buffer. Any other format reads the whole
        // string into a new value from createValue(10, null), so callers must use the returned
        // object rather than this one.
        if (valueLength == 0x14) {
            onStart(tdsTokenReader);
            return this;
        } else {
            try {
                PacketStream stream = tdsTokenReader.stream;

                BaseData nullValue = connection.protocol.createValue(10, null);
                short streamLength = stream.readUnsignedByte();

                if (streamLength == 0) {
                    nullValue.setNull();
                } else {
                    stream.skip(8 + streamLength);

                    int dataCharLength = stream.readInt();
                    stream.charCodec = tdsTokenReader.connection.ucs2Encoder;
                    nullValue.setString(stream.readString(dataCharLength));
                }

                return nullValue;
            }
            catch (UtilException utilException) {
                throw connection.getExceptionFactory().translateException(utilException);
            }
        }
    }

    /**
     * Move to the end of the data in the stream.
     */
    @Override
    public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            PacketStream stream = tdsTokenReader.stream;

            // Skip the data in the stream.
            short streamLength = stream.readUnsignedByte();
            if (streamLength != 0) {
                stream.skip(streamLength + 8);

                // Skips as many bytes as the four-byte field gives, leaving the stream at the next
                // column.
                stream.skip(stream.readInt());
            }
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }
}
