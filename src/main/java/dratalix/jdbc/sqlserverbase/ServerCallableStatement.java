/*
 * Implements the callable-statement side of the driver on top of BasePreparedStatement.
 * registerOutParameter stores a fresh ParameterValue in the shared parameters store under 2, named
 * setters bind values through setParameter, and getters read values back after execution. The
 * value getters follow one path: a guard on state and protocol, then a lookup through
 * cancelInternal (by position) or resolveResultFlag (by name) that fetches further results while
 * the value is still unbound, then an update of lastWasNull, then a conversion call on
 * ParameterValue. Public methods that touch state serialise on the inherited lock, and the named
 * variants also require the connection metadata to report named-parameter support. A getter finds
 * only parameters that were registered or set beforehand; otherwise the lookup throws.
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
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Shares lock, state, connection, parameters, statementImpl, warnings and errorFactory with its
 * base class. Every synchronized block here uses that one lock, so the many overloads that call
 * each other while holding it simply re-enter it, which Java allows for the same thread.
 */
public class ServerCallableStatement extends BasePreparedStatement implements CallableStatement
{
	private static String footprint = "$Revision: #6 $";

	/**
	 * Records whether the most recent value getter saw a NULL value. Getters write it just before
	 * they return and wasNull reads it. init resets it to false, so wasNull reports false until a
	 * getter has run.
	 */
	boolean lastWasNull;

	/**
	 * Performs no setup of its own; connection, SQL and cursor settings reach the base class only
	 * through init.
	 */
	public ServerCallableStatement()
	{
		super();
	}

	public ServerCallableStatement(BaseConnection conn, String sql, int resultSetType, int resultSetConcurrency,
			int stmtColEncSetting)
			throws SQLException
	{
		// Delegates all setup to init, the same public method a caller uses after the no-argument
		// constructor, so both ways of building an instance configure it identically.
		init(conn, sql, resultSetType, resultSetConcurrency, stmtColEncSetting);
	}

	public void init(BaseConnection conn, String sql, int resultSetType, int resultSetConcurrency, int stmtColEncSetting)
			throws SQLException
	{
		// Hands connection, SQL, result-set type, concurrency and stmtColEncSetting to the base
		// initializer, together with the fixed trailing arguments false, null and null.
		super.initialize(conn, sql, resultSetType, resultSetConcurrency, stmtColEncSetting, false, null, null);

		// The null flag is reset after base initialization, so a re-initialised instance does not
		// report a stale wasNull answer from its earlier use.
		lastWasNull = false;
	}

	/**
	 * Rejects batch execution for callable parameter sets, otherwise forwards to super.
	 */
	@Override
	public int[] executeBatch() throws SQLException
	{
		// The check runs before super.executeBatch, so a statement with registered output
		// parameters fails with 6092 without reaching the base batch code at all.
		if (parameters.isOutputSet())
		{
			throw errorFactory.createException(6092);
		}
		return super.executeBatch();
	}

	/**
	 * Marks the parameters dirty before clearing them.
	 */
	@Override
	public void clearParameters() throws SQLException
	{
		synchronized (lock)
		{
			// Both the flag change and the base clear happen inside one synchronized block, so no
			// other locked method runs between them.
			parameters.setDirty(true);

			super.clearParameters();
		}
	}

