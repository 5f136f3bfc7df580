/*
 * Holds a short character value, decoded into the inherited chars array with a collation-specific
 * ConversionContext. The RowVisitor callbacks cover the ways a value arrives. onStart reads an
 * unsigned-short length prefix from the packet stream, onRowAt decodes a byte count the caller
 * already knows, onData decodes an array already in memory, and onEnd skips a value without
 * decoding it.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseStringData;
import dratalix.jdbc.sqlserverbase.ColumnMetaData;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;

public class CharValue extends BaseStringData implements RowVisitor {
  
  /**
   * Decodes the column's bytes; it is set once per instance and used by each decoding callback.
   */
  ConversionContext collation;
  
  CharValue(BaseConnection connection, ColumnMetaData d) {
    // 53 is the code that SqlVariantData.createReader maps to this class.
    super(connection, 53, d.getPrecision());
    // The collation comes from the column metadata, resolved against the connection properties.
    collation = d.resolveSource(connection.connectionProperties);
  }
  
  public CharValue(BaseConnection connection, int precision, ConversionContext collation) {
    super(connection, 53, precision);
    this.collation = collation;
  }
  
  @Override
  public void onStart(TdsTokenReader reader) throws SQLException {
    try {
      PacketStream stream = reader.stream;
      // USHORT_LE byte length (0xFFFF for NULL), followed by the bytes
      int byteLen = stream.readUnsignedShortLE();
      if (byteLen == 0xFFFF) {
        isNull = true;
      } else {
        // The stream codec is switched to the collation only for readChars, then restored to the
        // connection's ucs2Encoder; length receives the decoded char count.
        stream.charCodec = collation;
        length = stream.readChars(byteLen, super.chars);
        stream.charCodec = reader.connection.ucs2Encoder;
        isNull = false;
      }
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }
  
  @Override
  public void onEnd(TdsTokenReader reader) throws SQLException {
    try {
      PacketStream stream = reader.stream;
      // Reads the same prefix as onStart but skips the bytes, leaving length, chars and isNull as
      // they were.
      int byteLen = stream.readUnsignedShortLE();
      if (byteLen != 0xFFFF) {
        stream.skip(byteLen);
      }
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }
 
  @Override
  public void onRowAt(TdsTokenReader reader, int byteLen) throws SQLException {
    try {
      PacketStream stream = reader.stream;
      stream.charCodec = collation;
      length = stream.readChars(byteLen, super.chars);
      stream.charCodec = reader.connection.ucs2Encoder;
      isNull = false;
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }
  
  @Override
  public void onData(TdsTokenReader reader, byte[] buf) throws SQLException {
    try {
      // A null array marks the value NULL, and the chars keep their previous content.
      if (null == buf) {
        isNull = true;
      } else {
        // Decodes the whole array from offset 0 into chars; the returned char count becomes
        // length.
        length = collation.decodeInto(buf, 0, buf.length, super.chars, 0);
        isNull = false;
      }
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }

}
