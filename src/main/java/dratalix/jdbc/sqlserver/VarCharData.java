/*
 * Holds a character column decoded from bytes with the column's ConversionContext and right-padded
 * with spaces up to maxLength. onStart reads a 2-byte length prefix in which 65535 marks null, and
 * onRowAt is handed the length. onData decodes a byte array directly, and onEnd skips a value
 * without keeping it. Both stream paths point the stream's charCodec at this converter for the
 * read and then set it to the connection's ucs2Encoder.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseStringData;
import dratalix.jdbc.sqlserverbase.ColumnMetaData;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;

public class VarCharData extends BaseStringData implements RowVisitor {
    
    ConversionContext converter;
    final int maxLength;

    /**
     * The converter comes from the column metadata, resolved against the connection's charset
     * provider, and the column precision becomes maxLength.
     */
    VarCharData( BaseConnection con, ColumnMetaData cmd) {
        super(con, 54, cmd.getPrecision());
        converter = cmd.resolveSource(con.getCharsetProvider());
        maxLength = cmd.getPrecision();
    }

    public VarCharData( BaseConnection con, int maxLength, ConversionContext converter) {
        super(con, 54, maxLength);

        this.converter = converter;
        this.maxLength = maxLength;
    }

    @Override
    public void onStart(TdsTokenReader tdsReader) throws SQLException {
        try {
            PacketStream tdsStream = tdsReader.stream;
            // A byte count, not a character count.
            int length = tdsStream.readUnsignedShort();
            if (length == 65535) {
                isNull = true;
            } else {
                // Decode with this column's converter, then restore the connection's
                tdsStream.charCodec = this.converter;
                int index = tdsStream.readChars(length, chars);
                // Set to the connection's ucs2Encoder rather than to whatever codec was there
                // before, so later reads on the stream use that encoder.
                tdsStream.charCodec = tdsReader.connection.ucs2Encoder;

                // Pad with spaces up to maxLength
                while (index < maxLength)
                    chars[index++] = '\u0020';

                // Example: two characters decoded with maxLength 5 give "ab" plus three spaces and
                // length 5; a result longer than maxLength keeps its own length.
                this.length = index;
                isNull = false;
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
            if (count != 65535) {
                // 65535 means null with no payload, so nothing is skipped.
                tdsStream.skip(count);
            }
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    @Override
    public void onRowAt(TdsTokenReader tdsReader, int length) throws SQLException {
        try {
            PacketStream tdsStream = tdsReader.stream;

            tdsStream.charCodec = this.converter;
            // index is the number of characters returned by readChars, and padding starts from it.
            int index = tdsStream.readChars(length, chars);
            tdsStream.charCodec = tdsReader.connection.ucs2Encoder;

            // Pad with spaces up to maxLength
            while (index < maxLength)
                chars[index++] = '\u0020';

            this.length = index;
            isNull = false;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    @Override
    public void onData(TdsTokenReader tdsReader, byte[] asBinary) throws SQLException {
        try {
            if (null == asBinary) {
                isNull = true;
            } else {
                // The character count returned by decodeInto is where the padding starts.
                int index = converter.decodeInto(asBinary, 0, asBinary.length, chars, 0);

                // Pad with spaces up to maxLength
                while (index < maxLength)
                    chars[index++] = '\u0020';

                // For a non-null value, length is never below maxLength.
                length = index;
                isNull = false;
            }
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
}
