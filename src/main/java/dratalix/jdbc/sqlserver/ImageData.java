package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.PagedTempBuffer;

/**
 * image column, type code 75: a one-byte text-pointer length (0 = NULL), the pointer, an 8-byte
 * timestamp, a 4-byte data length, then the bytes. Buffering, Blob and variant handling are those
 * of LargeBinaryValue; only the layout on the wire differs.
 */
public class ImageData extends LargeBinaryValue {
  private static String footprint = "$Revision: #1 $";

  public ImageData(BaseConnection connection) {
    super(connection, 75);
  }

  @Override
  public void onStart(TdsTokenReader reader) throws SQLException {
    try {
      PacketStream stream = reader.stream;

      // As in LargeBinaryValue, a buffer a Blob still uses is left to that Blob.
      if (blobCreated && buffer != null && !buffer.clean) {
        buffer = null;
      }
      blobCreated = false;

      // A pointer length of zero marks NULL. Nothing follows it, so the method returns before any
      // timestamp or data length is read.
      short textptrLength = stream.readUnsignedByte();
      if (textptrLength == 0) {
        isNull = true;
        return;
      }
      isNull = false;
      // skip the text pointer and the 8-byte timestamp
      stream.skip(8 + textptrLength);
      // Example: a 16-byte text pointer means 8 + 16 = 24 bytes are skipped before this 4-byte
      // data length.
      int dataLength = stream.readInt();

      if (buffer == null) {
        // A bufferSize of -1 gives a 2048-byte first buffer.
        buffer = new PagedTempBuffer(bufferSize == -1 ? 2048 : bufferSize);
      } else {
        // A buffer that no Blob holds is reused for the next row instead of being allocated again.
        buffer.reset(2);
      }
      buffer.readFromProvider(0, stream, dataLength);
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }

  @Override
  public void onEnd(TdsTokenReader reader) throws SQLException {
    try {
      PacketStream stream = reader.stream;
      short textptrLength = stream.readUnsignedByte();
      if (textptrLength != 0) {
        stream.skip(8 + textptrLength);
        // onEnd reads the same prefix, pointer and length as onStart, so skipping leaves the
        // stream where reading would.
        stream.skip(stream.readInt());
      }
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }

  @Override
  public BaseData getValue(TdsTokenReader reader, int lengthUpperBound) throws SQLException {
    // The same bound as LargeBinaryValue reads into this object's buffer.
    if (lengthUpperBound == 19) {
      onStart(reader);
      return this;
    }

    try {
      PacketStream stream = reader.stream;
      // For any other bound the bytes are not buffered. A new value from createValue(14, ...) gets
      // a stream that reads them straight from the packet stream.
      BaseData value = connection.protocol.createValue(14, null);
      short textptrLength = stream.readUnsignedByte();
      if (textptrLength == 0) {
        value.setNull();
      } else {
        stream.skip(8 + textptrLength);
        value.setBinaryStream(stream.openStream(stream.readInt(), false));
      }
      return value;
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }
}
