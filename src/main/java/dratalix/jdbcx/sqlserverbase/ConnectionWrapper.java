package dratalix.jdbcx.sqlserverbase;

import java.lang.ref.WeakReference;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.DriverUtil;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.WrapperSupport;

/**
 * The logical connection a pooled connection hands to the application. Calls go to the physical
 * connection of its ConnectionHandle; statements, result sets and metadata come back wrapped.
 * Closing it closes what it handed out and returns the physical connection to the pool instead of
 * closing it. Every SQLException passes through handleException, which reports fatal errors to
 * the pool.
 */
public class ConnectionWrapper implements Connection
{
  private static String footprint = "$Revision: #1 $";

  // The pooled connection; null once this logical connection is closed.
  ConnectionHandle handle;

  /**
   * Builds this driver's errors; error 6009 is the one raised here when this logical connection is
   * already closed.
   */
  ExceptionFactory exceptions;

  // Open statements and standalone result sets, held weakly so that one dropped without close can
  // be finalized; each entry keeps the physical object to release it.
  private final List<Dependent> statements = new ArrayList<Dependent>();
  private final List<Dependent> resultSets = new ArrayList<Dependent>();

  // The metadata handed out by this logical connection, if any.
  private MetaDataWrapper metaData;

  /**
   * The physical object is captured at registration, so it can still be closed after the wrapper
   * is collected and get() returns null.
   */
  private static final class Dependent extends WeakReference<BaseDependent>
  {
    final Object physical;

    Dependent(BaseDependent dependent)
    {
      super(dependent);
      // Read here, while the wrapper is still strongly reachable; later the reference may already
      // be cleared.
      physical = dependent.getDelegate();
    }
  }

  // One call on the pooled connection.
  private interface Call<T>
  {
    T run(ConnectionHandle handle) throws SQLException;
  }

  private interface ClientInfoCall
  {
    void run(BaseConnection connection) throws SQLClientInfoException;
  }

  public ConnectionWrapper(ConnectionHandle handle, ExceptionFactory exceptions)
  {
    this.handle = handle;
    this.exceptions = exceptions;
  }

  /**
   * Runs a call on the pooled connection: the closed error once this connection is closed, and
   * every SQLException is passed to handleException before it is rethrown.
   */
  private <T> T call(Call<T> call) throws SQLException
  {
    // Read once, since close can clear the field from another thread; the null check and the call
    // then use the same handle.
    ConnectionHandle h = handle;
    if (h == null)
    {
      throw exceptions.createException(6009);
    }
    try
    {
      return call.run(h);
    }
    catch (SQLException e)
    {
      // The pool is told first, then the caller gets the original exception unchanged.
      handleException(e);
      throw e;
    }
  }

  /**
   * Every SQLException raised through this connection or its dependents comes here. A
   * connection-class error (SQLState 08xxx) means the physical connection is unusable, and the
   * pool learns of it.
   */
  public void handleException(SQLException e)
  {
    // Once this connection is closed, errors raised through it are no longer reported to the pool.
    ConnectionHandle h = handle;
    String state = e.getSQLState();
    // Example: "08S01" reaches the pool, "42000" or a null SQLState does not.
    if (h != null && state != null && state.startsWith("08"))
    {
      h.notifyError(e);
    }
  }

  // The name PooledPreparedStatement uses for handleException.
  void notifyError(SQLException e)
  {
    handleException(e);
  }

  // The name the jdbcx CallableStatementWrapper uses for handleException.
  void handleSqlException(SQLException e)
  {
    handleException(e);
  }

  /**
   * Returns the dependent so the create calls can register and return in one expression.
   */
  private synchronized <D extends BaseDependent> D register(List<Dependent> list, D dependent)
  {
    list.add(new Dependent(dependent));
    return dependent;
  }

