package dratalix.jdbc.sqlserverbase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import dratalix.jdbcx.sqlserverbase.CallableStatementWrapper;
import dratalix.jdbcx.sqlserverbase.ConnectionHandle;
import dratalix.jdbcx.sqlserverbase.ConnectionWrapper;
import dratalix.jdbcx.sqlserverbase.MetaDataWrapper;
import dratalix.jdbcx.sqlserverbase.PooledPreparedStatement;
import dratalix.jdbcx.sqlserverbase.PooledResultSetBase;
import dratalix.jdbcx.sqlserverbase.PooledXAConnection;
import dratalix.jdbcx.sqlserverbase.WrappedStatement;
import dratalix.jdbcx.sqlserverbase.XADataSourceImpl;

/**
 * Creates instances of the driver's implementation classes.
 */
public interface BaseClassCreator {

	/** revision information */
	public static final String footprint =
		"$Revision: #1 $";

	/**
	 * Factory used by DriverUtil to build the driver's concrete objects, so the base classes never
	 * name an implementation class directly.
	 */
	public BaseConnection createConnection();

	public PooledXAConnection createXAConnection(XADataSourceImpl key, BaseConnection connection) throws SQLException;

	public ServerCallableStatement createCallableStatement(BaseConnection connection, String procName, int nResultSetType, int nResultSetConcurrency, int nResultsCloseBehavior) throws SQLException;
	
	public dratalix.jdbc.sqlserverbase.CallableStatementWrapper createResult(ServerCallableStatement cstmt,StatementContext cr);
	
	/**
	 * Each create method returns a new implementation object for the given arguments; the base
	 * package depends only on this interface.
	 */
	public MetaDataWrapper  createMetaDataWrapper(Connection sqlcon);
	
	public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection baseConnection,BaseDatabaseMetaData2 drv) 
	throws SQLException;

	public ParameterMetaDataImpl2 createParameterMetaData(ParameterCollection jdbc);
	
	public BasePreparedStatement createQuery(BaseConnection baseConnection,String sqlText,int appRsType,int appRsConcur,int appRsHoldability,boolean isEscapeProcessing,ColumnList expectedParams,String[] names) 
	throws SQLException;
	
	public ExtendedPreparedStatement createQueryResult(BasePreparedStatement request,StatementContext oInfo);
	
	/**
	 * Builds the request object that carries parameters under the given transaction and connection
	 * context.
	 */
	public ServerResultSet createResultSet(BaseStatement transactionManager,ColumnList expectedParams,ColumnMeta connection) throws SQLException;
	
	public ResultSetMetaDataImpl createResultSetMetaData(Object wrapper, ExceptionFactory errorFactory);
	
	public BaseStatement createStatement(BaseConnection connection,int mode,int optimizedMode,int isolationMode) throws SQLException;

	public CallableStatementWrapper createCallableWrapper(ConnectionWrapper  conn,CallableStatement cstmt);
	
	public ConnectionWrapper createParameterSet(ConnectionHandle con,ExceptionFactory driverID);
	
	public MetaDataWrapper createMetaDataResult(DatabaseMetaData rs,ConnectionWrapper con);
	
	public ConnectionHandle createStreamSet(BaseConnection connection);
	
	public PooledPreparedStatement createPreparedWrapper(ConnectionWrapper  conn,PreparedStatement pstmt);
	
	/**
	 * The simple variant takes no parent statement, for result sets that do not belong to a
	 * wrapped statement.
	 */
	public PooledResultSetBase createResultSet(WrappedStatement parent, ResultSet rs, ConnectionWrapper  con) throws SQLException;

	public PooledResultSetBase wrapResultSet(ResultSet rs, ConnectionWrapper  con) throws SQLException;
	
	public WrappedStatement createStatementResult(ConnectionWrapper conn,Statement sqlStatement);

	/**
	 * Errors raised while building the factory are reported as SQLException, which connect passes
	 * on to its caller.
	 */
	public ExceptionFactory createErrorFactory(String param) throws SQLException;
	
	public ExceptionFactory createErrorFactoryWithMessages(BaseMessages msgs,boolean returnVendorCode) throws SQLException;

}
