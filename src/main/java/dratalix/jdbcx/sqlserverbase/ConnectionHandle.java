package dratalix.jdbcx.sqlserverbase;

import java.sql.Connection;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.util.List;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.DriverUtil;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;

/**
 * The physical side of a pooled connection. It hands out logical connections (ConnectionWrapper)
 * and tells its listeners when the logical connection is closed or hits a fatal error. The
 * transaction methods are the ones the logical connection calls, so that a subclass can refuse
 * them (PooledXAConnection while a global transaction is active).
 */
public class ConnectionHandle implements PooledConnection
{
  private static String footprint = "$Revision: #1 $";

  // The physical connection; also the lock for closing a logical connection.
  protected BaseConnection connection;

  // The physical connection's exception factory.
  protected ExceptionFactory exceptions;

  // True while a logical connection handed out by getConnection is open.
  boolean active;

  // Statement-closed and statement-error events for this pooled connection.
  StatementEventSupport statementEvents;

  // The logical connection handed out last.
  private ConnectionWrapper current;

  private final Vector<ConnectionEventListener> listeners = new Vector<ConnectionEventListener>();

  /**
   * No-argument form; initialize must be called before use.
   */
  public ConnectionHandle()
  {
  }

  /**
   * The same as the no-argument form followed by initialize.
   */
  public ConnectionHandle(BaseConnection connection)
  {
    initialize(connection);
  }

  public void initialize(BaseConnection connection)
  {
    this.connection = connection;
    this.exceptions = connection.getExceptionFactory();
    // The statement listener methods use this, so the no-argument form needs initialize before
    // listeners are added.
    this.statementEvents = new StatementEventSupport(this);
  }

  /**
   * Hands out a new logical connection. One that is still open on this handle is closed first,
   * since only one logical connection may use the physical connection at a time.
   */
  public synchronized Connection getConnection() throws SQLException
  {
    if (isConnectionClosed())
    {
      throw exceptions.createException(6009);
    }
    if (current != null)
    {
      // Only one logical connection may use the physical connection, so the earlier one is closed
      // before the next is made.
      current.close();
    }
    current = DriverUtil.classCreator.createConnectionWrapper(this, exceptions);
    // Not reset here; isOpenForUse reports it.
    active = true;
    return current;
  }

  /**
   * Closes the physical connection.
   */
  public synchronized void close() throws SQLException
  {
    // Skipped when the connection is already closed, so closing twice is harmless.
    if (!isConnectionClosed())
    {
      connection.close();
    }
  }

  public boolean isConnectionClosed() throws SQLException
  {
    return connection.isClosed();
  }

  /**
   * Open for use while a logical connection is active on an open physical connection.
   *
   * @throws SQLException Connection has been closed.
   */
  public synchronized boolean isOpenForUse() throws SQLException
  {
    if (isConnectionClosed())
    {
      throw exceptions.createException(6009);
    }
    // False when no logical connection is active; it throws only when the physical connection is
    // closed.
    return active;
  }

  /**
   * Synchronized with getConnection and close on this handle, so a transaction call does not
   * interleave with a handover.
   */
  public synchronized void setAutoCommit(boolean ac) throws SQLException
  {
    connection.setAutoCommit(ac);
  }

  public synchronized void commit() throws SQLException
  {
    connection.commit();
  }

  public synchronized void rollback() throws SQLException
  {
    connection.rollback();
  }

  public Savepoint setSavepoint() throws SQLException
  {
    return connection.setSavepoint();
  }

  public Savepoint setNamedSavepoint(String name) throws SQLException
  {
    return connection.setSavepoint(name);
  }

  public void rollback(Savepoint savepoint) throws SQLException
  {
    connection.rollback(savepoint);
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException
  {
    connection.releaseSavepoint(savepoint);
  }

  public NClob createNClob() throws SQLException
  {
    return connection.createNClob();
  }

  public SQLXML createSQLXML() throws SQLException
  {
    return connection.createSQLXML();
  }

  /**
   * Closes the statements and result sets a logical connection left open (sending the
   * statement-closed events), then tells the listeners the logical connection is closed. An
   * SQLException goes to the listeners as connection and statement errors instead.
   */
  public void closeLogicalConnection(List statements, List resultSets)
  {
    try
    {
      // The lock is the physical connection, the one used for closing a logical connection, so two
      // such closes on it do not interleave.
      synchronized (connection)
      {
        statementEvents.closeAll(statements, resultSets);
      }
      // Sent only after every statement and result set is closed. If closing throws, listeners get
      // errors and no closed event.
      notifyConnectionClosed();
    }
    catch (SQLException e)
    {
      statementEvents.handleError(e, statements);
    }
  }

  /**
   * The logical connection is closed: the pool may hand this connection out again.
   */
  void notifyConnectionClosed()
  {
    // The source is this handle, which the pool matches against the connection it holds.
    ConnectionEvent event = new ConnectionEvent(this);
    for (ConnectionEventListener listener : snapshot())
    {
      listener.connectionClosed(event);
    }
  }

  /**
   * A fatal error: the pool must not hand this connection out again.
   */
  void notifyError(SQLException e)
  {
    // The exception goes with the event, so the pool can see why the connection is dropped.
    ConnectionEvent event = new ConnectionEvent(this, e);
    for (ConnectionEventListener listener : snapshot())
    {
      listener.connectionErrorOccurred(event);
    }
  }

  // Listeners may remove themselves while an event is delivered.
  private ConnectionEventListener[] snapshot()
  {
    return listeners.toArray(new ConnectionEventListener[0]);
  }

  public void addConnectionEventListener(ConnectionEventListener listener)
  {
    // Vector allows duplicates: a listener added twice is told twice, and one remove drops only
    // its first entry.
    listeners.addElement(listener);
  }

  public void removeConnectionEventListener(ConnectionEventListener listener)
  {
    listeners.removeElement(listener);
  }

  public void addStatementEventListener(StatementEventListener listener)
  {
    statementEvents.addListener(listener);
  }

  public void removeStatementEventListener(StatementEventListener listener)
  {
    statementEvents.removeListener(listener);
  }
}
