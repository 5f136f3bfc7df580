package dratalix.jdbcx.sqlserverbase;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import dratalix.jdbc.sqlserverbase.ExceptionFactory;

/**
 * The XA resource of one pooled XA connection. This base keeps the client side of the XA
 * protocol: which transaction branch the connection is associated with, the state of the branches
 * it started (active, suspended, ended), the flag and state checks with their XA error codes, and
 * the transaction timeout. The requests to the server (start, end, prepare, commit, rollback,
 * forget and recover of a branch, and opening, flushing and closing the resource) are the
 * driver-specific part: a subclass, created by XADataSourceImpl.createImplXAResource, sends them.
 */
public abstract class ConnectionXAResource implements XAResource
{
  private static String footprint = "$Revision: #1 $";

  // States of a branch started on this connection.
  private static final int ACTIVE = 1;
  private static final int SUSPENDED = 2;
  private static final int ENDED = 3;

  // The owning connection's exception factory.
  protected ExceptionFactory exceptions;

  // The pooled XA connection this resource belongs to.
  protected PooledXAConnection owner;

  // The branch this connection works for, or null.
  private String current;

  // Branches started on this connection and not yet completed, by branch key.
  private final Map<String, Integer> branches = new HashMap<String, Integer>();

  // Transaction timeout in seconds; 0 means the server default.
  private int timeout;

  /**
   * Opens the resource on the server side.
   *
   * @param loginTimeout seconds to wait, 0 for no limit.
   */
  public abstract void open(int loginTimeout) throws SQLException;

  /**
   * Closes the resource on the server side.
   */
  public abstract void close() throws SQLException;

  /**
   * Sends whatever the resource still holds for the server; called when a logical connection is
   * closed.
   */
  public abstract void flush() throws SQLException;

  // The server requests for one branch.
  protected abstract void startBranch(Xid xid, int flags) throws XAException;

  protected abstract void endBranch(Xid xid, int flags) throws XAException;

  protected abstract int prepareBranch(Xid xid) throws XAException;

  protected abstract void commitBranch(Xid xid, boolean onePhase) throws XAException;

  protected abstract void rollbackBranch(Xid xid) throws XAException;

  protected abstract void forgetBranch(Xid xid) throws XAException;

  protected abstract Xid[] recoverBranches(int flag) throws XAException;

  /**
   * Associates the connection with a branch: a new one (TMNOFLAGS), one started elsewhere on the
   * same resource manager (TMJOIN), or one this connection suspended (TMRESUME).
   */
  public synchronized void start(Xid xid, int flags) throws XAException
  {
    // Checked before the server is asked, so a refused start never reaches it.
    String key = checkStart(xid, flags);
    startBranch(xid, flags);
    // Recorded only after the server accepted the start; TMJOIN of an ended branch makes it active
    // again.
    branches.put(key, Integer.valueOf(ACTIVE));
    current = key;
  }

  // The state checks of start, made before the connection is touched.
  synchronized String checkStart(Xid xid, int flags) throws XAException
  {
    // A null xid gives XAER_INVAL before any state check.
    String key = key(xid);
    // Any association blocks start, even with the same branch.
    if (current != null)
    {
      throw new XAException(XAException.XAER_PROTO);
    }
    Integer state = branches.get(key);
    switch (flags)
    {
      case TMNOFLAGS:
        if (state != null)
        {
          throw new XAException(XAException.XAER_DUPID);
        }
        break;
      case TMJOIN:
        // No entry is allowed: the branch may have been started on another connection.
        if (state != null && state.intValue() != ENDED)
        {
          throw new XAException(XAException.XAER_PROTO);
        }
        break;
      case TMRESUME:
        if (state == null || state.intValue() != SUSPENDED)
        {
          throw new XAException(XAException.XAER_PROTO);
        }
        break;
      default:
        // Combined flags, such as TMJOIN with TMRESUME, end here.
        throw new XAException(XAException.XAER_INVAL);
    }
    return key;
  }

