/*
 * Forwards every PreparedStatement call made on a pooled connection to a driver statement held in
 * a field, and reports driver failures back to the owning ConnectionWrapper. initialize stores the
 * driver statement here and in the superclass, and invalidate sets the field to null. After that,
 * a call inside the usual try block throws a NullPointerException, which becomes the exception
 * from createClosedException. In those same blocks, an SQLException is passed to
 * connection.notifyError and then rethrown unchanged. executeQuery wraps its ResultSet through
 * DriverUtil.classCreator, and close runs the superclass close before telling the connection
 * handle's statement events that the driver statement was closed.
 */
package dratalix.jdbcx.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import dratalix.jdbc.sqlserverbase.BasePreparedStatement;
import dratalix.jdbc.sqlserverbase.DriverUtil;
import dratalix.jdbc.sqlserverbase.ExtendedPreparedStatement;
import dratalix.jdbc.sqlserverbase.WrapperSupport;

/**
 * Implements PreparedStatement by delegation to the statement field. The connection field and
 * createClosedException are not declared here, so they come from WrappedStatement, which also
 * receives the same driver statement in initialize.
 */
public class PooledPreparedStatement extends WrappedStatement implements PreparedStatement {
    private static String footprint = "$Revision: #4 $";

    /**
     * Driver statement that all calls go to, typed as PreparedStatement so parameter setters need
     * no cast. It is null before initialize and after invalidate, and that null is what the
     * NullPointerException catch blocks below turn into a closed-statement error.
     */
    protected PreparedStatement		statement;


    /**
     * Clears the field before the superclass invalidates its own state. From then on, each
     * forwarding method with the NullPointerException catch reports the statement as closed
     * instead of reaching the driver statement.
     */
    @Override
    public void invalidate()
    {
      statement = null;
      super.invalidate();
    }

    /**
     * Leaves the statement field null, so until initialize is called the instance behaves as
     * closed in every method that catches NullPointerException.
     */
    PooledPreparedStatement() {
        super();
    }


    /**
     * Usable at once, because it runs initialize with both arguments before returning.
     */
    public PooledPreparedStatement(ConnectionWrapper connection,PreparedStatement statement) {
      initialize(connection,statement);
    }

    public void initialize(ConnectionWrapper connection, PreparedStatement statement)
    {
      // The superclass is given the same driver statement first, so its Statement-level methods
      // and this class's PreparedStatement methods act on one object.
      super.initialize(connection, statement);
  		this.statement = statement;
    }

  public ResultSet executeQuery()
    throws SQLException {
    try {
      ResultSet resultSet = statement.executeQuery();
      // The driver's result set is wrapped before it is returned, and the wrapper receives this
      // statement and the connection, so callers never hold the raw driver ResultSet from this
      // method.
      return DriverUtil.classCreator.createResultSet(this, resultSet, this.connection);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      // The connection wrapper hears of the failure before the same exception object is rethrown,
      // so the caller still sees the driver's message and SQLState.
      this.connection.notifyError(e);
      throw e;
    }
	}


