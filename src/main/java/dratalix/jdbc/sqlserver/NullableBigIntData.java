/*
 * Reads a nullable integer column whose value is preceded by a one-byte length. A length of 0
 * marks NULL, and 1, 2, 4 or 8 selects the width read into the long value. onEnd skips a value by
 * the same length byte. onData applies the same width rules to a byte array, and onRowAt is
 * refused outright.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.LongData;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.sqlserverutil.UtilException;

public class NullableBigIntData extends LongData implements RowVisitor {
	public NullableBigIntData( BaseConnection con) {
		super( con, 0x3C);
	}

	@Override
	public void onStart(TdsTokenReader tdsReader) throws SQLException {
        try {
	            PacketStream tdsStream = tdsReader.stream;
	            // The length byte is read unsigned (0 to 255) and alone decides both nullness and
	            // width.
	            short length = tdsStream.readUnsignedByte();
	
	            // For NULL, value is also reset to 0, so a stale number from an earlier row cannot
	            // leak out.
	            if (length == 0) {
	                super.isNull = true;
	                value = 0;
	                return;
	            } else {
	                super.isNull = false;
	            }
	
	            // One byte is read unsigned (0 to 255), while the 2- and 4-byte forms are signed
	            // and widened; for example, a 2-byte 0xFFFF gives -1L.
	            if (length == 1) {
	                value =  tdsStream.readUnsignedByte();
	            } else if (length == 2) {
	                value = tdsStream.readShort();
	            } else if (length == 4) {
	                value = tdsStream.readInt();
	            } else {
	                // The only case left is length == 8
	                value = tdsStream.readLong();
	            }
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

	
    @Override
    public void onRowAt(TdsTokenReader tdsReader, int valueLength) throws SQLException {
        // This reader always refuses the call with SQLSTATE HY000, whatever the stream holds.
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
    }

	
    @Override
    public void onEnd(TdsTokenReader tdsReader) throws SQLException {
        try {
            PacketStream tdsStream = tdsReader.stream;
            // A NULL value costs only its length byte, because a count of 0 skips nothing more.
            short count = tdsStream.readUnsignedByte();
            if (0 != count) {
                tdsStream.skip(count);
            }
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    
    @Override
    public void onData(TdsTokenReader tdsReader, byte[] asBinary) throws SQLException {
        // A null or empty array is treated like a zero length byte: the value becomes NULL and 0.
        if (null == asBinary || 0 == asBinary.length) {
            super.isNull = true;
            value = 0;
        } else {
            super.isNull = false;
            int length = asBinary.length;
            // The width comes from the array length, and any length other than 1, 2 or 4 is
            // decoded as a long.
            if (length == 1)
                value =  decodeByte(asBinary);
            else if (length == 2)
                value = decodeShort(asBinary);
            else if (length == 4)
                value = decodeInt(asBinary);
            else
                value = decodeLong(asBinary);
        }
    }
}