	/**
	 * beginExecute clears the dirty bit before the base implementation runs.
	 */
	@Override
	final void beginExecute() throws SQLException
	{
		parameters.setDirty(false);
		super.beginExecute();
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			// The guard shared by nearly every method below throws 6009 in three cases: state is
			// 4, the connection has no protocol, or the protocol's mode is 1. The null test comes
			// before the mode test, so short-circuit evaluation never dereferences a missing
			// protocol.
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			// The lookup may fetch further results before it returns. Reading an output parameter
			// can therefore move the statement past pending results and add warnings, as
			// cancelInternal shows.
			ParameterValue param = cancelInternal(parameterIndex);

			// The flag is stored before the early return, so wasNull reflects this call whether or
			// not the value was NULL.
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			// The parameter's own sqlType is passed back into the conversion, so the result
			// follows the type given at registration.
			return param.getArray(param.sqlType, errorFactory);
		}
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return param.getBigDecimal(errorFactory);
		}
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			// The caller's scale is handed to getScaledBigDecimal. A NULL parameter returns null
			// before any scaling is attempted.
			return param.getScaledBigDecimal(scale, errorFactory);
		}
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			// A BLOB is accepted as is, and a LONGVARBINARY only when protocol.isCurrent() is
			// true; any other type throws 6008. A VARBINARY parameter, for example, fails here.
			// The check comes before the null test, so a mismatched type throws even when the
			// value is NULL, and lastWasNull is left unchanged.
			if ((param.sqlType != Types.BLOB) && ((param.sqlType != Types.LONGVARBINARY) || !connection.protocol
					.isCurrent()))
			{

				throw errorFactory.createException(6008);
			}

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return param.getBlob(connection, errorFactory);
		}
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				// JDBC primitive getters cannot return null, so a NULL value yields false here.
				// The caller must consult wasNull to tell it apart from a stored false.
				return false;
			}

			return param.getBoolean(errorFactory);
		}
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				// A NULL value yields 0, which only wasNull can distinguish from a stored zero;
				// the other numeric getters follow the same rule.
				return 0;
			}

			return param.getByte(errorFactory);
		}
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			// Length -1 is passed together with a source resolved from the connection properties;
			// the named getBytes uses the same call shape.
			return param.getBytes(-1, param.resolveSource(connection.connectionProperties), errorFactory);
		}
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			// CLOB, NCLOB and -10 are accepted unconditionally, and LONGVARCHAR and LONGNVARCHAR
			// only when protocol.isCurrent() is true. Traced for VARCHAR: the first three
			// inequalities hold and the inner pair of inequalities is true, so the last clause is
			// true and 6008 is thrown.
			if ((param.sqlType != Types.CLOB) && (param.sqlType != -10) && (param.sqlType != Types.NCLOB)
					&& ((param.sqlType != Types.LONGVARCHAR && param.sqlType != Types.LONGNVARCHAR)
							|| !connection.protocol.isCurrent()))
			{
				throw errorFactory.createException(6008);
			}

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return param.getClob(connection, errorFactory);
		}
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return param.getDate(errorFactory);
		}
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			// The calendar goes to getDateInCalendar. A NULL value returns null without the
			// calendar being used.
			return param.getDateInCalendar(cal, errorFactory);
		}
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				// A NULL double reads as 0.0; only wasNull tells it apart from a real zero.
				return 0.0;
			}

			return param.getDouble(errorFactory);
		}
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return 0;
			}

			return param.getFloat(errorFactory);
		}
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return 0;
			}

			return param.getInt(errorFactory);
		}
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return 0;
			}

			return param.getLong(errorFactory);
		}
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			// SQLXML and NCLOB parameters are wrapped by LobFactory and bypass both mapSqlType and
			// getValueAs.
			if (param.sqlType == Types.SQLXML)
			{
				return LobFactory.createSqlXml(param.getValue(), connection, errorFactory);
			}

			if (param.sqlType == Types.NCLOB)
			{
				return LobFactory.createNClob(param.getValue(), connection, errorFactory);
			}

			// mapSqlType turns the registered JDBC type into the internal type code that
			// getValueAs takes; a result of 99 selects the result-set branch below.
			int javaType = BaseData.mapSqlType(param.sqlType);

			if (javaType == 99)
			{
				// For code 99 the value is returned as a result set. The method searches the
				// statement's index list for this zero-based position and builds a result set from
				// that column's metadata. Example: parameterIndex 3 with indices {0, 2} matches at
				// i = 1, so column 1 is used. When the index list is null, control falls through
				// to getValueAs.
				ColumnMeta columnMeta[] = statementImpl.getColumnMetas();
				int outparamIndices[] = statementImpl.getIndexes();
				int columnIndex = -1;
				if (outparamIndices != null)
				{
					// find the column that carries this output parameter
					for (int i = 0; i < outparamIndices.length; ++i)
					{
						if (parameterIndex - 1 == outparamIndices[i])
						{
							columnIndex = i;
							break;
						}
					}
					ColumnList colMeta = statementImpl.getColumnMeta(columnIndex);
					return DriverUtil.classCreator.createResultSet(this, colMeta, columnMeta[columnIndex]);
				}
			}

			// Passes the mapped type, -1 and the connection, the same arguments the named
			// getObject uses for its final conversion.
			return param.getValueAs(javaType, -1, connection, errorFactory);
		}
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
	{
		synchronized (lock)
		{
			// The type map is not consulted. The call re-enters the lock and returns exactly what
			// getObject(int) returns.
			return getObject(parameterIndex);
		}
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			// getRef is unsupported. It raises 6003 with the method name as its argument, before
			// any state check is made.
			throw errorFactory.createException(6003, new String[] { "CallableStatement.getRef" });
		}
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return 0;
			}

			return param.getShort(errorFactory);
		}
	}

	@Override
	public String getString(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			// sqlType -100008 is handled before the null test. The matching column is found with
			// the same index search as getObject, a result set is built for it, and its toString
			// is returned. This path returns before lastWasNull is assigned, so wasNull still
			// reports the previous getter's answer.
			if (param.sqlType == -100008)
			{
				ColumnMeta columnMeta[] = statementImpl.getColumnMetas();
				int outparamIndices[] = statementImpl.getIndexes();
				int columnIndex = -1;
				if (outparamIndices != null)
				{
					// find the column that carries this output parameter
					for (int i = 0; i < outparamIndices.length; ++i)
					{
						if (parameterIndex - 1 == outparamIndices[i])
						{
							columnIndex = i;
							break;
						}
					}
					ColumnList colMeta = statementImpl.getColumnMeta(columnIndex);
					return DriverUtil.classCreator.createResultSet(this, colMeta, columnMeta[columnIndex]).toString();
				}
			}

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			// A non-null value is converted with length -1, as in the named getString.
			return param.getString(-1, errorFactory);
		}
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return param.getTime(errorFactory);
		}
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			// The calendar is used only for a non-null value and is passed to getTimeInCalendar
			// unchanged.
			return param.getTimeInCalendar(cal, errorFactory);
		}
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return param.getTimestamp(errorFactory);
		}
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return param.getTimestampInCalendar(cal, errorFactory);
		}
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
	{
		synchronized (lock)
		{
			// adjustSqlType is applied before the state guard, so any error it raises takes
			// precedence over 6009. checkTypeSupport then rejects the adjusted type before
			// anything is stored.
			int newSqlType = adjustSqlType(sqlType);

			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			checkTypeSupport(newSqlType);
			// A new ParameterValue with scale -1 is created for each registration and stored under
			// 2 at this position, which is where cancelInternal looks first.
			ParameterValue param = new ParameterValue(newSqlType, -1, connection);
			parameters.setValueAt(parameterIndex, 2, param);
		}
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
	{
		synchronized (lock)
		{
			int newSqlType = adjustSqlType(sqlType);

			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			checkTypeSupport(newSqlType);
			// Same flow as the two-argument form, except that the caller's scale is kept on the
			// new ParameterValue instead of -1.
			ParameterValue param = new ParameterValue(newSqlType, scale, connection);
			parameters.setValueAt(parameterIndex, 2, param);
		}
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		synchronized (lock)
		{
			int newSqlType = adjustSqlType(sqlType);

			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			checkTypeSupport(newSqlType);
			ParameterValue param = new ParameterValue(newSqlType, -1, connection);
			parameters.setValueAt(parameterIndex, 2, param);
			// The type name is set on the value after it has been passed to the store. The scale
			// stays -1, as in the two-argument form.
			param.typeName = typeName;
		}
	}

	/*
	 * wasNull reports whether the last value read was NULL.
	 */
	@Override
	public boolean wasNull() throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			// The flag is only read, not cleared, so repeated calls give the same answer until
			// another getter runs.
			return lastWasNull;
		}
	}

	/*
	 * Looks up the parameter at the given position and, if it is not bound yet, fetches until the output parameters
	 * have been read.
	 */
	final ParameterValue cancelInternal(int parameterIndex) throws SQLException
	{
		// Entries under 2 are tried first and those under 1 second, so a parameter that was both
		// set and registered resolves to the registered entry.
		ParameterValue pm = parameters.getValueAt(parameterIndex, 2);

		if (pm == null)
		{
			pm = parameters.getValueAt(parameterIndex, 1);
		}
		if (pm == null)
		{
			// With neither entry present, 6010 is raised with SQLState 07009 before any fetching
			// is attempted.
			throw errorFactory.createException(6010, "07009");
		}

		// If we aren't bound by now then we may never will be.
		if (!pm.isBound())
		{
			// Guarantee we've fetched far enough.
			statementImpl.ensureFetched();

			if (!pm.isBound())
			{
				// The state is set to 3 before the remaining results are walked. Each pass adds a
				// warning, 6084 when the current result type is 3 and 6083 otherwise, and then
				// fetches the next result type. The loop ends only when currentResultType becomes
				// 1. Example: pending results of types 3, 2 and 1 add 6084, then 6083, and the
				// loop stops on the third.
				setState(3);
				while (this.currentResultType != 1)
				{
					if (currentResultType == 3)
					{
						warnings.addWarning(6084);
					}
					else
						warnings.addWarning(6083);
					fetchResultType();
				}

				// If we were not bound by now... we won't ever.
				if (!pm.isBound())
				{
					// A value still unbound after the walk falls back to the entry under 1, which
					// is returned as found. 6025 is raised only when no such entry exists.
					pm = parameters.getValueAt(parameterIndex, 1);

					if (null == pm)
					{
						throw errorFactory.createException(6025);
					}
					else
					{
						return pm;
					}
				}
			}
		}
		return pm;
	}

	/*
	 * Looks up the named output parameter and, if it is not bound yet, fetches until the output parameters have been
	 * read.
	 */
	final ParameterValue resolveResultFlag(String parameterName) throws SQLException
	{
		// Unlike the positional lookup, the named one consults only entries under 2. A named
		// parameter that was set but never registered therefore fails with 6010.
		ParameterValue pv = parameters.findValue(parameterName, 2);
		if (null == pv)
			throw errorFactory.createException(6010, "07009");

		if (!pv.isBound())
		{
			// statementImpl.ensureFetched gets the first chance to bind the value; the result walk
			// below runs only if the value is still unbound afterwards.
			statementImpl.ensureFetched();

			if (!pv.isBound())
			{
				setState(3);
				while (this.currentResultType != 1)
				{
					if (currentResultType == 3)
					{
						warnings.addWarning(6084);
					}
					else
						warnings.addWarning(6083);
					fetchResultType();
				}

				// If we were not bound by now... we won't ever.
				if (!pv.isBound())
				{
					// There is no fallback here: a named value that is still unbound after all
					// results have been walked raises 6025.
					throw errorFactory.createException(6025);
				}
			}
		}

		return pv;
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		synchronized (lock)
		{
			// In named registration the metadata check runs first, before adjustSqlType and the
			// state guard, whereas the named setters and getters test state first.
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.registerOutParameter" });
			}
			int newSqlType = adjustSqlType(sqlType);

			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			checkTypeSupport(newSqlType);
			ParameterValue param = new ParameterValue(newSqlType, -1, connection);
			// setNamedValue stores the entry under 2, the only place resolveResultFlag searches by
			// name.
			parameters.setNamedValue(parameterName, 2, param);
		}
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		synchronized (lock)
		{
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.registerOutParameter" });
			}
			int newSqlType = adjustSqlType(sqlType);

			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			checkTypeSupport(newSqlType);
			ParameterValue param = new ParameterValue(newSqlType, scale, connection);
			parameters.setNamedValue(parameterName, 2, param);
		}
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		synchronized (lock)
		{
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.registerOutParameter" });
			}
			int newSqlType = adjustSqlType(sqlType);

			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			checkTypeSupport(newSqlType);
			ParameterValue param = new ParameterValue(newSqlType, -1, connection);
			parameters.setNamedValue(parameterName, 2, param);
			param.typeName = typeName;
		}
	}

	@Override
	public void setURL(String arg0, URL arg1) throws SQLException
	{
		// Unsupported: raises 6003 without taking the lock or checking state.
		throw errorFactory.createException(6003, new String[] { "CallableStatement.setURL" });
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setNull" });
			}

			// The input code is derived from sqlType through BaseData.mapSqlType, so the null is
			// bound under a code consistent with the declared JDBC type.
			setParameter(parameterName, null, BaseData.mapSqlType(sqlType), sqlType, -1);
		}
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setBoolean" });
			}

			// getOrCreateByName supplies the entry for the name, and typesChanged is raised only
			// when its stored type differs. Example: calling setInt twice on one name leaves the
			// flag untouched on the second call, while setInt followed by setLong sets it. Nothing
			// in this file clears the flag.
			ParameterValue p = parameters.getOrCreateByName(parameterName);
			if (p.sqlType != Types.BIT)
			{
				parameters.typesChanged = true;
			}
			p.setBoolean(x);
			p.sqlType = Types.BIT;
		}
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setByte" });
			}

			ParameterValue p = parameters.getOrCreateByName(parameterName);
			if (p.sqlType != Types.TINYINT)
			{
				parameters.typesChanged = true;
			}
			p.setByte(x);
			p.sqlType = Types.TINYINT;
		}
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setShort" });
			}

			ParameterValue p = parameters.getOrCreateByName(parameterName);
			if (p.sqlType != Types.SMALLINT)
			{
				parameters.typesChanged = true;
			}
			p.setShort(x);
			p.sqlType = Types.SMALLINT;
		}
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setInt" });
			}

			ParameterValue p = parameters.getOrCreateByName(parameterName);
			if (p.sqlType != Types.INTEGER)
			{
				parameters.typesChanged = true;
			}
			p.setInt(x);
			p.sqlType = Types.INTEGER;
		}
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setLong" });
			}

			ParameterValue p = parameters.getOrCreateByName(parameterName);
			if (p.sqlType != Types.BIGINT)
			{
				parameters.typesChanged = true;
			}
			p.setLong(x);
			p.sqlType = Types.BIGINT;
		}
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setFloat" });
			}

			ParameterValue p = parameters.getOrCreateByName(parameterName);
			if (p.sqlType != Types.REAL)
			{
				parameters.typesChanged = true;
			}
			p.setFloat(x);
			p.sqlType = Types.REAL;
		}
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setDouble" });
			}

			ParameterValue p = this.parameters.getOrCreateByName(parameterName);
			if (p.sqlType != Types.DOUBLE)
			{
				this.parameters.typesChanged = true;
			}
			p.setDouble(x);
			p.sqlType = Types.DOUBLE;
		}
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setBigDecimal" });
			}

			// Scale -1 skips setParameter's DECIMAL/NUMERIC rescaling branch, so the BigDecimal is
			// stored unchanged under input code 8 with target NUMERIC.
			setParameter(parameterName, x, 8, Types.NUMERIC, -1);
		}
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setString" });
			}

			// Input code 10 with target VARCHAR; setNString uses the same input code with
			// NVARCHAR.
			setParameter(parameterName, x, 10, Types.VARCHAR, -1);
		}
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setBytes" });
			}

			// Byte arrays are bound under input code 2 with target VARBINARY; a null array goes
			// through the same call.
			setParameter(parameterName, x, 2, Types.VARBINARY, -1);
		}
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException
	{
		if (x != null)
		{
			// java.sql.Date is mutable, so the argument is cloned and later changes to the
			// caller's object do not reach the bound value. The clone is taken outside the lock
			// because it touches only the argument.
			x = (Date) x.clone();
		}

		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setDate" });
			}

			setParameter(parameterName, x, 11, Types.DATE, -1);
		}
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException
	{
		if (x != null)
		{
			// Time is mutable too, so this overload clones it before binding under input code 12.
			x = (Time) x.clone();
		}

		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setTime" });
			}

			setParameter(parameterName, x, 12, Types.TIME, -1);
		}
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setTime" });
			}

			// The time is converted with the caller's calendar through BaseData.convert before
			// binding. No clone is taken on this path.
			setParameter(parameterName, BaseData.convert(x, cal, true), 12, Types.TIME, -1);
		}
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setTimestamp" });
			}

			// A null timestamp is bound directly as null under input code 13, skipping the
			// DateTimeValue wrapper.
			if (null == x)
			{
				setParameter(parameterName, null, 13, Types.TIMESTAMP, -1);
				return;
			}

			// A non-null timestamp is wrapped in DateTimeValue with no calendar; the calendar
			// overload below passes the caller's calendar instead.
			DateTimeValue dt = new DateTimeValue(x, null);

			setParameter(parameterName, dt, 13, Types.TIMESTAMP, -1);
		}
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setTimestamp" });
			}

			if (null == x)
			{
				setParameter(parameterName, null, 13, Types.TIMESTAMP, -1);
				return;
			}

			// The caller's calendar travels with the timestamp inside DateTimeValue. A null
			// timestamp never reaches this line, so its calendar is ignored.
			DateTimeValue dt = new DateTimeValue(x, cal);

			setParameter(parameterName, dt, 13, Types.TIMESTAMP, -1);
		}
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
	{
		synchronized (lock)
		{
			// The int length is widened to long for the long overload, which performs the guard
			// and binding while the lock is re-entered.
			setAsciiStream(parameterName, x, (long) length);
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
	{
		synchronized (lock)
		{
			setBinaryStream(parameterName, x, (long) length);
		}
	}

	/**
	 * setParameter binds a named parameter. A value with a scale bound as DECIMAL or NUMERIC is converted first and
	 * then bound without a scale.
	 */
	protected final void setParameter(String parameterName, Object value, int inputType, int outputType, int scale)
			throws SQLException
	{
		ParameterValue param = null;

		// checkTypeSupport runs before any conversion or store change, so an unsupported
		// outputType leaves the named parameter untouched.
		checkTypeSupport(outputType);

		// Rescaling applies only when a scale is given and the target is DECIMAL or NUMERIC.
		// Example: with target NUMERIC and scale 2, the value goes through a bound handler into a
		// BigDecimal of scale 2 and is then stored under input code 8 with scale -1. With target
		// VARCHAR, value and scale pass through unchanged.
		if ((scale != -1) && ((outputType == Types.DECIMAL) || (outputType == Types.NUMERIC))
		)
		{
			// connection.protocol is used without a null test; every caller shown here runs the
			// state guard first, and that guard rejects a null protocol.
			value = connection.protocol.createBoundHandler(inputType, TypeCodes.DEFAULT, value)
					.getBigDecimal(scale, errorFactory);
			inputType = 8;
			scale = -1;
		}

		param = parameters.getOrCreateByName(parameterName);
		// typesChanged is raised only on an actual type change, the same rule the typed named
		// setters follow.
		if (param.sqlType != outputType)
		{
			param.sqlType = outputType;
			parameters.typesChanged = true;
		}

		// The value is stored before the scale, and the scale is written even when it is -1, which
		// overwrites any scale from an earlier binding of the same name.
		param.setValue(inputType, value);

		param.scale = scale;

	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setObject" });
			}

			// The target type is adjusted once and then used by every branch below.
			int newType = adjustSqlType(targetSqlType);

			if (x != null && x instanceof java.sql.NClob)
			{
				// An NClobValue created on this same connection is bound directly under input code
				// 20. Any other NClob is read through its character stream and length and rebound
				// through setNCharacterStream, which stores it as LONGNVARCHAR rather than
				// newType.
				if (x instanceof NClobValue && ((NClobValue) x).connection == connection)
				{
					setParameter(parameterName, x, 20, newType, -1);
				}
				else
				{
					this.setNCharacterStream(parameterName, ((NClob) x).getCharacterStream(), (int) ((NClob) x).length());
				}
			}
			else if (x != null && x instanceof java.sql.SQLXML)
			{
				Reader xmlData;
				// The driver's own SqlXmlImpl supplies its reader through getReader, and any other
				// SQLXML through getCharacterStream. The reader is then wrapped with length -1 and
				// its check disabled before it is bound under input code 18.
				if (x instanceof SqlXmlImpl)
				{
					xmlData = ((SqlXmlImpl) x).getReader();
				}
				else
				{
					xmlData = ((java.sql.SQLXML) x).getCharacterStream();
				}

				LimitedReader lr = new LimitedReader(xmlData, -1L, connection, errorFactory);
				lr.disableCheck();
				setParameter(parameterName, lr, 18, newType, scale);
			}
			else
			{
				// BaseData.internalTypeFor picks the input code from the object and the target
				// type. A result of 0 raises 6069, whereas the three-argument overload raises 6033
				// for the same case.
				int inputType = BaseData.internalTypeFor(x, newType);
				if (inputType == 0)
				{
					throw errorFactory.createException(6069);
				}
				else if (inputType == 20 && (!(x instanceof ClobImpl) || ((ClobImpl) x).connection != connection))
				{
					// national character types are streamed as N-streams
					if (isLongType(newType))
					{
						// isLongType on the target decides between setNCharacterStream, which
						// binds LONGNVARCHAR, and setCharacterStream, which binds LONGVARCHAR. A
						// ClobImpl from this connection skips both and is bound directly.
						this.setNCharacterStream(parameterName, ((Clob) x).getCharacterStream(),
								(int) ((Clob) x).length());
					}
					else
					{
						this.setCharacterStream(parameterName, ((Clob) x).getCharacterStream(),
								(int) ((Clob) x).length());
					}
				}
				else if (inputType == 19 && (!(x instanceof BinaryBlob) || ((BinaryBlob) x).connection != connection))
				{
					// A Blob that is not a BinaryBlob of this connection is copied through its
					// binary stream and ends up as LONGVARBINARY. A BinaryBlob from this
					// connection reaches setParameter directly.
					this.setBinaryStream(parameterName, ((Blob) x).getBinaryStream(), (int) ((Blob) x).length());
				}
				else
				{
					if (inputType == 13)
					{
						// For input code 13 the object is cast to Timestamp and wrapped in
						// DateTimeValue without a calendar; a null stays null.
						if (x != null)
						{
							x = new DateTimeValue((Timestamp) x, null);
						}
					}
					else
					{
						// Every other value passes through wrapLobValue with the caller's scale
						// before it is bound.
						x = wrapLobValue(x, scale);
					}
					setParameter(parameterName, x, inputType, newType, scale);
				}
			}
		}
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setObject" });
			}

			int newType = adjustSqlType(targetSqlType);

			if (x != null && x instanceof java.sql.NClob)
			{
				if (x instanceof NClobValue && ((NClobValue) x).connection == connection)
				{
					setParameter(parameterName, x, 20, newType, -1);
				}
				else
				{
					this.setNCharacterStream(parameterName, ((NClob) x).getCharacterStream(), (int) ((NClob) x).length());
				}
			}
			else if (x != null && x instanceof java.sql.SQLXML)
			{
				Reader xmlData;
				if (x instanceof SqlXmlImpl)
				{
					xmlData = ((SqlXmlImpl) x).getReader();
				}
				else
				{
					xmlData = ((java.sql.SQLXML) x).getCharacterStream();
				}

				// a null reader binds a null value
				LimitedReader lr = null;
				if (null != xmlData)
				{
					lr = new LimitedReader(xmlData, -1L, connection, errorFactory);
					lr.disableCheck();
				}

				// This overload always passes scale -1, so setParameter never rescales an XML
				// value here.
				setParameter(parameterName, lr, 18, newType, -1);
			}
			else
			{
				int inputType = BaseData.internalTypeFor(x, newType);
				if (inputType == 0)
				{
					// Same mapping as the four-argument overload, but an unmappable object raises
					// 6033.
					throw errorFactory.createException(6033);
				}
				else if (inputType == 20 && (!(x instanceof ClobImpl) || ((ClobImpl) x).connection != connection))
				{
					// national character types are streamed as N-streams
					if (isLongType(newType))
					{
						this.setNCharacterStream(parameterName, ((Clob) x).getCharacterStream(),
								(int) ((Clob) x).length());
					}
					else
					{
						this.setCharacterStream(parameterName, ((Clob) x).getCharacterStream(),
								(int) ((Clob) x).length());
					}
				}
				else if (inputType == 19 && (!(x instanceof BinaryBlob) || ((BinaryBlob) x).connection != connection))
				{
					this.setBinaryStream(parameterName, ((Blob) x).getBinaryStream(), (int) ((Blob) x).length());
				}
				else
				{
					if (inputType == 13)
					{
						if (x != null)
						{
							x = new DateTimeValue((Timestamp) x, null);
						}
					}
					else
					{
						// Non-timestamp values go through wrapLobValue with -1L, since this
						// overload takes no scale.
						x = wrapLobValue(x, -1L);
					}
					setParameter(parameterName, x, inputType, newType, -1);
				}
			}

		}
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setObject" });
			}

			// With no target type given, an own NClobValue is bound with Types.NCLOB, and an
			// SQLXML value below is bound with Types.SQLXML.
			if (x != null && x instanceof java.sql.NClob)
			{
				if (x instanceof NClobValue && ((NClobValue) x).connection == connection)
				{
					setParameter(parameterName, x, 20, Types.NCLOB, -1);
				}
				else
				{
					// This is only supported via streams, delegate the implementation
					this.setNCharacterStream(parameterName, ((NClob) x).getCharacterStream(), (int) ((NClob) x).length());
				}
			}
			else if (x != null && x instanceof java.sql.SQLXML)
			{
				Reader xmlData;
				if (x instanceof SqlXmlImpl)
				{
					xmlData = ((SqlXmlImpl) x).getReader();
				}
				else
				{
					xmlData = ((java.sql.SQLXML) x).getCharacterStream();
				}

				LimitedReader lr = new LimitedReader(xmlData, -1L, connection, errorFactory);
				lr.disableCheck();
				setParameter(parameterName, lr, 18, Types.SQLXML, -1);
			}
			else
			{
				// internalTypeOf derives the code from the object alone. A foreign Clob here is
				// streamed as LONGVARCHAR, with no isLongType choice between the two stream kinds.
				int inputType = BaseData.internalTypeOf(x);
				if (inputType == 0)
				{
					throw errorFactory.createException(6033);
				}
				else if (inputType == 20 && (!(x instanceof ClobImpl) || ((ClobImpl) x).connection != connection))
				{
					this.setCharacterStream(parameterName, ((Clob) x).getCharacterStream(), (int) ((Clob) x).length());
				}
				else if (inputType == 19 && (!(x instanceof BinaryBlob) || ((BinaryBlob) x).connection != connection))
				{
					this.setBinaryStream(parameterName, ((Blob) x).getBinaryStream(), (int) ((Blob) x).length());
				}
				else
				{
					if (inputType == 13)
					{
						x = new DateTimeValue((Timestamp) x, null);
					}
					else
					{
						x = wrapLobValue(x, -1L);
					}

					AbstractProtocol protocol = statementImpl.connection;
					// The JDBC target type is derived back from the input code through
					// AbstractProtocol.toJdbcType.
					setParameter(parameterName, x, inputType, AbstractProtocol.toJdbcType(inputType), -1);
				}
			}
		}
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
	{
		synchronized (lock)
		{
			setCharacterStream(parameterName, reader, (long) length);
		}
	}

	@Override
	public void setDate(String parameterName, Date parameterValue, Calendar cal) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setDate" });
			}
			if (null == parameterValue)
			{
				setParameter(parameterName, null, 13, Types.DATE, -1);
				return;
			}

			// Only the millisecond value of the Date is kept. It becomes a Timestamp wrapped with
			// the caller's calendar and is bound under input code 13 with DATE as target, whereas
			// setDate without a calendar uses input code 11.
			Timestamp ts = new Timestamp(parameterValue.getTime());
			DateTimeValue dt = new DateTimeValue(ts, cal);
			setParameter(parameterName, dt, 13, Types.DATE, -1);
		}
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		// typeName is ignored. The call forwards to setNull(String, int), which takes the lock and
		// performs the checks itself.
		setNull(parameterName, sqlType);
	}

	@Override
	public String getString(String parameterName) throws SQLException
	{
		synchronized (lock)
		{

			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getString" });
			}

			// The named lookup walks the remaining results if needed and raises 6010 or 6025 when
			// the name cannot be resolved. The rest mirrors getString(int), without its -100008
			// branch.
			ParameterValue param = resolveResultFlag(parameterName);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return param.getString(-1, errorFactory);
		}
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getBoolean" });
			}

			// As with the positional form, a NULL value reads as false, and only wasNull tells it
			// apart from a stored false.
			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return false;
			}
			return param.getBoolean(errorFactory);
		}
	}

	@Override
	public byte getByte(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getByte" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return 0;
			}
			return param.getByte(errorFactory);
		}
	}

	@Override
	public short getShort(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getShort" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return 0;
			}
			return param.getShort(errorFactory);
		}
	}

	@Override
	public int getInt(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getInt" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return 0;
			}
			return param.getInt(errorFactory);
		}
	}

	@Override
	public long getLong(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getLong" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return 0;
			}
			return param.getLong(errorFactory);
		}
	}

	@Override
	public float getFloat(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getFloat" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return 0;
			}
			return param.getFloat(errorFactory);
		}
	}

	@Override
	public double getDouble(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getDouble" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return 0;
			}
			return param.getDouble(errorFactory);
		}
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getBytes" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			return param.getBytes(-1, param.resolveSource(connection.connectionProperties), errorFactory);
		}
	}

	@Override
	public Date getDate(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getDate" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			return param.getDate(errorFactory);
		}
	}

	@Override
	public Time getTime(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getTime" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			return param.getTime(errorFactory);
		}
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getTimestamp" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			return param.getTimestamp(errorFactory);
		}
	}

	@Override
	public Object getObject(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getObject" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			if (param.sqlType == Types.SQLXML)
			{
				return LobFactory.createSqlXml(param.getValue(), connection, errorFactory);
			}

			if (param.sqlType == Types.NCLOB)
			{
				return LobFactory.createNClob(param.getValue(), connection, errorFactory);
			}

			// Unlike getObject(int), there is no result-set branch for mapped type 99; every
			// remaining type goes through getValueAs.
			return param.getValueAs(BaseData.mapSqlType(param.sqlType), -1, connection,
					errorFactory);
		}
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getBigDecimal" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			return param.getBigDecimal(errorFactory);
		}
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
	{
		synchronized (lock)
		{
			return getObject(parameterName);
		}
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException
	{
		throw errorFactory.createException(6003, new String[] { "CallableStatement.getRef" });
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003,
						new String[] { "CallableStatement.getBlob" });
			}

			ParameterValue param = resolveResultFlag(parameterName);

			// Same acceptance rule as the positional getBlob, and the check again precedes the
			// null test.
			if (param.sqlType != Types.BLOB && (param.sqlType != Types.LONGVARBINARY || !connection.protocol.isCurrent())
			)
			{
				throw errorFactory.createException(6008);
			}

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return param.getBlob(connection, errorFactory);
		}
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003,
						new String[] { "CallableStatement.getClob" });
			}

			ParameterValue param = resolveResultFlag(parameterName);

			// Ensures that the type of the parameter can be converted to a CLOB
			if ((param.sqlType != Types.CLOB) && (param.sqlType != -10) && (param.sqlType != Types.NCLOB)
					&& ((param.sqlType != Types.LONGVARCHAR && param.sqlType != Types.LONGNVARCHAR)
							|| !connection.protocol.isCurrent()))
			{
				throw errorFactory.createException(6008);
			}

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return param.getClob(connection, errorFactory);
		}
	}

	@Override
	public Array getArray(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003,
						new String[] { "CallableStatement.getBigDecimal" });
			}

			// Arrays are converted using the parameter's registered sqlType, exactly as in
			// getArray(int).
			ParameterValue param = resolveResultFlag(parameterName);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			return param.getArray(param.sqlType, errorFactory);
		}
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003,
						new String[] { "CallableStatement.getDate" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			return param.getDateInCalendar(cal, errorFactory);
		}
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003,
						new String[] { "CallableStatement.getTime" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			return param.getTimeInCalendar(cal, errorFactory);
		}
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003,
						new String[] { "CallableStatement.getTimestamp" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			return param.getTimestampInCalendar(cal, errorFactory);
		}
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException
	{
		throw errorFactory.createException(6003, new String[] { "CallableStatement.getURL" });
	}

	@Override
	public URL getURL(String parameterName) throws SQLException
	{
		throw errorFactory.createException(6003, new String[] { "CallableStatement.getURL" });
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			ParameterValue param = cancelInternal(parameterIndex);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			// The reader is requested with length -1 and the connection. Both getNCharacterStream
			// variants delegate here.
			return param.getReader(-1, connection, errorFactory);
		}
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003,
						new String[] { "CallableStatement.getCharacterStream" });
			}

			ParameterValue param = resolveResultFlag(parameterName);
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			return param.getReader(-1, connection, errorFactory);
		}
	}

	// JDBC 4.0 methods

	@Override
	public Reader getNCharacterStream(int paramIndex) throws SQLException
	{
		synchronized (lock)
		{
			// The N variants add no conversion of their own; they return exactly what the plain
			// character-stream and string getters return.
			return getCharacterStream(paramIndex);
		}
	}

	@Override
	public Reader getNCharacterStream(String paramName) throws SQLException
	{
		synchronized (lock)
		{
			return getCharacterStream(paramName);
		}
	}

	@Override
	public String getNString(int paramIndex) throws SQLException
	{
		synchronized (lock)
		{
			return getString(paramIndex);
		}
	}

	@Override
	public String getNString(String paramName) throws SQLException
	{
		synchronized (lock)
		{
			return getString(paramName);
		}
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		synchronized (lock)
		{
			// Passes -1L as the length, the same value used by the other overloads that take no
			// length argument.
			setAsciiStream(parameterName, x, -1L);
		}
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setAsciiStream" });
			}

			if (null != x)
			{
				// A non-null stream is wrapped in LimitedInputStream with the given length, init
				// is called on it, and it is bound under input code 15 with LONGVARCHAR. A null
				// stream binds null with the same codes.
				LimitedInputStream lis = new LimitedInputStream(x, length, connection, errorFactory);
				lis.init();
				setParameter(parameterName, lis, 15, Types.LONGVARCHAR, -1);
			}
			else
			{
				setParameter(parameterName, null, 15, Types.LONGVARCHAR, -1);
			}
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		synchronized (lock)
		{
			setBinaryStream(parameterName, x, -1L);
		}
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setBinaryStream" });
			}

			if (null != x)
			{
				// Same shape as setAsciiStream, but with input code 14 and target LONGVARBINARY.
				// All three named setBlob overloads end here.
				LimitedInputStream lis = new LimitedInputStream(x, length, connection, errorFactory);
				lis.init();
				setParameter(parameterName, lis, 14, Types.LONGVARBINARY, -1);
			}
			else
			{
				setParameter(parameterName, null, 14, Types.LONGVARBINARY, -1);
			}
		}
	}

	@Override
	public void setBlob(String parameterName, Blob inputStream) throws SQLException
	{
		synchronized (lock)
		{
			// A null Blob throws NullPointerException at getBinaryStream before the guard runs,
			// whereas a null stream passed straight to setBinaryStream binds NULL.
			setBinaryStream(parameterName, inputStream.getBinaryStream(), inputStream.length());
		}
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException
	{
		synchronized (lock)
		{
			// A null stream is allowed here and binds a null LONGVARBINARY value through
			// setBinaryStream.
			setBinaryStream(parameterName, inputStream, -1L);
		}
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
	{
		synchronized (lock)
		{
			setBinaryStream(parameterName, inputStream, length);
		}
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException
	{
		synchronized (lock)
		{
			setCharacterStream(parameterName, reader, -1L);
		}

	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setCharacterStream" });
			}

			if (null != reader)
			{
				// The reader is wrapped with the given length, its check is disabled, and it is
				// bound under input code 18 with LONGVARCHAR. The named setClob overloads and
				// foreign Clobs from setObject land here.
				LimitedReader lr = new LimitedReader(reader, length, connection, errorFactory);
				lr.disableCheck();
				setParameter(parameterName, lr, 18, Types.LONGVARCHAR, -1);
			}
			else
			{
				setParameter(parameterName, null, 18, Types.LONGVARCHAR, -1);
			}
		}
	}

	@Override
	public void setClob(String parameterName, Clob inputStream) throws SQLException
	{
		synchronized (lock)
		{
			// The Clob's content is passed as a character stream with its length, so even a driver
			// ClobImpl is rebound as LONGVARCHAR here, unlike in setObject.
			setCharacterStream(parameterName, inputStream.getCharacterStream(), inputStream.length());
		}
	}

	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException
	{
		synchronized (lock)
		{
			setCharacterStream(parameterName, reader, -1L);
		}

	}

	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException
	{
		synchronized (lock)
		{
			setCharacterStream(parameterName, reader, length);
		}
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException
	{
		synchronized (lock)
		{
			setNCharacterStream(parameterName, value, -1L);
		}
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setNCharacterStream" });
			}

			if (null != value)
			{
				LimitedReader lr = new LimitedReader(value, length, connection, errorFactory);
				lr.disableCheck();
				// Same as setCharacterStream except for the LONGNVARCHAR target. The named
				// setNClob variants and setObject's NClob fallback land here.
				setParameter(parameterName, lr, 18, Types.LONGNVARCHAR, -1);
			}
			else
			{
				setParameter(parameterName, null, 18, Types.LONGNVARCHAR, -1);
			}
		}
	}

	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException
	{
		synchronized (lock)
		{
			setNCharacterStream(parameterName, reader, -1L);
		}

	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException
	{
		synchronized (lock)
		{
			setNCharacterStream(parameterName, reader, length);
		}
	}

	@Override
	public void setNString(String paramName, String val) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.setNString" });
			}

			// Input code 10 with target NVARCHAR, mirroring setString apart from the target type.
			setParameter(paramName, val, 10, Types.NVARCHAR, -1);
		}
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}
			ParameterValue param = cancelInternal(parameterIndex);

			// CLOB and NCLOB are accepted unconditionally, LONGVARCHAR and LONGNVARCHAR only when
			// protocol.isCurrent() is true. Unlike getClob, type -10 is rejected with 6008. A
			// LONGNVARCHAR on a protocol that is not current also fails here.
			if ((param.sqlType != Types.CLOB) && (param.sqlType != Types.NCLOB)
					&& ((param.sqlType != Types.LONGVARCHAR || !connection.protocol.isCurrent()))
					&& ((param.sqlType != Types.LONGNVARCHAR || !connection.protocol.isCurrent()))
			)
			{
				throw errorFactory.createException(6008);
			}
			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}
			// Whichever type was accepted, the value is wrapped through LobFactory.createNClob.
			return LobFactory.createNClob(param.getValue(), connection, errorFactory);
		}
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getNClob" });
			}

			ParameterValue param = resolveResultFlag(parameterName);

			if ((param.sqlType != Types.CLOB) && (param.sqlType != Types.NCLOB)
					&& ((param.sqlType != Types.LONGVARCHAR || !connection.protocol.isCurrent()))
					&& ((param.sqlType != Types.LONGNVARCHAR || !connection.protocol.isCurrent()))
			)
			{
				throw errorFactory.createException(6008);
			}

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return LobFactory.createNClob(param.getValue(), connection, errorFactory);
		}
	}

	@Override
	public RowId getRowId(int paramIdx) throws SQLException
	{
		// RowId is unsupported: 6137 is raised with the method signature, with no lock or state
		// check.
		throw errorFactory.createException(6137,
				new String[] { "CallableStatement.getRowId(int parameterIndex)" });
	}

	@Override
	public RowId getRowId(String paramName) throws SQLException
	{
		throw errorFactory.createException(6137,
				new String[] { "CallableStatement.getRowId(String parameterName)" });
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			ParameterValue param = cancelInternal(parameterIndex);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			// No type check is made here; any non-null parameter value is handed to
			// LobFactory.createSqlXml.
			return LobFactory.createSqlXml(param.getValue(), connection, errorFactory);
		}
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getSQLXML" });
			}

			ParameterValue param = resolveResultFlag(parameterName);

			lastWasNull = param.isNull();
			if (lastWasNull)
			{
				return null;
			}

			return LobFactory.createSqlXml(param.getValue(), connection, errorFactory);
		}
	}

	@Override
	public void setNClob(String parameterName, NClob x) throws SQLException
	{
		synchronized (lock)
		{
			// The NClob is copied through its character stream and length, so a driver NClobValue
			// is not bound directly on this path, unlike in setObject.
			setNCharacterStream(parameterName, x.getCharacterStream(), x.length());
		}
	}

	@Override
	public void setNClob(int parameterIndex, NClob x) throws SQLException
	{
		synchronized (lock)
		{
			// The positional variant uses the setNCharacterStream(int, Reader, long) inherited
			// from the base class. A null NClob throws NullPointerException at getCharacterStream.
			setNCharacterStream(parameterIndex, x.getCharacterStream(), x.length());
		}
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		throw errorFactory.createException(6137,
				new String[] { "CallableStatement.setRowId(String parameterName, RowId x)" });
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (null != xmlObject)
			{
				Reader xmlData;
				if (xmlObject instanceof SqlXmlImpl)
				{
					xmlData = ((SqlXmlImpl) xmlObject).getReader();
				}
				else
				{
					xmlData = xmlObject.getCharacterStream();
				}

				LimitedReader lr = new LimitedReader(xmlData, -1L, connection, errorFactory);
				lr.disableCheck();
				// setParameterValue comes from the base class and binds by position with the same
				// input code 18 and SQLXML target that the named variant passes to setParameter.
				setParameterValue(parameterIndex, lr, 18, Types.SQLXML, -1);
			}
			else
			{
				setParameterValue(parameterIndex, null, 18, Types.SQLXML, -1);
			}
		}
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
	{
		synchronized (lock)
		{
			if (state == 4 || connection.protocol == null
					|| connection.protocol.mode == 1)
			{
				throw errorFactory.createException(6009);
			}

			if (!connection.getMetaData().supportsNamedParameters())
			{
				throw errorFactory.createException(6003, new String[] { "CallableStatement.getNClob" });
			}

			if (null != xmlObject)
			{
				Reader xmlData;
				if (xmlObject instanceof SqlXmlImpl)
				{
					xmlData = ((SqlXmlImpl) xmlObject).getReader();
				}
				else
				{
					xmlData = xmlObject.getCharacterStream();
				}

				LimitedReader lr = new LimitedReader(xmlData, -1L, connection, errorFactory);
				lr.disableCheck();
				// Binds the wrapped XML reader by name under input code 18 with target SQLXML; a
				// null object binds null with the same codes.
				setParameter(parameterName, lr, 18, Types.SQLXML, -1);
			}
			else
			{
				setParameter(parameterName, null, 18, Types.SQLXML, -1);
			}
		}
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
		throw errorFactory.createException(6137,
				new String[] { "CallableStatement.setRowId(int parameterIndex, RowId x)" });
	}

	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		// The conversion runs outside the lock: getObject takes and releases it, and
		// ServerResultSet.convertObject then maps the value to the requested class. lastWasNull is
		// set by the inner getObject call.
		return ServerResultSet.convertObject(getObject(parameterIndex), type, errorFactory);
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		return ServerResultSet.convertObject(getObject(parameterName), type, errorFactory);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface)
	{
		return WrapperSupport.isWrapperFor(iface, this);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		Object t = WrapperSupport.unwrap(iface, this);
		if (t == null)
		{
			// A null from WrapperSupport.unwrap becomes an SQLException with SQLState HY000 naming
			// the requested class. Otherwise the object is cast to T without a runtime check.
			throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
		}
		return (T) t;
	}
}
