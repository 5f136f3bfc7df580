package dratalix.jdbcx.sqlserverbase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * Sends JDBC statement-closed and statement-error events to the listeners registered for one
 * connection handle.
 */
public class StatementEventSupport
{
  /**
  ** Support class for handling statement events associated with the pooled connections
  */

    private static String footprint = "$Revision: #1 $";


  ConnectionHandle	    owner;
	private Vector<StatementEventListener>	listeners;
	/**
	 * This flag is set by the first error and never cleared, so after an error no further close
	 * events are sent for this handle.
	 */
	private boolean			      closed;


  public StatementEventSupport( ConnectionHandle owner) {
    this.owner = owner;
		listeners = new Vector<StatementEventListener>();
  }


  final void addListener( StatementEventListener listener ) {
    listeners.addElement(listener);
  }


  final void removeListener( StatementEventListener listener ) {
    listeners.removeElement(listener);
  }


  /**
   * Events are suppressed once an error has been reported. The listeners are copied before the
   * loop, so a listener removed during delivery does not disturb the current round.
   */
  final void notifyStatementClosed( PreparedStatement statement )
    throws SQLException {
      if(!closed) {
        StatementEvent evt = new StatementEvent( owner, statement );
        StatementEventListener[] snapshot = listeners.toArray(new StatementEventListener[0]);
        int count = snapshot.length;

        for(int i = 0; i < count; i++) {
          StatementEventListener listener = snapshot[i];
          listener.statementClosed(evt);
        }
      }
    }


	/**
	 * Errors are always delivered, even after an earlier error, and the flag is set before any
	 * listener runs.
	 */
	final void notifyStatementError( PreparedStatement statement, SQLException e ) {
    closed = true;

    StatementEvent evt = new StatementEvent( owner, statement, e );
    StatementEventListener[] snapshot = listeners.toArray(new StatementEventListener[0]);
    int count = snapshot.length;

    for(int i = 0; i < count; i++) {
      StatementEventListener listener = snapshot[i];
      listener.statementErrorOccurred(evt);
    }
  }


  /**
   * The handle is marked inactive before the statements are closed. Each prepared statement
   * produces a close event, which is suppressed if an error was seen earlier. An exception from
   * any close stops the rest of the loop.
   */
  final void closeAll(List localStatements, List localResultSets)
    throws SQLException
  {
    // mark the connection handle inactive
    owner.active = false;

    // invalidate any outstanding localStatements
    for(Statement statement : (List<Statement>)localStatements) {
      statement.close();
      if(statement instanceof PreparedStatement) {
        notifyStatementClosed( (PreparedStatement)statement);
      }
    }

    // invalidate any outstanding localResultSets
    for(ResultSet resultSet : (List<ResultSet>)localResultSets) {
      resultSet.close();
    }
  }

  /**
   * The connection is notified even when there is no statement list. With a list, each prepared
   * statement gets an error event and close events stop from then on.
   */
  final void handleError(SQLException ex, List localStatements)
  {
    // handle SQLExceptions by notifying the connection.
    owner.notifyError(ex);
    // do not process errors if no statements are provided
    if(localStatements == null) {
      return;
    }

    // handle SQLExceptions by notifying the statements
    for(Statement statement : (List<Statement>)localStatements) {
      if(statement instanceof PreparedStatement) {
        notifyStatementError( (PreparedStatement)statement, ex);
      }
    }
  }
}
