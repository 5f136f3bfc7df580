/*
 * Stores the raw bytes of a type-158 value. onStart and onEnd handle the prefixed stream form, and
 * onData copies from an array. onRowAt is rejected. copy carries over both the null state and the
 * bytes.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;

/**
 * Holds a value read with a one-byte length prefix, where a zero length means null.
 */
public class ShortLengthData extends RawDateTimeData implements RowVisitor {

	public ShortLengthData(BaseConnection connection) {
		super(connection, 158);
		// A new instance starts as non-null with whatever the superclass left in data.
		isNull = false;
	}

	@Override
	public BaseData copy() throws SQLException {

		ShortLengthData copy = new ShortLengthData(connection);
		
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
	public void onStart(TdsTokenReader tr) throws SQLException {

		try {
			PacketStream s = tr.stream;
			short dataLength = s.readUnsignedByte();

			if (dataLength == 0) {
				isNull = true;
			} else {
				// The length is checked against the buffer before reading, so a prefix larger than
				// data throws SQLState 08S01.
				requireFitsBuffer(dataLength);
				s.readBytes(data, 0, dataLength);
				length = dataLength;
				isNull = false;
			}
		} catch (UtilException utilEx) {
			throw connection.getExceptionFactory().translateException(utilEx);
		}
	}

	@Override
	public void onEnd(TdsTokenReader tr) throws SQLException {

		try {
			PacketStream s = tr.stream;
			short dataLength = s.readUnsignedByte();

			// The prefix is consumed and the value skipped without being stored.
			if (dataLength != 0)
				s.skip(dataLength);
		} catch (UtilException utilEx) {
			throw connection.getExceptionFactory().translateException(utilEx);
		}
	}

	@Override
	public void onRowAt(TdsTokenReader tr, int valueLength) throws SQLException {
		// Every call throws SQLState HY000, so values must come through onStart or onData.
		throw new SQLException("It is a development-time error to call "
				+ "'readVariantData' on this BaseData object.", "HY000");
	}

	private void requireFitsBuffer(int dataLength) throws SQLException {
		if (dataLength < 0 || dataLength > data.length) {
			throw new SQLException("Invalid data length received from the server: " + dataLength, "08S01");
		}
	}

	@Override
	public void onData(TdsTokenReader tr, byte[] data) throws SQLException {

		if ((null == data) || (data.length == 0)) {
			isNull = true;
		} else {
			// Unlike the scaled types, the buffer is not grown here, so an array longer than data
			// throws IndexOutOfBoundsException.
			System.arraycopy(data, 0, this.data, 0, data.length);
			length = data.length;
			isNull = false;
		}
	}
}
