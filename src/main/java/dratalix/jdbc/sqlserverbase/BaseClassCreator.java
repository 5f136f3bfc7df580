/*
 * Declares the factory that shared driver code uses to build its connection, statement, result
 * set, metadata, pooled and XA wrapper, and error factory objects. BaseDriver reaches it through
 * DriverUtil.classCreator, both to read the driver version and to get error factories while
 * connecting. Two names are overloaded: createMetaDataWrapper and createResultSet each have one
 * form for the base objects and another for the pooled wrappers.
 */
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

	public BaseConnection createConnection();

	public PooledXAConnection createXAConnection(XADataSourceImpl dataSource, BaseConnection connection) throws SQLException;

	public ServerCallableStatement createCallableStatement(BaseConnection connection, String sql, int nResultSetType, int nResultSetConcurrency, int nResultsCloseBehavior) throws SQLException;
	
	/**
	 * The return type is fully qualified because the imported CallableStatementWrapper, returned
	 * by createCallableWrapper, is a different type from the jdbcx package.
	 */
	public dratalix.jdbc.sqlserverbase.CallableStatementWrapper wrapCallableStatement(ServerCallableStatement cstmt,StatementContext context);
	
	public MetaDataWrapper  createMetaDataWrapper(Connection connection);
	
	/**
	 * BaseDriver.printDriverVersion passes null for impl and only calls getDriverVersion, so an
	 * implementation must at least support that call with a null impl.
	 */
	public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection baseConnection,BaseDatabaseMetaData2 impl) 
	throws SQLException;

	public ParameterMetaDataImpl2 createParameterMetaData(ParameterCollection parameters);
	
	public BasePreparedStatement createPreparedStatement(BaseConnection baseConnection,String sqlText,int appRsType,int appRsConcur,int appRsHoldability,boolean returnGeneratedKeys,ColumnList generatedKeyColumns,String[] generatedKeyColumnNames) 
	throws SQLException;
	
	public ExtendedPreparedStatement wrapPreparedStatement(BasePreparedStatement statement,StatementContext context);
	
	/**
	 * Builds the result set of the statement over the given columns and cursor.
	 */
	public ServerResultSet createResultSet(BaseStatement statement,ColumnList columns,ColumnMeta cursor) throws SQLException;
	
	public ResultSetMetaDataImpl createResultSetMetaData(Object source, ExceptionFactory errorFactory);
	
	public BaseStatement createStatement(BaseConnection connection,int resultSetType,int resultSetConcurrency,int resultSetHoldability) throws SQLException;

	public CallableStatementWrapper createCallableWrapper(ConnectionWrapper  conn,CallableStatement cstmt);
	
	public ConnectionWrapper createConnectionWrapper(ConnectionHandle con,ExceptionFactory errors);
	
	public MetaDataWrapper createMetaDataWrapper(DatabaseMetaData metaData,ConnectionWrapper con);
	
	public ConnectionHandle createConnectionHandle(BaseConnection connection);
	
	public PooledPreparedStatement createPreparedWrapper(ConnectionWrapper  conn,PreparedStatement pstmt);
	
	/**
	 * This form wraps a JDBC ResultSet for the pooled layer; the other createResultSet builds the
	 * driver's own result set from columns and a cursor.
	 */
	public PooledResultSetBase createResultSet(WrappedStatement parent, ResultSet rs, ConnectionWrapper  con) throws SQLException;

	public PooledResultSetBase wrapResultSet(ResultSet rs, ConnectionWrapper  con) throws SQLException;
	
	public WrappedStatement createStatementWrapper(ConnectionWrapper conn,Statement sqlStatement);

	/**
	 * BaseDriver calls this once per driver instance to seed its cached error factory.
	 */
	public ExceptionFactory createErrorFactory(String driverName) throws SQLException;
	
	/**
	 * BaseDriver calls this on every connect to get a new factory that shares the cached factory's
	 * messages and vendor-code flag.
	 */
	public ExceptionFactory createErrorFactoryWithMessages(BaseMessages msgs,boolean returnVendorCode) throws SQLException;

}
