/*
 * Reads a nullable character column into the inherited chars buffer, decoding the bytes with the
 * connection's UCS-2 codec. onStart reads a two-byte length and, unless that length marks NULL,
 * decodes that many bytes into chars and records the char count in length. onEnd reads the same
 * length and skips the bytes. onData decodes a buffered array, treating a null array as NULL, and
 * onRowAt decodes a given byte length straight from the stream.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseStringData;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.sqlserverutil.UtilException;

public class PlpCharData extends BaseStringData implements RowVisitor {

	public PlpCharData(BaseConnection connection, int maxLength) {
		super(connection, 69, maxLength);
	}

	@Override
	public void onStart(TdsTokenReader tdsTokenReader) throws SQLException {
		try {
			PacketStream str = tdsTokenReader.stream;
			// A length of 65535 is treated as SQL NULL, so no character bytes follow it.
			int len = str.readUnsignedShort();
			// a chunk length of 0xFFFF marks a null value
			if (len == 65535) {
				isNull = true;
			} else {
				// The codec is shared state on the stream, so it is set here before readChars,
				// which decodes with it.
				str.charCodec = tdsTokenReader.connection.ucs2Encoder;
		        length = str.readChars(len, chars);
				isNull = false;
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
			int len = str.readUnsignedShort();
			if (len != 65535) {
				str.skipBytes(len);
			}
		}
		catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}

	@Override
	public void onData(TdsTokenReader tdsTokenReader, byte[] rawData) throws SQLException {
		try {
			if (null == rawData) {
				isNull = true;
			} else {
				// length becomes the count of chars that decodeInto produces, which can differ
				// from rawData.length.
				length = tdsTokenReader.connection.ucs2Encoder.decodeInto(rawData, 0, rawData.length, chars, 0);
				isNull = false;
			}
		}
		catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}

	@Override
	public void onRowAt(TdsTokenReader tdsTokenReader, int bytelen) throws SQLException {
		try {
			tdsTokenReader.stream.charCodec = tdsTokenReader.connection.ucs2Encoder;
	        length = tdsTokenReader.stream.readChars(bytelen, chars);
			isNull = false;
		} catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}
}
