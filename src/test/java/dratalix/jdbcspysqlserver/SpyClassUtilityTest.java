/*
 * Tests the logging wrapper around JDBC objects. fake builds a dynamic proxy standing in for a
 * driver object, and the wrapped connection logs each call and its result or exception to the file
 * set by the LOG option, numbering objects in the order they are wrapped.
 */
package dratalix.jdbcspysqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpyClassUtilityTest {

	// A driver object that answers every call with the value given for it, or throws it.
	static Object fake(Class<?> type, Object answer) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			// Object methods are answered locally so proxies can be compared and printed without
			// touching the answer.
			if (method.getDeclaringClass() == Object.class)
				return method.getName().equals("equals") ? proxy == args[0]
						: method.getName().equals("hashCode") ? 0 : type.getSimpleName();
			if (answer instanceof Throwable)
				throw (Throwable) answer;
			// Any non-void method returns the answer whatever its type, so the answer must suit
			// the methods the test calls.
			return method.getReturnType() == void.class ? null : answer;
		});
	}

	static SpyLoggerForDriver logTo(Path log) throws Exception {
		SpyLoggerForDriver logger = new SpyLoggerForDriver();
		Properties options = new Properties();
		options.setProperty("LOG", log.toString());
		logger.setOptions(options);
		return logger;
	}

	@Test
	void callsAndResultsAreLoggedAndResultSetsStayUnwrappable(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("spy.log");
		ResultSet rows = (ResultSet) fake(ResultSet.class, true);
		Statement statement = (Statement) fake(Statement.class, rows);
		// The chain: the connection returns the statement, the statement returns rows, and
		// rows.next() returns true.
		Connection connection = SpyClassUtility.wrapConnection((Connection) fake(Connection.class, statement), logTo(log));

		ResultSet spied = connection.createStatement().executeQuery("select 1");
		assertTrue(spied.next());

		// The wrapper keeps the driver's result set in a field, reachable by a cast.
		assertSame(rows, ((SpyResultSet) spied).resultSet);
		// Each call line is followed by "OK (...)" with the result, and the wrapped objects get
		// numbers 1, 2 and 3 in order.
		assertEquals(Arrays.asList("Connection[1].createStatement()", "OK (Statement[2])",
				"Statement[2].executeQuery(select 1)", "OK (ResultSet[3])", "ResultSet[3].next()", "OK (true)"),
				Files.readAllLines(log));
	}

	@Test
	void aFailedCallIsLoggedAndItsExceptionPassedOn(@TempDir Path dir) throws Exception {
		Path log = dir.resolve("spy.log");
		SQLException failure = new SQLException("no such catalog", "HY000", 911);
		Connection connection = SpyClassUtility.wrapConnection((Connection) fake(Connection.class, failure), logTo(log));

		// The caller receives the very exception instance the driver threw.
		assertSame(failure, assertThrows(SQLException.class, () -> connection.setCatalog("pubs")));
		List<String> lines = Files.readAllLines(log);
		assertEquals("Connection[1].setCatalog(pubs)", lines.get(0));
		assertEquals("*** SQLException caught: no such catalog (SQLState HY000, vendor code 911)", lines.get(1));
	}
}
