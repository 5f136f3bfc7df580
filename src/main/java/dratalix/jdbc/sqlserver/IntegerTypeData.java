package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.IntData;
import dratalix.sqlserverutil.UtilException;

/**
 * Class for a fixed length integer type.
 */
public final class IntegerTypeData extends IntData implements RowVisitor {
    public IntegerTypeData(BaseConnection conn) {
        // Fixed width integer: every value on the wire is exactly four bytes with no length
        // prefix.
        super(conn, 0x33);
    }

    @Override
    public int getInt(ExceptionFactory errorFactory) throws SQLException {
        return value;
    }

    /**
     * Indicates whether this is a streamed type.  This type is never streamed.
     */
    @Override
    public boolean isStreamed() {
        return false;
    }

    /**
     * Implementation of onStart() method for RowVisitor class.
     */
    @Override
    public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            // Reads the four data bytes straight into value; nothing here sets isNull.
            value = tdsTokenReader.stream.readInt();
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    /**
     * Implementation of onEnd() method for RowVisitor class.
     */
    @Override
    public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
        try {
            // Skips the four bytes so the stream stays positioned after this column.
            tdsTokenReader.stream.skip(4);
        }
        catch (UtilException utilException) {
            throw connection.getExceptionFactory().translateException(utilException);
        }
    }

    /**
     * Implementation of onRowAt() method for RowVisitor class.
     */
    @Override
    public void onRowAt(TdsTokenReader tdsTokenReader, int length) throws SQLException {
        // The length argument is ignored, because the width is always four bytes.
        onStart(tdsTokenReader);
    }

    /**
     * Implementation of onData() method for RowVisitor class.
     */
    @Override
    public void onData(TdsTokenReader tdsTokenReader, byte[] bytes) throws SQLException {
        value = decodeInt(bytes);
    }
}
