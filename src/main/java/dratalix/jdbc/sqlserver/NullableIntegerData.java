/*
 * Holds a nullable four-byte value as raw bytes in data, preceded on the wire by a length byte,
 * and SmallMoneyData supplies the interpretation. onStart reads the length and then that many
 * bytes, and onEnd reads the length and skips them. onData fills data from a buffered array. copy
 * carries over the null flag and, only for non-NULL values, the stored bytes.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;

/**
 * Nullable variant, type code 66; the raw bytes are prefixed by a one-byte length, and 0 means NULL.
 */
public class NullableIntegerData extends SmallMoneyData implements RowVisitor {
	public NullableIntegerData(BaseConnection connection) {
		super(connection, 66);
	}

	@Override
	public BaseData copy() throws SQLException {
		NullableIntegerData copy = new NullableIntegerData(connection);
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
		PacketStream str = tdsTokenReader.stream;
		try {
			int len = str.readUnsignedByte();
			if (len != 0) {
				// The length byte sets how many bytes are read, up to 255, so data must have room
				// for that count.
				str.readBytes(data, 0, len);
				length = len;
				isNull = false;
			} else {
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
			// Bytes 4 through 7 of rawData are taken, so a non-empty rawData must hold at least
			// eight bytes.
			System.arraycopy(rawData, 4, data, 0, 4);
			length = 4;
			isNull = false;
		}
	}
}
