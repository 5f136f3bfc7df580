/*
 * Adapts a ServerCallableStatement to the JDBC CallableStatement interface by forwarding almost
 * every call to the delegate field, which initialize sets right after the superclass's own setup.
 * Each forwarding method catches NullPointerException and rethrows the SQLException built by
 * translateError instead. A null delegate raises that exception, whether the wrapper was never
 * initialized or close has handed the statement back to its owner, so callers get a SQL error
 * rather than a runtime failure. close chooses, while holding the lock of the delegate's
 * connection, between closing the server statement outright and returning it to the owner for
 * reuse. isWrapperFor and unwrap answer through WrapperSupport.
 */
package dratalix.jdbc.sqlserverbase;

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

/**
 * Parameter values and OUT results are not kept here; get and set calls go straight to the
 * delegate, so this class only adds the null-delegate handling and the close-or-release choice.
 */
public class CallableStatementWrapper extends ExtendedPreparedStatement
 implements CallableStatement {

	private static String footprint = "$Revision: #4 $";
	/**
	 * Server statement that calls are forwarded to; it is null before initialize runs and after
	 * close releases it to the owner, which is the state the NullPointerException handlers below
	 * turn into a SQLException.
	 */
	ServerCallableStatement delegate;

	/**
	 * Leaves delegate null, so initialize must run before use; until then each forwarding method
	 * ends in translateError.
	 */
	CallableStatementWrapper() {
	}

	/**
	 * Builds a usable wrapper in one step by running initialize with the given statement and
	 * context.
	 */
	CallableStatementWrapper(ServerCallableStatement serverStatement, StatementContext context) {
		initialize(serverStatement, context);
	}

	/**
	 * Being final, it cannot be overridden, so the superclass and the typed delegate field always
	 * receive the same statement object, with the superclass set up first.
	 */
	final void initialize(ServerCallableStatement delegate, StatementContext context) {
		super.initialize(delegate, context);
		this.delegate = delegate;
	}

	/**
	 * Ends this wrapper's use of the statement in one of two ways. If the wrapper is not pooled,
	 * or the owner clears warnings and either the delegate is not poolable or owner.nativeBatch
	 * equals owner.exKey, the server statement is closed and delegate is left set. Otherwise the
	 * statement goes back to the owner through releaseStatement and both references are cleared.
	 * Example: pooled true and owner.clearsWarnings() false takes the release path, while pooled
	 * false takes the close path whatever the owner says.
	 */
	public void close() throws SQLException {

		// A second close after a release finds delegate null and returns without doing anything.
		if (delegate == null)
			return;

		try {

			// Locks on the connection the delegate belongs to, so the close-or-release decision
			// and the detaching happen as one step with respect to other code that locks the same
			// connection.
			synchronized (((BaseStatement) delegate).connection) {

				// Short-circuit order: when pooled is false the owner is not consulted at all;
				// isPoolable and the nativeBatch comparison are reached only when clearsWarnings
				// returns true.
				if (!pooled || (owner.clearsWarnings() && (!delegate.isPoolable()
						|| owner.nativeBatch == owner.exKey))) {

					// After this path delegate stays set, so later calls through this wrapper
					// reach the closed server statement instead of translateError.
					delegate.close();
					return;
				}

				// Release the statement to the owner
				// and detach it from this wrapper
				if (delegate != null) {
					// The surrounding null test repeats the outer one under the lock, because
					// another thread closing this same wrapper may already have released and
					// cleared the statement; this way the owner receives it only once.
					owner.releaseStatement(delegate);
					// Both references are cleared so that neither this class's methods nor the
					// superclass keep hold of a statement the owner may now hand out again; calls
					// then fall into the NullPointerException handlers.
					delegate = null;
					super.wrapped = null;
				}
			}

		} catch (NullPointerException exception) {
			// Reached when delegate was cleared between the first check and taking the lock, or
			// when a reference used in the condition was null; close then ends quietly instead of
			// throwing.
			return;
		}
	}

	/**
	 * y is a java.sql.Types code. JDBC requires OUT parameters to be registered before execution
	 * for their values to be readable through the get methods below; this wrapper only passes the
	 * call on.
	 */
	public void registerOutParameter(int x, int y) throws SQLException {
		try {
			delegate.registerOutParameter(x, y);
		} catch (NullPointerException exception) {
			// Turns the null-delegate case, whether closed or never initialized, into a
			// SQLException; the forwarding methods below repeat this pattern.
			throw translateError();
		}
	}

	/**
	 * The third argument is the scale, which JDBC uses for DECIMAL and NUMERIC OUT parameters.
	 */
	public void registerOutParameter(int x, int y, int z) throws SQLException {
		try {
			delegate.registerOutParameter(x, y, z);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The third argument is a type name, which JDBC uses for user-defined and REF OUT parameters.
	 */
	public void registerOutParameter(int x, int y, String z)
			throws SQLException {
		try {
			delegate.registerOutParameter(x, y, z);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Refers to the last OUT parameter read, so it must follow a get call; it is the only way to
	 * tell a SQL NULL from a real zero or false returned by the primitive getters.
	 */
	public boolean wasNull() throws SQLException {
		try {
			return delegate.wasNull();
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public String getString(int x) throws SQLException {
		try {
			return delegate.getString(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public boolean getBoolean(int x) throws SQLException {
		try {
			return delegate.getBoolean(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public byte getByte(int x) throws SQLException {
		try {
			return delegate.getByte(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public short getShort(int x) throws SQLException {
		try {
			return delegate.getShort(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Primitive getters cannot return null; under JDBC a SQL NULL comes back as zero or false, so
	 * check wasNull afterwards when the difference matters.
	 */
	public int getInt(int x) throws SQLException {
		try {
			return delegate.getInt(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public long getLong(int x) throws SQLException {
		try {
			return delegate.getLong(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public float getFloat(int x) throws SQLException {
		try {
			return delegate.getFloat(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public double getDouble(int x) throws SQLException {
		try {
			return delegate.getDouble(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Deprecated JDBC form: x is the parameter index and y the scale to apply to the returned
	 * value.
	 */
	public BigDecimal getBigDecimal(int x, int y) throws SQLException {
		try {
			return delegate.getBigDecimal(x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public byte[] getBytes(int x) throws SQLException {
		try {
			return delegate.getBytes(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Date getDate(int x) throws SQLException {
		try {
			return delegate.getDate(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Time getTime(int x) throws SQLException {
		try {
			return delegate.getTime(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Timestamp getTimestamp(int x) throws SQLException {
		try {
			return delegate.getTimestamp(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The Java type of the result is whatever the delegate maps the OUT value to; the Class
	 * overloads near the end ask for a specific type instead.
	 */
	public Object getObject(int x) throws SQLException {
		try {
			return delegate.getObject(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public BigDecimal getBigDecimal(int x) throws SQLException {
		try {
			return delegate.getBigDecimal(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * map holds custom SQL type to Java class mappings and is passed on as the raw Map it arrives
	 * as.
	 */
	public Object getObject(int x, Map map) throws SQLException {
		try {
			return delegate.getObject(x, map);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Ref getRef(int x) throws SQLException {
		try {
			return delegate.getRef(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Blob getBlob(int x) throws SQLException {
		try {
			return delegate.getBlob(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Clob getClob(int x) throws SQLException {
		try {
			return delegate.getClob(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Array getArray(int x) throws SQLException {
		try {
			return delegate.getArray(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Under JDBC, the Calendar supplies the time zone used to build the value when the database
	 * stores none; the Time and Timestamp forms below work the same way.
	 */
	public Date getDate(int x, Calendar y) throws SQLException {
		try {
			return delegate.getDate(x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Time getTime(int x, Calendar y) throws SQLException {
		try {
			return delegate.getTime(x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Timestamp getTimestamp(int x, Calendar y) throws SQLException {
		try {
			return delegate.getTimestamp(x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Name-based forms of the three registerOutParameter overloads above; the arguments mean the
	 * same, with the parameter name in place of the index.
	 */
	public void registerOutParameter(String x, int y) throws SQLException {
		try {
			delegate.registerOutParameter(x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void registerOutParameter(String x, int y, int z)
			throws SQLException {
		try {
			delegate.registerOutParameter(x, y, z);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void registerOutParameter(String x, int y, String z)
			throws SQLException {
		try {
			delegate.registerOutParameter(x, y, z);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The named setters from here on bind input values by parameter name, with s the name and the
	 * other arguments the value and its options.
	 */
	public void setURL(String s, URL u) throws SQLException {
		try {
			delegate.setURL(s, u);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * x is the java.sql.Types code of the parameter being set to SQL NULL.
	 */
	public void setNull(String s, int x) throws SQLException {
		try {
			delegate.setNull(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBoolean(String s, boolean x) throws SQLException {
		try {
			delegate.setBoolean(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setByte(String s, byte x) throws SQLException {
		try {
			delegate.setByte(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setShort(String s, short x) throws SQLException {
		try {
			delegate.setShort(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setInt(String s, int x) throws SQLException {
		try {
			delegate.setInt(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setLong(String s, long x) throws SQLException {
		try {
			delegate.setLong(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setFloat(String s, float x) throws SQLException {
		try {
			delegate.setFloat(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setDouble(String s, double x) throws SQLException {
		try {
			delegate.setDouble(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBigDecimal(String s, BigDecimal x) throws SQLException {
		try {
			delegate.setBigDecimal(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setString(String s, String x) throws SQLException {
		try {
			delegate.setString(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBytes(String s, byte[] x) throws SQLException {
		try {
			delegate.setBytes(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setDate(String s, Date x) throws SQLException {
		try {
			delegate.setDate(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setTime(String s, Time x) throws SQLException {
		try {
			delegate.setTime(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setTime(String s, Time x, Calendar y) throws SQLException {
		try {
			delegate.setTime(s, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setTimestamp(String s, Timestamp x) throws SQLException {
		try {
			delegate.setTimestamp(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setTimestamp(String s, Timestamp x, Calendar y)
			throws SQLException {
		try {
			delegate.setTimestamp(s, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * x is the stream length as an int; the long-length and length-free forms further down go to
	 * the delegate in the same way.
	 */
	public void setAsciiStream(String s, InputStream i, int x)
			throws SQLException {
		try {
			delegate.setAsciiStream(s, i, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setBinaryStream(String s, InputStream i, int x)
			throws SQLException {
		try {
			delegate.setBinaryStream(s, i, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * t is the target java.sql.Types code and y the scale, or the length for stream and reader
	 * values, as JDBC defines it.
	 */
	public void setObject(String s, Object x, int t, int y) throws SQLException {
		try {
			delegate.setObject(s, x, t, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Without a scale argument, the delegate's defaults for the target type t apply.
	 */
	public void setObject(String s, Object x, int t) throws SQLException {
		try {
			delegate.setObject(s, x, t);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setObject(String s, Object x) throws SQLException {
		try {
			delegate.setObject(s, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setCharacterStream(String s, Reader i, int x)
			throws SQLException {
		try {
			delegate.setCharacterStream(s, i, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setDate(String s, Date x, Calendar y) throws SQLException {
		try {
			delegate.setDate(s, x, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public void setNull(String s, int x, String y) throws SQLException {
	}

	/**
	 * The named getters mirror the index getters above and get the same null-delegate handling.
	 */
	public String getString(String s) throws SQLException {
		try {
			return delegate.getString(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public boolean getBoolean(String s) throws SQLException {
		try {
			return delegate.getBoolean(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public byte getByte(String s) throws SQLException {
		try {
			return delegate.getByte(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public short getShort(String s) throws SQLException {
		try {
			return delegate.getShort(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public int getInt(String s) throws SQLException {
		try {
			return delegate.getInt(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public long getLong(String s) throws SQLException {
		try {
			return delegate.getLong(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public float getFloat(String s) throws SQLException {
		try {
			return delegate.getFloat(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public double getDouble(String s) throws SQLException {
		try {
			return delegate.getDouble(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public byte[] getBytes(String s) throws SQLException {
		try {
			return delegate.getBytes(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Date getDate(String s) throws SQLException {
		try {
			return delegate.getDate(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Time getTime(String s) throws SQLException {
		try {
			return delegate.getTime(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Timestamp getTimestamp(String s) throws SQLException {
		try {
			return delegate.getTimestamp(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Object getObject(String s) throws SQLException {
		try {
			return delegate.getObject(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public BigDecimal getBigDecimal(String s) throws SQLException {
		try {
			return delegate.getBigDecimal(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * As with the index form, the type map is passed through unchanged.
	 */
	public Object getObject(String s, Map y) throws SQLException {
		try {
			return delegate.getObject(s, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Ref getRef(String s) throws SQLException {
		try {
			return delegate.getRef(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Blob getBlob(String s) throws SQLException {
		try {
			return delegate.getBlob(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Clob getClob(String s) throws SQLException {
		try {
			return delegate.getClob(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Array getArray(String s) throws SQLException {
		try {
			return delegate.getArray(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Date getDate(String s, Calendar y) throws SQLException {
		try {
			return delegate.getDate(s, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Time getTime(String s, Calendar y) throws SQLException {
		try {
			return delegate.getTime(s, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public Timestamp getTimestamp(String s, Calendar y) throws SQLException {
		try {
			return delegate.getTimestamp(s, y);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * The URL getters return the java.net.URL object the delegate builds; no conversion happens in
	 * this wrapper.
	 */
	public URL getURL(int x) throws SQLException {
		try {
			return delegate.getURL(x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	public URL getURL(String s) throws SQLException {
		try {
			return delegate.getURL(s);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	@Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException {
	    try {
	    	return delegate.getCharacterStream(parameterIndex);
	    } catch (NullPointerException exception) {
	   	    throw translateError();
	    }
    }

	@Override
    public Reader getCharacterStream(String parameterName) throws SQLException {
	    try {
	    	return delegate.getCharacterStream(parameterName);
	    } catch (NullPointerException exception) {
	   	    throw translateError();
	    }
    }

	/**
	 * National-character variants cover NCHAR, NVARCHAR and NCLOB values.
	 */
	@Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
	    try {
	    	return delegate.getNCharacterStream(parameterIndex);
	    } catch (NullPointerException exception) {
	   	    throw translateError();
	    }
    }

	@Override
    public Reader getNCharacterStream(String parameterName) throws SQLException {
	    try {
	    	return delegate.getNCharacterStream(parameterName);
	    } catch (NullPointerException exception) {
	   	    throw translateError();
	    }
    }

	@Override
    public String getNString(int parameterIndex) throws SQLException {
	    try {
	    	return delegate.getNString(parameterIndex);
	    } catch (NullPointerException exception) {
	   	    throw translateError();
	    }
    }

	@Override
    public String getNString(String parameterName) throws SQLException {
	    try {
	    	return delegate.getNString(parameterName);
	    } catch (NullPointerException exception) {
	   	    throw translateError();
	    }
    }

	/**
	 * In JDBC, the length-free stream setters leave the delegate to read the stream up to its end.
	 */
	@Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
	    try {
	    	delegate.setAsciiStream(parameterName, x);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	/**
	 * A long length, unlike the int forms above, can describe values larger than
	 * Integer.MAX_VALUE.
	 */
	@Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
	    try {
	    	delegate.setAsciiStream(parameterName, x, length);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
	    try {
	    	delegate.setBinaryStream(parameterName, x);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
	    try {
	    	delegate.setBinaryStream(parameterName, x, length);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setBlob(String parameterName, Blob x) throws SQLException {
	    try {
	    	delegate.setBlob(parameterName, x);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	/**
	 * Here the InputStream supplies the bytes in place of a Blob object.
	 */
	@Override
    public void setBlob(String parameterName, InputStream x) throws SQLException {
	    try {
	    	delegate.setBlob(parameterName, x);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
	    try {
	    	delegate.setBlob(parameterName, x, length);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
	    try {
	    	delegate.setCharacterStream(parameterName, x);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
	    try {
	    	delegate.setCharacterStream(parameterName, x, length);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setClob(String parameterName, Clob x) throws SQLException {
	    try {
	    	delegate.setClob(parameterName, x);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setClob(String parameterName, Reader x) throws SQLException {
	    try {
	    	delegate.setClob(parameterName, x);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setClob(String parameterName, Reader x, long length) throws SQLException {
	    try {
	    	delegate.setClob(parameterName, x, length);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
	    try {
	    	delegate.setNCharacterStream(parameterName, x);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
	    try {
	    	delegate.setNCharacterStream(parameterName, x, length);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setNClob(String parameterName, Reader x) throws SQLException {
	    try {
	    	delegate.setNClob(parameterName, x);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setNClob(String parameterName, Reader x, long length) throws SQLException {
	    try {
	    	delegate.setNClob(parameterName, x, length);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }

	@Override
    public void setNString(String parameterName, String x) throws SQLException {
	    try {
	    	delegate.setNString(parameterName, x);
	    } catch (NullPointerException exception) {
			throw translateError();
	    }
    }	
	
	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		try {
			return delegate.getNClob(parameterIndex);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		try {
			return delegate.getNClob(parameterName);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * RowId, SQLXML and NClob accessors each come in index and name forms below.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		try {
			return delegate.getRowId(parameterIndex);
		} catch (NullPointerException exception) {
			throw translateError();
		}	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		try {
			return delegate.getRowId(parameterName);
		} catch (NullPointerException exception) {
			throw translateError();
		}	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		try {
			return delegate.getSQLXML(parameterIndex);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		try {
			return delegate.getSQLXML(parameterName);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		try {
			delegate.setNClob(parameterName, value);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * This index form is declared in this class, so it goes to the typed delegate, as the named
	 * form does.
	 */
	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		try {
			delegate.setNClob(parameterIndex, value);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}
	
	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		try {
			delegate.setRowId(parameterName, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		try {
			delegate.setRowId(parameterIndex, x);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject)
			throws SQLException {
		try {
			delegate.setSQLXML(parameterName, xmlObject);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {
		try {
			delegate.setSQLXML(parameterIndex, xmlObject);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Asks the delegate to convert the OUT value to type; any failure other than a
	 * NullPointerException reaches the caller as the delegate throws it, not through
	 * translateError.
	 */
	@Override
	public <T> T getObject(int x, Class<T> type) throws SQLException {
		try {
			return delegate.getObject(x, type);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	@Override
	public <T> T getObject(String s, Class<T> type) throws SQLException {
		try {
			return delegate.getObject(s, type);
		} catch (NullPointerException exception) {
			throw translateError();
		}
	}

	/**
	 * Answers through WrapperSupport without touching delegate, so it works even after close and
	 * declares no SQLException.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) {
		return WrapperSupport.isWrapperFor(iface, this);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {

		// The cast is unchecked; the object returned is whatever WrapperSupport finds for iface.
		T result = (T)WrapperSupport.unwrap(iface, this);
		
		// A null result means WrapperSupport could not unwrap to iface; the exception carries
		// SQLState HY000, the general error class, along with the requested class name.
		if (result == null) {
			throw new SQLException("Cannot unwrap object to class "
					+ iface.getCanonicalName(), "HY000");
		}

		return result;
	}


}
