/*
 * Wraps a driver statement so that JDBC and extension calls are forwarded to an underlying
 * BaseStatement, with errors routed through the owning ConnectionWrapper. A null delegate marks
 * the wrapper as closed: close and invalidate clear it, and most forwarding methods turn the
 * resulting NullPointerException into the connection's closed-statement exception. Any other
 * SQLException is first handed to connection.handleException and then rethrown unchanged. Result
 * sets from the delegate are wrapped through DriverUtil.classCreator, bound to this wrapper and
 * its connection.
 */
package dratalix.jdbcx.sqlserverbase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import dratalix.jdbc.extensions.ExtStatement;
import dratalix.jdbc.sqlserverbase.BaseStatement;
import dratalix.jdbc.sqlserverbase.ConnectionState;
import dratalix.jdbc.sqlserverbase.DriverUtil;

/**
 * Wrapper for a statement provided by a JDBC driver.  Once the wrapper is closed, most
 * methods throw an exception.
 */
public class WrappedStatement implements Statement, BaseDependent, ExtStatement
{
  private static String footprint = "$Revision: #2 $";
  /**
   * Receives every forwarded call. It is null once the wrapper is closed or invalidated, and the
   * forwarding methods detect that through the NullPointerException it causes.
   */
  protected BaseStatement statement;
  /**
   * Owning connection wrapper. It supplies the exception factory, the lock used by close, and the
   * handleException hook that every caught SQLException passes through.
   */
  protected ConnectionWrapper connection;

  /**
   * Finalization path. Only a wrapper whose delegate is still set reports to the connection
   * through dependentFinalized, so a closed or invalidated wrapper does not report.
   */
  protected void releaseResources() throws Throwable
  {
    if (statement != null) {
      connection.dependentFinalized();
    }
    // Continues to the inherited finalize after the connection has been told.
    super.finalize();
  }

  /**
   * Returns the raw BaseStatement, or null after close or invalidate.
   */
  public Object getDelegate()
  {
    return statement;
  }

  /**
   * Detaches the delegate without closing it or unregistering from the connection. Afterwards
   * close is a no-op, isClosed reports true and the other calls raise the closed error.
   */
  public void invalidate()
  {
    statement = null;
  }

  // No one should instantiate us directly.
  WrappedStatement()
  {
  }

  public WrappedStatement(ConnectionWrapper connection, Statement statement)
  {
    initialize(connection, statement);
  }

  /**
   * The cast requires a BaseStatement; any other Statement implementation fails here with
   * ClassCastException. A null statement gives a wrapper that behaves as already closed.
   */
  public void initialize(ConnectionWrapper connection, Statement statement)
  {
    this.connection = connection;
    this.statement = (BaseStatement)statement;
  }

  public ResultSet executeQuery(final String sql) throws SQLException
  {
    try
    {
      final ResultSet rs = this.statement.executeQuery(sql);
      // The driver result set is wrapped so that it refers back to this wrapper and its
      // connection, not to the raw delegate.
      return DriverUtil.classCreator.createResultSet(this, rs, this.connection);
    }
    catch (NullPointerException e)
    {
      // Because the delegate is null only after close or invalidate, this reports the
      // closed-statement error. A NullPointerException raised inside the delegate's own call is
      // reported the same way.
      throw createClosedException();
    }
    catch (SQLException e)
    {
      // The connection sees the error before the caller does. The same exception object is then
      // rethrown.
      this.connection.handleException(e);
      throw e;
    }
  }

