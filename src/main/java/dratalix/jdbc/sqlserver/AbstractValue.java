/*
 * Reads a value from a TDS token stream by either the streamed path (getValue, onStart, onEnd) or
 * the byte-array path (onData, getValueFromBytes). Both paths end in readUnsupported or
 * readValueBody, which throw error 7046 here unless a subclass overrides them. Any UtilException
 * is translated through the connection's exception factory.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.CharBuffer;
import dratalix.jdbc.sqlserverbase.CharacterBaseData;
import dratalix.sqlserverutil.UtilException;

public abstract class AbstractValue extends CharacterBaseData implements RowVisitor, dratalix.jdbc.sqlserver.SqlVariantHandler {
   public AbstractValue(BaseConnection connection, int dataType) {
      super(connection, dataType);
   }

   @Override
   public void onStart(TdsTokenReader reader) throws SQLException {
      this.readUnsupported(reader, (byte[])null, false);
   }

   @Override
   public BaseData getValue(TdsTokenReader reader, int token) throws SQLException {
      // Token 20 runs onStart and returns this object itself; any other token reads into a new
      // value through readValueWith.
      if (token == 20) {
         this.onStart(reader);
         return this;
      } else {
         return this.readValueWith(reader, (byte[])null, false);
      }
   }

   @Override
   public void onEnd(TdsTokenReader reader) throws SQLException {
      skipRemaining(reader, this.connection);
   }

   // Skips all remaining chunks of a non-null value until the terminating zero-length chunk.
   static void skipRemaining(TdsTokenReader reader, BaseConnection connection) throws SQLException {
      try {
         PacketStream stream = reader.stream;
         // A length of -1 marks a null value, which has no chunks to skip. Otherwise each chunk is
         // prefixed by an int length, so chunks of 8, 4 and then 0 skip 12 bytes and stop.
         if (stream.readLong() != -1L) {
            for (int chunkLength = stream.readInt(); chunkLength != 0; chunkLength = stream.readInt()) {
               stream.skip(chunkLength);
            }
         }

      } catch (UtilException e) {
         throw connection.getExceptionFactory().translateException(e);
      }
   }

   @Override
   public void onRowAt(TdsTokenReader reader, int valueLength) throws SQLException {
      throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000");
   }

   @Override
   public void onData(TdsTokenReader reader, byte[] bytes) throws SQLException {
      this.readUnsupported(reader, bytes, true);
   }

   @Override
   public BaseData getValueFromBytes(TdsTokenReader reader, byte[] bytes) throws SQLException {
      return this.readValueWith(reader, bytes, true);
   }

   protected void ensureBuffer() throws SQLException {
      if (this.charBuffer == null) {
         // A bufferSize of -1 falls back to 2048 chars. An existing buffer is cleared and reused
         // rather than allocated again.
         int size = this.bufferSize == -1 ? 2048 : this.bufferSize;
         this.charBuffer = new CharBuffer(size, this.connection.getExceptionFactory());
      } else {
         this.charBuffer.clear();
      }

      this.bufferInUse = true;
   }

   protected BaseData readValueWith(TdsTokenReader reader, byte[] bytes, boolean fromBytes) throws SQLException {
      try {
         BaseData result = this.connection.protocol.createValue(18, null);
         // The length is read before readValueBody runs. In this class readValueBody throws error
         // 7046, so subclasses supply the body.
         this.readValueBody(reader, bytes, fromBytes, result, this.readLength(reader, bytes, fromBytes));
         return result;
      } catch (UtilException e) {
         throw this.connection.getExceptionFactory().translateException(e);
      }
   }

   protected long readLength(TdsTokenReader reader, byte[] bytes, boolean fromBytes) throws SQLException, UtilException {
      Object value = null;
      long length;
      if (fromBytes) {
         // In byte mode no length is read from the stream: a non-null array gives 0 and a null
         // array gives -1, the same null marker the stream path uses.
         length = bytes != null ? 0L : -1L;
      } else {
         length = reader.stream.readLong();
      }

      return length;
   }

   protected void readUnsupported(TdsTokenReader reader, byte[] bytes, boolean fromBytes) throws SQLException {
      throw buildError(reader);
   }

   protected void readValueBody(TdsTokenReader reader, byte[] bytes, boolean fromBytes, BaseData result, long length) throws UtilException, SQLException {
      throw buildError(reader);
   }

   static SQLException buildError(TdsTokenReader reader) {
      // Error 7046 is built by the factory of the connection reached through the reader, not by
      // this object's own connection.
      return reader.connection.connection.getExceptionFactory().createException(7046);
   }
}
