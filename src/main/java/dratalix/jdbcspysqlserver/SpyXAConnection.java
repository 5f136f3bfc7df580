/*
 * Wraps an XAConnection so that each call runs through the data source's spy logger under a
 * generated name, and re-publishes the wrapped connection's connection and statement events. The
 * no-argument constructor leaves every field unset, so init must run before any other method. It
 * also registers this object as a listener on the wrapped connection, which is what drives the
 * four event methods. Each event is delivered to an array copy of the listener Vector, so a
 * listener may remove itself during delivery.
 */
package dratalix.jdbcspysqlserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * An XA connection of a spied data source: its calls are written to the spy log, and the logical
 * connections and the XA resource it hands out are spied. Created by reflection (no-argument constructor, then init).
 * Events of the wrapped connection are passed on with this connection as their source, so a pool
 * recognises the connection it holds.
 */
public class SpyXAConnection implements XAConnection, ConnectionEventListener, StatementEventListener
{
  private static String footprint = "$Revision: #1 $";

  private XAConnection connection;

  private SpyLoggerForDataSource logger;

  private String name;

  /**
   * Pool listeners registered on this wrapper; they only ever see events whose source is this
   * object.
   */
  private final Vector<ConnectionEventListener> listeners = new Vector<ConnectionEventListener>();

  private final Vector<StatementEventListener> statementListeners = new Vector<StatementEventListener>();

  public SpyXAConnection()
  {
  }

  public void init(XAConnection connection, SpyLoggerForDataSource logger)
  {
    this.connection = connection;
    this.logger = logger;
    // Used as this connection's toString and as the label of every logged call.
    this.name = logger.nextName("XAConnection");
    connection.addConnectionEventListener(this);
    connection.addStatementEventListener(this);
  }

  public String toString()
  {
    return name;
  }

  public XAResource getXAResource() throws SQLException
  {
    // The resource from the wrapped connection is logged as a result, then wrapped as an
    // XAResource spy with the same logger.
    return (XAResource) SpyClassUtility.spy(logger.log(name, "getXAResource", null, () -> connection.getXAResource()), XAResource.class, logger, null);
  }

  public Connection getConnection() throws SQLException
  {
    // The logical connection is wrapped as well, so its statements are logged by the same logger.
    return SpyClassUtility.wrapConnection(logger.log(name, "getConnection", null, () -> connection.getConnection()), logger);
  }

  public void close() throws SQLException
  {
    // The lambda returns null because logger.log takes a call that returns a value.
    logger.log(name, "close", null, () -> { connection.close(); return null; });
  }

  public void addConnectionEventListener(ConnectionEventListener listener)
  {
    listeners.addElement(listener);
  }

  public void removeConnectionEventListener(ConnectionEventListener listener)
  {
    listeners.removeElement(listener);
  }

  public void addStatementEventListener(StatementEventListener listener)
  {
    statementListeners.addElement(listener);
  }

  public void removeStatementEventListener(StatementEventListener listener)
  {
    statementListeners.removeElement(listener);
  }

  public void connectionClosed(ConnectionEvent event)
  {
    // Keeps the wrapped event's SQLException, which may be null on an ordinary close.
    ConnectionEvent own = new ConnectionEvent(this, event.getSQLException());
    for (ConnectionEventListener listener : listeners.toArray(new ConnectionEventListener[0]))
    {
      listener.connectionClosed(own);
    }
  }

  public void connectionErrorOccurred(ConnectionEvent event)
  {
    ConnectionEvent own = new ConnectionEvent(this, event.getSQLException());
    for (ConnectionEventListener listener : listeners.toArray(new ConnectionEventListener[0]))
    {
      listener.connectionErrorOccurred(own);
    }
  }

  public void statementClosed(StatementEvent event)
  {
    // The statement itself is passed on unchanged; only the event source is replaced.
    StatementEvent own = new StatementEvent(this, event.getStatement(), event.getSQLException());
    for (StatementEventListener listener : statementListeners.toArray(new StatementEventListener[0]))
    {
      listener.statementClosed(own);
    }
  }

  public void statementErrorOccurred(StatementEvent event)
  {
    StatementEvent own = new StatementEvent(this, event.getStatement(), event.getSQLException());
    for (StatementEventListener listener : statementListeners.toArray(new StatementEventListener[0]))
    {
      listener.statementErrorOccurred(own);
    }
  }
}