  private synchronized void unregister(List<Dependent> list, BaseDependent dependent)
  {
    // Matches by identity and removes every such entry; an entry whose wrapper is already
    // collected stays for dependentFinalized. An unknown dependent changes nothing.
    for (Iterator<Dependent> i = list.iterator(); i.hasNext();)
    {
      if (i.next().get() == dependent)
      {
        i.remove();
      }
    }
  }

  synchronized void unregisterStatement(WrappedStatement statement)
  {
    unregister(statements, statement);
  }

  synchronized void registerResultSet(PooledResultSetBase resultSet)
  {
    register(resultSets, resultSet);
  }

  synchronized void unregisterResultSet(PooledResultSetBase resultSet)
  {
    unregister(resultSets, resultSet);
  }

  /**
   * A statement, result set or metadata object was garbage collected without close: the physical
   * statements and result sets whose wrappers are gone are closed.
   */
  synchronized void dependentFinalized()
  {
    // Every collected entry is handled, not only the one being finalized.
    for (Object physical : removeLost(statements))
    {
      release(physical);
    }
    for (Object physical : removeLost(resultSets))
    {
      release(physical);
    }
  }

  /**
   * Callers hold this connection's lock. Returns the physical objects of collected wrappers, in
   * registration order.
   */
  private static List<Object> removeLost(List<Dependent> list)
  {
    List<Object> lost = new ArrayList<Object>();
    for (Iterator<Dependent> i = list.iterator(); i.hasNext();)
    {
      Dependent d = i.next();
      if (d.get() == null)
      {
        i.remove();
        lost.add(d.physical);
      }
    }
    return lost;
  }

  // Errors are ignored: nobody is left to report them to.
  private static void release(Object physical)
  {
    try
    {
      ((AutoCloseable) physical).close();
    }
    catch (Exception e)
    {
    }
  }

  // Detaches every wrapper in the list and returns the physical objects, to be closed by the pool.
  private static List<Object> detach(List<Dependent> list)
  {
    // Callers hold this connection's lock. Live wrappers are invalidated; collected ones only give
    // up their physical object.
    List<Object> physical = new ArrayList<Object>();
    for (Dependent d : list)
    {
      BaseDependent dependent = d.get();
      if (dependent != null)
      {
        dependent.invalidate();
      }
      if (d.physical != null)
      {
        physical.add(d.physical);
      }
    }
    list.clear();
    return physical;
  }

  /**
   * Closes the statements and result sets handed out by this connection and gives the physical
   * connection back to the pool. Closing a closed connection does nothing.
   */
  public synchronized void close() throws SQLException
  {
    ConnectionHandle h = handle;
    if (h == null)
    {
      return;
    }
    // Detached before the handle is cleared, while the lock keeps new dependents from being
    // registered.
    List<Object> openStatements = detach(statements);
    List<Object> openResultSets = detach(resultSets);
    if (metaData != null)
    {
      metaData.invalidate();
    }
    // Cleared before the pool is called, so this connection stays closed even if
    // closeLogicalConnection throws.
    handle = null;
    h.closeLogicalConnection(openStatements, openResultSets);
  }

  public boolean isClosed() throws SQLException
  {
    // Reflects only this logical connection, not the physical one.
    return handle == null;
  }

  /**
   * Valid while this connection is open, the pooled connection is open for use and the physical
   * connection answers.
   */
  public boolean isValid(final int timeout) throws SQLException
  {
    ConnectionHandle h = handle;
    // A closed connection gives false rather than the closed error.
    if (h == null || h.isConnectionClosed())
    {
      return false;
    }
    // The physical connection is asked only when the pooled connection is open for use.
    return h.isOpenForUse() && h.connection.isValid(timeout);
  }

  public Statement createStatement() throws SQLException
  {
    // Registration happens inside the call, so a failed create registers nothing and its error
    // still reaches handleException.
    return call(h -> register(statements, DriverUtil.classCreator.createStatementWrapper(this, h.connection.createStatement())));
  }

