/*
 * Reads a one-byte, never-null integer column into the int value of IntData. onStart and onRowAt
 * consume one byte from the stream, onEnd skips that byte unread, and onData takes the value from
 * a byte array.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.IntData;
import dratalix.sqlserverutil.UtilException;

/**
 * This class handles fixed-length, non-null ints.
 *
 */
public class FixedTinyIntData extends IntData implements RowVisitor {
    public FixedTinyIntData(BaseConnection connection) {
        super(connection, 55);
    }
     @Override
    public void onStart(TdsTokenReader r) throws SQLException {
        try {
            // The byte is read unsigned, so the range is 0 to 255; the byte 0xFF becomes 255, not
            // -1.
            this.value = r.stream.readUnsignedByte();
            return;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
    @Override
    public void onEnd(TdsTokenReader r) throws SQLException {
        try {
            // Skipping exactly one byte keeps the stream aligned on the next column.
            r.stream.skip(1);
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
    @Override
    public void onRowAt(TdsTokenReader r, int valueLength) throws SQLException {
        // The valueLength is ignored because the value is always exactly one byte.
        onStart(r);
    }    
    @Override
    public int getInt(ExceptionFactory errorThrower) throws SQLException {
        // Returns whatever onStart, onRowAt or onData stored last; no null check is needed because
        // isNull is always false.
        return this.value;
    }
     
    @Override
    public boolean isNull() {
        return false;
    }
    @Override
    public void onData(TdsTokenReader aThis, byte[] chunk) throws SQLException {
        this.value = decodeInt(chunk);        
    }
   }
