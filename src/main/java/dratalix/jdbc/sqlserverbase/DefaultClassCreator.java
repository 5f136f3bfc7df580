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
import dratalix.jdbcx.sqlserverbase.PooledCallableStatement;
import dratalix.jdbcx.sqlserverbase.PooledDatabaseMetaData;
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
  public PooledXAConnection createSession(XADataSourceImpl paramXADataSourceImpl, BaseConnection paramBaseConnection) throws SQLException
  {
    return new PooledXAConnection(paramXADataSourceImpl, paramBaseConnection);
  }

  @Override
  public ServerCallableStatement newStatement(BaseConnection paramBaseConnection, String paramString, int paramInt1, int paramInt2, int paramInt3) throws SQLException
  {
    return new ServerCallableStatement(paramBaseConnection, paramString, paramInt1, paramInt2, paramInt3);
  }

  @Override
  public CallableStatementWrapper createResult(ServerCallableStatement paramServerCallableStatement, QueryResult paramQueryResult)
  {
    return new CallableStatementWrapper(paramServerCallableStatement, paramQueryResult);
  }

  @Override
  public MetaDataWrapper createMetaDataWrapper(Connection paramConnection)
  {
    return new MetaDataWrapper(paramConnection);
  }

  @Override
  public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection paramBaseConnection, DatabaseInfo paramDatabaseInfo) throws SQLException
  {
    return new BaseDatabaseMetaData(paramBaseConnection, paramDatabaseInfo);
  }

  @Override
  public StatementWrapper createStatementWrapper(ParameterCollection paramParameterCollection)
  {
    return new StatementWrapper(paramParameterCollection);
  }

  @Override
  public BasePreparedStatement createQuery(BaseConnection paramBaseConnection, String paramString, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean, ColumnList paramColumnList, String[] paramArrayOfString) throws SQLException
  {
    // Server type 0 gets the base statement class; every other server type gets the extended
    // variant.
    if (paramBaseConnection.serverType != 0)
    {
      return new BasePreparedStatementExt(paramBaseConnection, paramString, paramInt1, paramInt2, paramInt3, paramBoolean, paramColumnList, paramArrayOfString);
    }

    return new BasePreparedStatement(paramBaseConnection, paramString, paramInt1, paramInt2, paramInt3, paramBoolean, paramColumnList, paramArrayOfString);
  }

  @Override
  public ExtendedPreparedStatement createQueryResult(BasePreparedStatement paramBasePreparedStatement, QueryResult paramQueryResult)
  {
    return new ExtendedPreparedStatement(paramBasePreparedStatement, paramQueryResult);
  }

  @Override
  public ServerResultSet createRequest(Transaction paramTransaction, ColumnList paramColumnList, ColumnMeta paramColumnMeta) throws SQLException
  {
    // Same server-type split as createQuery: non-zero types get the extended result set.
    if (paramTransaction.connection.serverType != 0)
    {
      return new ServerResultSetExt(paramTransaction, paramColumnList, paramColumnMeta);
    }

    return new ServerResultSet(paramTransaction, paramColumnList, paramColumnMeta);
  }

  @Override
  public ResultSetMetaDataImpl createResponse(Object paramObject, ErrorFactory paramErrorFactory)
  {
    return new ResultSetMetaDataImpl(paramObject, paramErrorFactory);
  }

  @Override
  public Transaction createTransaction(BaseConnection paramBaseConnection, int paramInt1, int paramInt2, int paramInt3) throws SQLException
  {
    // Non-zero server types get the extended transaction class.
    if (paramBaseConnection.serverType != 0)
    {
      return new TransactionExt(paramBaseConnection, paramInt1, paramInt2, paramInt3);
    }

    return new Transaction(paramBaseConnection, paramInt1, paramInt2, paramInt3);
  }

  @Override
  public PooledCallableStatement createCallableWrapper(ConnectionWrapper paramConnectionWrapper, CallableStatement paramCallableStatement)
  {
    return new PooledCallableStatement(paramConnectionWrapper, paramCallableStatement);
  }

  @Override
  public ConnectionWrapper createParameterSet(ConnectionHandle paramConnectionHandle, ErrorFactory paramErrorFactory)
  {
    return new ConnectionWrapper(paramConnectionHandle, paramErrorFactory);
  }

  @Override
  public PooledDatabaseMetaData createMetaDataResult(DatabaseMetaData paramDatabaseMetaData, ConnectionWrapper paramConnectionWrapper)
  {
    return new PooledDatabaseMetaData(paramDatabaseMetaData, paramConnectionWrapper);
  }

  @Override
  public ConnectionHandle createStreamSet(BaseConnection paramBaseConnection)
  {
    return new ConnectionHandle(paramBaseConnection);
  }

  @Override
  public PooledPreparedStatement createPreparedWrapper(ConnectionWrapper paramConnectionWrapper, PreparedStatement paramPreparedStatement)
  {
    return new PooledPreparedStatement(paramConnectionWrapper, paramPreparedStatement);
  }

  @Override
  public PooledResultSetBase createResultSetWrapper(WrappedStatement paramWrappedStatement, ResultSet paramResultSet, ConnectionWrapper paramConnectionWrapper) throws SQLException
  {
    // The plain pooled wrapper is used here; FinalizerClassCreator overrides this to return a
    // finalizing one.
    return new PooledResultSetBase(paramWrappedStatement, paramResultSet, paramConnectionWrapper);
  }

  @Override
  public PooledResultSetBase createResultSetWrapperSimple(ResultSet paramResultSet, ConnectionWrapper paramConnectionWrapper) throws SQLException
  {
    return new PooledResultSetBase(paramResultSet, paramConnectionWrapper);
  }

  @Override
  public WrappedStatement createStatementResult(ConnectionWrapper paramConnectionWrapper, Statement paramStatement)
  {
    // Plain wrapped statement; the finalizing creator substitutes FinalizingStatement.
    return new WrappedStatement(paramConnectionWrapper, paramStatement);
  }

  @Override
  public ErrorFactory createErrorFactory(String paramString) throws SQLException
  {
    return new ErrorFactory(paramString);
  }

  @Override
  public ErrorFactory createErrorFactoryWithMessages(BaseMessages paramBaseMessages, boolean paramBoolean) throws SQLException
  {
    return new ErrorFactory(paramBaseMessages, paramBoolean);
  }
}
