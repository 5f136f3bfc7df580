/*
 * Puts the spy log between the application and a driver result set. Each ResultSet method builds
 * an argument array and hands SpyLoggerForDriver.log a lambda that makes the same call on
 * resultSet, then returns whatever log returns. log writes the call line before running the
 * lambda, and afterwards writes "OK (result)" or the exception. The wrapper shares its logger, and
 * with it the object counter behind its name, with the spied connection and statements. Objects
 * the getters return go back as the driver made them, so calls on them are not logged; wrapper
 * checks and toString bypass the log.
 */
package dratalix.jdbcspysqlserver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A result set of a spied connection: every call is written to the spy log and passed to the
 * result set it wraps, which stays reachable as resultSet.
 */
public class SpyResultSet implements ResultSet
{
  private static String footprint = "$Revision: #1 $";

  /**
   * Shared by every no-argument call; log only reads the array, so such a call line ends in "()".
   */
  private static final Object[] NO_ARGS = new Object[0];

  // The wrapped result set.
  public ResultSet resultSet;

  /**
   * The logger of the connection this result set came from. Its println is synchronized per line
   * but log is not, so with several threads another object's line can fall between a call and its
   * "OK".
   */
  private final SpyLoggerForDriver logger;

  /**
   * Drawn from the counter the logger shares with the spied connection and statements, e.g.
   * "ResultSet[3]" after Connection[1] and Statement[2]; every call line starts with it.
   */
  private final String name;

  // The spied statement that produced the result set, or null.
  private final Statement statement;

  /**
   * SpyClassUtility builds one for each non-null ResultSet a spied call returns. It passes the
   * spied statement when the producer was a Statement and null otherwise, as for DatabaseMetaData
   * results.
   */
  SpyResultSet(ResultSet resultSet, SpyLoggerForDriver logger, Statement statement)
  {
    this.resultSet = resultSet;
    this.logger = logger;
    this.name = logger.nextName("ResultSet");
    this.statement = statement;
  }

  /**
   * Returns the log name rather than the driver's text, so a result set formatted into another
   * logged line shows as "ResultSet[n]".
   */
  public String toString()
  {
    return name;
  }

  /**
   * The spied statement, not the driver's own.
   */
  public Statement getStatement() throws SQLException
  {
    // The log line shows the driver's statement through its own toString, because format runs on
    // what resultSet returns and the swap happens only afterwards.
    Statement driverStatement = logger.log(name, "getStatement", NO_ARGS, () -> resultSet.getStatement());
    // A null from the driver stays null. Otherwise the spied statement is handed back so that
    // later calls on it are logged too. A metadata result set has no spied statement and keeps the
    // driver's.
    return (statement != null && driverStatement != null) ? statement : driverStatement;
  }

  /**
   * Not logged. The spy answers first, so isWrapperFor(ResultSet.class) is true without asking the
   * driver; other interfaces go to the wrapped result set.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isInstance(this) || resultSet.isWrapperFor(iface);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // unwrap(ResultSet.class) returns this spy, not the driver object; only types the spy is not
    // reach resultSet.unwrap, and what that returns is not wrapped.
    return iface.isInstance(this) ? iface.cast(this) : resultSet.unwrap(iface);
  }

  public boolean absolute(int row) throws SQLException
  {
    // The row is boxed into the argument array and printed as a number, e.g. absolute(-1) logs
    // "ResultSet[3].absolute(-1)" followed by "OK (true)".
    return logger.log(name, "absolute", new Object[] {row}, () -> resultSet.absolute(row));
  }

  public void afterLast() throws SQLException
  {
    // The lambda of a void call returns null, so log follows the call line with a bare "OK".
    logger.log(name, "afterLast", NO_ARGS, () -> { resultSet.afterLast(); return null; });
  }

  public void beforeFirst() throws SQLException
  {
    // A failure is logged as "*** SQLException caught:" with its message, SQLState and vendor
    // code, and the same exception is rethrown.
    logger.log(name, "beforeFirst", NO_ARGS, () -> { resultSet.beforeFirst(); return null; });
  }

  public void cancelRowUpdates() throws SQLException
  {
    logger.log(name, "cancelRowUpdates", NO_ARGS, () -> { resultSet.cancelRowUpdates(); return null; });
  }

  public void clearWarnings() throws SQLException
  {
    logger.log(name, "clearWarnings", NO_ARGS, () -> { resultSet.clearWarnings(); return null; });
  }

  /**
   * Closing the result set does not reach the logger's connectionClosed, so a log file stays open;
   * only the spied connection's close ends it.
   */
  public void close() throws SQLException
  {
    logger.log(name, "close", NO_ARGS, () -> { resultSet.close(); return null; });
  }

  public void deleteRow() throws SQLException
  {
    logger.log(name, "deleteRow", NO_ARGS, () -> { resultSet.deleteRow(); return null; });
  }

  /**
   * The label is printed without quotes, so findColumn("3") and a call with column index 3 look
   * alike in the log.
   */
  public int findColumn(String columnLabel) throws SQLException
  {
    return logger.log(name, "findColumn", new Object[] {columnLabel}, () -> resultSet.findColumn(columnLabel));
  }

  public boolean first() throws SQLException
  {
    // A false result still prints as "OK (false)"; only a null result drops the parentheses.
    return logger.log(name, "first", NO_ARGS, () -> resultSet.first());
  }

  public Array getArray(String columnLabel) throws SQLException
  {
    // The Array comes back unwrapped: calls on it go straight to the driver and leave no trace in
    // the log.
    return logger.log(name, "getArray", new Object[] {columnLabel}, () -> resultSet.getArray(columnLabel));
  }

  public Array getArray(int columnIndex) throws SQLException
  {
    return logger.log(name, "getArray", new Object[] {columnIndex}, () -> resultSet.getArray(columnIndex));
  }

