/*
 * Presents a CallableStatement to callers while forwarding each call to an underlying statement
 * kept in delegate, which attach binds together with the owning ConnectionWrapper. Each method
 * that calls the delegate has the same shape. A NullPointerException, which is what a cleared
 * delegate produces after invalidate, is replaced by the exception from createClosedException. A
 * SQLException is first passed to a handler on the connection and then rethrown unchanged. A later
 * group of methods casts the delegate to one of two concrete statement classes, chosen by an
 * instanceof test, before calling it. The wrapper must be attached before use and reports itself
 * closed once invalidated.
 */
package dratalix.jdbcx.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import dratalix.jdbc.sqlserverbase.WrapperSupport;

/**
 * Implements CallableStatement on top of PooledPreparedStatement. The overrides here cover OUT
 * parameter registration, OUT value reads by index or by name, setters by parameter name, and
 * index setters for NClob, RowId and SQLXML. Shared state is the delegate field plus the
 * connection field from the base class, which receives SQLExceptions before they are rethrown.
 */
public class CallableStatementWrapper extends PooledPreparedStatement implements CallableStatement {
		
	/**
	 * Clearing delegate makes every later forwarding call dereference null inside its try block,
	 * so it surfaces as the closed-statement exception instead of reaching the detached statement.
	 * The base class then runs its own invalidation.
	 */
	@Override
	public void invalidate() {
		delegate = null;
		super.invalidate();
	}

	private static String footprint = "$Revision: #4 $";
	
    /**
     * Holds the same statement object that attach passes to the base class, kept with its
     * CallableStatement type so callable-only methods can be invoked without a cast. It is null
     * after the no-argument constructor until attach runs, and again after invalidate. The
     * forwarding methods detect that closed state only through the NullPointerException the null
     * produces.
     */
    protected CallableStatement delegate;		

	/**
	 * Builds an unbound wrapper that only code in this package can create. Because delegate stays
	 * null, any call made before attach is reported as a closed statement.
	 */
	CallableStatementWrapper() {}
	
    /**
     * Binds at once through attach, so a wrapper built this way is usable immediately.
     */
    public CallableStatementWrapper(ConnectionWrapper connection, CallableStatement stmt) {        
        attach(connection, stmt);
    } 
	    
	/**
	 * Hands the pair to the base class first and then stores the typed reference. Both must name
	 * the same statement so that base-class calls and callable calls act on one object. A second
	 * call replaces delegate with the new statement.
	 */
	public void attach(ConnectionWrapper connection, CallableStatement stmt) {
        super.initialize(connection, stmt);
        this.delegate = stmt;
	}
	
