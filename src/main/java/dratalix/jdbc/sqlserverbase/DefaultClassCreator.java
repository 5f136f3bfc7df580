/*
 * Builds every driver-side and pooled-layer object (connections, statements, result sets,
 * metadata, wrappers and exception factories) by handing its arguments straight to a constructor,
 * with no state of its own. DriverUtil picks one creator in its static initializer and other code
 * asks that shared instance for new objects, so a subclass can change the concrete type of any one
 * object by overriding a single method, as FinalizerClassCreator does for the pooled-layer
 * wrappers and result sets.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import dratalix.jdbcx.sqlserverbase.ConnectionHandle;
import dratalix.jdbcx.sqlserverbase.ConnectionWrapper;
import dratalix.jdbcx.sqlserverbase.MetaDataWrapper;
import dratalix.jdbcx.sqlserverbase.PooledPreparedStatement;
import dratalix.jdbcx.sqlserverbase.PooledResultSetBase;
import dratalix.jdbcx.sqlserverbase.PooledXAConnection;
import dratalix.jdbcx.sqlserverbase.WrappedStatement;
import dratalix.jdbcx.sqlserverbase.XADataSourceImpl;

public class DefaultClassCreator
  implements BaseClassCreator
{
  private static String footprint = "$Revision: #1 $";

  @Override
  public BaseConnection createConnection()
  {
    // The connection comes back with no protocol or driver name; DriverUtil.newConnection fills
    // both in right after calling this.
    return new BaseConnection();
  }

  @Override
  public PooledXAConnection createXAConnection(XADataSourceImpl dataSource, BaseConnection connection) throws SQLException
  {
    // Pairs the XA data source with an already built physical connection; pooling and XA behaviour
    // live in PooledXAConnection.
    return new PooledXAConnection(dataSource, connection);
  }

  @Override
  public ServerCallableStatement createCallableStatement(BaseConnection connection, String sql, int nResultSetType, int nResultSetConcurrency, int nResultsCloseBehavior) throws SQLException
  {
    // The result set type, concurrency and close-behaviour flags are passed through unchanged and
    // not checked here.
    return new ServerCallableStatement(connection, sql, nResultSetType, nResultSetConcurrency, nResultsCloseBehavior);
  }

  @Override
  public CallableStatementWrapper wrapCallableStatement(ServerCallableStatement cstmt, StatementContext context)
  {
    // Wraps a driver callable statement together with its StatementContext; wrapPreparedStatement
    // below does the same for prepared statements.
    return new CallableStatementWrapper(cstmt, context);
  }

  @Override
  public MetaDataWrapper createMetaDataWrapper(Connection connection)
  {
    return new MetaDataWrapper(connection);
  }

  @Override
  public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection baseConnection, BaseDatabaseMetaData2 impl) throws SQLException
  {
    return new BaseDatabaseMetaData(baseConnection, impl);
  }

  @Override
  public ParameterMetaDataImpl2 createParameterMetaData(ParameterCollection parameters)
  {
    return new ParameterMetaDataImpl2(parameters);
  }

  @Override
  public BasePreparedStatement createPreparedStatement(BaseConnection baseConnection, String sqlText, int appRsType, int appRsConcur, int appRsHoldability, boolean returnGeneratedKeys, ColumnList generatedKeyColumns, String[] generatedKeyColumnNames) throws SQLException
  {
    // Both server types get the base statement class, which also carries the newer JDBC
    // methods.
    if (baseConnection.serverType != 0)
    {
      return new BasePreparedStatement(baseConnection, sqlText, appRsType, appRsConcur, appRsHoldability, returnGeneratedKeys, generatedKeyColumns, generatedKeyColumnNames);
    }

    return new BasePreparedStatement(baseConnection, sqlText, appRsType, appRsConcur, appRsHoldability, returnGeneratedKeys, generatedKeyColumns, generatedKeyColumnNames);
  }

  @Override
  public ExtendedPreparedStatement wrapPreparedStatement(BasePreparedStatement statement, StatementContext context)
  {
    return new ExtendedPreparedStatement(statement, context);
  }

  @Override
  public ServerResultSet createResultSet(BaseStatement statement, ColumnList columns, ColumnMeta cursor) throws SQLException
  {
    // Same server-type split as createPreparedStatement: both get the base result set.
    if (statement.connection.serverType != 0)
    {
      return new ServerResultSet(statement, columns, cursor);
    }

    return new ServerResultSet(statement, columns, cursor);
  }

  @Override
  public ResultSetMetaDataImpl createResultSetMetaData(Object source, ExceptionFactory errorFactory)
  {
    return new ResultSetMetaDataImpl(source, errorFactory);
  }

  @Override
  public BaseStatement createStatement(BaseConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    // Both server types get the base statement class.
    if (connection.serverType != 0)
    {
      return new BaseStatement(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    return new BaseStatement(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  /**
   * Written fully qualified because this package has its own CallableStatementWrapper, the type
   * returned by wrapCallableStatement, and the two would clash.
   */
  @Override
  public dratalix.jdbcx.sqlserverbase.CallableStatementWrapper createCallableWrapper(ConnectionWrapper conn, CallableStatement cstmt)
  {
    return new dratalix.jdbcx.sqlserverbase.CallableStatementWrapper(conn, cstmt);
  }

  @Override
  public ConnectionWrapper createConnectionWrapper(ConnectionHandle con, ExceptionFactory errors)
  {
    return new ConnectionWrapper(con, errors);
  }

  /**
   * This overload wraps an existing DatabaseMetaData for the pooled layer; FinalizerClassCreator
   * overrides it, but not the Connection overload above.
   */
  @Override
  public MetaDataWrapper createMetaDataWrapper(DatabaseMetaData metaData, ConnectionWrapper con)
  {
    return new MetaDataWrapper(metaData, con);
  }

  @Override
  public ConnectionHandle createConnectionHandle(BaseConnection connection)
  {
    return new ConnectionHandle(connection);
  }

  @Override
  public PooledPreparedStatement createPreparedWrapper(ConnectionWrapper conn, PreparedStatement pstmt)
  {
    return new PooledPreparedStatement(conn, pstmt);
  }

  /**
   * Used for a result set that belongs to a wrapped statement; wrapResultSet below covers one with
   * no parent statement. FinalizerClassCreator overrides both.
   */
  @Override
  public PooledResultSetBase createResultSet(WrappedStatement parent, ResultSet rs, ConnectionWrapper con) throws SQLException
  {
    return new PooledResultSetBase(parent, rs, con);
  }

  @Override
  public PooledResultSetBase wrapResultSet(ResultSet rs, ConnectionWrapper con) throws SQLException
  {
    return new PooledResultSetBase(rs, con);
  }

  /**
   * Overridden in FinalizerClassCreator, so the default creator's plain WrappedStatement is used
   * only when finalizers are turned off.
   */
  @Override
  public WrappedStatement createStatementWrapper(ConnectionWrapper conn, Statement sqlStatement)
  {
    return new WrappedStatement(conn, sqlStatement);
  }

  /**
   * One exception factory keyed by driver name; the overload below is built from a message set
   * plus a flag for whether vendor codes are returned.
   */
  @Override
  public ExceptionFactory createErrorFactory(String driverName) throws SQLException
  {
    return new ExceptionFactory(driverName);
  }

  @Override
  public ExceptionFactory createErrorFactoryWithMessages(BaseMessages msgs, boolean returnVendorCode) throws SQLException
  {
    return new ExceptionFactory(msgs, returnVendorCode);
  }
}
