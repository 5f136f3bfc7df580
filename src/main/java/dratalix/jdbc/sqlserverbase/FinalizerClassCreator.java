/*
 * Default creator unless DDTEK.includeFinalizers is FALSE; it inherits all of DefaultClassCreator
 * and overrides only the pooled-layer metadata wrapper, statement wrapper and both result set
 * factories, so these come back as finalizing or PooledResultSet subclasses.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import dratalix.jdbcx.sqlserverbase.ConnectionWrapper;
import dratalix.jdbcx.sqlserverbase.FinalizingDatabaseMetaData;
import dratalix.jdbcx.sqlserverbase.FinalizingStatement;
import dratalix.jdbcx.sqlserverbase.MetaDataWrapper;
import dratalix.jdbcx.sqlserverbase.PooledResultSet;
import dratalix.jdbcx.sqlserverbase.PooledResultSetBase;
import dratalix.jdbcx.sqlserverbase.WrappedStatement;

public class FinalizerClassCreator extends DefaultClassCreator
{
  private static String footprint = "$Revision: #1 $";

  @Override
  public MetaDataWrapper createMetaDataWrapper(DatabaseMetaData metaData, ConnectionWrapper con)
  {
    return new FinalizingDatabaseMetaData(metaData, con);
  }

  @Override
  public PooledResultSetBase createResultSet(WrappedStatement parent, ResultSet rs, ConnectionWrapper con) throws SQLException
  {
    // Both result set paths, with and without a parent statement, return PooledResultSet so they
    // behave alike.
    return new PooledResultSet(parent, rs, con);
  }

  @Override
  public PooledResultSetBase wrapResultSet(ResultSet rs, ConnectionWrapper con) throws SQLException
  {
    return new PooledResultSet(rs, con);
  }

  @Override
  public WrappedStatement createStatementWrapper(ConnectionWrapper conn, Statement sqlStatement)
  {
    return new FinalizingStatement(conn, sqlStatement);
  }
}