  public InputStream getAsciiStream(String columnLabel) throws SQLException
  {
    // The stream is returned as the driver made it. log prints it through its toString and never
    // reads from it, so reads on it are not logged.
    return logger.log(name, "getAsciiStream", new Object[] {columnLabel}, () -> resultSet.getAsciiStream(columnLabel));
  }

  public InputStream getAsciiStream(int columnIndex) throws SQLException
  {
    // Both overloads log the same method name; only the printed argument, an index or a label,
    // tells them apart.
    return logger.log(name, "getAsciiStream", new Object[] {columnIndex}, () -> resultSet.getAsciiStream(columnIndex));
  }

  public BigDecimal getBigDecimal(String columnLabel, int x) throws SQLException
  {
    // The deprecated form with a scale: both values go into the argument array, e.g.
    // "getBigDecimal(AMOUNT, 2)".
    return logger.log(name, "getBigDecimal", new Object[] {columnLabel, x}, () -> resultSet.getBigDecimal(columnLabel, x));
  }

  public BigDecimal getBigDecimal(String columnLabel) throws SQLException
  {
    // The BigDecimal result is printed by String.valueOf, that is its toString, which can switch
    // to exponent notation for some scales.
    return logger.log(name, "getBigDecimal", new Object[] {columnLabel}, () -> resultSet.getBigDecimal(columnLabel));
  }

