package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseStringData;
import dratalix.sqlserverutil.UtilException;

public class FixedCharTypeData extends BaseStringData implements RowVisitor {
    final int maxLength;

    public FixedCharTypeData(BaseConnection baseConnection, int nMaxLength) {
        // maxLength is the declared column width; shorter values are padded with spaces up to it.
        super(baseConnection, 0x46, nMaxLength);
        this.maxLength = nMaxLength;
    }

    // Implementation of RowVisitor

    @Override
    public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            PacketStream stream = tdsTokenReader.stream;

            // Read the length of the character stream.  A length of 65535 marks
            // a NULL value; otherwise decode the stream into the character buffer.
            int streamLength = stream.readUnsignedShort();

            // A length of 65535 (0xFFFF) is the NULL marker, so it is never read as a byte count.
            if (streamLength != 65535) {
                // Set the encoder for the character data.
                stream.charCodec = tdsTokenReader.connection.ucs2Encoder;

                // streamLength counts bytes; dstOffset is the number of characters decoded into
                // chars.
                int dstOffset = stream.readChars(streamLength, chars);

                // What we're going to do here is make this fixed length data type
                // conform to its contract.  This contract says that if the data value
                // is anything other than NULL or a fixed length value then the
                // driver is required to fill in the rest of the string with spaces.
                // We satisfy that requirement here.
                while (dstOffset < maxLength) {
                    // chars must hold maxLength characters, or the padding loop overruns it.
                    chars[dstOffset++] = ' ';
                }

                length = dstOffset;
                isNull = false;
            } else {
                isNull = true;
            }
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    @Override
    public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            PacketStream stream = tdsTokenReader.stream;

            // Read the length of the stream. If the length is valid
            // skip past the string data.
            int streamLength = stream.readUnsignedShort();

            // Make sure to skip past the string data.
            if (streamLength != 65535) {
                // Skips bytes without decoding, which leaves the stream right after the value.
                stream.skip(streamLength);
            }
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    @Override
    public void onRowAt(TdsTokenReader tdsTokenReader, int length) throws SQLException {
        try {
            PacketStream stream = tdsTokenReader.stream;
            // Set the encoder for the character data.
            stream.charCodec = tdsTokenReader.connection.ucs2Encoder;

            // length here is a byte count supplied by the caller, and unlike onStart the value is
            // never treated as NULL.
            int dstOffset = stream.readChars(length, chars);

            // What we're going to do here is make this fixed length data type
            // conform to its contract.  This contract says that if the data value
            // is anything other than NULL or a fixed length value then the
            // driver is required to fill in the rest of the string with spaces.
            // We satisfy that requirement here.
            while (dstOffset < maxLength) {
                chars[dstOffset++] = ' ';
            }

            this.length = dstOffset;
            isNull = false;
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    @Override
    public void onData(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        try {
            // Only a null array means NULL; an empty array decodes to a string that is all
            // padding.
            if (null == bytes) {
                isNull = true;
            } else {
                int cchUsed = tdsTokenReader.connection.ucs2Encoder.decodeInto
                        (bytes, 0, bytes.length, this.chars, 0);

                // What we're going to do here is make this fixed length data type
                // conform to its contract.  This contract says that if the data value
                // is anything other than NULL or a fixed length value then the
                // driver is required to fill in the rest of the string with spaces.
                // We satisfy that requirement here.
                while (cchUsed < maxLength) {
                    chars[cchUsed++] = ' ';
                }

                length = cchUsed;
                isNull = false;
            }
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }
}
