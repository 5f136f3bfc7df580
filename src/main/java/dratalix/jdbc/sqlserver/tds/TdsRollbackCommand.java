package dratalix.jdbc.sqlserver.tds;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.sqlserverutil.UtilException;

/**
 * Sends the ATTENTION signal (TDS packet type 6, a header and no body) that asks the server to
 * stop the request it is running. It reads nothing: the server ends the running request's reply
 * with a DONE whose status has the attention bit (0x20), and the reader of that request clears
 * the connection's current request when it reads it.
 */
public class TdsRollbackCommand extends TdsTokenReader {
   private static String footprint = "$Revision: #1 $";

   public TdsRollbackCommand(TdsConnection conn, PacketStream in, PacketChannel out) {
      // 6 is the ATTENTION packet type, kept in flags.
      super(conn, in, out, 6);
   }

   @Override
   public void executeCommand(SqlServerStatement stmt) throws SQLException {
      try {
         // Holding the connection keeps this packet from interleaving with a batch being written
         // under the same lock.
         synchronized (connection) {
            // Nothing is written before the flush, so the packet is a header with no body.
            valueSink.packetType = flags;
            valueSink.flush();
         }
      } catch (UtilException e) {
         throw connection.errorFactory.translateException(e);
      }
   }
}
