/*
 * Stores a non-nullable four-byte small datetime value as raw bytes, and SmallDateTimeData does
 * the decoding. onStart reads four bytes from the stream into data and sets length and the null
 * flag; onRowAt delegates to it, and onEnd skips the same four bytes. onData takes the first four
 * bytes of a buffered array, and copy duplicates length bytes into a fresh instance.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;

public class FixedSmallDateTimeData extends SmallDateTimeData implements RowVisitor {

	public FixedSmallDateTimeData(BaseConnection connection) {
		super(connection, 153);
	}

	@Override
	public BaseData copy() throws SQLException {
		FixedSmallDateTimeData copy = new FixedSmallDateTimeData(connection);
		copy.length = length;
		System.arraycopy(data, 0, copy.data, 0, length);

		return copy;
	}

	@Override
	public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
			tdsTokenReader.stream.readBytes(data, 0, 4);
			length = 4;
			isNull = false;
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
	public void onData(TdsTokenReader tdsTokenReader, byte[] rawData) throws SQLException {
		int len = 4;
		// Only the first four bytes are used, so a rawData shorter than four bytes makes
		// System.arraycopy throw an index exception.
		System.arraycopy(rawData, 0, data, 0, len);
		length = len;
		isNull = false;
	}
}
