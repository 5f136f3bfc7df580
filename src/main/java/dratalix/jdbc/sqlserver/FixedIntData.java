/*
 * Reads a non-nullable two-byte integer column value into the inherited value field, either from
 * the token stream or from an already-buffered byte array. onStart reads the value, onEnd skips
 * the same two bytes without decoding them, and onRowAt delegates to onStart. The value can never
 * be NULL, so isNull always reports false and getInt returns the stored value without any check.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.IntData;
import dratalix.sqlserverutil.UtilException;

public class FixedIntData extends IntData implements RowVisitor {
	public FixedIntData(BaseConnection connection) {
		// Type code 57 is handed to the base class along with the connection.
		super(connection, 57);
	}

	@Override
	public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
		PacketStream str = tdsTokenReader.stream;
		try {
			value = str.readShort();
		}
		catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}

	@Override
	public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
			// smallint is 2 bytes, as onStart reads.
			tdsTokenReader.stream.skipBytes(2);
		}
		catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}

	@Override
	public void onRowAt(TdsTokenReader tdsTokenReader, int valueLength) throws SQLException {
		onStart(tdsTokenReader);
	}
	
	@Override
	public int getInt(ExceptionFactory errors) throws SQLException {
		return value;
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public void onData(TdsTokenReader tdsTokenReader, byte[] data) throws SQLException {
		// decodeInt decides how many bytes of data it reads.
		value = decodeInt(data);
	}
}
