/*
 * Every forwarded method calls the wrapped statement inside a try block and turns a
 * NullPointerException into the closed-statement error from translateError, so once close has
 * cleared wrapped each later call fails with that error. The wrapper needs initialize, directly or
 * through the two-argument constructor, before anything else; it sets wrapped, owner, pooled and
 * the kept error factory. Only close takes a lock, on the wrapped statement's connection; the
 * other methods forward without one. The pooled flag starts from whether an owner exists and
 * follows setPoolable afterwards, and close reads it to choose between closing and handing back.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The PreparedStatement handed to the application when server statements are pooled. Every call
 * is forwarded to the wrapped statement; close hands a pooled statement back to its owner instead
 * of closing it, so the server statement can be reused while this object becomes unusable.
 * CallableStatementWrapper is the callable form.
 */
public class ExtendedPreparedStatement implements PreparedStatement {

	private static String footprint = "$Revision: #1 $";

	/**
	 * The wrapped statement. It is set to null once the statement has been closed or handed back
	 * to the owner, so any later call fails with the closed error.
	 */
	BasePreparedStatement wrapped;

	/**
	 * True while close is to hand the statement back to the owner instead of closing it.
	 */
	boolean pooled;

	/**
	 * The statement pool the wrapped statement belongs to, or null if it is not pooled.
	 */
	StatementContext owner;

	/**
	 * Kept from the wrapped statement so the closed error can still be built after it is gone.
	 */
	private ExceptionFactory exceptions;

	/**
	 * Leaves the wrapper without a statement; initialize must run before any other method.
	 */
	ExtendedPreparedStatement() {
	}

	/**
	 * Builds a ready wrapper in one step; a null context leaves it unpooled, so close closes the
	 * statement itself.
	 */
	ExtendedPreparedStatement(BasePreparedStatement statement, StatementContext context) {
		initialize(statement, context);
	}

	/**
	 * Binds the wrapper to a statement and the pool it came from; a statement with an owner is
	 * pooled until the application marks it not poolable.
	 */
	void initialize(BasePreparedStatement statement, StatementContext context) {
		// statement must not be null: its errorFactory is read below, so a null statement fails
		// here with a NullPointerException.
		wrapped = statement;
		owner = context;
		// Example: a statement from a pool comes with a non-null context and gets pooled true; one
		// created outside any pool comes with null and gets pooled false.
		pooled = context != null;
		// Copied now because wrapped is cleared on close, yet translateError must still build its
		// error afterwards.
		exceptions = statement.errorFactory;
	}

	/**
	 * The error reported when the wrapped statement is gone: the statement is closed.
	 */
	SQLException translateError() {
		return exceptions.createException(6009);
	}

	/**
	 * Closes a statement that is not pooled and hands a pooled one back to its owner, which closes
	 * it if the pool is full or shut. A second call returns at once because the statement has
	 * already been cleared.
	 */
	public void close() throws SQLException {
		// Read once into a local so the null test, the lock and the close or release all use the
		// same statement object.
		BasePreparedStatement statement = wrapped;
		if (statement == null)
			return;

		// The close or release and the clearing of wrapped run under the statement's connection
		// monitor, as one step for any other code that synchronizes on that connection.
		synchronized (statement.connection) {
			// pooled is false when there is no owner or after setPoolable(false); in both cases
			// the statement is really closed.
			if (!pooled) {
				statement.close();
			} else {
				owner.releaseStatement(statement);
			}
			// Reached only when the close or release returns normally; if either throws, wrapped
			// stays set and a later close tries again.
			wrapped = null;
		}
	}

