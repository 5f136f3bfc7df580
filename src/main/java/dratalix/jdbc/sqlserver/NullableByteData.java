/*
 * Holds a nullable one-byte integer column. In the stream, each value has a 1-byte length prefix:
 * 0 means null, with value reset to 0, and otherwise one unsigned byte is read. onEnd skips a
 * value in that shape, and onData takes the first array element, treating null or empty as null.
 * onRowAt always throws, so this type can only be read through onStart or onData.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.IntData;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.sqlserverutil.UtilException;

public class NullableByteData extends IntData implements RowVisitor {
	public NullableByteData( BaseConnection con) {
		super( con, 0x48);
	}

	@Override
	public void onStart(TdsTokenReader tdsReader) throws SQLException {
        try {
            PacketStream tdsStream = tdsReader.stream;
            short length = tdsStream.readUnsignedByte();
            if (length == 0) {
                super.isNull = true;
                // value is reset so a null never keeps the previous row's number.
                value = 0;
            } else {
                super.isNull = false;
                // The unsigned read gives a value in 0 to 255.
                value = tdsStream.readUnsignedByte();
            }
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

	@Override
	public void onRowAt(TdsTokenReader tdsReader, int valueLength) throws SQLException {
		// This type has no known-length read path, so the call always fails with SQLState HY000.
		throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
	}

	@Override
	public void onEnd(TdsTokenReader tdsReader) throws SQLException {
        try {
            PacketStream tdsStream = tdsReader.stream;
            short length = tdsStream.readUnsignedByte();
            // A zero prefix means null with no payload, so nothing is skipped.
            if (length != 0) {
                tdsStream.skip(length);
            }
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    
	@Override
	public void onData(TdsTokenReader tdsReader, byte[] asBinary) throws SQLException {
		// A null or empty array is the null case, with value reset to 0 just as onStart does.
		if (null == asBinary || asBinary.length == 0) {
			super.isNull = true;
			value = 0;
		} else {
			super.isNull = false;
			value = asBinary[0];
		}
	}
}
