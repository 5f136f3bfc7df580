/*
 * Holds a non-nullable one-byte integer column: onStart reads a single byte into value and onEnd
 * skips exactly one byte. onRowAt ignores the length it is given and reads one byte, and onData
 * takes the first element of the array.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.IntData;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.sqlserverutil.UtilException;

public class ByteData extends IntData implements RowVisitor {
	public ByteData(BaseConnection con) {
		super(con, 0x47);
	}

	@Override
	public void onStart(TdsTokenReader tdsReader) throws SQLException {
        try {
		  value = tdsReader.stream.readByte();
         } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
	
	
    @Override
    public boolean isNullable() {
        // The stream form has no null marker, so the read paths never set isNull.
        return false; 
    }
    
	@Override
	public void onEnd(TdsTokenReader tdsReader) throws SQLException {
	    try {
	        tdsReader.stream.skip(1);
	    } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

	@Override
	public void onRowAt(TdsTokenReader tdsReader, int valueLength) throws SQLException {
		// valueLength is ignored because this type always occupies exactly one byte.
		onStart(tdsReader);
	}

	@Override
	public void onData(TdsTokenReader tdsReader, byte[] asBinary) throws SQLException {
		// A null or empty array throws NullPointerException or ArrayIndexOutOfBoundsException
		// here, since no check precedes the index.
		value = asBinary[0];
	}
}
