/*
 * Holds a variable-length binary value read from the TDS stream behind a two-byte unsigned length
 * prefix. onStart and onRowAt fill the inherited data buffer, length and isNull, onData takes a
 * ready chunk, and onEnd skips a value with the same prefix.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BinaryData;
import dratalix.sqlserverutil.UtilException;

public class VarBinaryData extends BinaryData implements RowVisitor {

    public VarBinaryData(BaseConnection connection, int maxLength) {
        super(connection, 164, maxLength);     
    }

    @Override
    public void onStart(TdsTokenReader r) throws SQLException {
        try {
            PacketStream ps = r.stream;
            // The length is unsigned, so it ranges from 0 to 65535.
            int len = ps.readUnsignedShort();
            // a length of 0xFFFF marks a null value
            if (len == 65535) {
                this.isNull = true;
            } else {
                // A length of 0 gives a non-null empty value.
                ps.readBytes(data, 0, len);
                this.length = len;
                this.isNull = false;
            }
            return;
        } catch(UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }

    }
    @Override
    public void onEnd(TdsTokenReader r) throws SQLException {
        try {
            PacketStream ps = r.stream;
            int len = ps.readUnsignedShort();
            // A null value has no bytes after its length, so nothing is skipped.
            if(len == 65535) {
                return;
            }
            ps.skip(len);
            return;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
    @Override
    public void onRowAt(TdsTokenReader r, int valueLength) throws SQLException {
        try {
            r.stream.readBytes(this.data, 0, valueLength);
            this.length = valueLength;
            this.isNull = false;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }    
    @Override
    public void onData(TdsTokenReader r, byte[] chunk) throws SQLException {
        // Only a null chunk means NULL; an empty array gives a non-null value of length 0, and a
        // chunk larger than data replaces the buffer.
        if (null == chunk) {
            this.isNull = true;
        } else {
            int len = chunk.length;
            if (len > this.data.length)
                this.data = new byte[len];
            System.arraycopy(chunk, 0, this.data, 0, len);           
            this.length = len;
            this.isNull = false;
        }
    }   
}