  /**
   * Ends the association with the current branch: TMSUSPEND keeps it for TMRESUME, TMSUCCESS and
   * TMFAIL end it.
   */
  public synchronized void end(Xid xid, int flags) throws XAException
  {
    String key = key(xid);
    if (flags != TMSUCCESS && flags != TMFAIL && flags != TMSUSPEND)
    {
      throw new XAException(XAException.XAER_INVAL);
    }
    Integer state = branches.get(key);
    if (state == null)
    {
      throw new XAException(XAException.XAER_NOTA);
    }
    // A suspended branch may be ended without resuming it.
    if (!key.equals(current) && !(state.intValue() == SUSPENDED && flags != TMSUSPEND))
    {
      throw new XAException(XAException.XAER_PROTO);
    }
    try
    {
      endBranch(xid, flags);
    }
    catch (XAException e)
    {
      // A rollback-only outcome still ends the association with the branch.
      if (e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND)
      {
        branches.put(key, Integer.valueOf(ENDED));
        if (key.equals(current))
        {
          current = null;
        }
      }
      throw e;
    }
    branches.put(key, Integer.valueOf(flags == TMSUSPEND ? SUSPENDED : ENDED));
    if (key.equals(current))
    {
      current = null;
    }
  }

  public synchronized int prepare(Xid xid) throws XAException
  {
    String key = checkEnded(xid);
    int vote = prepareBranch(xid);
    // A read-only branch is complete once prepared.
    if (vote == XA_RDONLY)
    {
      branches.remove(key);
    }
    return vote;
  }

  public synchronized void commit(Xid xid, boolean onePhase) throws XAException
  {
    String key = checkEnded(xid);
    // Removed only after the server succeeds, so a failed commit leaves the branch ENDED for
    // another try.
    commitBranch(xid, onePhase);
    branches.remove(key);
  }

  public synchronized void rollback(Xid xid) throws XAException
  {
    String key = checkEnded(xid);
    rollbackBranch(xid);
    branches.remove(key);
  }

  public synchronized void forget(Xid xid) throws XAException
  {
    String key = checkEnded(xid);
    forgetBranch(xid);
    branches.remove(key);
  }

  public Xid[] recover(int flag) throws XAException
  {
    // TMNOFLAGS (0) passes; any bit beyond the scan flags is XAER_INVAL.
    if ((flag & ~(TMSTARTRSCAN | TMENDRSCAN)) != 0)
    {
      throw new XAException(XAException.XAER_INVAL);
    }
    return recoverBranches(flag);
  }

  /**
   * Only this resource is known to be the same resource manager.
   */
  public boolean isSameRM(XAResource resource) throws XAException
  {
    return resource == this;
  }

  public synchronized int getTransactionTimeout() throws XAException
  {
    return timeout;
  }

  /**
   * Sets the timeout of branches started from now on; 0 restores the server default.
   */
  public synchronized boolean setTransactionTimeout(int seconds) throws XAException
  {
    if (seconds < 0)
    {
      throw new XAException(XAException.XAER_INVAL);
    }
    timeout = seconds;
    return true;
  }

  // Xid implementations need not define equals, so branches are told apart by their values.
  protected static String key(Xid xid) throws XAException
  {
    if (xid == null)
    {
      throw new XAException(XAException.XAER_INVAL);
    }
    HexFormat hex = HexFormat.of();
    // Example: format id 1, global id {0x0A}, branch qualifier {0x01, 0xFF} give "1:0a:01ff".
    return xid.getFormatId() + ":" + hex.formatHex(xid.getGlobalTransactionId()) + ":" + hex.formatHex(xid.getBranchQualifier());
  }

  // A branch this connection still works for cannot be completed. Branches unknown here (started
  // on another connection, or found by recover) are left to the server.
  private String checkEnded(Xid xid) throws XAException
  {
    String key = key(xid);
    Integer state = branches.get(key);
    // An unknown branch passes with its key.
    if (state != null && state.intValue() != ENDED)
    {
      throw new XAException(XAException.XAER_PROTO);
    }
    return key;
  }
}
