/*
 * Statement wrapper that, when the garbage collector finalizes it, tells its owning connection
 * about it if it is still open.
 */
package dratalix.jdbcx.sqlserverbase;

import java.sql.Statement;

public class FinalizingStatement extends WrappedStatement
{
  private static String footprint = "$Revision: #1 $";

  public FinalizingStatement(ConnectionWrapper connection, Statement statement)
  {
    initialize(connection, statement);
  }

  protected void finalize() throws Throwable
  {
    super.releaseResources();
  }
}
