package dratalix.jdbcx.sqlserverbase;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource a pooled XA connection hands to the transaction manager. It forwards to the
 * connection's ConnectionXAResource and brackets the association with a branch on the connection:
 * start saves the local transaction state and restricts local transaction control, end lifts the
 * restriction and restores the state. A closed connection is reported as XAER_RMFAIL.
 */
public class XAResourceWrapper implements XAResource
{
  private static String footprint = "$Revision: #1 $";

  private final PooledXAConnection owner;

  private final ConnectionXAResource resource;

  public XAResourceWrapper(PooledXAConnection owner, ConnectionXAResource resource)
  {
    this.owner = owner;
    this.resource = resource;
  }

  /**
   * A local transaction still pending on the connection is XAER_OUTSIDE.
   */
  public void start(Xid xid, int flags) throws XAException
  {
    checkOpen();
    // Checked before beginTransaction, so a refused start leaves the local transaction state as it
    // was.
    resource.checkStart(xid, flags);
    try
    {
      owner.beginTransaction();
    }
    catch (SQLException e)
    {
      throw error(XAException.XAER_OUTSIDE, e);
    }
    try
    {
      resource.start(xid, flags);
      // Restricted only after the server start succeeded.
      owner.setRestricted(true);
    }
    catch (XAException e)
    {
      // The local state is restored and the start error is the one reported.
      restore();
      throw e;
    }
    catch (SQLException e)
    {
      restore();
      throw error(XAException.XAER_RMERR, e);
    }
  }

  public void end(Xid xid, int flags) throws XAException
  {
    checkOpen();
    try
    {
      resource.end(xid, flags);
    }
    catch (XAException e)
    {
      // A rollback-only result has still ended the association, so the local state is restored;
      // other errors leave the connection restricted.
      if (e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND)
      {
        restore();
      }
      throw e;
    }
    try
    {
      // Any successful end, TMSUSPEND too, lifts the restriction.
      owner.setRestricted(false);
      owner.endTransaction();
    }
    catch (SQLException e)
    {
      throw error(XAException.XAER_RMERR, e);
    }
  }

  public int prepare(Xid xid) throws XAException
  {
    checkOpen();
    return resource.prepare(xid);
  }

  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    checkOpen();
    resource.commit(xid, onePhase);
  }

  public void rollback(Xid xid) throws XAException
  {
    checkOpen();
    resource.rollback(xid);
  }

  public void forget(Xid xid) throws XAException
  {
    checkOpen();
    resource.forget(xid);
  }

  public Xid[] recover(int flag) throws XAException
  {
    checkOpen();
    return resource.recover(flag);
  }

  /**
   * Decided by the resources behind the wrappers.
   */
  public boolean isSameRM(XAResource other) throws XAException
  {
    checkOpen();
    if (other instanceof XAResourceWrapper)
    {
      // Unwrapped so that two wrappers over the same resource are the same resource manager.
      other = ((XAResourceWrapper) other).resource;
    }
    return resource.isSameRM(other);
  }

  public int getTransactionTimeout() throws XAException
  {
    checkOpen();
    return resource.getTransactionTimeout();
  }

  public boolean setTransactionTimeout(int seconds) throws XAException
  {
    checkOpen();
    return resource.setTransactionTimeout(seconds);
  }

  private void checkOpen() throws XAException
  {
    try
    {
      // A closed connection and a failed check are both XAER_RMFAIL.
      if (owner.isConnectionClosed())
      {
        throw new XAException(XAException.XAER_RMFAIL);
      }
    }
    catch (SQLException e)
    {
      throw error(XAException.XAER_RMFAIL, e);
    }
  }

  // Undoes beginTransaction after a failed start or an end that still ended the association; that error is the one reported.
  private void restore()
  {
    try
    {
      owner.setRestricted(false);
      owner.endTransaction();
    }
    catch (SQLException e)
    {
    }
  }

  private static XAException error(int code, SQLException cause)
  {
    XAException e = new XAException(code);
    e.initCause(cause);
    return e;
  }
}
