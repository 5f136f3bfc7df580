package dratalix.jdbcx.sqlserverbase;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.util.List;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import dratalix.jdbc.sqlserverbase.BaseConnection;

/**
 * XA connection that wraps a base connection together with its XA resource.
 */
public class PooledXAConnection extends ConnectionHandle implements XAConnection
{
  private static String footprint = "$Revision: #2 $";

  // The datasource that created us.
  private XADataSourceImpl dataSource;

  // Our one and only resource.
  private XAResourceWrapper xaResource;

  // The implementation resource.
  //
  protected ConnectionXAResource implXAResource;

  // Whether local transaction control (autocommit, commit, rollback, savepoints) is restricted.
  private boolean restricted = false;

  // Autocommit state saved by beginTransaction.
  private boolean savedAutoCommit;

  // Batch event management.
  StatementEventSupport batchNotifier;

  /**
   * No-argument form; initialize must be called before use.
   */
  public PooledXAConnection()
  {
  }

  public PooledXAConnection(XADataSourceImpl dataSource, BaseConnection connection) throws SQLException
  {
    initialize(dataSource, connection);
  }

  /**
   * The order matters. The base connection is set up before the XA resource is created, because
   * the resource borrows this object's exceptions handler. If the resource cannot be created or
   * opened, the base connection is closed so that it does not leak.
   */
  public void initialize(XADataSourceImpl dataSource, BaseConnection connection) throws SQLException
  {
    super.initialize(connection);
    this.dataSource = dataSource;
    this.xaResource = null;

    // Open the underlying XA resource; the connection is closed if that fails.
    implXAResource = null;
    try
    {
      implXAResource = dataSource.createImplXAResource(connection);
      implXAResource.exceptions = super.exceptions;
      implXAResource.owner = this;
      // A loginTimeout property is parsed as an integer and passed to open. A value that is not a
      // number throws NumberFormatException, which is not caught, so the connection is not closed.
      // With no property, 0 is passed.
      final String loginTimeout =  connection.connectionProperties.getSafeProperty("loginTimeout");
      if (loginTimeout != null) {
        this.implXAResource.open(Integer.parseInt(loginTimeout));
      } else {
        this.implXAResource.open(0);
      }

      this.batchNotifier = super.statementEvents;
    }
    catch (SQLException e)
    {
      connection.close();
      throw e;
    }
  }

  /**
   * Gets the single XAResource associated with the pooled connection.
   * Cannot be called if this connection is closed.
   *
   * @return The one and only XAResource associated with this pooled connection.
   *
   * @throws SQLException Connection is closed.
   */
  public synchronized XAResource getXAResource() throws SQLException
  {
    if (isConnectionClosed())
    {
      throw super.exceptions.createException(6009);
    }

    if (this.xaResource == null)
    {
      this.xaResource = new XAResourceWrapper(this, this.implXAResource);
    }

    return this.xaResource;
  }

  /**
   * Closes the pooled connection.
   * <p/>
   * <p/>Calling this method on a closed connection is ignored.
   */
  public synchronized void close() throws SQLException
  {
    // Closing a closed connection is ignored.
    if (isConnectionClosed())
    {
      return;
    }

    // Errors from closing the XA resource are ignored, so the base connection is always released.
    try
    {
      // tell the XA resource we are closed for business.
      this.implXAResource.close();
    }
    catch (Throwable e)
    {
    }

    // The restricted flag is passed on to the release of the underlying connection.
    super.connection.releaseConnection(this.restricted);

    return;
  }

  // Saves the autocommit state and forces autocommit on and native mode for the transaction.
  //
  final void beginTransaction() throws SQLException
  {
    // A pending transaction on the connection is an illegal state here.
    if (super.connection.hasPendingTransaction())
    {
      throw super.exceptions.createException(6095);
    }

    // Save the autocommit state.
    this.savedAutoCommit = super.connection.getAutoCommit();

    // Force autocommit on now.
    if (!this.savedAutoCommit)
    {
      super.connection.setAutoCommit(true);
    }

    // Force native mode.
    if (!super.connection.isNativeSession())
    {
      super.connection.setNativeSession(true);
    }
  }

  final void endTransaction() throws SQLException
  {
    // Restore the saved autocommit state.
    super.connection.setAutoCommit(this.savedAutoCommit);
  }