  public int executeUpdate()
    throws SQLException {
    try {
      // The driver's update count is returned unchanged; a primitive result needs no wrapping,
      // unlike executeQuery.
      return statement.executeUpdate();
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public boolean execute()
    throws SQLException {
    try {
      // Only the boolean is returned here, and any result set produced is not wrapped by this
      // method. The caller fetches results through methods this class inherits, since they are not
      // declared here.
      return statement.execute();
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setNull( int parameterIndex, int sqlType)
    throws SQLException {
    try {
      // Parameter indexes pass through untouched and stay 1-based as in JDBC. An out-of-range
      // index fails in the driver statement and takes the SQLException path below.
      statement.setNull(parameterIndex, sqlType);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


    public void setNull(int paramIndex, int sqlType, String typeName)
      throws SQLException
    {
      try {
        // The typeName argument is forwarded exactly as given; this wrapper does not check it
        // against sqlType.
        statement.setNull(paramIndex, sqlType, typeName);
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
  	}


  public void setBoolean( int parameterIndex, boolean x)
    throws SQLException {
    try {
      statement.setBoolean(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setByte( int parameterIndex, byte x)
    throws SQLException {
    try {
      statement.setByte(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setShort( int parameterIndex, short x)
    throws SQLException {
    try {
      statement.setShort(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setInt( int parameterIndex, int x)
    throws SQLException {
    try {
      // Primitive setters such as this one cannot carry SQL NULL, so callers needing NULL use one
      // of the setNull forms above.
      statement.setInt(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setLong( int parameterIndex, long x)
    throws SQLException {
    try {
      statement.setLong(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setFloat( int parameterIndex, float x)
    throws SQLException {
    try {
      statement.setFloat(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setDouble( int parameterIndex, double x)
    throws SQLException {
    try {
      statement.setDouble(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setBigDecimal( int parameterIndex, BigDecimal x)
    throws SQLException {
    try {
      statement.setBigDecimal(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setString( int parameterIndex, String x)
    throws SQLException {
    try {
      // Sends plain character data; setNString further down is the national-character counterpart
      // and goes through the driver-class dispatch instead.
      statement.setString(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setBytes( int parameterIndex, byte[] x)
    throws SQLException {
    try {
      statement.setBytes(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setDate( int parameterIndex, Date x)
    throws SQLException {
    try {
      // Time-zone handling for this and the other two-argument date, time and timestamp setters is
      // left to the driver. The Calendar overloads further down pass a caller's calendar through.
      statement.setDate(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setTime( int parameterIndex, Time x)
    throws SQLException {
    try {
      statement.setTime(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setTimestamp( int parameterIndex, Timestamp x)
    throws SQLException {
    try {
      statement.setTimestamp(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setAsciiStream( int parameterIndex, InputStream x, int length)
    throws SQLException {
    try {
      // The int-length stream setters call the field directly, whereas the long-length and
      // length-less overloads below dispatch through a cast to a driver class.
      statement.setAsciiStream(parameterIndex, x, length);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setUnicodeStream( int parameterIndex, InputStream x, int length)
    throws SQLException {
    try {
      // Forwarded as is even though JDBC deprecates this setter. The length is a byte count, not a
      // character count.
      statement.setUnicodeStream(parameterIndex, x, length);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setBinaryStream( int parameterIndex, InputStream x, int length)
    throws SQLException {
    try {
      statement.setBinaryStream(parameterIndex, x, length);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void clearParameters()
    throws SQLException {
    try {
      // Clears values on the shared driver statement, so parameters set earlier through this
      // wrapper are gone for the next execute.
      statement.clearParameters();
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setObject(int parameterIndex,Object x,int targetSqlType,int scale)
    throws SQLException {
    try {
      // The scale is kept separate from targetSqlType and both reach the driver unchanged. No
      // overload of setObject converts x in this wrapper.
      statement.setObject( parameterIndex,  x,  targetSqlType, scale);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setObject( int parameterIndex, Object x, int targetSqlType)
    throws SQLException {
    try {
      statement.setObject(parameterIndex, x, targetSqlType);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setObject( int parameterIndex, Object x) throws SQLException {
    try {
      statement.setObject(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void addBatch()
    throws SQLException {
    try {
      // Adds the driver statement's current parameter values to its batch. Running or clearing the
      // batch goes through methods this class inherits, as none are declared here.
      statement.addBatch();
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setCharacterStream( int parameterIndex, Reader reader, int length)
    throws SQLException {
    try {
      statement.setCharacterStream(parameterIndex, reader, length);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setRef( int parameterIndex, Ref x)
    throws SQLException {
    try {
      statement.setRef(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setBlob( int parameterIndex, Blob x)
    throws SQLException {
    try {
      statement.setBlob(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setClob(int parameterIndex, Clob x) throws SQLException {
    try {
      statement.setClob(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setArray( int parameterIndex, Array x)
    throws SQLException {
    try {
      statement.setArray(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public ResultSetMetaData getMetaData()
    throws SQLException {
    try {
      // The driver's ResultSetMetaData is returned directly, not wrapped; getParameterMetaData
      // below does the same with its result.
      return statement.getMetaData();
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setDate( int parameterIndex, Date x, Calendar cal)
    throws SQLException {
    try {
      // The Calendar is handed to the driver, which uses it to build the date value; this wrapper
      // neither reads nor keeps it.
      statement.setDate(parameterIndex, x, cal);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setTime( int parameterIndex, Time x, Calendar cal)
    throws SQLException {
    try {
      statement.setTime(parameterIndex, x, cal);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setTimestamp( int parameterIndex, Timestamp x, Calendar cal)
    throws SQLException {
    try {
      statement.setTimestamp(parameterIndex, x, cal);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


  public void setURL( int parameterIndex, URL x)
    throws SQLException {
    try {
      statement.setURL(parameterIndex, x);
    }
    catch(NullPointerException ex) {
      throw createClosedException();
    }
    catch(SQLException e) {
      this.connection.notifyError(e);
      throw e;
    }
	}


    public ParameterMetaData getParameterMetaData() throws SQLException
    {
      try {
        return statement.getParameterMetaData();
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setAsciiStream(int parameterIndex, InputStream x)
      throws SQLException
    {
      try {
        // Dispatch on the driver class: an ExtendedPreparedStatement is called through that type,
        // and anything else is cast to BasePreparedStatement, so the field must hold one of the
        // two. If the field is null, instanceof is false and the null cast succeeds. The call then
        // raises the NullPointerException handled below, so a closed wrapper still reports closed.
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setAsciiStream(parameterIndex, x);
        }
        else {
          ((BasePreparedStatement)statement).setAsciiStream(parameterIndex, x);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setAsciiStream(int parameterIndex, InputStream x, long length)
      throws SQLException
    {
      try {
        // The long length is forwarded without narrowing, so a length above Integer.MAX_VALUE,
        // such as 3000000000, reaches the driver intact. The int overload earlier cannot express
        // that value.
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setAsciiStream(parameterIndex, x, length);
        }
        else {
          ((BasePreparedStatement)statement).setAsciiStream(parameterIndex, x, length);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setBinaryStream(int parameterIndex, InputStream x)
      throws SQLException
    {
      try {
        // Without a length argument, the driver reads the stream until it ends.
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setBinaryStream(parameterIndex, x);
        }
        else {
          ((BasePreparedStatement)statement).setBinaryStream(parameterIndex, x);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setBinaryStream(int parameterIndex, InputStream x, long length)
      throws SQLException
    {
      try {
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setBinaryStream(parameterIndex, x, length);
        }
        else {
          ((BasePreparedStatement)statement).setBinaryStream(parameterIndex, x, length);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setBlob(int parameterIndex, InputStream x)
      throws SQLException
    {
      try {
        // Blob content comes from a stream here, unlike setBlob with a Blob argument above, which
        // takes an existing Blob and calls the field directly.
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setBlob(parameterIndex, x);
        }
        else {
          ((BasePreparedStatement)statement).setBlob(parameterIndex, x);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setBlob(int parameterIndex, InputStream x, long length)
      throws SQLException
    {
      try {
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setBlob(parameterIndex, x, length);
        }
        else {
          ((BasePreparedStatement)statement).setBlob(parameterIndex, x, length);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setCharacterStream(int parameterIndex, Reader reader)
      throws SQLException
    {
      try {
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setCharacterStream(parameterIndex, reader);
        }
        else {
          ((BasePreparedStatement)statement).setCharacterStream(parameterIndex, reader);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


    public void setCharacterStream(int paramIndex, Reader reader, long length)
      throws SQLException
    {
      try {
        // Same two-way dispatch as the stream setters above, with the long length passed through
        // unchanged.
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setCharacterStream(paramIndex, reader, length);
        }
        else {
          ((BasePreparedStatement)statement).setCharacterStream(paramIndex, reader, length);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setClob(int parameterIndex, Reader reader)
      throws SQLException
    {
      try {
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setClob(parameterIndex, reader);
        }
        else {
          ((BasePreparedStatement)statement).setClob(parameterIndex, reader);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setClob(int parameterIndex, Reader reader, long length)
      throws SQLException
    {
      try {
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setClob(parameterIndex, reader, length);
        }
        else {
          ((BasePreparedStatement)statement).setClob(parameterIndex, reader, length);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }

	public void setNCharacterStream(int parameterIndex, Reader reader)
      throws SQLException
    {
      try {
        // The national-character variants use the same dispatch; only the method invoked on the
        // driver class differs.
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setNCharacterStream(parameterIndex, reader);
        }
        else {
          ((BasePreparedStatement)statement).setNCharacterStream(parameterIndex, reader);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


    public void setNCharacterStream(int paramIndex, Reader reader, long length)
      throws SQLException
    {
      try {
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setNCharacterStream(paramIndex, reader, length);
        }
        else {
          ((BasePreparedStatement)statement).setNCharacterStream(paramIndex, reader, length);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setNClob(int parameterIndex, Reader reader)
      throws SQLException
    {
      try {
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setNClob(parameterIndex, reader);
        }
        else {
          ((BasePreparedStatement)statement).setNClob(parameterIndex, reader);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setNClob(int parameterIndex, Reader reader, long length)
      throws SQLException
    {
      try {
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setNClob(parameterIndex, reader, length);
        }
        else {
          ((BasePreparedStatement)statement).setNClob(parameterIndex, reader, length);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }


  public void setNString(int parameterIndex, String value)
      throws SQLException
    {
      try {
        // Counterpart of setString for national character data, dispatched like the stream setters
        // so a closed wrapper still reports closed.
        if(statement instanceof ExtendedPreparedStatement) {
          ((ExtendedPreparedStatement)statement).setNString(parameterIndex, value);
        }
        else {
          ((BasePreparedStatement)statement).setNString(parameterIndex, value);
        }
      }
      catch(NullPointerException ex) {
        throw createClosedException();
      }
      catch(SQLException e) {
        this.connection.notifyError(e);
        throw e;
      }
    }

  /**
   * Closes the statement and notifies the owner of the connection handle
   * that the statement was closed.
   */
  @Override
  public void close() throws SQLException
  {
    // The superclass close runs first; the notification below then uses the connection and the
    // statement field as they stand when it returns.
    super.close();
    // A null handle means there is nobody to notify, and the method ends after the superclass
    // close.
    ConnectionHandle owner = connection.handle;
    if(owner != null) {
      if(owner instanceof ConnectionHandle) {
        // Listeners are given the driver statement held in the field rather than this wrapper, so
        // they receive the object the driver created.
        owner.statementEvents.notifyStatementClosed(statement);
      }
      else {
        PooledXAConnection pooledConnection = (PooledXAConnection)owner;
        pooledConnection.batchNotifier.notifyStatementClosed(statement);
      }
    }
  }


  /*
  ** JDBC4 methods
  */


  public void setSQLXML( int parameterIndex, SQLXML xmlObject ) throws SQLException
  {
    // The call goes straight to the driver statement, with no try block around it to translate
    // exceptions.
    statement.setSQLXML(parameterIndex, xmlObject);
  }


  public void setNClob( int parameterIndex, NClob value ) throws SQLException
  {
    // Takes an NClob object, unlike the Reader overloads of setNClob above, which dispatch through
    // a driver-class cast.
    statement.setNClob(parameterIndex, value);
  }


  public void setRowId(int parameterIndex, RowId x) throws SQLException
  {
    statement.setRowId(parameterIndex, x);
  }


  /////////////////////////////////////////////////////////////////////////////
  //
  // Wrapper Methods
  //
  /////////////////////////////////////////////////////////////////////////////


  public boolean isWrapperFor(Class<?> iface)
  {
    // The check is left to WrapperSupport, with this wrapper as the object to inspect.
    return WrapperSupport.isWrapperFor(iface, this);
  }


  public <T extends Object> T unwrap( Class<T> iface ) throws SQLException {

    Object   result = WrapperSupport.unwrap(iface, this);
    // WrapperSupport returns null when it cannot supply an object of the requested type, and that
    // case becomes an SQLException.
    if (result == null)
    {
      String  errMsg = "Cannot unwrap object to class " + iface.getCanonicalName();

      // HY000 is the generic SQLState. The message names the requested class by its canonical
      // name, for example "Cannot unwrap object to class java.sql.CallableStatement".
      throw new SQLException( errMsg, "HY000" );
    }

    // The cast is unchecked because of erasure, so an object of the wrong type from WrapperSupport
    // would fail only where the caller uses it.
    return (T) result;
  }

}
