/*
 * Holds a nullable small datetime as raw bytes in data, and SmallDateTimeData does the decoding.
 * On the wire a length byte precedes the value, and 0 means NULL. onStart reads the length and
 * then that many bytes, onEnd reads the length and skips them, and onData copies a whole buffered
 * array. copy carries over the null flag and, only for non-NULL values, the stored bytes into a
 * new instance.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;

/**
 * Nullable small datetime, type code 165; the raw bytes are prefixed by a one-byte length.
 */
public class NullableSmallDateTimeData extends SmallDateTimeData implements RowVisitor  {
	public NullableSmallDateTimeData(BaseConnection connection) {
		super(connection,165);
	}

	@Override
	public BaseData copy() throws SQLException {
		NullableSmallDateTimeData copy = new NullableSmallDateTimeData(connection);
		if (isNull) {
			copy.isNull = true;
		} else {
			copy.isNull = false;
			copy.length = length;
			System.arraycopy(data, 0, copy.data, 0, length);
		}

		return copy;
	}

	@Override
	public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
			PacketStream str = tdsTokenReader.stream;
			int len = str.readUnsignedByte();
			if (len != 0) {
				str.readBytes(data, 0, len);
				length = len;
				isNull = false;
			} else {
				// length and data keep their earlier contents here, so callers must check isNull
				// before using them.
				isNull = true;
			}
		}
		catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}

	@Override
	public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
			PacketStream str = tdsTokenReader.stream;
			short len = str.readUnsignedByte();
			if (len != 0) {
				str.skipBytes(len);
			}
		}
		catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}

	@Override
	public void onRowAt(TdsTokenReader tdsTokenReader, int valueLength) throws SQLException {
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
				"HY000");
	}
	
	@Override
	public void onData(TdsTokenReader tdsTokenReader, byte[] rawData) throws SQLException {
		if (null == rawData || rawData.length == 0) {
			isNull = true;
		} else {
			int len = rawData.length;
			// The whole array is copied, so data must be at least rawData.length bytes long.
			System.arraycopy(rawData, 0, data, 0, len);
			length = len;
			isNull = false;
		}
	}
}