  public Statement createStatement(final int type, final int concurrency) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createStatementWrapper(this, h.connection.createStatement(type, concurrency))));
  }

  public Statement createStatement(final int type, final int concurrency, final int holdability) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createStatementWrapper(this, h.connection.createStatement(type, concurrency, holdability))));
  }

  public PreparedStatement prepareStatement(final String sql) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createPreparedWrapper(this, h.connection.prepareStatement(sql))));
  }

  public PreparedStatement prepareStatement(final String sql, final int type, final int concurrency) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createPreparedWrapper(this, h.connection.prepareStatement(sql, type, concurrency))));
  }

  public PreparedStatement prepareStatement(final String sql, final int type, final int concurrency, final int holdability) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createPreparedWrapper(this, h.connection.prepareStatement(sql, type, concurrency, holdability))));
  }

  public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createPreparedWrapper(this, h.connection.prepareStatement(sql, autoGeneratedKeys))));
  }

  public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createPreparedWrapper(this, h.connection.prepareStatement(sql, columnIndexes))));
  }

  public PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createPreparedWrapper(this, h.connection.prepareStatement(sql, columnNames))));
  }

  public CallableStatement prepareCall(final String sql) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createCallableWrapper(this, h.connection.prepareCall(sql))));
  }

  public CallableStatement prepareCall(final String sql, final int type, final int concurrency) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createCallableWrapper(this, h.connection.prepareCall(sql, type, concurrency))));
  }

  public CallableStatement prepareCall(final String sql, final int type, final int concurrency, final int holdability) throws SQLException
  {
    return call(h -> register(statements, DriverUtil.classCreator.createCallableWrapper(this, h.connection.prepareCall(sql, type, concurrency, holdability))));
  }

  /**
   * One metadata wrapper per logical connection; closing the connection detaches it.
   */
  public synchronized DatabaseMetaData getMetaData() throws SQLException
  {
    if (metaData == null)
    {
      // A failed call leaves metaData null, so the next call tries again.
      metaData = call(h -> DriverUtil.classCreator.createMetaDataWrapper(h.connection.getMetaData(), this));
    }
    return metaData;
  }

  // Transaction control goes through the pooled connection, which may refuse it.

  public void setAutoCommit(final boolean autoCommit) throws SQLException
  {
    call(h -> { h.setAutoCommit(autoCommit); return null; });
  }

  public boolean getAutoCommit() throws SQLException
  {
    // Read from the physical connection, while setting goes through the pooled connection.
    return call(h -> h.connection.getAutoCommit());
  }

  public void commit() throws SQLException
  {
    call(h -> { h.commit(); return null; });
  }

  public void rollback() throws SQLException
  {
    call(h -> { h.rollback(); return null; });
  }

  public Savepoint setSavepoint() throws SQLException
  {
    return call(h -> h.setSavepoint());
  }

  public Savepoint setSavepoint(final String name) throws SQLException
  {
    return call(h -> h.setNamedSavepoint(name));
  }

  public void rollback(final Savepoint savepoint) throws SQLException
  {
    call(h -> { h.rollback(savepoint); return null; });
  }

  public void releaseSavepoint(final Savepoint savepoint) throws SQLException
  {
    call(h -> { h.releaseSavepoint(savepoint); return null; });
  }

  public NClob createNClob() throws SQLException
  {
    return call(h -> h.createNClob());
  }

  public SQLXML createSQLXML() throws SQLException
  {
    return call(h -> h.createSQLXML());
  }

  public Clob createClob() throws SQLException
  {
    return call(h -> h.connection.createClob());
  }

  public Blob createBlob() throws SQLException
  {
    return call(h -> h.connection.createBlob());
  }

  public Array createArrayOf(final String typeName, final Object[] elements) throws SQLException
  {
    return call(h -> h.connection.createArrayOf(typeName, elements));
  }

  public Struct createStruct(final String typeName, final Object[] attributes) throws SQLException
  {
    return call(h -> h.connection.createStruct(typeName, attributes));
  }

  public String nativeSQL(final String sql) throws SQLException
  {
    return call(h -> h.connection.nativeSQL(sql));
  }

  public void setReadOnly(final boolean readOnly) throws SQLException
  {
    call(h -> { h.connection.setReadOnly(readOnly); return null; });
  }

  public boolean isReadOnly() throws SQLException
  {
    return call(h -> h.connection.isReadOnly());
  }

  public void setCatalog(final String catalog) throws SQLException
  {
    call(h -> { h.connection.setCatalog(catalog); return null; });
  }

  public String getCatalog() throws SQLException
  {
    return call(h -> h.connection.getCatalog());
  }

  public void setSchema(final String schema) throws SQLException
  {
    call(h -> { h.connection.setSchema(schema); return null; });
  }

  public String getSchema() throws SQLException
  {
    return call(h -> h.connection.getSchema());
  }

  public void setTransactionIsolation(final int level) throws SQLException
  {
    call(h -> { h.connection.setTransactionIsolation(level); return null; });
  }

  public int getTransactionIsolation() throws SQLException
  {
    return call(h -> h.connection.getTransactionIsolation());
  }

  public SQLWarning getWarnings() throws SQLException
  {
    return call(h -> h.connection.getWarnings());
  }

  public void clearWarnings() throws SQLException
  {
    call(h -> { h.connection.clearWarnings(); return null; });
  }

  public Map<String, Class<?>> getTypeMap() throws SQLException
  {
    return call(h -> h.connection.getTypeMap());
  }

  public void setTypeMap(final Map<String, Class<?>> map) throws SQLException
  {
    call(h -> { h.connection.setTypeMap(map); return null; });
  }

  public void setHoldability(final int holdability) throws SQLException
  {
    call(h -> { h.connection.setHoldability(holdability); return null; });
  }

  public int getHoldability() throws SQLException
  {
    return call(h -> h.connection.getHoldability());
  }

  public String getClientInfo(final String name) throws SQLException
  {
    return call(h -> h.connection.getClientInfo(name));
  }

  public Properties getClientInfo() throws SQLException
  {
    return call(h -> h.connection.getClientInfo());
  }

  public void setClientInfo(final String name, final String value) throws SQLClientInfoException
  {
    clientInfo(c -> c.setClientInfo(name, value));
  }

  public void setClientInfo(final Properties properties) throws SQLClientInfoException
  {
    clientInfo(c -> c.setClientInfo(properties));
  }

  // Setting client info reports its errors as SQLClientInfoException, the closed error too.
  private void clientInfo(ClientInfoCall call) throws SQLClientInfoException
  {
    ConnectionHandle h = handle;
    if (h == null)
    {
      // The closed error keeps its message and SQLState; the map of failed properties is null.
      SQLException closed = exceptions.createException(6009);
      throw new SQLClientInfoException(closed.getMessage(), closed.getSQLState(), null);
    }
    try
    {
      // A SQLClientInfoException is a SQLException, so connection-class errors still reach the
      // pool.
      call.run(h.connection);
    }
    catch (SQLClientInfoException e)
    {
      handleException(e);
      throw e;
    }
  }

  /**
   * Aborts the physical connection; the pool learns of it through the error it causes.
   */
  public void abort(final Executor executor) throws SQLException
  {
    // On a closed logical connection this raises the closed error instead of aborting.
    call(h -> { h.connection.abort(executor); return null; });
  }

  public void setNetworkTimeout(final Executor executor, final int milliseconds) throws SQLException
  {
    call(h -> { h.connection.setNetworkTimeout(executor, milliseconds); return null; });
  }

  public int getNetworkTimeout() throws SQLException
  {
    return call(h -> h.connection.getNetworkTimeout());
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return WrapperSupport.isWrapperFor(iface, this);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    Object result = WrapperSupport.unwrap(iface, this);
    if (result == null)
    {
      // A null result means this object is not a wrapper for the interface.
      throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
    }
    return (T) result;
  }
}
