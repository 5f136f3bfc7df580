/*
 * Reads a nullable small integer whose value is preceded by a length byte, storing the result in
 * value and setting isNull to match. onStart parses the length and then the value, and onEnd
 * consumes the length and skips the bytes behind it. onData handles a value already buffered as an
 * array, while variant reads through onRowAt are rejected.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.IntData;
import dratalix.sqlserverutil.UtilException;

/**
 * Nullable smallint, type code 58, with a one-byte length prefix: 0 means NULL, 1 a one-byte value
 * and 2 a two-byte value.
 */
public class NullableIntData extends IntData implements RowVisitor {
	public NullableIntData(BaseConnection connection) {
		super(connection, 58);
	}

	@Override
	public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
			PacketStream str = tdsTokenReader.stream;
			// Any non-zero length other than 1 takes the readShort branch. For example, a length
			// byte of 2 followed by two bytes gives a two-byte value.
			short b = str.readUnsignedByte();
			if (b == 0) {
				isNull = true;
				value = 0;
			} else {
				isNull = false;
				// a length of 1 means a single-byte value follows
				if (b == 1) {
					b = str.readUnsignedByte();
					value = b;
				} else {
					value = str.readShort();
				}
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
			// A null or empty array counts as NULL, and value is reset to 0 so that getters see no
			// stale number.
			isNull = true;
			value = 0;
		} else {
			isNull = false;
			if(rawData.length == 1) {
				value = decodeByte(rawData);
			} else {
				value = decodeInt(rawData);
			}
		}
	}
}