  public int executeUpdate(final String sql) throws SQLException
  {
    try
    {
      // Returns the delegate's count unchanged; for example, an UPDATE that changes 3 rows gives
      // 3.
      return this.statement.executeUpdate(sql);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public boolean execute(final String sql) throws SQLException
  {
    try
    {
      // True means the first result is a result set, to be fetched with getResultSet; false means
      // an update count or no result.
      return this.statement.execute(sql);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  /**
   * A second close is a no-op: the null delegate throws a NullPointerException, which is swallowed
   * rather than mapped to the closed error.
   */
  public void close() throws SQLException
  {
    try {
      // Holding the connection lock makes closing, unregistering and clearing a single step with
      // respect to other code that synchronizes on the same connection.
      synchronized (connection) {
        this.statement.close();

        // Runs only after the delegate closed without error. If close throws, the wrapper stays
        // registered with its delegate set, so a later close can try again.
        connection.unregisterStatement(this);
        // Clearing last marks the wrapper closed for every other method and keeps releaseResources
        // from reporting it.
        this.statement = null;
      }
    }
    catch (NullPointerException e)
    {
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int getMaxFieldSize() throws SQLException
  {
    try
    {
      return this.statement.getMaxFieldSize();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void setMaxFieldSize(int max) throws SQLException
  {
    try
    {
      this.statement.setMaxFieldSize(max);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int getMaxRows() throws SQLException
  {
    try
    {
      return this.statement.getMaxRows();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void setMaxRows(int max) throws SQLException
  {
    try
    {
      // The wrapper keeps no copy of the limit, so getMaxRows always reads the value back from the
      // delegate.
      this.statement.setMaxRows(max);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void setEscapeProcessing(boolean enable) throws SQLException
  {
    try
    {
      // Only forwarded; any effect on escape syntax happens inside the delegate.
      this.statement.setEscapeProcessing(enable);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int getQueryTimeout() throws SQLException
  {
    try
    {
      return this.statement.getQueryTimeout();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void setQueryTimeout(int seconds) throws SQLException
  {
    try
    {
      // Seconds are passed straight through; any range check is left to the delegate.
      this.statement.setQueryTimeout(seconds);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  /**
   * Unlike most methods here, cancel on a closed wrapper is a silent no-op because the
   * NullPointerException is swallowed.
   */
  public void cancel() throws SQLException
  {
    try
    {
      this.statement.cancel();
    }
    catch (NullPointerException e)
    {
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public SQLWarning getWarnings() throws SQLException
  {
    try
    {
      return this.statement.getWarnings();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void clearWarnings() throws SQLException
  {
    try
    {
      // Clears warnings on the delegate only; a closed wrapper reports the closed error rather
      // than silently succeeding.
      this.statement.clearWarnings();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void setCursorName(String name) throws SQLException
  {
    try
    {
      // The name is stored by the delegate; the wrapper does no validation.
      this.statement.setCursorName(name);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getResultSet() throws SQLException
  {
    try
    {
      final ResultSet w = this.statement.getResultSet();
      PooledResultSetBase rs = null;
      // JDBC signals an update count or the end of results with a null result set, so null is
      // passed back unwrapped.
      if (w != null)
      {
        rs = DriverUtil.classCreator.createResultSet(this, w, this.connection);
      }

      return rs;
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int getUpdateCount() throws SQLException
  {
    try
    {
      // Follows JDBC: -1 when the current result is a result set or there are no more results.
      return this.statement.getUpdateCount();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public boolean getMoreResults() throws SQLException
  {
    try
    {
      return this.statement.getMoreResults();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void setFetchDirection(int direction) throws SQLException
  {
    try
    {
      this.statement.setFetchDirection(direction);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int getFetchDirection() throws SQLException
  {
    try
    {
      return this.statement.getFetchDirection();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void setFetchSize(int size) throws SQLException
  {
    try
    {
      // The size goes to the delegate untouched; getFetchSize reads it back from there.
      this.statement.setFetchSize(size);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int getFetchSize() throws SQLException
  {
    try
    {
      return this.statement.getFetchSize();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int getResultSetConcurrency() throws SQLException
  {
    try
    {
      return this.statement.getResultSetConcurrency();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int getResultSetType() throws SQLException
  {
    try
    {
      return this.statement.getResultSetType();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void addBatch(String sql) throws SQLException
  {
    try
    {
      this.statement.addBatch(sql);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void clearBatch() throws SQLException
  {
    try
    {
      this.statement.clearBatch();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int[] executeBatch() throws SQLException
  {
    try
    {
      // Returns the delegate's per-command counts; for example, two queued updates changing 1 and
      // 4 rows give {1, 4}.
      return this.statement.executeBatch();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  /**
   * Returns the wrapper connection rather than the delegate's own, so callers keep working through
   * the wrapper layer. It does not touch the delegate, so it still works after close.
   */
  public Connection getConnection()
  {
    return this.connection;
  }

  // A null statement means this wrapper has been closed.
  protected SQLException createClosedException()
  {
    return this.connection.exceptions.createException(6009);
  }

  public boolean getMoreResults(int current) throws SQLException
  {
    try
    {
      // current is a Statement constant such as CLOSE_CURRENT_RESULT and is passed through without
      // any check here.
      return this.statement.getMoreResults(current);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getGeneratedKeys() throws SQLException
  {
    try
    {
      final ResultSet rs = this.statement.getGeneratedKeys();
      // Unlike getResultSet, the driver result set is wrapped here without a null check.
      return DriverUtil.classCreator.createResultSet(this, rs, this.connection);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
  {
    try
    {
      return this.statement.executeUpdate(sql, autoGeneratedKeys);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
  {
    try
    {
      return this.statement.executeUpdate(sql, columnIndexes);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException
  {
    try
    {
      return this.statement.executeUpdate(sql, columnNames);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
  {
    try
    {
      return this.statement.execute(sql, autoGeneratedKeys);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException
  {
    try
    {
      return this.statement.execute(sql, columnIndexes);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException
  {
    try
    {
      return this.statement.execute(sql, columnNames);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int getResultSetHoldability() throws SQLException
  {
    try
    {
      return this.statement.getResultSetHoldability();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void setLongDataCacheSize(int size) throws SQLException
  {
    try
    {
      // Non-JDBC setting on BaseStatement, forwarded with the same closed-state and error handling
      // as the standard methods.
      this.statement.setLongDataCacheSize(size);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public int getLongDataCacheSize() throws SQLException
  {
    try
    {
      return this.statement.getLongDataCacheSize();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void closeOnCompletion() throws SQLException
  {
    try
    {
      // Registers the request on the delegate, which then decides when its result sets are
      // complete.
      this.statement.closeOnCompletion();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public boolean isCloseOnCompletion() throws SQLException
  {
    try
    {
      return this.statement.isCloseOnCompletion();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  /**
   * Reports true for a closed or invalidated wrapper instead of throwing, so callers can check the
   * state at any time.
   */
  public boolean isClosed() throws SQLException
  {
    try
    {
      return this.statement.isClosed();
    }
    catch (NullPointerException e)
    {
      return true;
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public void setPoolable(boolean poolable) throws SQLException
  {
    try
    {
      // The pooling hint is kept by the delegate; the wrapper keeps no state of its own for it.
      this.statement.setPoolable(poolable);
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public boolean isPoolable() throws SQLException
  {
    try
    {
      return this.statement.isPoolable();
    }
    catch (NullPointerException e)
    {
      throw createClosedException();
    }
    catch (SQLException e)
    {
      this.connection.handleException(e);
      throw e;
    }
  }

  public ConnectionState getStatementInfo()
  {
    // Returns the delegate's implementation state from getStatementImpl, typed as ConnectionState.
    return this.statement.getStatementImpl();
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    return statement.isWrapperFor(iface);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // Answered entirely by the delegate, so callers can reach driver-level interfaces beneath this
    // wrapper.
    return statement.unwrap(iface);
  }
}