  public BigDecimal getBigDecimal(int columnIndex, int x) throws SQLException
  {
    return logger.log(name, "getBigDecimal", new Object[] {columnIndex, x}, () -> resultSet.getBigDecimal(columnIndex, x));
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException
  {
    return logger.log(name, "getBigDecimal", new Object[] {columnIndex}, () -> resultSet.getBigDecimal(columnIndex));
  }

  public InputStream getBinaryStream(String columnLabel) throws SQLException
  {
    // Binary streams are also printed by their toString and not read; their bytes reach the
    // application untouched by the logger.
    return logger.log(name, "getBinaryStream", new Object[] {columnLabel}, () -> resultSet.getBinaryStream(columnLabel));
  }

  public InputStream getBinaryStream(int columnIndex) throws SQLException
  {
    return logger.log(name, "getBinaryStream", new Object[] {columnIndex}, () -> resultSet.getBinaryStream(columnIndex));
  }

  public Blob getBlob(String columnLabel) throws SQLException
  {
    // A Blob result is not spied, so calls such as length or getBytes on it are not logged.
    return logger.log(name, "getBlob", new Object[] {columnLabel}, () -> resultSet.getBlob(columnLabel));
  }

  public Blob getBlob(int columnIndex) throws SQLException
  {
    return logger.log(name, "getBlob", new Object[] {columnIndex}, () -> resultSet.getBlob(columnIndex));
  }

  public boolean getBoolean(String columnLabel) throws SQLException
  {
    // log is generic, so the Boolean it returns is unboxed here; it is never null because the
    // lambda boxes a primitive.
    return logger.log(name, "getBoolean", new Object[] {columnLabel}, () -> resultSet.getBoolean(columnLabel));
  }

  public boolean getBoolean(int columnIndex) throws SQLException
  {
    return logger.log(name, "getBoolean", new Object[] {columnIndex}, () -> resultSet.getBoolean(columnIndex));
  }

  public byte getByte(String columnLabel) throws SQLException
  {
    // The byte result is printed as a signed decimal, e.g. "OK (-1)".
    return logger.log(name, "getByte", new Object[] {columnLabel}, () -> resultSet.getByte(columnLabel));
  }

  public byte getByte(int columnIndex) throws SQLException
  {
    return logger.log(name, "getByte", new Object[] {columnIndex}, () -> resultSet.getByte(columnIndex));
  }

  public byte[] getBytes(String columnLabel) throws SQLException
  {
    // A byte[] result is logged only by its length, e.g. "OK (byte[16])", never by its contents.
    return logger.log(name, "getBytes", new Object[] {columnLabel}, () -> resultSet.getBytes(columnLabel));
  }

  public byte[] getBytes(int columnIndex) throws SQLException
  {
    // A SQL NULL column returns null, which is logged as a bare "OK", the same as a void call.
    return logger.log(name, "getBytes", new Object[] {columnIndex}, () -> resultSet.getBytes(columnIndex));
  }

  public Reader getCharacterStream(String columnLabel) throws SQLException
  {
    // The Reader is handed back unwrapped; characters read from it are not logged.
    return logger.log(name, "getCharacterStream", new Object[] {columnLabel}, () -> resultSet.getCharacterStream(columnLabel));
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException
  {
    return logger.log(name, "getCharacterStream", new Object[] {columnIndex}, () -> resultSet.getCharacterStream(columnIndex));
  }

  public Clob getClob(String columnLabel) throws SQLException
  {
    // A Clob result is not spied either, so calls on it go straight to the driver.
    return logger.log(name, "getClob", new Object[] {columnLabel}, () -> resultSet.getClob(columnLabel));
  }

  public Clob getClob(int columnIndex) throws SQLException
  {
    return logger.log(name, "getClob", new Object[] {columnIndex}, () -> resultSet.getClob(columnIndex));
  }

  public int getConcurrency() throws SQLException
  {
    // The concurrency is printed as the raw int the driver returns, not as a constant name.
    return logger.log(name, "getConcurrency", NO_ARGS, () -> resultSet.getConcurrency());
  }

  public String getCursorName() throws SQLException
  {
    // A null cursor name also ends in a bare "OK".
    return logger.log(name, "getCursorName", NO_ARGS, () -> resultSet.getCursorName());
  }

  public Date getDate(String columnLabel, Calendar x) throws SQLException
  {
    // The Calendar argument is printed by String.valueOf, so its whole toString ends up on the
    // call line.
    return logger.log(name, "getDate", new Object[] {columnLabel, x}, () -> resultSet.getDate(columnLabel, x));
  }

  public Date getDate(String columnLabel) throws SQLException
  {
    return logger.log(name, "getDate", new Object[] {columnLabel}, () -> resultSet.getDate(columnLabel));
  }

  public Date getDate(int columnIndex, Calendar x) throws SQLException
  {
    return logger.log(name, "getDate", new Object[] {columnIndex, x}, () -> resultSet.getDate(columnIndex, x));
  }

  public Date getDate(int columnIndex) throws SQLException
  {
    return logger.log(name, "getDate", new Object[] {columnIndex}, () -> resultSet.getDate(columnIndex));
  }

  public double getDouble(String columnLabel) throws SQLException
  {
    // The double is printed through Double.toString, so large values appear in exponent form, e.g.
    // "OK (1.0E10)".
    return logger.log(name, "getDouble", new Object[] {columnLabel}, () -> resultSet.getDouble(columnLabel));
  }

  public double getDouble(int columnIndex) throws SQLException
  {
    return logger.log(name, "getDouble", new Object[] {columnIndex}, () -> resultSet.getDouble(columnIndex));
  }

  public int getFetchDirection() throws SQLException
  {
    // Printed as the raw int direction.
    return logger.log(name, "getFetchDirection", NO_ARGS, () -> resultSet.getFetchDirection());
  }

  public int getFetchSize() throws SQLException
  {
    // The fetch size is logged as the driver reports it.
    return logger.log(name, "getFetchSize", NO_ARGS, () -> resultSet.getFetchSize());
  }

  public float getFloat(String columnLabel) throws SQLException
  {
    // The float is printed through Float.toString after boxing.
    return logger.log(name, "getFloat", new Object[] {columnLabel}, () -> resultSet.getFloat(columnLabel));
  }

  public float getFloat(int columnIndex) throws SQLException
  {
    return logger.log(name, "getFloat", new Object[] {columnIndex}, () -> resultSet.getFloat(columnIndex));
  }

  public int getHoldability() throws SQLException
  {
    // The holdability is printed as the raw int.
    return logger.log(name, "getHoldability", NO_ARGS, () -> resultSet.getHoldability());
  }

  public int getInt(String columnLabel) throws SQLException
  {
    // A driver exception, such as one for an unknown label, reaches the caller as the same
    // SQLException after its "***" line.
    return logger.log(name, "getInt", new Object[] {columnLabel}, () -> resultSet.getInt(columnLabel));
  }

  public int getInt(int columnIndex) throws SQLException
  {
    return logger.log(name, "getInt", new Object[] {columnIndex}, () -> resultSet.getInt(columnIndex));
  }

  public long getLong(String columnLabel) throws SQLException
  {
    // The long result is boxed for log and unboxed on return.
    return logger.log(name, "getLong", new Object[] {columnLabel}, () -> resultSet.getLong(columnLabel));
  }

  public long getLong(int columnIndex) throws SQLException
  {
    return logger.log(name, "getLong", new Object[] {columnIndex}, () -> resultSet.getLong(columnIndex));
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    // The ResultSetMetaData is returned unwrapped, so column lookups on it are not logged; the
    // call line shows only its toString.
    return logger.log(name, "getMetaData", NO_ARGS, () -> resultSet.getMetaData());
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException
  {
    // The Reader is returned as the driver made it; reads on it are not logged.
    return logger.log(name, "getNCharacterStream", new Object[] {columnLabel}, () -> resultSet.getNCharacterStream(columnLabel));
  }

  public Reader getNCharacterStream(int columnIndex) throws SQLException
  {
    return logger.log(name, "getNCharacterStream", new Object[] {columnIndex}, () -> resultSet.getNCharacterStream(columnIndex));
  }

  public NClob getNClob(String columnLabel) throws SQLException
  {
    // An NClob result is not spied, so calls on it are not logged.
    return logger.log(name, "getNClob", new Object[] {columnLabel}, () -> resultSet.getNClob(columnLabel));
  }

  public NClob getNClob(int columnIndex) throws SQLException
  {
    return logger.log(name, "getNClob", new Object[] {columnIndex}, () -> resultSet.getNClob(columnIndex));
  }

  public String getNString(String columnLabel) throws SQLException
  {
    // The text is printed without quotes.
    return logger.log(name, "getNString", new Object[] {columnLabel}, () -> resultSet.getNString(columnLabel));
  }

  public String getNString(int columnIndex) throws SQLException
  {
    return logger.log(name, "getNString", new Object[] {columnIndex}, () -> resultSet.getNString(columnIndex));
  }

  public <T> T getObject(String columnLabel, Class<T> x) throws SQLException
  {
    // The Class argument is printed by its toString, e.g. "class java.lang.String".
    return logger.log(name, "getObject", new Object[] {columnLabel, x}, () -> resultSet.getObject(columnLabel, x));
  }

  public Object getObject(String columnLabel, Map<String, Class<?>> x) throws SQLException
  {
    // The Map argument is printed by its toString, so each type mapping appears on the call line.
    return logger.log(name, "getObject", new Object[] {columnLabel, x}, () -> resultSet.getObject(columnLabel, x));
  }

  public Object getObject(String columnLabel) throws SQLException
  {
    // Whatever object the driver builds for the column is printed by its own toString.
    return logger.log(name, "getObject", new Object[] {columnLabel}, () -> resultSet.getObject(columnLabel));
  }

  public <T> T getObject(int columnIndex, Class<T> x) throws SQLException
  {
    return logger.log(name, "getObject", new Object[] {columnIndex, x}, () -> resultSet.getObject(columnIndex, x));
  }

  public Object getObject(int columnIndex, Map<String, Class<?>> x) throws SQLException
  {
    return logger.log(name, "getObject", new Object[] {columnIndex, x}, () -> resultSet.getObject(columnIndex, x));
  }

  public Object getObject(int columnIndex) throws SQLException
  {
    return logger.log(name, "getObject", new Object[] {columnIndex}, () -> resultSet.getObject(columnIndex));
  }

  public Ref getRef(String columnLabel) throws SQLException
  {
    return logger.log(name, "getRef", new Object[] {columnLabel}, () -> resultSet.getRef(columnLabel));
  }

  public Ref getRef(int columnIndex) throws SQLException
  {
    return logger.log(name, "getRef", new Object[] {columnIndex}, () -> resultSet.getRef(columnIndex));
  }

  public int getRow() throws SQLException
  {
    return logger.log(name, "getRow", NO_ARGS, () -> resultSet.getRow());
  }

  public RowId getRowId(String columnLabel) throws SQLException
  {
    // The RowId comes back unwrapped.
    return logger.log(name, "getRowId", new Object[] {columnLabel}, () -> resultSet.getRowId(columnLabel));
  }

  public RowId getRowId(int columnIndex) throws SQLException
  {
    return logger.log(name, "getRowId", new Object[] {columnIndex}, () -> resultSet.getRowId(columnIndex));
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException
  {
    // The SQLXML object is not spied; reading from it is not logged.
    return logger.log(name, "getSQLXML", new Object[] {columnLabel}, () -> resultSet.getSQLXML(columnLabel));
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException
  {
    return logger.log(name, "getSQLXML", new Object[] {columnIndex}, () -> resultSet.getSQLXML(columnIndex));
  }

  public short getShort(String columnLabel) throws SQLException
  {
    return logger.log(name, "getShort", new Object[] {columnLabel}, () -> resultSet.getShort(columnLabel));
  }

  public short getShort(int columnIndex) throws SQLException
  {
    return logger.log(name, "getShort", new Object[] {columnIndex}, () -> resultSet.getShort(columnIndex));
  }

  public String getString(String columnLabel) throws SQLException
  {
    // A String result is printed without quotes, so an empty string shows as "OK ()" and a null as
    // a bare "OK".
    return logger.log(name, "getString", new Object[] {columnLabel}, () -> resultSet.getString(columnLabel));
  }

  public String getString(int columnIndex) throws SQLException
  {
    return logger.log(name, "getString", new Object[] {columnIndex}, () -> resultSet.getString(columnIndex));
  }

  public Time getTime(String columnLabel, Calendar x) throws SQLException
  {
    // Both the label and the Calendar end up on the call line.
    return logger.log(name, "getTime", new Object[] {columnLabel, x}, () -> resultSet.getTime(columnLabel, x));
  }

  public Time getTime(String columnLabel) throws SQLException
  {
    return logger.log(name, "getTime", new Object[] {columnLabel}, () -> resultSet.getTime(columnLabel));
  }

  public Time getTime(int columnIndex, Calendar x) throws SQLException
  {
    return logger.log(name, "getTime", new Object[] {columnIndex, x}, () -> resultSet.getTime(columnIndex, x));
  }

  public Time getTime(int columnIndex) throws SQLException
  {
    return logger.log(name, "getTime", new Object[] {columnIndex}, () -> resultSet.getTime(columnIndex));
  }

  public Timestamp getTimestamp(String columnLabel, Calendar x) throws SQLException
  {
    // The Timestamp result is printed through Timestamp.toString, fractional seconds included.
    return logger.log(name, "getTimestamp", new Object[] {columnLabel, x}, () -> resultSet.getTimestamp(columnLabel, x));
  }

  public Timestamp getTimestamp(String columnLabel) throws SQLException
  {
    return logger.log(name, "getTimestamp", new Object[] {columnLabel}, () -> resultSet.getTimestamp(columnLabel));
  }

  public Timestamp getTimestamp(int columnIndex, Calendar x) throws SQLException
  {
    return logger.log(name, "getTimestamp", new Object[] {columnIndex, x}, () -> resultSet.getTimestamp(columnIndex, x));
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException
  {
    return logger.log(name, "getTimestamp", new Object[] {columnIndex}, () -> resultSet.getTimestamp(columnIndex));
  }

  public int getType() throws SQLException
  {
    // The result set type is printed as the raw int.
    return logger.log(name, "getType", NO_ARGS, () -> resultSet.getType());
  }

  public URL getURL(String columnLabel) throws SQLException
  {
    // The URL result is printed as its text.
    return logger.log(name, "getURL", new Object[] {columnLabel}, () -> resultSet.getURL(columnLabel));
  }

  public URL getURL(int columnIndex) throws SQLException
  {
    return logger.log(name, "getURL", new Object[] {columnIndex}, () -> resultSet.getURL(columnIndex));
  }

  public InputStream getUnicodeStream(String columnLabel) throws SQLException
  {
    // The deprecated stream is passed through like the others.
    return logger.log(name, "getUnicodeStream", new Object[] {columnLabel}, () -> resultSet.getUnicodeStream(columnLabel));
  }

  public InputStream getUnicodeStream(int columnIndex) throws SQLException
  {
    return logger.log(name, "getUnicodeStream", new Object[] {columnIndex}, () -> resultSet.getUnicodeStream(columnIndex));
  }

  public SQLWarning getWarnings() throws SQLException
  {
    // The SQLWarning result is printed by Throwable.toString, so only the first warning's class
    // and message appear; warnings chained after it are not logged.
    return logger.log(name, "getWarnings", NO_ARGS, () -> resultSet.getWarnings());
  }

  public void insertRow() throws SQLException
  {
    // The call line is written before the insert runs, so an insert that fails shows the call line
    // followed by the "***" line.
    logger.log(name, "insertRow", NO_ARGS, () -> { resultSet.insertRow(); return null; });
  }

  public boolean isAfterLast() throws SQLException
  {
    // Logged like any other call, so cursor checks add lines of their own.
    return logger.log(name, "isAfterLast", NO_ARGS, () -> resultSet.isAfterLast());
  }

  public boolean isBeforeFirst() throws SQLException
  {
    return logger.log(name, "isBeforeFirst", NO_ARGS, () -> resultSet.isBeforeFirst());
  }

  public boolean isClosed() throws SQLException
  {
    // isClosed still goes through the logger after close and is logged as well.
    return logger.log(name, "isClosed", NO_ARGS, () -> resultSet.isClosed());
  }

  public boolean isFirst() throws SQLException
  {
    return logger.log(name, "isFirst", NO_ARGS, () -> resultSet.isFirst());
  }

  public boolean isLast() throws SQLException
  {
    return logger.log(name, "isLast", NO_ARGS, () -> resultSet.isLast());
  }

  public boolean last() throws SQLException
  {
    return logger.log(name, "last", NO_ARGS, () -> resultSet.last());
  }

  public void moveToCurrentRow() throws SQLException
  {
    // The call line is written whether or not the driver accepts the move.
    logger.log(name, "moveToCurrentRow", NO_ARGS, () -> { resultSet.moveToCurrentRow(); return null; });
  }

  public void moveToInsertRow() throws SQLException
  {
    logger.log(name, "moveToInsertRow", NO_ARGS, () -> { resultSet.moveToInsertRow(); return null; });
  }

  public boolean next() throws SQLException
  {
    // Each next() writes two lines, so a loop writes two per row plus those of its getters.
    return logger.log(name, "next", NO_ARGS, () -> resultSet.next());
  }

  public boolean previous() throws SQLException
  {
    // The returned boolean is logged as "OK (true)" or "OK (false)".
    return logger.log(name, "previous", NO_ARGS, () -> resultSet.previous());
  }

  public void refreshRow() throws SQLException
  {
    // A void call like this ends with a bare "OK" when the driver returns normally.
    logger.log(name, "refreshRow", NO_ARGS, () -> { resultSet.refreshRow(); return null; });
  }

  public boolean relative(int rows) throws SQLException
  {
    // A negative count is printed with its sign, e.g. "relative(-2)".
    return logger.log(name, "relative", new Object[] {rows}, () -> resultSet.relative(rows));
  }

  public boolean rowDeleted() throws SQLException
  {
    return logger.log(name, "rowDeleted", NO_ARGS, () -> resultSet.rowDeleted());
  }

  public boolean rowInserted() throws SQLException
  {
    return logger.log(name, "rowInserted", NO_ARGS, () -> resultSet.rowInserted());
  }

  public boolean rowUpdated() throws SQLException
  {
    return logger.log(name, "rowUpdated", NO_ARGS, () -> resultSet.rowUpdated());
  }

  public void setFetchDirection(int columnIndex) throws SQLException
  {
    // The direction is printed as a number, not as a constant name, e.g.
    // "setFetchDirection(1000)".
    logger.log(name, "setFetchDirection", new Object[] {columnIndex}, () -> { resultSet.setFetchDirection(columnIndex); return null; });
  }

  public void setFetchSize(int rows) throws SQLException
  {
    // The requested size is logged before the driver sees it.
    logger.log(name, "setFetchSize", new Object[] {rows}, () -> { resultSet.setFetchSize(rows); return null; });
  }

  public void updateArray(String columnLabel, Array x) throws SQLException
  {
    // The Array argument is printed by its toString.
    logger.log(name, "updateArray", new Object[] {columnLabel, x}, () -> { resultSet.updateArray(columnLabel, x); return null; });
  }

  public void updateArray(int columnIndex, Array x) throws SQLException
  {
    logger.log(name, "updateArray", new Object[] {columnIndex, x}, () -> { resultSet.updateArray(columnIndex, x); return null; });
  }

  public void updateAsciiStream(String columnLabel, InputStream x, int y) throws SQLException
  {
    // The int and long length overloads log the same name and print the length the same way, so
    // the log does not show which one was called.
    logger.log(name, "updateAsciiStream", new Object[] {columnLabel, x, y}, () -> { resultSet.updateAsciiStream(columnLabel, x, y); return null; });
  }

  public void updateAsciiStream(String columnLabel, InputStream x, long y) throws SQLException
  {
    logger.log(name, "updateAsciiStream", new Object[] {columnLabel, x, y}, () -> { resultSet.updateAsciiStream(columnLabel, x, y); return null; });
  }

  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
  {
    // Without a length, the call line has only two arguments.
    logger.log(name, "updateAsciiStream", new Object[] {columnLabel, x}, () -> { resultSet.updateAsciiStream(columnLabel, x); return null; });
  }

  public void updateAsciiStream(int columnIndex, InputStream x, int y) throws SQLException
  {
    logger.log(name, "updateAsciiStream", new Object[] {columnIndex, x, y}, () -> { resultSet.updateAsciiStream(columnIndex, x, y); return null; });
  }

  public void updateAsciiStream(int columnIndex, InputStream x, long y) throws SQLException
  {
    logger.log(name, "updateAsciiStream", new Object[] {columnIndex, x, y}, () -> { resultSet.updateAsciiStream(columnIndex, x, y); return null; });
  }

  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
  {
    logger.log(name, "updateAsciiStream", new Object[] {columnIndex, x}, () -> { resultSet.updateAsciiStream(columnIndex, x); return null; });
  }

  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
  {
    // The BigDecimal argument is printed by its toString.
    logger.log(name, "updateBigDecimal", new Object[] {columnLabel, x}, () -> { resultSet.updateBigDecimal(columnLabel, x); return null; });
  }

  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
  {
    logger.log(name, "updateBigDecimal", new Object[] {columnIndex, x}, () -> { resultSet.updateBigDecimal(columnIndex, x); return null; });
  }

  public void updateBinaryStream(String columnLabel, InputStream x, int y) throws SQLException
  {
    // The stream argument is passed to the driver unread by the logger; only its toString is
    // logged.
    logger.log(name, "updateBinaryStream", new Object[] {columnLabel, x, y}, () -> { resultSet.updateBinaryStream(columnLabel, x, y); return null; });
  }

  public void updateBinaryStream(String columnLabel, InputStream x, long y) throws SQLException
  {
    logger.log(name, "updateBinaryStream", new Object[] {columnLabel, x, y}, () -> { resultSet.updateBinaryStream(columnLabel, x, y); return null; });
  }

  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
  {
    logger.log(name, "updateBinaryStream", new Object[] {columnLabel, x}, () -> { resultSet.updateBinaryStream(columnLabel, x); return null; });
  }

  public void updateBinaryStream(int columnIndex, InputStream x, int y) throws SQLException
  {
    logger.log(name, "updateBinaryStream", new Object[] {columnIndex, x, y}, () -> { resultSet.updateBinaryStream(columnIndex, x, y); return null; });
  }

  public void updateBinaryStream(int columnIndex, InputStream x, long y) throws SQLException
  {
    logger.log(name, "updateBinaryStream", new Object[] {columnIndex, x, y}, () -> { resultSet.updateBinaryStream(columnIndex, x, y); return null; });
  }

  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
  {
    logger.log(name, "updateBinaryStream", new Object[] {columnIndex, x}, () -> { resultSet.updateBinaryStream(columnIndex, x); return null; });
  }

  public void updateBlob(String columnLabel, InputStream x, long y) throws SQLException
  {
    // The stream and its length are both printed, the stream by its toString.
    logger.log(name, "updateBlob", new Object[] {columnLabel, x, y}, () -> { resultSet.updateBlob(columnLabel, x, y); return null; });
  }

  public void updateBlob(String columnLabel, InputStream x) throws SQLException
  {
    logger.log(name, "updateBlob", new Object[] {columnLabel, x}, () -> { resultSet.updateBlob(columnLabel, x); return null; });
  }

  public void updateBlob(String columnLabel, Blob x) throws SQLException
  {
    // A Blob taken from getBlob here is the driver's own object, since getBlob does not wrap it.
    logger.log(name, "updateBlob", new Object[] {columnLabel, x}, () -> { resultSet.updateBlob(columnLabel, x); return null; });
  }

  public void updateBlob(int columnIndex, InputStream x, long y) throws SQLException
  {
    logger.log(name, "updateBlob", new Object[] {columnIndex, x, y}, () -> { resultSet.updateBlob(columnIndex, x, y); return null; });
  }

  public void updateBlob(int columnIndex, InputStream x) throws SQLException
  {
    logger.log(name, "updateBlob", new Object[] {columnIndex, x}, () -> { resultSet.updateBlob(columnIndex, x); return null; });
  }

  public void updateBlob(int columnIndex, Blob x) throws SQLException
  {
    logger.log(name, "updateBlob", new Object[] {columnIndex, x}, () -> { resultSet.updateBlob(columnIndex, x); return null; });
  }

  public void updateBoolean(String columnLabel, boolean x) throws SQLException
  {
    // The boolean is boxed and printed as "true" or "false".
    logger.log(name, "updateBoolean", new Object[] {columnLabel, x}, () -> { resultSet.updateBoolean(columnLabel, x); return null; });
  }

  public void updateBoolean(int columnIndex, boolean x) throws SQLException
  {
    logger.log(name, "updateBoolean", new Object[] {columnIndex, x}, () -> { resultSet.updateBoolean(columnIndex, x); return null; });
  }

  public void updateByte(String columnLabel, byte x) throws SQLException
  {
    // The byte is printed as a signed decimal number.
    logger.log(name, "updateByte", new Object[] {columnLabel, x}, () -> { resultSet.updateByte(columnLabel, x); return null; });
  }

  public void updateByte(int columnIndex, byte x) throws SQLException
  {
    logger.log(name, "updateByte", new Object[] {columnIndex, x}, () -> { resultSet.updateByte(columnIndex, x); return null; });
  }

  public void updateBytes(String columnLabel, byte[] x) throws SQLException
  {
    // A byte[] argument is logged as its length, e.g. "updateBytes(DATA, byte[4])", not its
    // contents.
    logger.log(name, "updateBytes", new Object[] {columnLabel, x}, () -> { resultSet.updateBytes(columnLabel, x); return null; });
  }

  public void updateBytes(int columnIndex, byte[] x) throws SQLException
  {
    logger.log(name, "updateBytes", new Object[] {columnIndex, x}, () -> { resultSet.updateBytes(columnIndex, x); return null; });
  }

  public void updateCharacterStream(String columnLabel, Reader x, int y) throws SQLException
  {
    // The Reader is printed by its toString and not read.
    logger.log(name, "updateCharacterStream", new Object[] {columnLabel, x, y}, () -> { resultSet.updateCharacterStream(columnLabel, x, y); return null; });
  }

  public void updateCharacterStream(String columnLabel, Reader x, long y) throws SQLException
  {
    logger.log(name, "updateCharacterStream", new Object[] {columnLabel, x, y}, () -> { resultSet.updateCharacterStream(columnLabel, x, y); return null; });
  }

  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
  {
    logger.log(name, "updateCharacterStream", new Object[] {columnLabel, x}, () -> { resultSet.updateCharacterStream(columnLabel, x); return null; });
  }

  public void updateCharacterStream(int columnIndex, Reader x, int y) throws SQLException
  {
    logger.log(name, "updateCharacterStream", new Object[] {columnIndex, x, y}, () -> { resultSet.updateCharacterStream(columnIndex, x, y); return null; });
  }

  public void updateCharacterStream(int columnIndex, Reader x, long y) throws SQLException
  {
    logger.log(name, "updateCharacterStream", new Object[] {columnIndex, x, y}, () -> { resultSet.updateCharacterStream(columnIndex, x, y); return null; });
  }

  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
  {
    logger.log(name, "updateCharacterStream", new Object[] {columnIndex, x}, () -> { resultSet.updateCharacterStream(columnIndex, x); return null; });
  }

  public void updateClob(String columnLabel, Reader x, long y) throws SQLException
  {
    // Reader and length are printed; the characters themselves are not.
    logger.log(name, "updateClob", new Object[] {columnLabel, x, y}, () -> { resultSet.updateClob(columnLabel, x, y); return null; });
  }

  public void updateClob(String columnLabel, Reader x) throws SQLException
  {
    logger.log(name, "updateClob", new Object[] {columnLabel, x}, () -> { resultSet.updateClob(columnLabel, x); return null; });
  }

  public void updateClob(String columnLabel, Clob x) throws SQLException
  {
    logger.log(name, "updateClob", new Object[] {columnLabel, x}, () -> { resultSet.updateClob(columnLabel, x); return null; });
  }

  public void updateClob(int columnIndex, Reader x, long y) throws SQLException
  {
    logger.log(name, "updateClob", new Object[] {columnIndex, x, y}, () -> { resultSet.updateClob(columnIndex, x, y); return null; });
  }

  public void updateClob(int columnIndex, Reader x) throws SQLException
  {
    logger.log(name, "updateClob", new Object[] {columnIndex, x}, () -> { resultSet.updateClob(columnIndex, x); return null; });
  }

  public void updateClob(int columnIndex, Clob x) throws SQLException
  {
    logger.log(name, "updateClob", new Object[] {columnIndex, x}, () -> { resultSet.updateClob(columnIndex, x); return null; });
  }

  public void updateDate(String columnLabel, Date x) throws SQLException
  {
    // The Date argument is printed through java.sql.Date.toString, in yyyy-mm-dd form.
    logger.log(name, "updateDate", new Object[] {columnLabel, x}, () -> { resultSet.updateDate(columnLabel, x); return null; });
  }

  public void updateDate(int columnIndex, Date x) throws SQLException
  {
    logger.log(name, "updateDate", new Object[] {columnIndex, x}, () -> { resultSet.updateDate(columnIndex, x); return null; });
  }

  public void updateDouble(String columnLabel, double x) throws SQLException
  {
    // The double is printed through Double.toString.
    logger.log(name, "updateDouble", new Object[] {columnLabel, x}, () -> { resultSet.updateDouble(columnLabel, x); return null; });
  }

  public void updateDouble(int columnIndex, double x) throws SQLException
  {
    logger.log(name, "updateDouble", new Object[] {columnIndex, x}, () -> { resultSet.updateDouble(columnIndex, x); return null; });
  }

  public void updateFloat(String columnLabel, float x) throws SQLException
  {
    // The float is boxed and printed through Float.toString.
    logger.log(name, "updateFloat", new Object[] {columnLabel, x}, () -> { resultSet.updateFloat(columnLabel, x); return null; });
  }

  public void updateFloat(int columnIndex, float x) throws SQLException
  {
    logger.log(name, "updateFloat", new Object[] {columnIndex, x}, () -> { resultSet.updateFloat(columnIndex, x); return null; });
  }

  public void updateInt(String columnLabel, int x) throws SQLException
  {
    // The new int value follows the column on the call line.
    logger.log(name, "updateInt", new Object[] {columnLabel, x}, () -> { resultSet.updateInt(columnLabel, x); return null; });
  }

  public void updateInt(int columnIndex, int x) throws SQLException
  {
    logger.log(name, "updateInt", new Object[] {columnIndex, x}, () -> { resultSet.updateInt(columnIndex, x); return null; });
  }

  public void updateLong(String columnLabel, long x) throws SQLException
  {
    // The long value is boxed and printed without a suffix.
    logger.log(name, "updateLong", new Object[] {columnLabel, x}, () -> { resultSet.updateLong(columnLabel, x); return null; });
  }

  public void updateLong(int columnIndex, long x) throws SQLException
  {
    logger.log(name, "updateLong", new Object[] {columnIndex, x}, () -> { resultSet.updateLong(columnIndex, x); return null; });
  }

  public void updateNCharacterStream(String columnLabel, Reader x, long y) throws SQLException
  {
    // The Reader is passed on unread; only its toString is logged.
    logger.log(name, "updateNCharacterStream", new Object[] {columnLabel, x, y}, () -> { resultSet.updateNCharacterStream(columnLabel, x, y); return null; });
  }

  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
  {
    logger.log(name, "updateNCharacterStream", new Object[] {columnLabel, x}, () -> { resultSet.updateNCharacterStream(columnLabel, x); return null; });
  }

  public void updateNCharacterStream(int columnIndex, Reader x, long y) throws SQLException
  {
    logger.log(name, "updateNCharacterStream", new Object[] {columnIndex, x, y}, () -> { resultSet.updateNCharacterStream(columnIndex, x, y); return null; });
  }

  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
  {
    logger.log(name, "updateNCharacterStream", new Object[] {columnIndex, x}, () -> { resultSet.updateNCharacterStream(columnIndex, x); return null; });
  }

  public void updateNClob(String columnLabel, Reader x, long y) throws SQLException
  {
    // The length is printed as a long.
    logger.log(name, "updateNClob", new Object[] {columnLabel, x, y}, () -> { resultSet.updateNClob(columnLabel, x, y); return null; });
  }

  public void updateNClob(String columnLabel, Reader x) throws SQLException
  {
    logger.log(name, "updateNClob", new Object[] {columnLabel, x}, () -> { resultSet.updateNClob(columnLabel, x); return null; });
  }

  public void updateNClob(String columnLabel, NClob x) throws SQLException
  {
    logger.log(name, "updateNClob", new Object[] {columnLabel, x}, () -> { resultSet.updateNClob(columnLabel, x); return null; });
  }

  public void updateNClob(int columnIndex, Reader x, long y) throws SQLException
  {
    logger.log(name, "updateNClob", new Object[] {columnIndex, x, y}, () -> { resultSet.updateNClob(columnIndex, x, y); return null; });
  }

  public void updateNClob(int columnIndex, Reader x) throws SQLException
  {
    logger.log(name, "updateNClob", new Object[] {columnIndex, x}, () -> { resultSet.updateNClob(columnIndex, x); return null; });
  }

  public void updateNClob(int columnIndex, NClob x) throws SQLException
  {
    logger.log(name, "updateNClob", new Object[] {columnIndex, x}, () -> { resultSet.updateNClob(columnIndex, x); return null; });
  }

  public void updateNString(String columnLabel, String x) throws SQLException
  {
    // The text is printed without quotes, so trailing spaces are hard to see in the log.
    logger.log(name, "updateNString", new Object[] {columnLabel, x}, () -> { resultSet.updateNString(columnLabel, x); return null; });
  }

  public void updateNString(int columnIndex, String x) throws SQLException
  {
    logger.log(name, "updateNString", new Object[] {columnIndex, x}, () -> { resultSet.updateNString(columnIndex, x); return null; });
  }

  public void updateNull(String columnLabel) throws SQLException
  {
    // Only the column appears on the call line.
    logger.log(name, "updateNull", new Object[] {columnLabel}, () -> { resultSet.updateNull(columnLabel); return null; });
  }

  public void updateNull(int columnIndex) throws SQLException
  {
    logger.log(name, "updateNull", new Object[] {columnIndex}, () -> { resultSet.updateNull(columnIndex); return null; });
  }

  public void updateObject(String columnLabel, Object x, int y) throws SQLException
  {
    // The third argument follows the value as a plain int.
    logger.log(name, "updateObject", new Object[] {columnLabel, x, y}, () -> { resultSet.updateObject(columnLabel, x, y); return null; });
  }

  public void updateObject(String columnLabel, Object x) throws SQLException
  {
    // The value is printed by format: a byte[] as "byte[n]", an Object[] by deepToString, anything
    // else by its toString.
    logger.log(name, "updateObject", new Object[] {columnLabel, x}, () -> { resultSet.updateObject(columnLabel, x); return null; });
  }

  public void updateObject(int columnIndex, Object x, int y) throws SQLException
  {
    logger.log(name, "updateObject", new Object[] {columnIndex, x, y}, () -> { resultSet.updateObject(columnIndex, x, y); return null; });
  }

  public void updateObject(int columnIndex, Object x) throws SQLException
  {
    logger.log(name, "updateObject", new Object[] {columnIndex, x}, () -> { resultSet.updateObject(columnIndex, x); return null; });
  }

  public void updateRef(String columnLabel, Ref x) throws SQLException
  {
    // The Ref argument is printed by its toString.
    logger.log(name, "updateRef", new Object[] {columnLabel, x}, () -> { resultSet.updateRef(columnLabel, x); return null; });
  }

  public void updateRef(int columnIndex, Ref x) throws SQLException
  {
    logger.log(name, "updateRef", new Object[] {columnIndex, x}, () -> { resultSet.updateRef(columnIndex, x); return null; });
  }

  public void updateRow() throws SQLException
  {
    // The call line is written before the driver runs, so a call that blocks shows a line with no
    // "OK" after it.
    logger.log(name, "updateRow", NO_ARGS, () -> { resultSet.updateRow(); return null; });
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException
  {
    // The RowId argument is printed by its toString.
    logger.log(name, "updateRowId", new Object[] {columnLabel, x}, () -> { resultSet.updateRowId(columnLabel, x); return null; });
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException
  {
    logger.log(name, "updateRowId", new Object[] {columnIndex, x}, () -> { resultSet.updateRowId(columnIndex, x); return null; });
  }

  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
  {
    // The SQLXML argument is printed by its toString, not by its content.
    logger.log(name, "updateSQLXML", new Object[] {columnLabel, x}, () -> { resultSet.updateSQLXML(columnLabel, x); return null; });
  }

  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
  {
    logger.log(name, "updateSQLXML", new Object[] {columnIndex, x}, () -> { resultSet.updateSQLXML(columnIndex, x); return null; });
  }

  public void updateShort(String columnLabel, short x) throws SQLException
  {
    // The short value is boxed and printed as a number.
    logger.log(name, "updateShort", new Object[] {columnLabel, x}, () -> { resultSet.updateShort(columnLabel, x); return null; });
  }

  public void updateShort(int columnIndex, short x) throws SQLException
  {
    logger.log(name, "updateShort", new Object[] {columnIndex, x}, () -> { resultSet.updateShort(columnIndex, x); return null; });
  }

  public void updateString(String columnLabel, String x) throws SQLException
  {
    // A null String argument is printed as "null", the same as the text "null".
    logger.log(name, "updateString", new Object[] {columnLabel, x}, () -> { resultSet.updateString(columnLabel, x); return null; });
  }

  public void updateString(int columnIndex, String x) throws SQLException
  {
    logger.log(name, "updateString", new Object[] {columnIndex, x}, () -> { resultSet.updateString(columnIndex, x); return null; });
  }

  public void updateTime(String columnLabel, Time x) throws SQLException
  {
    // The Time argument is printed through Time.toString as hh:mm:ss, without milliseconds.
    logger.log(name, "updateTime", new Object[] {columnLabel, x}, () -> { resultSet.updateTime(columnLabel, x); return null; });
  }

  public void updateTime(int columnIndex, Time x) throws SQLException
  {
    logger.log(name, "updateTime", new Object[] {columnIndex, x}, () -> { resultSet.updateTime(columnIndex, x); return null; });
  }

  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
  {
    // The Timestamp argument is printed through Timestamp.toString, nanoseconds included.
    logger.log(name, "updateTimestamp", new Object[] {columnLabel, x}, () -> { resultSet.updateTimestamp(columnLabel, x); return null; });
  }

  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
  {
    logger.log(name, "updateTimestamp", new Object[] {columnIndex, x}, () -> { resultSet.updateTimestamp(columnIndex, x); return null; });
  }

  public boolean wasNull() throws SQLException
  {
    // wasNull is logged as a call of its own, so a getter followed by wasNull writes four lines.
    return logger.log(name, "wasNull", NO_ARGS, () -> resultSet.wasNull());
  }
}
