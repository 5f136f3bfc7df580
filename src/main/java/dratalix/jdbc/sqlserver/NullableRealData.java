/*
 * Reads a nullable float column, sent on the wire as a length byte followed by the four-byte
 * float, into value and sets isNull to match. onStart decodes it from the stream, and onEnd skips
 * it using the length byte. onData rebuilds the float from buffered bytes, and onRowAt always
 * throws.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseFixedData;
import dratalix.sqlserverutil.UtilException;

/**
 * Nullable float, type code 62; each value is prefixed by a one-byte length.
 */
public class NullableRealData extends BaseFixedData implements RowVisitor {
	public NullableRealData(BaseConnection connection) {
		super(connection, 62);
	}

	@Override
	public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
			PacketStream str = tdsTokenReader.stream;
			short len = str.readUnsignedByte();
			if (len == 0) {
				isNull = true;
				value = 0;
			} else {
				isNull = false;
				// Any non-zero length reads exactly one float, so the length byte is not consulted
				// beyond its test against zero.
				value = str.readFloat();
			}
		} catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}
	
	@Override
	public void onRowAt(TdsTokenReader tdsTokenReader, int valueLength) throws SQLException {
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.",
				"HY000");
	}
	
	@Override
	public void onEnd(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
			PacketStream str = tdsTokenReader.stream;
			short len = str.readUnsignedByte();
			if (len != 0) {
				str.skipBytes(len);
			}
		} catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}

	@Override
	public void onData(TdsTokenReader tdsTokenReader, byte[] data) throws SQLException {
		if (null == data || data.length == 0) {
			isNull = true;
			value = 0;
		} else {
			isNull = false;
			// decodeInt yields the raw IEEE 754 bit pattern, and Float.intBitsToFloat turns it
			// back into the float; for example, the bits 0x3F800000 give 1.0f.
			value = Float.intBitsToFloat(decodeInt(data));
		}
	}
}
