package dratalix.jdbcx.sqlserverbase;

import java.sql.ResultSet;

/**
 * A pooled result set that releases its resources when it is garbage collected, in case it was
 * never closed.
 */
public class PooledResultSet extends PooledResultSetBase
{
  private static String footprint = "$Revision: #1 $";

  /**
   * Class constructor for a result set without a creating statement
   */
	public PooledResultSet( ResultSet _resultSet, ConnectionWrapper parent)
  {
    attach( _resultSet, parent);
  }

  /**
   * Class constructor for a result set with a creating statement
   */
	public PooledResultSet( WrappedStatement _statement, ResultSet _resultSet, ConnectionWrapper parent)
  {
    attachStatement( _statement, _resultSet, parent);
  }


  /**
   * Finalization only releases resources through the base class and does not chain to
   * Object.finalize.
   */
  protected void finalize()
    throws Throwable
  {
    super.releaseOnGc();
  }
}