    /**
     * Marks an OUT or INOUT parameter by its 1-based index with a java.sql.Types code. Under JDBC
     * this must happen before execution for the value to be readable through the getters below.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
		// The NullPointerException catch is how a cleared delegate is detected: the call on null
		// throws, and createClosedException supplies the exception reported instead. A
		// NullPointerException raised inside the delegate's own code takes the same path.
		try {
			this.delegate.registerOutParameter(parameterIndex, sqlType);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			// The connection sees the failure first. Then throw e keeps the very same exception
			// object, with its SQLState and vendor code, as what the caller catches.
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * The scale is forwarded untouched. Under JDBC it sets how many digits after the decimal point
     * a NUMERIC or DECIMAL OUT value will carry.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
		try {
			this.delegate.registerOutParameter(parameterIndex, sqlType, scale);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * typeName names a user-defined or REF type for the OUT parameter. Nothing checks it here, so
     * an unknown name fails only in the delegate and comes back through the SQLException path.
     */
    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
		try {
			this.delegate.registerOutParameter(parameterIndex, sqlType, typeName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * Answers for the most recent OUT parameter read through any getter on the delegate, so it
     * must be called right after that getter. The wrapper keeps no read state of its own, so the
     * order of calls on the delegate is exactly the order made on the wrapper.
     */
    @Override
    public boolean wasNull() throws SQLException
    {
		try {
			return this.delegate.wasNull();
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * Index-based getters from here on read OUT values by 1-based position. Reading a parameter
     * that was never registered, or reading before execution, fails in the delegate. That failure
     * goes to connection.handleSqlException and is then rethrown.
     */
    @Override
    public String getString(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getString(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * Under JDBC the primitive getters return false or zero for SQL NULL. A caller who must tell
     * NULL apart from a real false or 0 has to follow the call with wasNull.
     */
    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getBoolean(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public byte getByte(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getByte(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public short getShort(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getShort(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * Same NULL rule as getBoolean: a NULL INTEGER OUT value reads as 0, and only wasNull
     * distinguishes it from a stored zero.
     */
    @Override
    public int getInt(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getInt(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public long getLong(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getLong(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public float getFloat(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getFloat(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public double getDouble(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getDouble(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * The two-argument form is deprecated in JDBC. The scale is passed through unchanged, and how
     * it is applied to the value is left to the delegate.
     */
    @Override
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
		try {
			return this.delegate.getBigDecimal(parameterIndex, scale);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getBytes(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * Without a Calendar, JDBC has the delegate build the Date in the JVM default time zone. The
     * Calendar overloads further down let the caller supply the zone instead.
     */
    @Override
    public Date getDate(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getDate(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Time getTime(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getTime(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getTimestamp(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * JDBC has the delegate choose the Java type of the result from the SQL type given to
     * registerOutParameter. The same parameter can therefore come back as different classes
     * depending on that registration.
     */
    @Override
    public Object getObject(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getObject(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getBigDecimal(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * map arrives as a raw Map and is forwarded as the type map for user-defined types. Under JDBC
     * it is used in place of the connection's map for this one call.
     */
    @Override
    public Object getObject(int parameterIndex, Map map) throws SQLException
    {
		try {
			return this.delegate.getObject(parameterIndex, map);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }

    /**
     * This typed getter and its name-based twin below pass failures to connection.handleException,
     * where the other forwarding methods here use handleSqlException. The caught type is still
     * SQLException, and it is still rethrown after handling.
     */
    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
    {
		try {
			// type names the Java class wanted. Under JDBC a conversion the delegate does not
			// support, or a null type, ends in a SQLException that takes the handled-and-rethrown
			// path.
			return this.delegate.getObject(parameterIndex, type);
		}
		catch (NullPointerException e) {
			throw createClosedException();
		}
		catch (SQLException e) {
			connection.handleException(e);
			throw e;
		}
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException
    {
		try {
			return this.delegate.getObject(parameterName, type);
		}
		catch (NullPointerException e) {
			throw createClosedException();
		}
		catch (SQLException e) {
			connection.handleException(e);
			throw e;
		}
    }
	
    @Override
    public Ref getRef(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getRef(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * The Blob comes from the delegate and is passed back as is. Its later reads go to whatever
     * object the delegate returned, not through this wrapper.
     */
    @Override
    public Blob getBlob(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getBlob(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Clob getClob(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getClob(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Array getArray(int parameterIndex) throws SQLException
    {
		try {
			return this.delegate.getArray(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * cal supplies the time zone used to build the Date when the stored value carries none. This
     * wrapper only passes it on and does not change it.
     */
    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
		try {
			return this.delegate.getDate(parameterIndex, cal);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
		try {
			return this.delegate.getTime(parameterIndex, cal);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
		try {
			return this.delegate.getTimestamp(parameterIndex, cal);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * Name-based counterparts of the index forms above. The name is forwarded as given, so
     * matching it against the procedure's parameter names, including any case rules, belongs to
     * the delegate.
     */
    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
		try {
			this.delegate.registerOutParameter(parameterName, sqlType);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
		try {
			this.delegate.registerOutParameter(parameterName, sqlType, scale);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
		try {
			this.delegate.registerOutParameter(parameterName, sqlType, typeName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * Setters by parameter name start here. Each stores an input value on the delegate for the
     * next execution and changes no state in the wrapper.
     */
    @Override
    public void setURL(String parameterName, URL val) throws SQLException
    {
		try {
			this.delegate.setURL(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * sqlType is a java.sql.Types code telling the delegate which SQL type the NULL input should
     * carry.
     */
    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException
    {
		try {
			this.delegate.setNull(parameterName, sqlType);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setBoolean(String parameterName, boolean val) throws SQLException
    {
		try {
			this.delegate.setBoolean(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setByte(String parameterName, byte val) throws SQLException
    {
		try {
			this.delegate.setByte(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setShort(String parameterName, short val) throws SQLException
    {
		try {
			this.delegate.setShort(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setInt(String parameterName, int val) throws SQLException
    {
		try {
			this.delegate.setInt(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setLong(String parameterName, long val) throws SQLException
    {
		try {
			this.delegate.setLong(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setFloat(String parameterName, float val) throws SQLException
    {
		try {
			this.delegate.setFloat(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setDouble(String parameterName, double val) throws SQLException
    {
		try {
			this.delegate.setDouble(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setBigDecimal(String parameterName, BigDecimal val) throws SQLException
    {
		try {
			this.delegate.setBigDecimal(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * A null val is forwarded as is. Whether the delegate treats it as SQL NULL is left to the
     * delegate.
     */
    @Override
    public void setString(String parameterName, String val) throws SQLException
    {
		try {
			this.delegate.setString(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setBytes(String parameterName, byte[] val) throws SQLException
    {
		try {
			this.delegate.setBytes(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setDate(String parameterName, Date val) throws SQLException
    {
		try {
			this.delegate.setDate(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setTime(String parameterName, Time val) throws SQLException
    {
		try {
			this.delegate.setTime(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * The Calendar setters give the delegate the zone used to turn the value into the stored SQL
     * form. Under JDBC the default zone is used when no Calendar is given, as in the two-argument
     * overload above.
     */
    @Override
    public void setTime(String parameterName, Time val, Calendar cal) throws SQLException
    {
		try {
			this.delegate.setTime(parameterName, val, cal);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setTimestamp(String parameterName, Timestamp val) throws SQLException
    {
		try {
			this.delegate.setTimestamp(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setTimestamp(String parameterName, Timestamp val, Calendar cal)
        throws SQLException
    {
		try {
			this.delegate.setTimestamp(parameterName, val, cal);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * The delegate reads the stream, not this wrapper. The caller must therefore keep it open
     * until the statement runs. length is a byte count in the int range; the long overloads
     * further down take larger sizes.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream val, int length) throws SQLException
    {
		try {
			this.delegate.setAsciiStream(parameterName, val, length);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setBinaryStream(String parameterName, InputStream val, int length) throws SQLException
    {
		try {
			this.delegate.setBinaryStream(parameterName, val, length);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * scale travels with targetSqlType. Under JDBC it applies to DECIMAL and NUMERIC targets and
     * is ignored for other types.
     */
    @Override
    public void setObject(String parameterName, Object val, int targetSqlType, int scale) throws SQLException
    {
		try {
			this.delegate.setObject(parameterName, val, targetSqlType, scale);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setObject(String parameterName, Object val, int targetSqlType) throws SQLException
    {
		try {
			this.delegate.setObject(parameterName, val, targetSqlType);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * With no target type given, JDBC has the delegate derive the SQL type from the Java class of
     * val.
     */
    @Override
    public void setObject(String parameterName, Object val) throws SQLException
    {
		try {
			this.delegate.setObject(parameterName, val);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * The length counts characters, not bytes, because the source is a Reader.
     */
    @Override
    public void setCharacterStream(String parameterName, Reader val, int length)
        throws SQLException
    {
		try {
			this.delegate.setCharacterStream(parameterName, val, length);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setDate(String parameterName, Date val, Calendar cal) throws SQLException
    {
		try {
			this.delegate.setDate(parameterName, val, cal);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
    {
    }
	
    /**
     * Name-based getters mirror the index getters above. They follow the same rules: primitives
     * read NULL as zero or false, and wasNull applies to the most recent read.
     */
    @Override
    public String getString(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getString(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public boolean getBoolean(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getBoolean(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public byte getByte(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getByte(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public short getShort(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getShort(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public int getInt(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getInt(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public long getLong(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getLong(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public float getFloat(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getFloat(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public double getDouble(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getDouble(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public byte[] getBytes(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getBytes(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Date getDate(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getDate(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Time getTime(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getTime(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getTimestamp(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * As with the index form, the registered SQL type decides which Java class the delegate
     * returns.
     */
    @Override
    public Object getObject(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getObject(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getBigDecimal(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Object getObject(String parameterName, Map map) throws SQLException
    {
		try {
			return this.delegate.getObject(parameterName, map);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Ref getRef(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getRef(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Blob getBlob(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getBlob(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Clob getClob(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getClob(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Array getArray(String parameterName) throws SQLException
    {
		try {
			return this.delegate.getArray(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    /**
     * The Calendar forms by name behave like the index forms. The wrapper never modifies cal.
     */
    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException
    {
		try {
			return this.delegate.getDate(parameterName, cal);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException
    {
		try {
			return this.delegate.getTime(parameterName, cal);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
    {
		try {
			return this.delegate.getTimestamp(parameterName, cal);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
    }
	
	/**
	 * Under JDBC this reads a DATALINK OUT value as a java.net.URL. Other parameter types, or a
	 * malformed value, fail inside the delegate.
	 */
	@Override
	public URL getURL(int parameterIndex) throws SQLException {

		try {
			return this.delegate.getURL(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}
	
	@Override
	public URL getURL(String parameterName) throws SQLException {

		try {
			return this.delegate.getURL(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}
	
    /**
     * From here on the delegate is cast to one of two concrete classes before the call. The
     * instanceof test picks the wrapper class from the other package; anything else falls to the
     * cast to ServerCallableStatement. The delegate therefore has to be an instance of one of
     * these two classes. A delegate of any other type raises ClassCastException, which passes
     * through both catch clauses.
     */
    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException
    {
		try {
			// With delegate null, instanceof is false, so the else branch casts null to
			// ServerCallableStatement. That cast succeeds, the call on null throws
			// NullPointerException, and the catch turns it into the closed-statement exception.
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getCharacterStream(parameterIndex);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getCharacterStream(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}
	
    /**
     * The same two-way cast as the index form, decided again on each call. attach and invalidate
     * can change delegate between calls.
     */
    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getCharacterStream(parameterName);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getCharacterStream(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}
	
    /**
     * Under JDBC the national-character reads are meant for NCHAR, NVARCHAR and LONGNVARCHAR
     * parameters. Both branches call the same method name and differ only in the static type used
     * for the call.
     */
    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getNCharacterStream(parameterIndex);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getNCharacterStream(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}
	
    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getNCharacterStream(parameterName);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getNCharacterStream(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * Returns the national-character value as a Java String. A NULL parameter, under JDBC, comes
     * back as null rather than an empty string.
     */
    @Override
    public String getNString(int parameterIndex) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getNString(parameterIndex);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getNString(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}
	
    @Override
    public String getNString(String parameterName) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getNString(parameterName);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getNString(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}
	
    /**
     * Without a length, the delegate reads the stream up to its end. The caller need not know the
     * size in advance.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setAsciiStream(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setAsciiStream(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * The long length is forwarded as is. This lets a stream larger than Integer.MAX_VALUE bytes
     * be described, which the int overload above cannot do.
     */
    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setAsciiStream(parameterName, x, length);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setAsciiStream(parameterName, x, length);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setBinaryStream(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setBinaryStream(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setBinaryStream(parameterName, x, length);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setBinaryStream(parameterName, x, length);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * Blob, Clob and NClob setters come in object, stream and stream-plus-length forms. All of
     * them forward the argument unchanged through the same two-class dispatch.
     */
    @Override
    public void setBlob(String parameterName, Blob x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setBlob(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setBlob(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setBlob(String parameterName, InputStream x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setBlob(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setBlob(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * Under JDBC the delegate rejects a length that does not match the stream. For example, length
     * 100 with an 80-byte stream gives a delegate SQLException, which reaches
     * connection.handleSqlException and is then rethrown.
     */
    @Override
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setBlob(parameterName, x, length);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setBlob(parameterName, x, length);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * Reader-based setters count characters, not bytes, in any length argument. The delegate reads
     * the Reader to its end when no length is given.
     */
    @Override
    public void setCharacterStream(String parameterName, Reader x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setCharacterStream(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setCharacterStream(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setCharacterStream(parameterName, x, length);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setCharacterStream(parameterName, x, length);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setClob(String parameterName, Clob x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setClob(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setClob(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * Under JDBC this differs from setCharacterStream only in telling the delegate to send the
     * value as a CLOB rather than as a long character value.
     */
    @Override
    public void setClob(String parameterName, Reader x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setClob(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setClob(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setClob(String parameterName, Reader x, long length) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setClob(parameterName, x, length);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setClob(parameterName, x, length);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * The national-character form of setCharacterStream. Under JDBC the value is sent for NCHAR,
     * NVARCHAR or LONGNVARCHAR parameters.
     */
    @Override
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setNCharacterStream(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setNCharacterStream(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setNCharacterStream(parameterName, x, length);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setNCharacterStream(parameterName, x, length);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * Like setClob with a Reader, but under JDBC the value is sent as an NCLOB.
     */
    @Override
    public void setNClob(String parameterName, Reader x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setNClob(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setNClob(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setNClob(String parameterName, Reader x, long length) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setNClob(parameterName, x, length);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setNClob(parameterName, x, length);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * Sends x as a national-character string. The branch chosen by instanceof does not change the
     * arguments passed.
     */
    @Override
    public void setNString(String parameterName, String x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setNString(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setNString(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * The NClob comes from whichever concrete class the delegate turned out to be. The
     * null-delegate path behaves as described for getCharacterStream.
     */
    @Override
    public NClob getNClob(int parameterIndex) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getNClob(parameterIndex);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getNClob(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}
	
    @Override
    public NClob getNClob(String parameterName) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getNClob(parameterName);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getNClob(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getRowId(parameterIndex);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getRowId(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}
	
    @Override
    public RowId getRowId(String parameterName) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getRowId(parameterName);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getRowId(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * The returned SQLXML object belongs to the delegate's result. This wrapper keeps no reference
     * to it.
     */
    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getSQLXML(parameterIndex);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getSQLXML(parameterIndex);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException
    {
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				return ((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).getSQLXML(parameterName);
			else
				return ((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).getSQLXML(parameterName);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setNClob(String parameterName, NClob x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setNClob(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setNClob(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setRowId(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setRowId(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    /**
     * Under JDBC the SQLXML value must be fully written, with its writer or stream closed, before
     * it is set. Otherwise the delegate throws, and the exception takes the handled-and-rethrown
     * path.
     */
    @Override
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setSQLXML(parameterName, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setSQLXML(parameterName, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

	
    /**
     * These index-based setters use the same two-class dispatch as the name-based forms. The same
     * rule on the delegate's type applies to them.
     */
    @Override
    public void setNClob(int parameterIndex, NClob x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setNClob(parameterIndex, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setNClob(parameterIndex, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setRowId(parameterIndex, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setRowId(parameterIndex, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

    @Override
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException
	{
		try {
			if (this.delegate instanceof dratalix.jdbc.sqlserverbase.CallableStatementWrapper)
				((dratalix.jdbc.sqlserverbase.CallableStatementWrapper)this.delegate).setSQLXML(parameterIndex, x);
			else
				((dratalix.jdbc.sqlserverbase.ServerCallableStatement)this.delegate).setSQLXML(parameterIndex, x);
		} 
		catch (NullPointerException e) {
			throw createClosedException();
		}		
		catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		}
	}

	/**
	 * Asks WrapperSupport with this wrapper as the object to test. The delegate field is not
	 * passed directly here.
	 */
	@Override
	public boolean isWrapperFor(final Class<?> iface) {
        return WrapperSupport.isWrapperFor(iface, this);
    }

    /**
     * Looks up the iface view of this wrapper through WrapperSupport. Because of erasure, the (T)
     * cast below is not checked here. A type mismatch would surface where the caller assigns the
     * result.
     */
    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        final Object o = WrapperSupport.unwrap(iface, this);
        // A null result from WrapperSupport is the only failure this method checks. In that case
        // iface must be non-null, because building the message calls iface.getCanonicalName().
        if (null == o) {
            // The SQLState HY000 is the generic error class. The message names the requested class
            // so the caller can see which unwrap failed.
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(),
                                   "HY000");
        }
        return (T) o;
    }
}
