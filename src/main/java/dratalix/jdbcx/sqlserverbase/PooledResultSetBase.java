/*
 * Wraps a driver result set so that a pooled connection wrapper learns of its failures and tracks
 * its lifetime. The data, cursor, update and metadata methods pass their arguments straight to the
 * delegate. When the delegate throws SQLException, the wrapper first reports it to the owning
 * ConnectionWrapper through handleException and then rethrows that same exception object. An
 * instance is bound in one of two ways: standalone through attach, which registers it with the
 * owner, or through attachStatement, which records the WrappedStatement that produced it and skips
 * registration. close and releaseOnGc later test which of the two was used, and one of them must
 * run before any other call, because the no-argument constructor leaves delegate and owner null.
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

import dratalix.jdbc.sqlserverbase.ServerResultSet;
import dratalix.jdbc.sqlserverbase.WrapperSupport;

public class PooledResultSetBase implements ResultSet, BaseDependent
    {
        private static String footprint = "$Revision: #4 $";

        /**
         * Driver result set that receives the forwarded calls. It is typed as ServerResultSet, so
         * attach and attachStatement cast their argument, and a ResultSet of another class fails
         * there with ClassCastException. It is public, so outside code can reach the raw delegate
         * without passing through the reporting wrappers.
         */
        public ServerResultSet delegate; 
        /**
         * Connection wrapper that receives the delegate's SQLExceptions through handleException.
         * For standalone instances it also receives the register, unregister and finalization
         * notices.
         */
        protected ConnectionWrapper owner;
        /**
         * Wrapped statement this result set came from. It stays null for instances bound through
         * attach, and close and releaseOnGc use that null to decide whether the owner tracks this
         * instance directly.
         */
        private WrappedStatement statement;
        /**
         * Set in the finally block of close, so it turns true even when the delegate's close
         * throws. releaseOnGc reads it, while isClosed ignores it and asks the delegate instead.
         */
        private boolean closed;

	/**
	 * Sends a finalization notice for a standalone result set that was dropped without close. When
	 * statement is null and closed is false, it calls dependentFinalized on the owner, then chains
	 * to Object.finalize through super. Instances bound with a statement skip the notice, matching
	 * the fact that attachStatement never registered them. The two steps are not wrapped in
	 * try/finally, so an exception from dependentFinalized also skips the super call.
	 */
	protected void releaseOnGc() throws Throwable
        {
            // A standalone result set that was never closed is released on the owner
            if (statement == null && !this.closed)
            {
                this.owner.dependentFinalized();
            }
            super.finalize();
        }

        @Override
	public void invalidate()
        {
        }

        /**
         * Returns the raw driver result set. Calls made on it directly bypass the handleException
         * reporting that the wrapper methods add.
         */
        @Override
	public Object getDelegate()
        {
            return this.delegate;
        }

        /**
         * Package-private constructor that binds nothing. delegate and owner stay null until
         * attach or attachStatement runs, and a forwarded call made before then ends in
         * NullPointerException.
         */
        PooledResultSetBase()
        {
        }

        /**
         * Standalone binding. It goes through attach, so the new instance is already registered
         * with owner when the constructor returns.
         */
        public PooledResultSetBase(ResultSet copy, ConnectionWrapper owner)
        {
            this.attach(copy, owner);
        }

        /**
         * Binds a result set that has no WrappedStatement. The cast runs first, so a delegate of
         * the wrong type fails before owner is set or any registration happens. The registration
         * made here is undone by the unregisterResultSet call in close, which runs only while
         * statement is null.
         */
        public void attach(ResultSet copy, ConnectionWrapper owner)
        {
            this.delegate = (ServerResultSet)copy;
            this.owner = owner;

            // Registration comes last, after both fields are set, so the owner never sees a
            // half-bound wrapper.
            owner.registerResultSet(this);
        }
        
    

    /**
     * Statement-bound binding. Unlike the two-argument constructor, it records statement_ and does
     * not register the new instance with owner.
     */
    public PooledResultSetBase(WrappedStatement statement_, ResultSet actual_, ConnectionWrapper owner)
    {
      attachStatement(statement_, actual_, owner);
    }

    /**
     * Binds the delegate, the owner and the producing statement without calling registerResultSet.
     * Afterwards getStatement returns statement_, and close leaves the owner's registry alone
     * because statement is non-null.
     */
    public void attachStatement(WrappedStatement statement_, ResultSet actual_, ConnectionWrapper owner)
    {
      this.delegate = (ServerResultSet)actual_;
      this.owner = owner;
      // A null statement_ makes this instance act as standalone in close and releaseOnGc, even
      // though it was never registered.
      this.statement = statement_;
    }

    /**
     * Advances the delegate's cursor and returns its answer, false once the rows run out. The
     * catch clause here is the pattern used throughout the class: handleException sees the
     * exception first, then the same object is rethrown, not a new one.
     */
    @Override
    public boolean next() throws SQLException
    {
      // Only SQLException and its subclasses are caught. A RuntimeException from the delegate
      // passes straight to the caller, and the owner is not told about it.
      try
      {
        return this.delegate.next();
      }
      catch (SQLException ex)
      {
        // Reporting has to come before the throw. Once throw ex runs, the catch block is left and
        // the owner would never see the failure.
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Closes the delegate and, for standalone instances, removes this wrapper from the owner's
     * registry. If the delegate's close throws, the unregister step is skipped and the owner gets
     * the exception. The finally block still marks the wrapper closed, so releaseOnGc will not
     * send a finalization notice for it either.
     */
    @Override
    public void close()
      throws SQLException
    {
      try
      {
        this.delegate.close();
        // Statement-bound result sets were never registered, so only standalone ones are
        // unregistered here.
        if (this.statement == null) {
          this.owner.unregisterResultSet(this);
        }
      } catch (SQLException ex) {
        this.owner.handleException(ex);
        throw ex;
      } finally {
        // Runs on success and on failure alike. close writes closed but never reads it, so a
        // second close call forwards again to the delegate and, when standalone, to
        // unregisterResultSet.
        this.closed = true;
      }
    }

    /**
     * Answers for the column most recently read, since the getters and this check reach the same
     * delegate. Under JDBC it is only meaningful after a getter call on the current row.
     */
    @Override
    public boolean wasNull() throws SQLException
    {
      try
      {
        return this.delegate.wasNull();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Column indices go to the delegate unchanged, so they follow the JDBC numbering that starts
     * at 1. An index of 0, or one past the last column, comes back as the delegate's SQLException
     * after the owner has been told.
     */
    @Override
    public String getString(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getString(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      } 	
    }

    /**
     * Primitive getters return whatever the delegate gives for SQL NULL, which under JDBC is 0.
     * Call wasNull afterwards to tell a stored 0 from a NULL.
     */
    @Override
    public int getInt(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getInt(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * For example, a NULL column read here yields 0.0, and a following wasNull call returns true.
     */
    @Override
    public double getDouble(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getDouble(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * This wrapper adds no copy of its own: the caller receives the array exactly as the delegate
     * returned it.
     */
    @Override
    public byte[] getBytes(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getBytes(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getBoolean(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Narrowing to byte is done by the delegate. For a stored 300, whether the result is an error
     * or a converted value is its decision, not this wrapper's.
     */
    @Override
    public byte getByte(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getByte(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public short getShort(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getShort(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public long getLong(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getLong(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Any precision lost when a wider numeric column is narrowed to float is lost inside the
     * delegate. The wrapper only passes the value along.
     */
    @Override
    public float getFloat(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getFloat(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Deprecated JDBC overload. The annotation only silences the compiler's deprecation warning,
     * and scale is still forwarded as given: scale 2 asks the delegate for a value with two
     * fractional digits.
     */
    @SuppressWarnings("deprecation")
    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
      try
      {
        return this.delegate.getBigDecimal(columnIndex, scale);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Date, time and timestamp getters without a Calendar leave time-zone handling to the
     * delegate. The Calendar overloads near the end of the class pass one through.
     */
    @Override
    public Date getDate(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getDate(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getTime(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getTimestamp(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

  
    /**
     * The stream comes from the delegate and belongs to its current row. Under JDBC it should be
     * read fully before the cursor moves or the next column is fetched.
     */
    @SuppressWarnings("deprecation")
    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getAsciiStream(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Deprecated in JDBC and forwarded as is. The suppress annotation keeps this override from
     * raising a deprecation warning.
     */
    @SuppressWarnings("deprecation")
    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getUnicodeStream(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getBinaryStream(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * The delegate's mapping of the column's SQL type decides the Java type of the result. This
     * wrapper does no conversion of its own.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getObject(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

   

    /**
     * Label overloads pass the label unchanged, and the delegate resolves it to a column. An
     * unknown label reaches the owner as the delegate's SQLException.
     */
    @Override
    public String getString(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getString(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getBoolean(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Works like the index form, with the delegate first resolving the label and then narrowing
     * the value to byte.
     */
    @Override
    public byte getByte(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getByte(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public short getShort(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getShort(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public int getInt(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getInt(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public long getLong(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getLong(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getFloat(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getDouble(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Deprecated label form of the scaled read. Both the label and scale reach the delegate
     * untouched.
     */
    @SuppressWarnings("deprecation")
    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
    {
      try
      {
        return this.delegate.getBigDecimal(columnLabel, scale);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getBytes(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getDate(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getTime(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getTimestamp(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getAsciiStream(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @SuppressWarnings("deprecation")
    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getUnicodeStream(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getBinaryStream(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Warnings come from the delegate's own chain. The clearWarnings method below resets that same
     * chain, so the two calls agree when made through this wrapper.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
      try
      {
        return this.delegate.getWarnings();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void clearWarnings() throws SQLException
    {
      try
      {
        this.delegate.clearWarnings();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Returns the delegate's cursor name. If the delegate signals an unsupported feature with
     * SQLFeatureNotSupportedException, that subclass of SQLException is also caught and reported.
     */
    @Override
    public String getCursorName() throws SQLException
    {
      try
      {
        return this.delegate.getCursorName();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * The metadata object is the delegate's own and is not wrapped. SQLExceptions raised by its
     * methods therefore do not pass through handleException.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
      try
      {
        return this.delegate.getMetaData();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getObject(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }	
    }

    /**
     * Turns a label into the index the int overloads accept. With three columns and the label in
     * the second position, it returns 2, and getInt(2) then reads that column.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.findColumn(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }


    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getCharacterStream(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getCharacterStream(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Unlike the deprecated overload, this one passes no scale, so the scale the value carries is
     * left to the delegate.
     */
    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getBigDecimal(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getBigDecimal(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Cursor-position queries read the delegate's state. The navigation methods of this wrapper
     * move that same state, so the two always agree.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException
    {
      try
      {
        return this.delegate.isBeforeFirst();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
      try
      {
        return this.delegate.isAfterLast();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public boolean isFirst() throws SQLException
    {
      try
      {
        return this.delegate.isFirst();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public boolean isLast() throws SQLException
    {
      try
      {
        return this.delegate.isLast();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Scrolling calls like this one need a scrollable delegate. On a forward-only result set JDBC
     * requires a SQLException, which is reported to the owner like any other.
     */
    @Override
    public void beforeFirst() throws SQLException
    {
      try
      {
        this.delegate.beforeFirst();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void afterLast() throws SQLException
    {
      try
      {
        this.delegate.afterLast();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public boolean first() throws SQLException
    {
      try
      {
        return this.delegate.first();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public boolean last() throws SQLException
    {
      try
      {
        return this.delegate.last();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public int getRow() throws SQLException
    {
      try
      {
        return this.delegate.getRow();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * row keeps its JDBC meaning: positive values count from the start and negative ones from the
     * end. So absolute(1) lands on the first row and absolute(-1) on the last.
     */
    @Override
    public boolean absolute(int row) throws SQLException
    {
      try
      {
        return this.delegate.absolute(row);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * rows counts from the current position. relative(0) leaves the cursor in place, and
     * relative(-2) steps back two rows, which again needs a scrollable delegate.
     */
    @Override
    public boolean relative(int rows) throws SQLException
    {
      try
      {
        return this.delegate.relative(rows);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Moves back one row. It returns false when the cursor ends before the first row.
     */
    @Override
    public boolean previous() throws SQLException
    {
      try
      {
        return this.delegate.previous();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }  	
    }

    /**
     * direction is one of the ResultSet FETCH_ constants. Checking it is left to the delegate.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
      try
      {
        this.delegate.setFetchDirection(direction);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
      try
      {
        return this.delegate.getFetchDirection();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * The fetch size is a hint. 0 lets the delegate choose, and under JDBC a negative count is
     * refused with SQLException.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException
    {
      try
      {
        this.delegate.setFetchSize(rows);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public int getFetchSize() throws SQLException
    {
      try
      {
        return this.delegate.getFetchSize();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Reports one of the ResultSet TYPE_ constants chosen when the delegate was created. Whether
     * the scrolling methods above can work follows from it.
     */
    @Override
    public int getType() throws SQLException
    {
      try
      {
        return this.delegate.getType();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Reports one of the CONCUR_ constants. The update methods below need CONCUR_UPDATABLE on the
     * delegate.
     */
    @Override
    public int getConcurrency() throws SQLException
    {
      try
      {
        return this.delegate.getConcurrency();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * rowUpdated, rowInserted and rowDeleted report what the delegate detected for the current
     * row, and the answer depends on the delegate's ability to see such changes.
     */
    @Override
    public boolean rowUpdated() throws SQLException
    {
      try
      {
        return this.delegate.rowUpdated();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
      try
      {
        return this.delegate.rowInserted();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
      try
      {
        return this.delegate.rowDeleted();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * The update methods change the delegate's current row or its insert-row buffer. Nothing
     * reaches the database until updateRow or insertRow is called.
     */
    @Override
    public void updateNull(int columnIndex) throws SQLException
    {
      try
      {
        this.delegate.updateNull(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateBoolean(int columnIndex, boolean value) throws SQLException
    {
      try
      {
        this.delegate.updateBoolean(columnIndex, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateByte(int columnIndex, byte value) throws SQLException
    {
      try
      {
        this.delegate.updateByte(columnIndex, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateShort(int columnIndex, short value) throws SQLException
    {
      try
      {
        this.delegate.updateShort(columnIndex, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateInt(int columnIndex, int value) throws SQLException
    {
      try
      {
        this.delegate.updateInt(columnIndex, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateLong(int columnIndex, long value) throws SQLException
    {
      try
      {
        this.delegate.updateLong(columnIndex, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateFloat(int columnIndex, float value) throws SQLException
    {
      try
      {
        this.delegate.updateFloat(columnIndex, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateDouble(int columnIndex, double value) throws SQLException
    {
      try
      {
        this.delegate.updateDouble(columnIndex, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * A null decimal is forwarded as is, and how it is stored is left to the delegate.
     */
    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal decimal) throws SQLException
    {
      try
      {
        this.delegate.updateBigDecimal(columnIndex, decimal);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateString(int columnIndex, String value) throws SQLException
    {
      try
      {
        this.delegate.updateString(columnIndex, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }  	
    }

    @Override
    public void updateBytes(int columnIndex, byte[] value) throws SQLException
    {
      try
      {
        this.delegate.updateBytes(columnIndex, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateDate(int columnIndex, Date date) throws SQLException
    {
      try
      {
        this.delegate.updateDate(columnIndex, date);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateTime(int columnIndex, Time time) throws SQLException
    {
      try
      {
        this.delegate.updateTime(columnIndex, time);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp timestamp) throws SQLException
    {
      try
      {
        this.delegate.updateTimestamp(columnIndex, timestamp);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * The int length is forwarded unchanged. The long overloads further down cover lengths above
     * Integer.MAX_VALUE, which is 2147483647.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream, int length) throws SQLException
    {
      try
      {
        this.delegate.updateAsciiStream(columnIndex, stream, length);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream, int length) throws SQLException
    {
      try
      {
        this.delegate.updateBinaryStream(columnIndex, stream, length);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException
    {
      try
      {
        this.delegate.updateCharacterStream(columnIndex, reader, length);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Under JDBC, scaleOrLength is the number of digits after the decimal point for decimal values
     * and the length for stream or reader values. For example, BigDecimal 3.14159 with 2 asks for
     * a scale of 2.
     */
    @Override
    public void updateObject(int columnIndex, Object value, int scaleOrLength) throws SQLException
    {
      try
      {
        this.delegate.updateObject(columnIndex, value, scaleOrLength);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateObject(int columnIndex, Object value) throws SQLException
    {
      try
      {
        this.delegate.updateObject(columnIndex, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Label forms of the updates resolve the column through the delegate, just as the label
     * getters do.
     */
    @Override
    public void updateNull(String columnLabel) throws SQLException
    {
      try
      {
        this.delegate.updateNull(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateBoolean(String columnLabel, boolean value) throws SQLException
    {
      try
      {
        this.delegate.updateBoolean(columnLabel, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateByte(String columnLabel, byte value) throws SQLException
    {
      try
      {
        this.delegate.updateByte(columnLabel, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateShort(String columnLabel, short value) throws SQLException
    {
      try
      {
        this.delegate.updateShort(columnLabel, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateInt(String columnLabel, int value) throws SQLException
    {
      try
      {
        this.delegate.updateInt(columnLabel, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateLong(String columnLabel, long value) throws SQLException
    {
      try
      {
        this.delegate.updateLong(columnLabel, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateFloat(String columnLabel, float value) throws SQLException
    {
      try
      {
        this.delegate.updateFloat(columnLabel, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateDouble(String columnLabel, double value) throws SQLException
    {
      try
      {
        this.delegate.updateDouble(columnLabel, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal decimal) throws SQLException
    {
      try
      {
        this.delegate.updateBigDecimal(columnLabel, decimal);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateString(String columnLabel, String value) throws SQLException
    {
      try
      {
        this.delegate.updateString(columnLabel, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }  	
    }

    @Override
    public void updateBytes(String columnLabel, byte[] value) throws SQLException
    {
      try
      {
        this.delegate.updateBytes(columnLabel, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateDate(String columnLabel, Date date) throws SQLException
    {
      try
      {
        this.delegate.updateDate(columnLabel, date);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateTime(String columnLabel, Time time) throws SQLException
    {
      try
      {
        this.delegate.updateTime(columnLabel, time);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp timestamp) throws SQLException
    {
      try
      {
        this.delegate.updateTimestamp(columnLabel, timestamp);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream stream, int length) throws SQLException
    {
      try
      {
        this.delegate.updateAsciiStream(columnLabel, stream, length);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream stream, int length) throws SQLException
    {
      try
      {
        this.delegate.updateBinaryStream(columnLabel, stream, length);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException
    {
      try
      {
        this.delegate.updateCharacterStream(columnLabel, reader, length);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateObject(String columnLabel, Object value, int scaleOrLength) throws SQLException
    {
      try
      {
        this.delegate.updateObject(columnLabel, value, scaleOrLength);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void updateObject(String columnLabel, Object value) throws SQLException
    {
      try
      {
        this.delegate.updateObject(columnLabel, value);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Needs a prior moveToInsertRow. The delegate sends the insert-row buffer built by the update
     * calls, and moveToCurrentRow then returns the cursor to where it was.
     */
    @Override
    public void insertRow() throws SQLException
    {
      try
      {
        this.delegate.insertRow();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Sends the pending column updates for the current row. Calling cancelRowUpdates first
     * discards them instead.
     */
    @Override
    public void updateRow() throws SQLException
    {
      try
      {
        this.delegate.updateRow();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Deletes the current row through the delegate. It is not allowed while the cursor is on the
     * insert row.
     */
    @Override
    public void deleteRow() throws SQLException
    {
      try
      {
        this.delegate.deleteRow();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Reloads the current row through the delegate. Under JDBC, updates made on that row without a
     * following updateRow are lost.
     */
    @Override
    public void refreshRow() throws SQLException
    {
      try
      {
        this.delegate.refreshRow();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
      try
      {
        this.delegate.cancelRowUpdates();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Switches the delegate to its insert-row buffer. While there, the update calls fill that
     * buffer instead of the current row.
     */
    @Override
    public void moveToInsertRow() throws SQLException
    {
      try
      {
        this.delegate.moveToInsertRow();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
      try
      {
        this.delegate.moveToCurrentRow();
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * Calls the delegate's getStatement so that a failure, such as on a closed result set, still
     * reaches the owner. Its result is then discarded and the wrapper statement returned, so
     * callers get the pooled wrapper and not the driver statement. Instances bound through attach
     * return null here.
     */
    @Override
    public Statement getStatement() throws SQLException
    {
      try
      {
        this.delegate.getStatement();
        return this.statement;
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * The type map goes to the delegate unchanged, so custom SQL-type mappings are applied there.
     */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
    {
      try
      {
        return this.delegate.getObject(columnIndex, map);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * type chooses the conversion, for example Integer.class for an INT column. A target the
     * delegate cannot produce comes back as its SQLException.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
      try
      {
        return this.delegate.getObject(columnIndex, type);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
      try
      {
        return this.delegate.getObject(columnLabel, type);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getRef(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * LOB objects come straight from the delegate and are not wrapped, so failures in their own
     * methods bypass handleException.
     */
    @Override
    public Blob getBlob(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getBlob(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getClob(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getArray(columnIndex);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
    {
      try
      {
        return this.delegate.getObject(columnLabel, map);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getRef(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getBlob(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getClob(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException
    {
      try
      {
        return this.delegate.getArray(columnLabel);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    /**
     * calendar gives the time zone used to build the value when the column stores none. It is
     * forwarded as is.
     */
    @Override
    public Date getDate(int columnIndex, Calendar calendar) throws SQLException
    {
      try
      {
        return this.delegate.getDate(columnIndex, calendar);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Date getDate(String columnLabel, Calendar calendar) throws SQLException
    {
      try
      {
        return this.delegate.getDate(columnLabel, calendar);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Time getTime(int columnIndex, Calendar calendar) throws SQLException
    {
      try
      {
        return this.delegate.getTime(columnIndex, calendar);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Time getTime(String columnLabel, Calendar calendar) throws SQLException
    {
      try
      {
        return this.delegate.getTime(columnLabel, calendar);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException
    {
      try
      {
        return this.delegate.getTimestamp(columnIndex, calendar);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException
    {
      try
      {
        return this.delegate.getTimestamp(columnLabel, calendar);
      }
      catch (SQLException ex)
      {
        this.owner.handleException(ex);
        throw ex;
      }
    }
   

    /**
     * The delegate builds the URL. A column value that is not a valid URL comes back as its
     * SQLException.
     */
    @Override
    public URL getURL(int columnIndex) throws SQLException
    {
      try
      {
        return this.delegate.getURL(columnIndex);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException
    {
      try
      {
          return this.delegate.getURL(columnLabel);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateRef(int columnIndex, Ref ref) throws SQLException
    {
      try
      {
          this.delegate.updateRef(columnIndex, ref);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateRef(String columnLabel, Ref ref) throws SQLException
    {
      try
      {
          this.delegate.updateRef(columnLabel, ref);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateBlob(int columnIndex, Blob blob) throws SQLException
    {
      try
      {
          this.delegate.updateBlob(columnIndex, blob);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateBlob(String columnLabel, Blob blob) throws SQLException
    {
      try
      {
          this.delegate.updateBlob(columnLabel, blob);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateClob(int columnIndex, Clob clob) throws SQLException
    {
      try
      {
          this.delegate.updateClob(columnIndex, clob);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateClob(String columnLabel, Clob clob) throws SQLException
    {
      try
      {
          this.delegate.updateClob(columnLabel, clob);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateArray(int columnIndex, Array array) throws SQLException
    {
      try
      {
          this.delegate.updateArray(columnIndex, array);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateArray(String columnLabel, Array array) throws SQLException
    {
      try
      {
          this.delegate.updateArray(columnLabel, array);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    /**
     * Reports HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT, as the delegate sees it.
     */
    @Override
    public int getHoldability() throws SQLException
    {
      try
      {
          return this.delegate.getHoldability();
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
      try
      {
          return this.delegate.getNCharacterStream(columnIndex);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
      try
      {
          return this.delegate.getNCharacterStream(columnLabel);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    /**
     * The N-prefixed getters read national-character columns. The delegate handles any
     * character-set work, and the wrapper only adds error reporting.
     */
    @Override
    public String getNString(int columnIndex) throws SQLException
    {
      try
      {
          return this.delegate.getNString(columnIndex);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public String getNString(String columnLabel) throws SQLException
    {
      try
      {
          return this.delegate.getNString(columnLabel);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    /**
     * Asks the delegate, not the closed field. It therefore also reflects a close done elsewhere,
     * such as by the driver statement, which the field does not track.
     */
    @Override
    public boolean isClosed() throws SQLException
    {
      try
      {
          return this.delegate.isClosed();
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    /**
     * Overloads without a length let the delegate read the stream to its end.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream) throws SQLException
    {
      try
      {
          this.delegate.updateAsciiStream(columnIndex, stream);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream stream) throws SQLException
    {
      try
      {
          this.delegate.updateAsciiStream(columnLabel, stream);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    /**
     * The long length is forwarded without narrowing to int.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream, long length) throws SQLException
    {
      try
      {
          this.delegate.updateAsciiStream(columnIndex, stream, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream stream, long length) throws SQLException
    {
      try
      {
          this.delegate.updateAsciiStream(columnLabel, stream, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream) throws SQLException
    {
      try
      {
          this.delegate.updateBinaryStream(columnIndex, stream);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream stream) throws SQLException
    {
      try
      {
          this.delegate.updateBinaryStream(columnLabel, stream);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream, long length) throws SQLException
    {
      try
      {
          this.delegate.updateBinaryStream(columnIndex, stream, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream stream, long length) throws SQLException
    {
      try
      {
          this.delegate.updateBinaryStream(columnLabel, stream, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    /**
     * Builds the BLOB value from a stream, reading it to the end because no length is given.
     */
    @Override
    public void updateBlob(int columnIndex, InputStream stream) throws SQLException
    {
      try
      {
          this.delegate.updateBlob(columnIndex, stream);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateBlob(String columnLabel, InputStream stream) throws SQLException
    {
      try
      {
          this.delegate.updateBlob(columnLabel, stream);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateBlob(int columnIndex, InputStream stream, long length) throws SQLException
    {
      try
      {
          this.delegate.updateBlob(columnIndex, stream, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateBlob(String columnLabel, InputStream stream, long length) throws SQLException
    {
      try
      {
          this.delegate.updateBlob(columnLabel, stream, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException
    {
      try
      {
          this.delegate.updateCharacterStream(columnIndex, reader);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException
    {
      try
      {
          this.delegate.updateCharacterStream(columnLabel, reader);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException
    {
      try
      {
          this.delegate.updateCharacterStream(columnIndex, reader, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
    {
      try
      {
          this.delegate.updateCharacterStream(columnLabel, reader, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException
    {
      try
      {
          this.delegate.updateClob(columnIndex, reader);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException
    {
      try
      {
          this.delegate.updateClob(columnLabel, reader);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
    {
      try
      {
          this.delegate.updateClob(columnIndex, reader, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
    {
      try
      {
          this.delegate.updateClob(columnLabel, reader, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException
    {
      try
      {
          this.delegate.updateNCharacterStream(columnIndex, reader);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException
    {
      try
      {
          this.delegate.updateNCharacterStream(columnLabel, reader);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException
    {
      try
      {
          this.delegate.updateNCharacterStream(columnIndex, reader, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
    {
      try
      {
          this.delegate.updateNCharacterStream(columnLabel, reader, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    /**
     * Same reporting pattern as the other LOB updates, with the reader supplying
     * national-character content.
     */
    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException
    {
      try
      {
          this.delegate.updateNClob(columnIndex, reader);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException
    {
      try
      {
          this.delegate.updateNClob(columnLabel, reader);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
    {
      try
      {
          this.delegate.updateNClob(columnIndex, reader, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
    {
      try
      {
          this.delegate.updateNClob(columnLabel, reader, length);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNString(int columnIndex, String value) throws SQLException
    {
      try
      {
          this.delegate.updateNString(columnIndex, value);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNString(String columnLabel, String value) throws SQLException
    {
      try
      {
          this.delegate.updateNString(columnLabel, value);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException
    {
      try
      {
          return this.delegate.getNClob(columnIndex);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException
    {
      try
      {
          return this.delegate.getNClob(columnLabel);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNClob(int columnIndex, NClob clob) throws SQLException
    {
      try
      {
          this.delegate.updateNClob(columnIndex, clob);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateNClob(String columnLabel, NClob clob) throws SQLException
    {
      try
      {
          this.delegate.updateNClob(columnLabel, clob);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    /**
     * The RowId object comes from the delegate, and its value is only meaningful to the database
     * that produced it.
     */
    @Override
    public RowId getRowId(int columnIndex) throws SQLException
    {
      try
      {
          return this.delegate.getRowId(columnIndex);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException
    {
      try
      {
          return this.delegate.getRowId(columnLabel);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    /**
     * The SQLXML object is the delegate's own, so reading from it is outside the wrapper's error
     * reporting.
     */
    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
      try
      {
          return this.delegate.getSQLXML(columnIndex);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
      try
      {
          return this.delegate.getSQLXML(columnLabel);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateRowId(int columnIndex, RowId id) throws SQLException
    {
      try
      {
          this.delegate.updateRowId(columnIndex, id);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateRowId(String columnLabel, RowId id) throws SQLException
    {
      try
      {
          this.delegate.updateRowId(columnLabel, id);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML sqlxml) throws SQLException
    {
      try
      {
          this.delegate.updateSQLXML(columnIndex, sqlxml);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML sqlxml) throws SQLException
    {
      try
      {
          this.delegate.updateSQLXML(columnLabel, sqlxml);
      }
      catch (SQLException ex)
      {
          this.owner.handleException(ex);
          throw ex;
      }
    }

    /**
     * Declared without throws SQLException, which is allowed for an override. The check is handed
     * to WrapperSupport with this wrapper as its subject, and the owner plays no part.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface)
    {
        return WrapperSupport.isWrapperFor(iface, this);
    }
    /**
     * Asks WrapperSupport for an object of type iface, starting from this wrapper. A null answer
     * becomes a SQLException with SQLState HY000, the general-error state, instead of a null
     * return. The cast to T is unchecked, so it depends on WrapperSupport returning an instance of
     * iface.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        Object result = WrapperSupport.unwrap(iface, this);
        if (result == null)
        {
            // getCanonicalName gives the readable class name for the message. For a local or
            // anonymous class it returns null, and the message then ends in null.
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
        }
        return (T) result;
    }



    }
