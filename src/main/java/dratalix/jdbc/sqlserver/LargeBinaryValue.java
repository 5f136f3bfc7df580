/*
 * Reads binary large values into a PagedTempBuffer that the object keeps from row to row. onStart
 * reads an eight-byte length and marks NULL on -1. Otherwise it copies little-endian int-prefixed
 * chunks into the buffer until a zero length. onData fills the buffer the same way from an array
 * already in memory. getValue, for most bounds, and getValueFromBytes return a separate value that
 * streams the bytes, leaving this object's buffer untouched.
 */
package dratalix.jdbc.sqlserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.BinaryBaseData;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.PagedTempBuffer;

/**
 * Binary value read from chunked packets into a PagedTempBuffer, which is reused between rows unless a
 * Blob created from it still depends on it.
 */
public class LargeBinaryValue extends BinaryBaseData implements RowVisitor, SqlVariantHandler {

  /**
   * When true, buffers created in onStart use maxChunkSize as their block size; setting it does
   * not change a buffer that is already allocated.
   */
  private boolean encrypted = false;
  /**
   * 2 * 1024 * 1024 = 2097152 bytes.
   */
  private final int maxChunkSize = 2 * 1024 * 1024;

  public LargeBinaryValue(BaseConnection baseConnection, int bufferSize) {
    super(baseConnection, bufferSize);
  }

  @Override
  public void onStart(TdsTokenReader reader) throws SQLException {

    try {
      PacketStream stream = reader.stream;

      // A buffer a Blob was created from that is not clean is dropped, so the next step allocates
      // a new one and the Blob keeps its content.
      if (blobCreated && buffer != null && !buffer.clean) {
        buffer = null; // forget it (previous call's Blob)
      }
      blobCreated = false;

      // Only -1 is checked; for any other value, the bytes stored are whatever the chunks add up
      // to.
      long len = stream.readLong();

      if (len == -1) { // NULL

        isNull = true;

      } else { // read chunks until a zero chunk length

        isNull = false;
        if (buffer == null) {
          // A bufferSize of -1 falls back to a 2048-byte block.
          int expectedLen = bufferSize == -1 ? 2048 : bufferSize;
          int blockSize = encrypted ? maxChunkSize : expectedLen;
          buffer = new PagedTempBuffer(blockSize);
        } else {
          // An existing buffer is reset and reused instead of allocating a new one.
          buffer.reset(2);
        }
        long pos = 0;

        // pos advances by the count readFromProvider returns. Chunks of 3000 and 500 bytes leave
        // pos at 3000, then 3500.
        for (int chunkLen = stream.readIntLE(); chunkLen != 0; chunkLen = stream.readIntLE()) {
          // Read now
          int numRead = buffer.readFromProvider(pos, stream, chunkLen);
          pos += numRead;
        }
      }
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }

  @Override
  public void onEnd(TdsTokenReader reader) throws SQLException {
    AbstractValue.skipRemaining(reader, connection);
  }

  @Override
  public BaseData getValue(TdsTokenReader reader, int lengthUpperBound) throws SQLException {

    // A bound of 19 fills this object's own buffer through onStart. Any other bound gets a new
    // value of code 14 that streams len bytes.
    if (lengthUpperBound == 19) {
      onStart(reader);
      return this;
    }

    try {
      PacketStream stream = reader.stream;
      BaseData value = connection.protocol.createValue(14, null);
      long len = stream.readLong();
      if (len == -1) {
        value.setNull();
      } else {
        value.setBinaryStream(stream.openStream((int) len, true));
      }
      return value;
    } catch (UtilException e) {
      throw connection.getExceptionFactory().translateException(e);
    }
  }

  @Override
  public void onRowAt(TdsTokenReader reader, int lengthUpperBound) throws SQLException {
    // Always throws, with SQLState HY000.
    throw new SQLException(
        "It is a development-time error to call 'readVariantData' on this BaseData object.",
        "HY000");
  }

  @Override
  public void onData(TdsTokenReader reader, byte[] arr) throws SQLException {

    if (blobCreated && buffer != null && !buffer.clean) {
      buffer = null; // forget it (previous call's Blob)
    }
    blobCreated = false;

    if (null == arr) {

      isNull = true;

    } else {
      try {
        isNull = false;
        if (buffer == null) {
          int expectedLen = bufferSize == -1 ? 2048 : bufferSize;
          // Unlike onStart, the block size here ignores the encrypted flag.
          buffer = new PagedTempBuffer(expectedLen);
        } else {
          buffer.reset(2);
        }
        long pos = 0;

        int p = 0;
        int n = arr.length;
        // Copies in steps of at most 16384 bytes, so 20000 bytes go through as 16384, then 3616.
        // The loop body runs once even for an empty array.
        do {
          int ncopy = Math.min(16384, n);
          pos += buffer.writeBytesAt(pos, arr, (int) pos, ncopy);
          n -= ncopy;
        } while (n > 0);
      } catch (UtilException e) {
        throw connection.getExceptionFactory().translateException(e);
      }
    }
  }

  // Builds a new value that streams over the given bytes.
  @Override
  public BaseData getValueFromBytes(TdsTokenReader reader, byte[] sqlVariantData)
      throws SQLException {
    // Each call builds a fresh value of code 14, so repeated calls do not share a stream.
    BaseData returnValue = null;

    returnValue = connection.protocol.createValue(14, null);

    if (null == sqlVariantData) {
      returnValue.setNull();
    } else {
      InputStream value = new ByteArrayInputStream(sqlVariantData);
      returnValue.setBinaryStream(value);
    }
    return returnValue;
  }

  /**
   * Takes effect only for the next buffer onStart allocates, because an existing buffer is reused.
   */
  public void setEncrypted(boolean encrypted) {
    this.encrypted = encrypted;
  }
}
