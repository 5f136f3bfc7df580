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

/**
 * Swaps in finalizing wrappers for metadata, result sets and statements, keeping every other
 * default.
 */
public class FinalizerClassCreator extends DefaultClassCreator
{
  private static String footprint = "$Revision: #1 $";

  @Override
  public MetaDataWrapper createMetaDataWrapper(DatabaseMetaData paramDatabaseMetaData, ConnectionWrapper paramConnectionWrapper)
  {
    return new FinalizingDatabaseMetaData(paramDatabaseMetaData, paramConnectionWrapper);
  }

  @Override
  public PooledResultSetBase createResultSet(WrappedStatement paramWrappedStatement, ResultSet paramResultSet, ConnectionWrapper paramConnectionWrapper) throws SQLException
  {
    return new PooledResultSet(paramWrappedStatement, paramResultSet, paramConnectionWrapper);
  }

  @Override
  public PooledResultSetBase wrapResultSet(ResultSet paramResultSet, ConnectionWrapper paramConnectionWrapper) throws SQLException
  {
    return new PooledResultSet(paramResultSet, paramConnectionWrapper);
  }

  @Override
  public WrappedStatement createStatementWrapper(ConnectionWrapper paramConnectionWrapper, Statement paramStatement)
  {
    return new FinalizingStatement(paramConnectionWrapper, paramStatement);
  }
}
