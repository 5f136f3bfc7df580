package dratalix.jdbcx.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbcx.sqlserverbase.ConnectionXAResource;
import dratalix.jdbcx.sqlserverbase.XADataSourceImpl;

/**
 * The SQL Server data source: its class name gives the driver name "SQLServer", and its XA
 * connections carry a SQLServerXAResource.
 */
public class SQLServerDataSource extends XADataSourceImpl
{
  private static String footprint = "$Revision: #1 $";

  /**
   * Called for each XA connection opened; the returned resource runs a branch in that connection's
   * own session transaction.
   */
  protected ConnectionXAResource createImplXAResource(BaseConnection connection) throws SQLException
  {
    return new SQLServerXAResource(connection);
  }
}
