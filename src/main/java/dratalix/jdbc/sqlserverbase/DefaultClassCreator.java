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

/**
 * Factory for the driver's concrete objects; subclasses override single methods to substitute
 * other implementations.
 */
public class DefaultClassCreator
  implements BaseClassCreator
{
  private static String footprint = "$Revision: #1 $";

  @Override
  public BaseConnection createConnection()
  {
    return new BaseConnection();
  }

  @Override
  public PooledXAConnection createXAConnection(XADataSourceImpl paramXADataSourceImpl, BaseConnection paramBaseConnection) throws SQLException
  {
    return new PooledXAConnection(paramXADataSourceImpl, paramBaseConnection);
  }

  @Override
  public ServerCallableStatement createCallableStatement(BaseConnection paramBaseConnection, String paramString, int paramInt1, int paramInt2, int paramInt3) throws SQLException
  {
    return new ServerCallableStatement(paramBaseConnection, paramString, paramInt1, paramInt2, paramInt3);
  }

  @Override
  public CallableStatementWrapper wrapCallableStatement(ServerCallableStatement paramServerCallableStatement, StatementContext paramQueryResult)
  {
    return new CallableStatementWrapper(paramServerCallableStatement, paramQueryResult);
  }

  @Override
  public MetaDataWrapper createMetaDataWrapper(Connection paramConnection)
  {
    return new MetaDataWrapper(paramConnection);
  }

  @Override
  public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection paramBaseConnection, BaseDatabaseMetaData2 paramDatabaseInfo) throws SQLException
  {
    return new BaseDatabaseMetaData(paramBaseConnection, paramDatabaseInfo);
  }

  @Override
  public ParameterMetaDataImpl2 createParameterMetaData(ParameterCollection paramParameterCollection)
  {
    return new ParameterMetaDataImpl2(paramParameterCollection);
  }

  @Override
  public BasePreparedStatement createPreparedStatement(BaseConnection paramBaseConnection, String paramString, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean, ColumnList paramColumnList, String[] paramArrayOfString) throws SQLException
  {
    // Both server types get the base statement class, which also carries the newer JDBC
    // methods.
    if (paramBaseConnection.serverType != 0)
    {
      return new BasePreparedStatement(paramBaseConnection, paramString, paramInt1, paramInt2, paramInt3, paramBoolean, paramColumnList, paramArrayOfString);
    }

    return new BasePreparedStatement(paramBaseConnection, paramString, paramInt1, paramInt2, paramInt3, paramBoolean, paramColumnList, paramArrayOfString);
  }

  @Override
  public ExtendedPreparedStatement wrapPreparedStatement(BasePreparedStatement paramBasePreparedStatement, StatementContext paramQueryResult)
  {
    return new ExtendedPreparedStatement(paramBasePreparedStatement, paramQueryResult);
  }

  @Override
  public ServerResultSet createResultSet(BaseStatement paramTransaction, ColumnList paramColumnList, ColumnMeta paramColumnMeta) throws SQLException
  {
    // Same server-type split as createPreparedStatement: both get the base result set.
    if (paramTransaction.connection.serverType != 0)
    {
      return new ServerResultSet(paramTransaction, paramColumnList, paramColumnMeta);
    }

    return new ServerResultSet(paramTransaction, paramColumnList, paramColumnMeta);
  }

  @Override
  public ResultSetMetaDataImpl createResultSetMetaData(Object paramObject, ExceptionFactory paramErrorFactory)
  {
    return new ResultSetMetaDataImpl(paramObject, paramErrorFactory);
  }

  @Override
  public BaseStatement createStatement(BaseConnection paramBaseConnection, int paramInt1, int paramInt2, int paramInt3) throws SQLException
  {
    // Both server types get the base statement class.
    if (paramBaseConnection.serverType != 0)
    {
      return new BaseStatement(paramBaseConnection, paramInt1, paramInt2, paramInt3);
    }

    return new BaseStatement(paramBaseConnection, paramInt1, paramInt2, paramInt3);
  }

  @Override
  public dratalix.jdbcx.sqlserverbase.CallableStatementWrapper createCallableWrapper(ConnectionWrapper paramConnectionWrapper, CallableStatement paramCallableStatement)
  {
    return new dratalix.jdbcx.sqlserverbase.CallableStatementWrapper(paramConnectionWrapper, paramCallableStatement);
  }

  @Override
  public ConnectionWrapper createConnectionWrapper(ConnectionHandle paramConnectionHandle, ExceptionFactory paramErrorFactory)
  {
    return new ConnectionWrapper(paramConnectionHandle, paramErrorFactory);
  }

  @Override
  public MetaDataWrapper createMetaDataWrapper(DatabaseMetaData paramDatabaseMetaData, ConnectionWrapper paramConnectionWrapper)
  {
    return new MetaDataWrapper(paramDatabaseMetaData, paramConnectionWrapper);
  }

  @Override
  public ConnectionHandle createConnectionHandle(BaseConnection paramBaseConnection)
  {
    return new ConnectionHandle(paramBaseConnection);
  }

  @Override
  public PooledPreparedStatement createPreparedWrapper(ConnectionWrapper paramConnectionWrapper, PreparedStatement paramPreparedStatement)
  {
    return new PooledPreparedStatement(paramConnectionWrapper, paramPreparedStatement);
  }

  @Override
  public PooledResultSetBase createResultSet(WrappedStatement paramWrappedStatement, ResultSet paramResultSet, ConnectionWrapper paramConnectionWrapper) throws SQLException
  {
    // The plain pooled wrapper is used here; FinalizerClassCreator overrides this to return a
    // finalizing one.
    return new PooledResultSetBase(paramWrappedStatement, paramResultSet, paramConnectionWrapper);
  }

  @Override
  public PooledResultSetBase wrapResultSet(ResultSet paramResultSet, ConnectionWrapper paramConnectionWrapper) throws SQLException
  {
    return new PooledResultSetBase(paramResultSet, paramConnectionWrapper);
  }

  @Override
  public WrappedStatement createStatementWrapper(ConnectionWrapper paramConnectionWrapper, Statement paramStatement)
  {
    // Plain wrapped statement; the finalizing creator substitutes FinalizingStatement.
    return new WrappedStatement(paramConnectionWrapper, paramStatement);
  }

  @Override
  public ExceptionFactory createErrorFactory(String paramString) throws SQLException
  {
    return new ExceptionFactory(paramString);
  }

  @Override
  public ExceptionFactory createErrorFactoryWithMessages(BaseMessages paramBaseMessages, boolean paramBoolean) throws SQLException
  {
    return new ExceptionFactory(paramBaseMessages, paramBoolean);
  }
}
