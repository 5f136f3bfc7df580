/*
 * Holds a nullable integer read from the TDS stream behind a one-byte length, stored in the
 * inherited value and isNull fields. onStart reads the value from the stream, onData decodes it
 * from a ready chunk with decodeInt, and onEnd skips it.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.IntData;
import dratalix.sqlserverutil.UtilException;

public class VarIntData extends IntData implements RowVisitor {
    public VarIntData(BaseConnection connection) {
        super(connection, 56);
    }
    @Override
    public void onStart(TdsTokenReader r) throws SQLException {
        try {
            PacketStream ps = r.stream;
            // A zero first byte means NULL and resets value to 0; otherwise the next single
            // unsigned byte becomes the value, in the range 0 to 255.
            if (ps.readUnsignedByte() == 0) { 
                this.isNull = true;
                this.value = 0;
                return;
            }

            this.isNull = false;
            this.value = ps.readUnsignedByte(); 
            return;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
    @Override
    public void onEnd(TdsTokenReader r) throws SQLException {
        try {
            PacketStream ps = r.stream;
            short lastByte = ps.readUnsignedByte();
            if (0 == lastByte)
                return;            
            // Skips as many bytes as the length byte states.
            ps.skip(lastByte);            
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
    @Override
    public void onRowAt(TdsTokenReader r, int valueLength) throws SQLException {
        // Reading with a length supplied by the caller isn't supported here; this always throws
        // with SQLSTATE HY000.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }   
    @Override
    public void onData(TdsTokenReader r, byte[] chunk) throws SQLException {
        // A null chunk and an empty chunk both give NULL with value 0.
        if ((null == chunk) || chunk.length == 0) {
            this.isNull = true;
            this.value = 0;
        } else {
            this.isNull = false;
            this.value = decodeInt(chunk);
        }
    }
}
