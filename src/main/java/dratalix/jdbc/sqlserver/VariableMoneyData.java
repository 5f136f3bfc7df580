/*
 * Holds a money value that arrives with a one-byte length prefix, where 0 means NULL and any other
 * length is followed by that many bytes copied into data. onStart reads the value, onEnd steps
 * over it without reading, and onData takes bytes already pulled from the row. copy carries the
 * null flag, length and bytes into a new object, and onRowAt always throws, so this type is never
 * read through that path.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;

/**
 * Class for variable length money types.
 */
public class VariableMoneyData extends MoneyValue implements RowVisitor {
    public VariableMoneyData(BaseConnection conn) {
        super(conn, 0x44);
    }

    /**
     * Start the move operation.
     */
    @Override
    public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
        PacketStream stream = tdsTokenReader.stream;

        try {
            // Read the length prefix; a length of 0 marks a NULL value.
            short streamLength = stream.readUnsignedByte();

            if (streamLength != 0) {
                // Read the data directly.
                stream.readBytes(data, 0, streamLength);
                // length records how many bytes of data are valid; copy relies on it when
                // duplicating.
                length = streamLength;
                isNull = false;
            } else {
                isNull = true;
            }
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    /**
     * Visitor method for the type.
     */
    @Override
    public void onRowAt(TdsTokenReader tdsTokenReader, int length) throws SQLException {
        throw new SQLException(
                "It is a development-time error to call 'readVariantData' on this BaseData object.",
                "HY000");
    }

    /**
     * Complete the move operation.
     */
    @Override
    public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            // Read the length prefix.
            PacketStream stream = tdsTokenReader.stream;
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
    public BaseData copy() throws SQLException {
        VariableMoneyData newValue = new VariableMoneyData(connection);

        // Only a non-null value carries its length and bytes into the copy.
        if (isNull) {
            newValue.isNull = true;
        } else {
            newValue.isNull = false;
            newValue.length = this.length;
            System.arraycopy(data, 0, newValue.data, 0, length);
        }

        return newValue;
    }

    @Override
    public void onData(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        // A null array and an empty array both mean NULL, matching the zero length prefix in
        // onStart.
        if (null == bytes || 0 == bytes.length) {
            isNull = true;
        } else {
            System.arraycopy(bytes, 0, data, 0, bytes.length);
            length = bytes.length;

            isNull = false;
        }
    }
}
