/*
 * Tests ConnectionHandle, which hands out logical connections over one physical connection and
 * reports closes and errors to registered listeners. Physical only tracks whether it was closed.
 * Events writes each connection or statement event it receives into one list, so a test can check
 * both which events arrived and in what order. The pooled helper registers the same Events as both
 * kinds of listener.
 */
package dratalix.jdbcx.sqlserverbase;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

import org.junit.jupiter.api.Test;

import dratalix.jdbc.sqlserverbase.BaseConnection;

class ConnectionHandleTest {

	// A physical connection that only knows whether it is closed.
	static class Physical extends BaseConnection {
		boolean closed;

		@Override
		public boolean isClosed() {
			return closed;
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	static class Events implements ConnectionEventListener, StatementEventListener {
		final List<String> seen = new ArrayList<String>();

		public void connectionClosed(ConnectionEvent e) {
			seen.add("closed");
		}

		public void connectionErrorOccurred(ConnectionEvent e) {
			// The message is part of the entry, so a test can tell which exception an error event
			// carried.
			seen.add("error " + e.getSQLException().getMessage());
		}

		public void statementClosed(StatementEvent e) {
			seen.add("statement closed");
		}

		public void statementErrorOccurred(StatementEvent e) {
			seen.add("statement error " + e.getSQLException().getMessage());
		}
	}

	// A driver statement whose close records itself, or fails with the given error.
	static PreparedStatement statement(boolean[] closed, SQLException closeFailure) {
		// The proxy handles only close: it throws closeFailure when one is given and otherwise
		// sets closed[0].
		return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
				new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
					if (method.getName().equals("close")) {
						if (closeFailure != null)
							throw closeFailure;
						closed[0] = true;
					}
					// hashCode has to return an int, because a null from the handler would fail
					// when it is unboxed; every other method returns null.
					return method.getName().equals("hashCode") ? 0 : null;
				});
	}

	static ConnectionHandle pooled(Events events) {
		ConnectionHandle pooled = new ConnectionHandle(new Physical());
		pooled.addConnectionEventListener(events);
		pooled.addStatementEventListener(events);
		return pooled;
	}

	@Test
	void closingTheLogicalConnectionHandsThePhysicalOneBack() throws Exception {
		Physical physical = new Physical();
		ConnectionHandle pooled = new ConnectionHandle(physical);
		Events events = new Events();
		pooled.addConnectionEventListener(events);

		Connection logical = pooled.getConnection();
		logical.close();
		// The second close must do nothing more, which is why only one "closed" event is expected.
		logical.close();

		assertTrue(logical.isClosed());
		// Closing the logical connection leaves the physical one open for reuse.
		assertFalse(physical.isClosed());
		assertEquals(Arrays.asList("closed"), events.seen);
		// After the hand-back, the handle gives out a new, open logical connection.
		assertFalse(pooled.getConnection().isClosed());
	}

	@Test
	void statementsLeftOpenAreClosedBeforeTheHandBackAndAFailedCloseIsReportedInstead() throws Exception {
		Events events = new Events();
		boolean[] closed = new boolean[1];
		// The first list holds the statements still open; each one is closed and reported before
		// the connection-closed event.
		pooled(events).closeLogicalConnection(Arrays.asList(statement(closed, null)), Collections.emptyList());
		assertTrue(closed[0]);
		assertEquals(Arrays.asList("statement closed", "closed"), events.seen);

		Events failed = new Events();
		pooled(failed).closeLogicalConnection(Arrays.asList(statement(new boolean[1], new SQLException("link lost", "08S01"))),
				Collections.emptyList());
		// When the statement's close fails with SQLState 08S01, the pool gets a connection error
		// followed by a statement error, and no "closed" event.
		assertEquals(Arrays.asList("error link lost", "statement error link lost"), failed.seen);
	}

	@Test
	void onlyConnectionErrorsReachThePool() throws Exception {
		Events events = new Events();
		ConnectionWrapper logical = (ConnectionWrapper) pooled(events).getConnection();

		logical.handleException(new SQLException("syntax error", "42000"));
		// The 42000 syntax error produces no event; only the 08S01 failure reaches the listener.
		logical.handleException(new SQLException("link lost", "08S01"));

		assertEquals(Arrays.asList("error link lost"), events.seen);
	}
}
