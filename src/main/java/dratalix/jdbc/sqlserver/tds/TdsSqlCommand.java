package dratalix.jdbc.sqlserver.tds;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.ParameterMetaData2;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.jdbc.sqlserverbase.WarningChain;
import dratalix.sqlserverutil.UtilException;

/**
 * Sends one SQL batch (TDS packet type 1: the transaction header on TDS 7.2 and later, then the
 * text as UCS-2) and reads its reply with the inherited token reader.
 */
public class TdsSqlCommand extends TdsTokenReader {
   private static String footprint = "$Revision: #1 $";

   /** The text of the batch. */
   private String sql;

   public TdsSqlCommand(TdsConnection conn, PacketStream in, PacketChannel out) {
      // 1 is the SQL batch packet type, kept in flags.
      super(conn, in, out, 1);
   }

   public void setSql(String sql) {
      this.sql = sql;
   }

   /**
    * Both setSqlText and setText just set the batch text.
    */
   public void setSqlText(String sql) {
      setSql(sql);
   }

   public void setText(String sql) {
      setSql(sql);
   }

   /**
    * Sends the batch. A statement that was cancelled before the batch went out gets error 6078
    * instead. After the send the reply is started, so the caller reads it with readTokens.
    */
   @Override
   public void executeCommand(SqlServerStatement stmt) throws SQLException {
      try {
         synchronized (connection) {
            // A cancel that came before the send is consumed here: both flags are cleared, nothing
            // is sent, and the caller gets 6078 with SQLSTATE HY008.
            if (stmt != null && stmt.isCancelPending()) {
               stmt.setCancelRequested(false);
               stmt.setCancelPending(false);

               throw connection.errorFactory.createException(6078, "HY008");
            }

            beginRead();

            connection.setChannelMode(flags);
            valueSink.writeUnicode(sql);
            valueSink.flush();

            requestCount++;

            // Set only once the batch has been flushed; on the early-cancel path it stays false.
            if (stmt != null)
               stmt.setCancelRequested(true);
         }
         // Run after the connection lock is released.
         stream.resumeRead();
      } catch (UtilException e) {
         throw connection.errorFactory.translateException(e);
      }
   }

   /** Same as executeCommand. */
   public void execute(SqlServerStatement stmt) throws SQLException {
      executeCommand(stmt);
   }

   /** Same as readTokens: reads the reply's tokens in the given state. */
   public void openResults(int nextState, WarningChain escape) throws SQLException {
      readTokens(nextState, escape);
   }

   /** Same as readNextRow. */
   public boolean next(WarningChain escape) throws SQLException {
      return readNextRow(escape);
   }

   /** Same as readRowsUpTo: reads the columns of the current row up to the given one. */
   public ParameterMetaData2 fetchColumns(int onEndOfColumn, int flags) throws SQLException {
      return readRowsUpTo(onEndOfColumn, flags);
   }

   /** Same as releaseConnection: ends the reply and frees the connection. */
   public void closeResults() {
      releaseConnection();
   }
}
