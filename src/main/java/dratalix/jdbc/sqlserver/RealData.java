/*
 * Reads a non-nullable eight-byte value into the long field inherited from LongData, either from
 * the token stream or from buffered bytes. onStart reads the long, onRowAt delegates to it, and
 * onEnd skips the same eight bytes. onData decodes a buffered array with decodeLong. isNullable
 * reports false, and getLong returns the stored value without any check.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.LongData;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.sqlserverutil.UtilException;

public class RealData extends LongData implements RowVisitor {
    public RealData( BaseConnection con) {
        // 0x3B is 59, the type code handed to the base class.
        super(con, 0x3B);
    }

    @Override
    public void onStart(TdsTokenReader tdsReader) throws SQLException {
        try {
            value = tdsReader.stream.readLong();
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    @Override
    public boolean isNullable() {
        return false;
    }

    @Override
    public long getLong(ExceptionFactory errors) throws SQLException {
        return value;
    }

    @Override
    public void onRowAt(TdsTokenReader tdsReader, int valueLength) throws SQLException {
        onStart(tdsReader);
    }

    
    @Override
    public void onEnd(TdsTokenReader tdsReader) throws SQLException {
        try {
            tdsReader.stream.skip(8);
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    
    @Override
    public void onData(TdsTokenReader tdsReader, byte[] asBinary) throws SQLException {
        value = decodeLong(asBinary);
    }
}
