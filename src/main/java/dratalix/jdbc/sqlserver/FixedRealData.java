/*
 * Reads a fixed-length, never-null 4-byte float column. onStart and onRowAt read the float
 * straight from the packet stream. onEnd passes over the same four bytes without decoding them.
 * onData builds the value from a byte array instead.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseFixedData;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.sqlserverutil.UtilException;

public class FixedRealData extends BaseFixedData implements RowVisitor {
	public FixedRealData(BaseConnection connection) {
		super(connection, 61);
	}

	@Override
	public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
		PacketStream str = tdsTokenReader.stream;
		try {
			value = str.readFloat();
		}
		catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}

	@Override
	public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
			// Exactly four bytes are skipped, the full width of the value that onStart would have
			// read.
			tdsTokenReader.stream.skipBytes(4);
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
	public float getFloat(ExceptionFactory errors) throws SQLException {
		return value;
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public void onData(TdsTokenReader tdsTokenReader, byte[] data) throws SQLException {
		// The int from decodeInt is reinterpreted as IEEE 754 float bits; for example, bits
		// 0x3F800000 give 1.0f.
		value = Float.intBitsToFloat(decodeInt(data));
	}
}