	/**
	 * Decided against this wrapper, not against the wrapped statement.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return WrapperSupport.isWrapperFor(iface, this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// WrapperSupport answers for this wrapper, not the wrapped statement; a null result means
		// the wrapper cannot be unwrapped to iface.
		Object result = WrapperSupport.unwrap(iface, this);
		if (result == null)
			throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
		// The cast to T is unchecked, so a result of the wrong type would fail only where the
		// caller uses it.
		return (T) result;
	}

	/**
	 * Pattern for all forwarders below: wrapped is null after close, the call then throws
	 * NullPointerException, and the catch reports the closed error instead; a NullPointerException
	 * raised inside the wrapped call itself is reported the same way.
	 */
	public void addBatch() throws SQLException {
		try {
			wrapped.addBatch();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The parameter values being cleared are held by the wrapped statement; this wrapper keeps no
	 * copy of them.
	 */
	public void clearParameters() throws SQLException {
		try {
			wrapped.clearParameters();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The boolean is the wrapped statement's JDBC result flag: true when the first result is a
	 * result set.
	 */
	public boolean execute() throws SQLException {
		try {
			return wrapped.execute();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The result set comes straight from the wrapped statement; the wrapper does not wrap it.
	 */
	public ResultSet executeQuery() throws SQLException {
		try {
			return wrapped.executeQuery();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int executeUpdate() throws SQLException {
		try {
			return wrapped.executeUpdate();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Metadata objects are the wrapped statement's own, returned unchanged, as in
	 * getParameterMetaData below.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		try {
			return wrapped.getMetaData();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		try {
			return wrapped.getParameterMetaData();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Parameter indexes are passed through as given; the wrapper does no range check of its own.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		try {
			wrapped.setArray(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The three setAsciiStream forms map one to one onto the wrapped statement's overloads; the
	 * int or long length type picks which overload runs, and the form without a length leaves the
	 * length to the wrapped statement.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int y) throws SQLException {
		try {
			wrapped.setAsciiStream(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long y) throws SQLException {
		try {
			wrapped.setAsciiStream(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		try {
			wrapped.setAsciiStream(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		try {
			wrapped.setBigDecimal(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Binary streams follow the same int, long and no-length overload mapping as setAsciiStream.
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, int y) throws SQLException {
		try {
			wrapped.setBinaryStream(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long y) throws SQLException {
		try {
			wrapped.setBinaryStream(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		try {
			wrapped.setBinaryStream(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The stream forms of setBlob go to the wrapped stream overloads and the Blob form to its Blob
	 * overload; the argument types choose at compile time.
	 */
	public void setBlob(int parameterIndex, InputStream x, long y) throws SQLException {
		try {
			wrapped.setBlob(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		try {
			wrapped.setBlob(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		try {
			wrapped.setBlob(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		try {
			wrapped.setBoolean(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		try {
			wrapped.setByte(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		try {
			wrapped.setBytes(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Character streams follow the same int, long and no-length split; setClob and setNClob below
	 * do the same for their Reader and object forms.
	 */
	public void setCharacterStream(int parameterIndex, Reader x, int y) throws SQLException {
		try {
			wrapped.setCharacterStream(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setCharacterStream(int parameterIndex, Reader x, long y) throws SQLException {
		try {
			wrapped.setCharacterStream(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		try {
			wrapped.setCharacterStream(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setClob(int parameterIndex, Reader x, long y) throws SQLException {
		try {
			wrapped.setClob(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setClob(int parameterIndex, Reader x) throws SQLException {
		try {
			wrapped.setClob(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		try {
			wrapped.setClob(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The Calendar is passed through unchanged; the wrapper does no time-zone work itself.
	 */
	public void setDate(int parameterIndex, Date x, Calendar y) throws SQLException {
		try {
			wrapped.setDate(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		try {
			wrapped.setDate(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		try {
			wrapped.setDouble(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		try {
			wrapped.setFloat(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		try {
			wrapped.setInt(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		try {
			wrapped.setLong(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setNCharacterStream(int parameterIndex, Reader x, long y) throws SQLException {
		try {
			wrapped.setNCharacterStream(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
		try {
			wrapped.setNCharacterStream(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setNClob(int parameterIndex, Reader x, long y) throws SQLException {
		try {
			wrapped.setNClob(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setNClob(int parameterIndex, Reader x) throws SQLException {
		try {
			wrapped.setNClob(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		try {
			wrapped.setNClob(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * National-character setters are forwarded like the others, with no conversion in the wrapper.
	 */
	public void setNString(int parameterIndex, String x) throws SQLException {
		try {
			wrapped.setNString(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Per the JDBC interface, x is the SQL type code from java.sql.Types and y the type name for
	 * user-defined or REF types.
	 */
	public void setNull(int parameterIndex, int x, String y) throws SQLException {
		try {
			wrapped.setNull(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setNull(int parameterIndex, int x) throws SQLException {
		try {
			wrapped.setNull(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Per the JDBC interface, y is the target SQL type and z the scale or length.
	 */
	public void setObject(int parameterIndex, Object x, int y, int z) throws SQLException {
		try {
			wrapped.setObject(parameterIndex, x, y, z);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setObject(int parameterIndex, Object x, int y) throws SQLException {
		try {
			wrapped.setObject(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		try {
			wrapped.setObject(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		try {
			wrapped.setRef(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		try {
			wrapped.setRowId(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		try {
			wrapped.setSQLXML(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		try {
			wrapped.setShort(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		try {
			wrapped.setString(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Time and timestamp setters, like setDate, forward their Calendar unchanged.
	 */
	public void setTime(int parameterIndex, Time x, Calendar y) throws SQLException {
		try {
			wrapped.setTime(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		try {
			wrapped.setTime(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar y) throws SQLException {
		try {
			wrapped.setTimestamp(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		try {
			wrapped.setTimestamp(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		try {
			wrapped.setURL(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int y) throws SQLException {
		try {
			wrapped.setUnicodeStream(parameterIndex, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Statement-level methods from java.sql.Statement are forwarded unchanged too, including those
	 * taking SQL text; whether the wrapped statement accepts them is decided there.
	 */
	public void addBatch(String sql) throws SQLException {
		try {
			wrapped.addBatch(sql);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The wrapper adds no lock here, so any serialization with a running execute is left to the
	 * wrapped statement.
	 */
	public void cancel() throws SQLException {
		try {
			wrapped.cancel();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void clearBatch() throws SQLException {
		try {
			wrapped.clearBatch();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			wrapped.clearWarnings();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The flag is stored on the wrapped statement; the wrapper has no field for it.
	 */
	public void closeOnCompletion() throws SQLException {
		try {
			wrapped.closeOnCompletion();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Per JDBC, x is the array of generated-key column indexes; the String[] form below takes
	 * column names and the int form a Statement constant for generated keys.
	 */
	public boolean execute(String sql, int[] x) throws SQLException {
		try {
			return wrapped.execute(sql, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public boolean execute(String sql, String[] x) throws SQLException {
		try {
			return wrapped.execute(sql, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public boolean execute(String sql, int x) throws SQLException {
		try {
			return wrapped.execute(sql, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public boolean execute(String sql) throws SQLException {
		try {
			return wrapped.execute(sql);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Returns the wrapped statement's per-command update counts unchanged.
	 */
	public int[] executeBatch() throws SQLException {
		try {
			return wrapped.executeBatch();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		try {
			return wrapped.executeQuery(sql);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int executeUpdate(String sql, int[] x) throws SQLException {
		try {
			return wrapped.executeUpdate(sql, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int executeUpdate(String sql, String[] x) throws SQLException {
		try {
			return wrapped.executeUpdate(sql, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int executeUpdate(String sql, int x) throws SQLException {
		try {
			return wrapped.executeUpdate(sql, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int executeUpdate(String sql) throws SQLException {
		try {
			return wrapped.executeUpdate(sql);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Returns whatever connection object the wrapped statement reports; the wrapper does not
	 * substitute one.
	 */
	public Connection getConnection() throws SQLException {
		try {
			return wrapped.getConnection();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int getFetchDirection() throws SQLException {
		try {
			return wrapped.getFetchDirection();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int getFetchSize() throws SQLException {
		try {
			return wrapped.getFetchSize();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The keys come from the wrapped statement's last execution.
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		try {
			return wrapped.getGeneratedKeys();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int getMaxFieldSize() throws SQLException {
		try {
			return wrapped.getMaxFieldSize();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int getMaxRows() throws SQLException {
		try {
			return wrapped.getMaxRows();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Moves the wrapped statement to its next result; the wrapper tracks no result state.
	 */
	public boolean getMoreResults() throws SQLException {
		try {
			return wrapped.getMoreResults();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The int is the JDBC current-result option such as Statement.CLOSE_CURRENT_RESULT, forwarded
	 * as given.
	 */
	public boolean getMoreResults(int parameterIndex) throws SQLException {
		try {
			return wrapped.getMoreResults(parameterIndex);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int getQueryTimeout() throws SQLException {
		try {
			return wrapped.getQueryTimeout();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public ResultSet getResultSet() throws SQLException {
		try {
			return wrapped.getResultSet();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int getResultSetConcurrency() throws SQLException {
		try {
			return wrapped.getResultSetConcurrency();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int getResultSetHoldability() throws SQLException {
		try {
			return wrapped.getResultSetHoldability();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int getResultSetType() throws SQLException {
		try {
			return wrapped.getResultSetType();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Per JDBC, -1 means the current result is a result set or there are no more results.
	 */
	public int getUpdateCount() throws SQLException {
		try {
			return wrapped.getUpdateCount();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			return wrapped.getWarnings();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public boolean isCloseOnCompletion() throws SQLException {
		try {
			return wrapped.isCloseOnCompletion();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public boolean isClosed() throws SQLException {
		try {
			// A null wrapped answers true here, so a closed wrapper reports closed instead of
			// throwing the closed error; otherwise the wrapped statement decides.
			BasePreparedStatement statement = wrapped;
			return statement == null || statement.isClosed();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Reads the wrapped statement's own flag; the wrapper's pooled field can differ from it, for
	 * example after setPoolable(true) on a wrapper without an owner.
	 */
	public boolean isPoolable() throws SQLException {
		try {
			return wrapped.isPoolable();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setCursorName(String name) throws SQLException {
		try {
			wrapped.setCursorName(name);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The flag lives on the wrapped statement; the wrapper stores none of these settings.
	 */
	public void setEscapeProcessing(boolean x) throws SQLException {
		try {
			wrapped.setEscapeProcessing(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The value is a JDBC fetch direction constant such as ResultSet.FETCH_FORWARD, passed through
	 * as given.
	 */
	public void setFetchDirection(int parameterIndex) throws SQLException {
		try {
			wrapped.setFetchDirection(parameterIndex);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * rows is a fetch-size hint; the wrapper does not check it.
	 */
	public void setFetchSize(int rows) throws SQLException {
		try {
			wrapped.setFetchSize(rows);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The limit is in bytes per JDBC, with 0 meaning no limit; forwarded as given.
	 */
	public void setMaxFieldSize(int parameterIndex) throws SQLException {
		try {
			wrapped.setMaxFieldSize(parameterIndex);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Per JDBC, 0 means no row limit.
	 */
	public void setMaxRows(int parameterIndex) throws SQLException {
		try {
			wrapped.setMaxRows(parameterIndex);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * A statement the application marks as not poolable is closed for real by close.
	 */
	public void setPoolable(boolean x) throws SQLException {
		try {
			// Forwarded first, so on a closed wrapper the NullPointerException fires before pooled
			// changes.
			wrapped.setPoolable(x);
			// With an owner, setPoolable(false) makes close really close and setPoolable(true)
			// restores hand-back; without an owner pooled stays false.
			pooled = x && owner != null;
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The value is the timeout in seconds per JDBC, 0 meaning no limit.
	 */
	public void setQueryTimeout(int parameterIndex) throws SQLException {
		try {
			wrapped.setQueryTimeout(parameterIndex);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}
}