  /**
   * Sets whether local transaction control is restricted.
   *
   * @param restricted Value to set the mode to.
   */
  public synchronized void setRestricted(boolean restricted) throws SQLException
  {
    // While restricted is true, autocommit cannot be turned on and commit, rollback and savepoints
    // all throw.
    this.restricted = restricted;
  }

//
// XA version of supplemental connection methods.
//

  /**
   * Checks if the connection is open for use; never while restricted.
   *
   * @return Whether the connection is open for use.
   * @throws SQLException Connection has been closed.
   */
  public synchronized boolean isOpenForUse() throws SQLException
  {
    if (this.restricted)
    {
      return false;
    }
    else
    {
      return super.isOpenForUse();
    }
  }

  /**
   * Sets auto commit mode.
   *
   * @param ac Value to set auto commit to.
   * @throws SQLException Connection is closed.
   */
  public synchronized void setAutoCommit(boolean ac) throws SQLException
  {
    // While restricted, setAutoCommit(false) is silently accepted without touching the connection,
    // and true throws 6072.
    if (this.restricted)
    {
      if (ac)
      {
        throw super.exceptions.createException(6072);
      }
    }
    else
    {
      super.setAutoCommit(ac);
    }
  }

  /**
   * Commit the current transaction on the XA connection.
   *
   * @throws SQLException Connection is closed.
   */
  public synchronized void commit() throws SQLException
  {
    if (this.restricted)
    {
      throw super.exceptions.createException(6073);
    }

    super.commit();
  }

  /**
   * Rollback the current transaction on the XA connection.
   *
   * @throws SQLException Connection is closed.
   */
  public synchronized void rollback() throws SQLException
  {
    if (this.restricted)
    {
      throw super.exceptions.createException(6074);
    }

    super.rollback();
  }

  /**
   * Set a savepoint for a transaction in an XA connection.
   *
   * @throws SQLException Connection is closed.
   */
  public Savepoint setSavepoint() throws SQLException
  {
    if (this.restricted)
    {
      throw super.exceptions.createException(6086);
    }

    return super.setSavepoint();
  }

  /**
   * Set a named savepoint for a transaction in an XA connection.
   *
   * @throws SQLException Connection is closed.
   */
  public Savepoint setNamedSavepoint(String name) throws SQLException
  {
    if (this.restricted)
    {
      throw super.exceptions.createException(6086);
    }

    return super.setNamedSavepoint(name);
  }


  /**
   * Rollback the current transaction on the XA connection.
   *
   * @throws SQLException Connection is closed.
   */
  public void rollback(Savepoint savepoint) throws SQLException
  {
    if (this.restricted)
    {
      throw super.exceptions.createException(6074);
    }

    super.rollback(savepoint);
  }

  /**
   * Release a savepoint for a transaction in an XA connection.
   *
   * @throws SQLException Connection is closed.
   */
  public void releaseSavepoint(Savepoint savepoint) throws SQLException
  {
    if (this.restricted)
    {
      throw super.exceptions.createException(6087);
    }

    super.releaseSavepoint(savepoint);
  }

  /**
   * Closes the statements and result sets the logical connection left open and flushes the XA
   * pipeline under the connection lock; the listeners are told the logical connection is closed
   * outside the lock. Any SQLException goes to the listeners as connection and statement errors
   * instead of being thrown.
   */
  public void closeLogicalConnection(List statements, List resultSets)
  {
    try
    {

      synchronized (super.connection)
      {
        this.dispatchBatch(statements, resultSets);

        // Passes the current restricted flag down to the connection before the pipeline is
        // flushed.
        this.connection.setRestrictedMode(this.restricted);

        // Force flush of pipeline.
        this.implXAResource.flush();
      }
      this.notifyConnectionClosed();
    }
    catch (SQLException e)
    {
      this.dispatchBatchError(e, statements);
    }
  }

  final void dispatchBatch(List statements, List resultSets) throws SQLException
  {
    this.batchNotifier.closeAll(statements, resultSets);
  }


  final void dispatchBatchError(SQLException e, List statements)
  {
    this.batchNotifier.handleError(e, statements);
  }

  /**
   * Create a blank, new NClob object associated with the XA connection.
   *
   * @throws SQLException Execution failed.
   */
  public NClob createNClob() throws SQLException
  {
    return super.connection.createNClob();
  }

  /**
   * Create a blank, new SQLXML object associated with the XA connection.
   *
   * @throws SQLException Execution failed.
   */
  public SQLXML createSQLXML() throws SQLException
  {
    return super.connection.createSQLXML();
  }

}
