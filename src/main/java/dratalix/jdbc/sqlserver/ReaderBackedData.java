/*
 * Turns a character value into a Reader, then either loads it into a char buffer or hands the
 * Reader to a target BaseData. Both paths decode with the connection's UCS-2 codec and treat a
 * length of -1 as NULL. When plp is true the value bytes are read from lengthInfo through a
 * ByteArrayInputStream. Otherwise the value is read from the packet stream for the given length.
 */
package dratalix.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;

public class ReaderBackedData extends AbstractValue {

	public ReaderBackedData(BaseConnection connection, int type) {
		super(connection, type);
	}
	
	@Override
	protected void readUnsupported(TdsTokenReader tdsTokenReader, byte[] lengthInfo, boolean plp) throws SQLException {
		try {
			// releaseBuffer runs before the length is read, so it happens for NULL values as well.
			releaseBuffer();
		    long len = readLength(tdsTokenReader, lengthInfo, plp);
			if(len == -1) {
				isNull = true;
        	} else {
        		isNull = false;
        		ensureBuffer();
        		InputStream valueStream = null;
        		Reader reader = null;
        		if(plp) {
        			valueStream = new ByteArrayInputStream(lengthInfo);
        			reader = tdsTokenReader.connection.ucs2Encoder.openReader(valueStream);
        		} else {
            		// The (int) cast narrows the long length, so this path holds only for lengths
            		// below 2^31 bytes.
            		valueStream = tdsTokenReader.stream.openStream((int)len, true);
        			reader = tdsTokenReader.connection.ucs2Encoder.openReader(valueStream);
        		}
        		charBuffer.load(reader);
        	}
		}
		catch (UtilException e) {
			throw connection.getExceptionFactory().translateException(e);
		}
	}
	
	@Override
	protected void readValueBody(TdsTokenReader tdsTokenReader, byte[] lengthInfo, boolean plp, BaseData target, long clen) throws UtilException, SQLException {
        if(clen == -1) {
        	// A clen of -1 makes the target NULL without reading anything from the stream.
        	target.setNull();
        } else {
        	if(plp) {
        		ByteArrayInputStream valueStream = new ByteArrayInputStream(lengthInfo);
    			Reader reader = tdsTokenReader.connection.ucs2Encoder.openReader(valueStream);
        		target.setCharacterStream(reader);
        	} else {
        		PacketStream str = tdsTokenReader.stream;
    			// The codec is set on the stream before readReader, which decodes the value with it.
    			str.charCodec = tdsTokenReader.connection.ucs2Encoder;
        		Reader valueStream = str.readReader((int)clen, true);
        		target.setCharacterStream(valueStream);
        	}
        }
	}

}
