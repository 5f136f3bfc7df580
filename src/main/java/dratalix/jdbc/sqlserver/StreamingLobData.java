/*
 * Reads a text column whose value follows a text pointer and a timestamp in the TDS stream, and
 * decodes its bytes to characters with the ConversionContext given at construction. onStart fills
 * the inherited CharBuffer in one of two ways. For fixed-width encodings it loads the value in one
 * call. Otherwise it reads the value as an input stream in 16384-byte chunks and decodes each
 * chunk. getValue does the onStart work for type 20 and for other types returns a separate value
 * holding the decoded string, while onEnd steps over the same layout without decoding.
 */
package dratalix.jdbc.sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.CharBuffer;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.Coder;
import dratalix.sqlserverutil.UtilException;

public class StreamingLobData extends AbstractValue {
	/**
	 * Character encoding for this column; its Coder decodes the streamed bytes, and getValue sets
	 * it as the stream's codec.
	 */
	final ConversionContext context;
	
    public StreamingLobData(BaseConnection connection, ConversionContext context) {
        super(connection, 73);
        this.context = context;
    }
    @Override
    public void onStart(TdsTokenReader r) throws SQLException {
        try {
            PacketStream ps = r.stream;
            // Releases whatever the previous row held before the new value is read.
            releaseBuffer();
            short textptrLength = ps.readUnsignedByte();
            if (textptrLength == 0) { 
                this.isNull = true;
                return;
            }
            this.isNull = false;
            // skip the text pointer and the 8-byte timestamp
            ps.skip(8 + textptrLength);
            // Four-byte count of the value bytes that follow; both decoding paths read exactly
            // this many.
            int dataLength = ps.readInt();

            // The CharBuffer is kept between rows and only cleared; when bufferSize is -1 it
            // starts at 2048 chars.
            if (null == this.charBuffer) {
                int bufferLen = (-1 == this.bufferSize) ? 2048 : this.bufferSize;
                this.charBuffer = new CharBuffer(bufferLen, connection.getExceptionFactory());
            } else {
                this.charBuffer.clear();
            }

            this.streaming = true;
            
            boolean auto  = context.isFixedWidth();
            
            // Fixed-width encodings are loaded by CharBuffer.load in one call, using the
            // connection's byte scratch.
            if(context.isFixedWidth() || auto) {
            	byte[] tmp = r.connection.getByteScratch(16384);
            	charBuffer.load(ps, context, dataLength, tmp);
            	
            }else {
                //which is Streaming
            	 InputStream decryptedInput = ps.openStream(dataLength,false);
            	 Coder coder = context.getCoder();
                 byte[] buf = r.connection.getByteScratch(16384); 
                 char[] charArray = r.connection.getCharScratch(16384); 
                 int bytesRead, consumed;
                 try {
	                 bytesRead = decryptedInput.read(buf, 0, 16384);
	                 
	                 while(bytesRead != -1) {
	                     // Each block is decoded with the end-of-input flag false, so a multi-byte
	                     // character split across two reads can be completed on the next block;
	                     // consumed is the number of chars produced and appended.
	                     consumed = coder.decode(buf , 0,bytesRead, charArray, 0, 16384, false);
						 charBuffer.append(charArray, 0, consumed);
						 bytesRead = decryptedInput.read(buf, 0, 16384);
	                 };
	                  
	                 // flush whatever the decoder still holds
	                 coder.decode(null, 0, 0, null, 0, 0, true);
                 }catch(IOException io) {
                	 throw connection.getExceptionFactory().translateException(io);
                 }

            }
            return;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    @Override
    public BaseData getValue(TdsTokenReader r, int type) throws SQLException {
        if (20 == type) {
            onStart(r);
            return this;
        }

        try {
            PacketStream ps = r.stream;
            // For any type other than 20, the value is returned in a new object from the protocol,
            // not in this one.
            BaseData x = connection.protocol.createValue(10, null);
            short textptrLength = ps.readUnsignedByte();
            if (0 == textptrLength) {
                x.setNull();
            } else {
            	ps.skip(8 + textptrLength);
                int dataLength = ps.readInt();
                // readString decodes with the stream's charCodec, so the column's context is set
                // for this read and the connection's UCS-2 encoder is put back afterwards, keeping
                // later reads on their default decoding.
                ps.charCodec = context;             
                x.setString(ps.readString(dataLength));
                ps.charCodec = r.connection.ucs2Encoder;
            }
            return x;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
    @Override
    public void onEnd(TdsTokenReader r) throws SQLException {
        try {
            PacketStream ps = r.stream;
            short lastByte = ps.readUnsignedByte();
            if (0 == lastByte) {
                return;
            }
            // Steps over the text pointer and the timestamp, then over the data, whose length
            // comes from the four-byte count.
            ps.skip(8 + lastByte);
            ps.skip(ps.readInt());
            return;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
}
