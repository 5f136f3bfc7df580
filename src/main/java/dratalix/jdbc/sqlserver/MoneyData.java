package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;

/**
 * <p/>
 * Subclass used to handle fixed length money values.
 */
public class MoneyData extends MoneyValue implements RowVisitor {
    public MoneyData(BaseConnection conn) {
        // Fixed width money: always eight bytes and never NULL on the wire.
        super(conn, 0x43);
    }

    /**
     * Start the move operation.
     */
    @Override
    public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            // There is no length that is used for fixed length types.  Just read
            // the data directly.
            tdsTokenReader.stream.readBytes(data, 0, 8); // moneyValue is always 8 bytes
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    /**
     * Complete the move operation.
     */
    @Override
    public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            // Must match the eight bytes read in onStart, or later columns would be read from the
            // wrong offset.
            tdsTokenReader.stream.skip(8);
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    // Implementation of interface RowVisitor

    /**
     * Visitor method for the type.
     */
    @Override
    public void onRowAt(TdsTokenReader tdsTokenReader, int streamLength) throws SQLException {
        onStart(tdsTokenReader);
    }

    /**
     * Indicate if this type is a streamed type.  This type is never streamed.
     */
    @Override
    public boolean isStreamed() {
        return false;
    }

    @Override
    public BaseData copy() throws SQLException {
        // Copies length bytes, so the eight-byte data arrays of source and copy must both hold at
        // least that many.
        MoneyData newValue = new MoneyData(connection);
        newValue.length = length;
        System.arraycopy(data, 0, newValue.data, 0, length);
        return newValue;
    }

    /**
     * Informs the visitor class that a given field value is present
     * on the wire.
     */
    @Override
    public void onData(TdsTokenReader tdsTokenReader, byte[] dataBytes) throws SQLException {
        // Expects at least eight bytes; a shorter array throws an index exception.
        System.arraycopy(dataBytes, 0, data, 0, 8);
    }
}
