/*
 * Holds a non-nullable four-byte value as raw bytes in the inherited data buffer, and
 * SmallMoneyData supplies how those bytes are interpreted. onStart and onRowAt copy four bytes
 * from the stream into data, while onEnd skips the same four bytes unread. onData copies the value
 * from a buffered row instead. copy returns a new instance whose own buffer holds the first length
 * bytes.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;

public class FixedIntegerData extends SmallMoneyData implements RowVisitor {

	public FixedIntegerData(BaseConnection connection) {
		super(connection, 65);
	}

	@Override
	public BaseData copy() throws SQLException {
		FixedIntegerData copy = new FixedIntegerData(connection);
		copy.length = length;
		System.arraycopy(data, 0, copy.data, 0, length);

		return copy;
	}

	@Override
	public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
			tdsTokenReader.stream.readBytes(data, 0, 4);
		}
		catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}

	@Override
	public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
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
	public boolean isNull() {
		return false;
	}

	@Override
	public void onData(TdsTokenReader tdsTokenReader, byte[] rawData) throws SQLException {
		// The four bytes are taken starting at offset 4 of rawData, so rawData must hold at least
		// eight bytes.
		System.arraycopy(rawData, 4, data, 0, 4);
		length = 4;
	}
}
