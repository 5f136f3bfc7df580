package dratalix.jdbc.sqlserver.tds;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.jdbc.sqlserverbase.WarningChain;

/**
 * Sends a SQL statement either prepared, through its statement handle, or unprepared
 * together with its parameter declarations.
 */
public final class ExecuteSqlRequest extends AbstractSqlRequest {

   private static String footprint = "$Revision: #4 $";

   public ExecuteSqlRequest(TdsConnection conn, PacketStream in, PacketChannel out, boolean batchMode) {
      super(conn, in, out, batchMode);
   }

   @Override
   protected void executeFirst(SqlServerStatement stmt, WarningChain escaper) throws SQLException {
      reset();
      // Operation 11 prepares the statement, and the reply that carries the handle is read right
      // away.
      setPendingOp(11, 0);
      addPrepareParams();
      executeCommand(stmt);
      readTokens(4, escaper);
   }

   @Override
   protected void sendRequest(WarningChain escaper) throws SQLException {
      // Option 2 while columns are known and at most one result set was read.
      if (columns != null && resultSetCount <= 1) {
         // Option 2 is sent while column metadata is already known and at most one result set has
         // been read.
         setPendingOp(12, 2);
      } else {
         setPendingOp(12, 0);
      }
      columnCodec.output = false;
      columnCodec.nullable = true;
      // The handle is sent as a 4-byte input value.
      columnCodec.actualLength = 4;

      addParam(columnCodec);

      rebindParams();
   }

   @Override
   protected void executeNonFirst(SqlServerStatement stmt, WarningChain escaper) throws SQLException {
      reset();
      // Operation 13 prepares and executes in one request; readState is reset before the parameter
      // values are added.
      setPendingOp(13, 0);
      addPrepareParams();
      readState = 0;
      rebindParams();

      executeCommand(stmt);
   }

   @Override
   protected void sendFallbackRequest(WarningChain escaper) throws SQLException {
      // Operation 10 sends the SQL text with its declarations and values, without using a handle.
      setPendingOp(10, 0);
      textParam.bindStringValue((byte) 99, true, false, sql.length(), sql.length(), 0, sql);

      addParam(textParam);

      // The declarations and values are only sent if there are parameters.
      if (paramList.size() != 0) {
         addParam(paramBuffer);
         rebindParams();
      }
   }

   @Override
   protected void executeAlt(SqlServerStatement stmt, WarningChain escaper) throws SQLException {
      reset();
      readState = 0;
      sendRequest(escaper);
      executeCommand(stmt);
   }

   @Override
   protected void executeDefault(SqlServerStatement stmt, WarningChain escaper) throws SQLException {
      readState = 0;
      reset();
      sendFallbackRequest(escaper);
      executeCommand(stmt);
   }

   /**
    * Releases the prepared statement handle on the server, if there is one.
    */
   @Override
   public void onFlush(WarningChain escaper) throws SQLException {
      // Any pending prepare reply is read first, so the handle value is final before it is
      // released.
      if (done && columnCodec.value.isNull())
         drainToEnd(escaper);

      if (columnCodec.value.isNull() == true)
         return;

      reset();
      // Operation 15 releases the handle on the server; afterwards the local value is released
      // too.
      setPendingOp(15, 0);
      columnCodec.nullable = true;
      columnCodec.output = false;
      columnCodec.actualLength = 4;
      addParam(columnCodec);
      executeCommand(null);
      readTokens(3, escaper);
      columnCodec.value.setNull();
   }

   /**
    * Adds the handle, the parameter declarations and the SQL text as the leading parameters
    * of a prepare request.
    */
   private final void addPrepareParams() throws SQLException {
      // The handle goes out as a nullable 4-byte output parameter that the server fills in.
      columnCodec.bindStringValue((byte) 38, false, true, 4, 0, 0, null);

      addParam(columnCodec);
      // Without parameters an empty declaration list is sent.
      if (paramList.size() == 0) {
         // Length -1 sends the declaration list as null.
         paramBuffer.bindStringValue((byte) 99, true, false, 0, -1, 0, null);
      }
      addParam(paramBuffer);
      textParam.bindStringValue((byte) 99, true, false, sql.length(), sql.length(), 0, sql);

      addParam(textParam);
   }
}
