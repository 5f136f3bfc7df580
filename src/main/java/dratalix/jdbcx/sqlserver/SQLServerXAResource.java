package dratalix.jdbcx.sqlserver;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbcx.sqlserverbase.ConnectionXAResource;

/**
 * The XA resource of a SQL Server pooled connection. A branch runs in the session's own
 * transaction, through the driver's transaction path: start turns implicit transactions on, end
 * leaves the transaction open, and a one-phase commit or a rollback completes it and gives the
 * session back the connection's autocommit mode. The TDS spoken here has no request to prepare,
 * recover or forget a branch (that is the server's transaction coordinator), so those are refused
 * with XAER_RMERR, as is a two-phase commit. One session holds one branch at a time.
 */
public class SQLServerXAResource extends ConnectionXAResource
{
  private static String footprint = "$Revision: #1 $";

  // The pooled connection's physical connection.
  private final BaseConnection connection;

  // The branch whose work the session's transaction holds, or null.
  private String branch;

  public SQLServerXAResource(BaseConnection connection)
  {
    this.connection = connection;
  }

  /**
   * The physical connection has already logged in; it must still be open.
   */
  public void open(int loginTimeout) throws SQLException
  {
    // There is nothing to open; this only reports a closed physical connection as error 6009.
    flush();
  }

  /**
   * Rolls back the transaction of a branch left open: once the connection is gone no transaction
   * manager can complete it.
   */
  public void close() throws SQLException
  {
    if (branch != null && !connection.isClosed())
    {
      // Cleared before the rollback, so a rollback that throws still leaves no branch recorded.
      branch = null;
      connection.protocol.rollback();
    }
  }

  /**
   * Every branch request is sent when it is made, so nothing is held; a closed physical connection
   * is reported.
   */
  public void flush() throws SQLException
  {
    if (connection.isClosed())
    {
      throw exceptions.createException(6009);
    }
  }

  protected void startBranch(Xid xid, int flags) throws XAException
  {
    String key = key(xid);
    // With no branch held, TMJOIN names a branch unknown here (XAER_NOTA) and any other flag
    // starts one. With a branch held, only the same xid passes (join or resume); another gets
    // XAER_PROTO.
    if (branch == null ? flags == TMJOIN : !branch.equals(key))
    {
      // A branch of another session, or a second branch for this one.
      throw new XAException(branch == null ? XAException.XAER_NOTA : XAException.XAER_PROTO);
    }
    try
    {
      connection.protocol.setAutoCommit(false);
    }
    catch (SQLException e)
    {
      throw error(e);
    }
    // Recorded only once autocommit is off, so a failed start holds no branch.
    branch = key;
  }

  /**
   * Nothing is sent: the branch's work stays in the open transaction until commit or rollback.
   */
  protected void endBranch(Xid xid, int flags) throws XAException
  {
  }

  protected int prepareBranch(Xid xid) throws XAException
  {
    throw refused("XAResource.prepare");
  }

  protected void commitBranch(Xid xid, boolean onePhase) throws XAException
  {
    if (!onePhase)
    {
      throw refused("XAResource.commit without onePhase");
    }
    complete(xid, true);
  }

  protected void rollbackBranch(Xid xid) throws XAException
  {
    complete(xid, false);
  }

  protected void forgetBranch(Xid xid) throws XAException
  {
    throw refused("XAResource.forget");
  }

  protected Xid[] recoverBranches(int flag) throws XAException
  {
    throw refused("XAResource.recover");
  }

  private void complete(Xid xid, boolean commit) throws XAException
  {
    // Also true when no branch is held, since equals(null) is false.
    if (!key(xid).equals(branch))
    {
      throw new XAException(XAException.XAER_NOTA);
    }
    try
    {
      if (commit)
      {
        connection.protocol.commit();
      }
      else
      {
        connection.protocol.rollback();
      }
      // Start turned autocommit off; the session gets back the mode the connection itself reports.
      connection.protocol.setAutoCommit(connection.getAutoCommit());
    }
    catch (SQLException e)
    {
      throw error(e);
    }
    // Left set when commit, rollback or the restore fails, so a later rollback or close can still
    // end it.
    branch = null;
  }

  private XAException refused(String request)
  {
    XAException e = new XAException(exceptions.createException(7092, new String[] { request }).getMessage());
    // The message constructor leaves errorCode at 0, so the code is set here.
    e.errorCode = XAException.XAER_RMERR;
    return e;
  }

  private static XAException error(SQLException cause)
  {
    XAException e = new XAException(XAException.XAER_RMERR);
    e.initCause(cause);
    return e;
  }
}
