/*
 * Holds an eight-byte value that is read from the token stream without a length prefix, so every
 * path shown here sets isNull to false. onStart reads the bytes, onEnd skips them, onRowAt
 * delegates to onStart, and onData copies them from an array that is already filled.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;

public class FixedEightByteData extends RawDateTimeData implements RowVisitor {

	public FixedEightByteData(BaseConnection connection) {
		super(connection, 152);
		isNull = false;
	}

	@Override
	public BaseData copy() throws SQLException {

		FixedEightByteData copy = new FixedEightByteData(connection);
		
		copy.isNull = false;
		copy.length = length;
		System.arraycopy(data, 0, copy.data, 0, length);
		
		return copy;
	}

	@Override
	public void onStart(TdsTokenReader tr) throws SQLException {

		try {
			tr.stream.readBytes(data, 0, 8);
			length = 8;
			isNull = false;
		} catch (UtilException utilEx) {
			throw connection.getExceptionFactory().translateException(utilEx);
		}
	}

	@Override
	public void onEnd(TdsTokenReader tr) throws SQLException {

		try {
			// This skips exactly the eight bytes that onStart would read, which keeps the stream
			// aligned with the next value.
			tr.stream.skip(8);
		} catch (UtilException utilEx) {
			throw connection.getExceptionFactory().translateException(utilEx);
		}
	}

	@Override
	public void onRowAt(TdsTokenReader tr, int valueLength) throws SQLException {
		// valueLength is ignored because this value always occupies eight bytes.
		onStart(tr);
	}

	@Override
	public void onData(TdsTokenReader tr, byte[] data) throws SQLException {

		// The supplied array must hold at least eight bytes, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(data, 0, this.data, 0, 8);
		length = 8;
		isNull = false;
	}
}
