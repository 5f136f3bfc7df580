package dratalix.jdbcx.sqlserverbase;

import java.sql.DatabaseMetaData;

/**
 * Metadata wrapper that, when garbage collected, reports itself to its connection.
 */
public class FinalizingDatabaseMetaData extends MetaDataWrapper
{
  private static String footprint = "$Revision: #1 $";

  public FinalizingDatabaseMetaData(DatabaseMetaData metaData, ConnectionWrapper connection)
  {
    bind(metaData, connection);
  }

  /**
   * Tells the connection this dependent is gone.
   */
  protected void finalize() throws Throwable
  {
    // Runs on the finalizer thread once the wrapper is unreachable; the application never calls
    // it.
    finalizeWrapper();
  }
}
