/*
 * Reads a character value that the server sends as a long byte sequence and decodes it into
 * charBuffer through the column's ConversionContext. readUnsupported gets the length from
 * readLength and treats -1 as NULL. Otherwise it picks one of three decoding paths: chunked reads
 * from the packet stream, slicing an sql_variant byte array already in memory, or a single Reader
 * over the whole value. readValueBody instead hands a Reader to another BaseData without filling
 * charBuffer. A UtilException is turned into an SQLException by the connection's exception
 * factory.
 */
package dratalix.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.Coder;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;

public class CharStreamValue extends AbstractValue {
  
  final ConversionContext decoder;
  
  public CharStreamValue(BaseConnection connection, ConversionContext decoder) {
    // 76 is the code that SqlVariantData.createReader maps to this class.
    super(connection, 76);
    this.decoder = decoder;
  }
  
  @Override
  public boolean isStreamed() {
    return true;
  }
  
  @Override
  protected void readUnsupported(TdsTokenReader reader, byte[] buf, boolean isSqlVariant)
      throws SQLException {
    try {
      // Runs before the length is read, so it happens for NULL values as well as non-NULL ones.
      releaseBuffer();
      long len = readLength(reader, buf, isSqlVariant);
      if (len == -1) {
        isNull = true;
      } else {
        isNull = false;
        ensureBuffer();
        // Fixed-width decoders take one of the chunked paths, and every other decoder reads
        // through decodeStream.
        boolean streaming = decoder.isFixedWidth();
        if (streaming) {
          if (isSqlVariant) {
            // For sql_variant, buf already holds the value bytes, so no chunk headers are read
            // from the stream.
            decodeChunks(reader, buf);
          } else {
            readChunks(reader);
          }
        } else {
          // Non-fixed-width decoders get one Reader over the whole value, so charBuffer.load
          // drains it in a single call.
          decodeStream(reader.stream, buf, isSqlVariant, len);
        }
      }
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }
  
  /**
   * b selects the source: the array in memory for sql_variant, otherwise a stream limited to len
   * bytes, which the decoder then wraps in a Reader.
   */
  private final void decodeStream(PacketStream stream, byte[] arr, boolean b, long len)
      throws UtilException, SQLException {
    InputStream in;
    if (b) {
      in = new ByteArrayInputStream(arr);
    } else {
      in = stream.openStream((int) len, true);
    }
    Reader decoded = decoder.openReader(in);
    charBuffer.load(decoded);
  }
  
  /**
   * Each chunk starts with a little-endian int length, and a zero length ends the value. For
   * chunks of 4000 and 100 bytes followed by 0, load runs twice, both times with the connection's
   * 16384-byte scratch array.
   */
  private final void readChunks(TdsTokenReader reader) throws SQLException, UtilException {
    byte[] arr = reader.connection.getByteScratch(16384);
    PacketStream stream = reader.stream;
    for (int len = stream.readIntLE(); len != 0; len = stream.readIntLE()) {
      charBuffer.load(stream, decoder, len, arr);
    }
  }
  
  /**
   * Slices arr into pieces of at most 16384 bytes, decodes each piece into the connection's char
   * scratch and appends the result. For example, 40000 bytes go through as 16384, 16384 and 7232.
   * The do-while body runs once even for an empty array.
   */
  private final void decodeChunks(TdsTokenReader reader, byte[] arr) throws SQLException {
    try {
      int maxCharsLen = 16384;
      char[] chars = reader.connection.getCharScratch(maxCharsLen);
      
      Coder coder = decoder.getCoder();
      int olen = 0;
      int offset = 0;
      
      int p = 0;
      int n = arr.length;
      do {
        int ncopy = Math.min(maxCharsLen, n);
        olen = coder.decode(arr, p, ncopy, chars, offset, ncopy, false);
        charBuffer.append(chars, offset, olen);
        p += ncopy;
        n -= ncopy;
      } while (n > 0);
      // flush the coder
      coder.decode(null, 0, 0, null, offset, 0, true);
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }
  
  @Override
  protected void readValueBody(TdsTokenReader reader, byte[] raw, boolean isSqlVariant,
      BaseData v, long len) throws UtilException, SQLException {
    if (len == -1) {
      v.setNull();
    } else {
      if (isSqlVariant) {
        InputStream in = new ByteArrayInputStream(raw);
        v.setCharacterStream(decoder.openReader(in));
      } else {
        PacketStream stream = reader.stream;
        // The stream's codec is switched to this column's decoder only around readReader, then set
        // back to the connection's ucs2Encoder so later reads on the stream use it again.
        stream.charCodec = decoder;
        v.setCharacterStream(stream.readReader((int) len, true));
        stream.charCodec = reader.connection.ucs2Encoder;
      }
    }
  }
  
}
