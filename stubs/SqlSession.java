/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SQL side of one client session: an H2 connection. A batch is split into statements; the
 * session statements the driver sends (transaction control, isolation, ROWCOUNT, TEXTSIZE,
 * FMTONLY, USE, savepoints, sp_server_info) act on the H2 connection and on this session's
 * settings, WAITFOR DELAY waits, everything else runs on H2 as it is, with @@TRANCOUNT, @@SPID
 * and @@VERSION replaced by their values. Results go out as COLMETADATA, ROW and DONE tokens,
 * errors as ERROR tokens with SQL Server's numbers.
 */
final class SqlSession
{
	private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern IF_TRANCOUNT = Pattern.compile("IF\\s+@@TRANCOUNT\\s*>\\s*0\\s+(COMMIT|ROLLBACK)(\\s+TRAN(SACTION)?)?\\b(.*)", F);
	private static final Pattern SET_ON_OFF = Pattern.compile("SET\\s+(FMTONLY|IMPLICIT_TRANSACTIONS)\\s+(ON|OFF)\\b(.*)", F);
	private static final Pattern SET_NUMBER = Pattern.compile("SET\\s+(ROWCOUNT|TEXTSIZE)\\s+(-?\\d+)(.*)", F);
	private static final Pattern ISOLATION = Pattern.compile(
		"SET\\s+TRANSACTION\\s+ISOLATION\\s+LEVEL\\s+(READ\\s+UNCOMMITTED|READ\\s+COMMITTED|REPEATABLE\\s+READ|SERIALIZABLE|SNAPSHOT)(.*)", F);
	private static final Pattern END = Pattern.compile("(COMMIT|ROLLBACK)(\\s+(TRAN|TRANSACTION|WORK))?", F);
	private static final Pattern SAVEPOINT = Pattern.compile("(SAVE|ROLLBACK)\\s+TRAN(SACTION)?\\s+(\\S+)", F);
	private static final Pattern USE = Pattern.compile("USE\\s+(\\S+)", F);
	private static final Pattern WAITFOR = Pattern.compile("WAITFOR\\s+DELAY\\s+'(\\d+):(\\d+)(?::(\\d+)(\\.\\d+)?)?'", F);
	private static final Pattern VARIABLE = Pattern.compile("@?[A-Za-z_][A-Za-z0-9_]*");
	/** Statements the driver appends to others without a semicolon. */
	private static final String[] STARTS = { "SET FMTONLY ", "SET IMPLICIT_TRANSACTIONS ", "IF @@TRANCOUNT",
		"SELECT SCOPE_IDENTITY()" };

	private final StandInServer server;
	private final TdsSession tds;
	private final int spid;
	final Connection h2;
	private volatile Statement running;
	private TdsWriter out;

	// session settings
	private boolean inTransaction;
	private long transactionId;
	private boolean fmtOnly;
	int rowCount;
	private int textSize;
	/** The client asked for column encryption in its login (see ColumnEncryption). */
	boolean columnEncryption;

	// the DONE of the last statement, sent when the next token or the end shows whether more follows
	private int doneStatus = -1;
	private int doneCommand;
	private long doneCount;
	private int doneToken;

	SqlSession(StandInServer server, TdsSession tds, int spid) throws SQLException
	{
		this.server = server;
		this.tds = tds;
		this.spid = spid;
		h2 = DriverManager.getConnection(server.h2Url(), server.user, server.password);
		try (Statement s = h2.createStatement())
		{
			s.execute("CREATE ALIAS IF NOT EXISTS USER_NAME FOR 'stubs.StandInServer.userName'");
			s.execute("CREATE ALIAS IF NOT EXISTS SERVERPROPERTY FOR 'stubs.StandInServer.serverProperty'");
			s.execute("CREATE ALIAS IF NOT EXISTS DB_NAME FOR 'stubs.StandInServer.dbName'");
			s.execute("CREATE ALIAS IF NOT EXISTS DATABASEPROPERTYEX FOR 'stubs.StandInServer.databaseProperty'");
			s.execute("CREATE DOMAIN IF NOT EXISTS sysname AS NVARCHAR(128)");
			CatalogProcs.install(s);
		}
	}

	static SQLException error(int number, String message)
	{
		return new SQLException(message, "standin", number);
	}

	/**
	 * Runs a batch and writes its tokens. Statements of a batch end with DONE, those run by an RPC
	 * with DONEINPROC; the last DONE of a batch has no MORE bit. The first error stops the batch
	 * and is thrown, after the DONEs of the statements before it.
	 */
	void runBatch(String text, TdsWriter out, boolean inRpc, boolean noMetadata) throws SQLException, IOException
	{
		this.out = out;
		doneToken = inRpc ? TdsWriter.DONEINPROC : TdsWriter.DONE;
		doneStatus = -1;
		try
		{
			for (String statement : split(text))
			{
				flushDone();
				run(statement.trim(), noMetadata);
			}
		}
		catch (SQLException e)
		{
			// Any error ends the batch. SQL Server ends only the statement for many errors, such
			// as constraint violations, and runs the rest of the batch.
			flushDone();
			throw e;
		}
		if (doneStatus == -1 && !inRpc)
			done(0, 0, 0);
		if (doneStatus != -1)
			out.done(doneToken, doneStatus | (inRpc ? TdsWriter.DONE_MORE : 0), doneCommand, doneCount);
		doneStatus = -1;
	}

	private void done(int status, int command, long count)
	{
		doneStatus = status;
		doneCommand = command;
		doneCount = count;
	}

	private void flushDone() throws IOException
	{
		if (doneStatus != -1)
			out.done(doneToken, doneStatus | TdsWriter.DONE_MORE, doneCommand, doneCount);
		doneStatus = -1;
	}

	/** Runs the rest of a statement the driver joined to a session statement. */
	private void runRest(String rest, boolean noMetadata) throws SQLException, IOException
	{
		done(0, 0, 0);
		if (rest.trim().length() > 0)
		{
			flushDone();
			run(rest.trim(), noMetadata);
		}
	}

	private void run(String sql, boolean noMetadata) throws SQLException, IOException
	{
		tds.checkAttention();
		Matcher m;
		int severity;
		if ((m = IF_TRANCOUNT.matcher(sql)).matches())
		{
			if (inTransaction)
				endTransaction(m.group(1).equalsIgnoreCase("COMMIT"));
			runRest(m.group(4), noMetadata);
		}
		else if ((m = SET_ON_OFF.matcher(sql)).matches())
		{
			boolean on = m.group(2).equalsIgnoreCase("ON");
			String option = m.group(1).toUpperCase(Locale.ROOT);
			if (option.equals("FMTONLY"))
				fmtOnly = on;
			else
			{
				// Turning implicit transactions off commits the open transaction, as JDBC's
				// setAutoCommit(true) does. SQL Server leaves it open until COMMIT or ROLLBACK.
				if (!on && inTransaction)
					endTransaction(true);
				h2.setAutoCommit(!on);
			}
			runRest(m.group(3), noMetadata);
		}
		else if ((m = SET_NUMBER.matcher(sql)).matches())
		{
			int value = Integer.parseInt(m.group(2));
			if (m.group(1).equalsIgnoreCase("ROWCOUNT"))
				rowCount = Math.max(value, 0);
			else
				textSize = (value < 0) ? 0 : value;
			runRest(m.group(3), noMetadata);
		}
		else if ((m = ISOLATION.matcher(sql)).matches())
		{
			String level = m.group(1).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
			if (level.equals("SNAPSHOT"))
			{
				try (Statement s = h2.createStatement())
				{
					s.execute("SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL SNAPSHOT");
				}
			}
			else
				h2.setTransactionIsolation(level.equals("READ UNCOMMITTED") ? Connection.TRANSACTION_READ_UNCOMMITTED
					: level.equals("READ COMMITTED") ? Connection.TRANSACTION_READ_COMMITTED
					: level.equals("REPEATABLE READ") ? Connection.TRANSACTION_REPEATABLE_READ : Connection.TRANSACTION_SERIALIZABLE);
			runRest(m.group(2), noMetadata);
		}
		else if (END.matcher(sql).matches())
		{
			// A COMMIT or ROLLBACK with no open transaction does nothing here. SQL Server raises
			// error 3902 or 3903.
			endTransaction(sql.regionMatches(true, 0, "COMMIT", 0, 6));
			done(0, 0, 0);
		}
		else if ((m = SAVEPOINT.matcher(sql)).matches())
		{
			beginTransaction();
			execute((m.group(1).equalsIgnoreCase("SAVE") ? "SAVEPOINT " : "ROLLBACK TO SAVEPOINT ") + m.group(3), false);
			done(0, 0, 0);
		}
		else if ((m = USE.matcher(sql)).matches())
		{
			String name = m.group(1).replaceAll("^[\\[\"]|[\\]\"]$", "");
			if (!name.equalsIgnoreCase(server.database))
				throw error(911, "Database '" + name + "' does not exist. Make sure that the name is entered correctly.");
			out.envChange(1, server.database, server.database);
			done(0, 0, 0);
		}
		else if (sql.equalsIgnoreCase("sp_server_info"))
			writeRows(StandInServer.serverInfo(h2), false);
		else if (CatalogProcs.isCall(sql))
			writeRows(CatalogProcs.call(h2, server.database, sql), false);
		else if ((m = WAITFOR.matcher(sql)).matches())
		{
			waitFor(m);
			done(0, 0, 0);
		}
		else if ((severity = ServerMessages.run(h2, replaceGlobals(sql), out)) >= 0)
			done((severity > 10) ? TdsWriter.DONE_ERROR : 0, 0, 0);
		else if ((sql = server.columnEncryption.ddl(h2, sql)) == null)
			done(0, 0xC6, 0);
		else if (sql.length() > 0)
		{
			beginTransaction();
			execute(replaceGlobals(DeclaredTypes.create(CatalogProcs.translateSelect(sql, server.database))), noMetadata);
		}
	}

	void beginTransaction() throws SQLException, IOException
	{
		if (!h2.getAutoCommit() && !inTransaction)
		{
			inTransaction = true;
			transactionId++;
			out.envChange(8, descriptor(), new byte[0]);
		}
	}

	private void endTransaction(boolean commit) throws SQLException, IOException
	{
		if (!h2.getAutoCommit())
		{
			if (commit)
				h2.commit();
			else
				h2.rollback();
		}
		if (inTransaction)
			out.envChange(commit ? 9 : 10, new byte[0], descriptor());
		inTransaction = false;
	}

	private byte[] descriptor()
	{
		byte[] d = new byte[8];
		for (int k = 0; k < 8; k++)
			d[k] = (byte) ((transactionId + ((long) spid << 32)) >>> (8 * k));
		return d;
	}

	private void execute(String sql, boolean noMetadata) throws SQLException, IOException
	{
		String verb = sql.split("[\\s(]", 2)[0].toUpperCase(Locale.ROOT);
		if (fmtOnly)
		{
			if (verb.equals("SELECT") || verb.equals("WITH") || verb.equals("VALUES"))
			{
				try (PreparedStatement ps = h2.prepareStatement(sql))
				{
					writeColumns(ps.getMetaData(), false);
				}
				done(TdsWriter.DONE_COUNT, 0xC1, 0);
			}
			else
				done(0, 0, 0);
			return;
		}
		try (Statement statement = h2.createStatement())
		{
			// Max rows limits only result sets. SQL Server's SET ROWCOUNT also limits the rows
			// changed by INSERT, UPDATE and DELETE.
			statement.setMaxRows(rowCount);
			running = statement;
			if (statement.execute(sql))
			{
				try (ResultSet rs = statement.getResultSet())
				{
					writeRows(rs, noMetadata);
				}
			}
			else
			{
				long count = statement.getUpdateCount();
				int command = verb.equals("INSERT") ? 0xC3 : verb.equals("DELETE") ? 0xC4
					: (verb.equals("UPDATE") || verb.equals("MERGE")) ? 0xC5 : 0;
				if (command != 0)
					done(TdsWriter.DONE_COUNT, command, count);
				else if (verb.equals("CREATE") || verb.equals("ALTER") || verb.equals("TRUNCATE"))
					done(0, 0xC6, 0);
				else if (verb.equals("DROP"))
					done(0, 0xC7, 0);
				else
					done(0, 0, 0);
			}
		}
		catch (SQLException e)
		{
			tds.checkAttention();
			throw e;
		}
		finally
		{
			running = null;
		}
	}

	/** WAITFOR DELAY 'hh:mm[:ss[.fff]]': waits, in steps short enough that an ATTENTION ends it at once. */
	private void waitFor(Matcher m)
	{
		long millis = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
			+ ((m.group(3) == null) ? 0 : Long.parseLong(m.group(3)))) * 1000
			+ ((m.group(4) == null) ? 0 : Math.round(Double.parseDouble(m.group(4)) * 1000));
		for (long until = System.currentTimeMillis() + millis; System.currentTimeMillis() < until; LockSupport.parkNanos(10_000_000L))
			tds.checkAttention();
	}

	/** Writes the result sets of a procedure the stand-in computes, each ended by DONEINPROC. */
	void writeResults(ResultSet[] results, TdsWriter out) throws SQLException, IOException
	{
		this.out = out;
		doneToken = TdsWriter.DONEINPROC;
		for (ResultSet rs : results)
		{
			flushDone();
			writeRows(rs, false);
		}
		flushDone();
	}

	/** Writes a result set: COLMETADATA, a ROW for each row, and (when the next token comes) its DONE. */
	private void writeRows(ResultSet rs, boolean noMetadata) throws SQLException, IOException
	{
		TdsType[] columns = writeColumns(rs.getMetaData(), noMetadata);
		long rows = 0;
		while (rs.next())
		{
			tds.checkAttention();
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = columns[i].fetch(rs, i + 1);
			out.b(0xD1);
			for (int i = 0; i < columns.length; i++)
				columns[i].writeValue(out, values[i], textSize);
			rows++;
		}
		done(TdsWriter.DONE_COUNT, 0xC1, rows);
	}

	/**
	 * Writes COLMETADATA (or the "no metadata" marker the client asked for), with the nullable and
	 * identity flags, and returns the column types.
	 */
	private TdsType[] writeColumns(ResultSetMetaData md, boolean noMetadata) throws SQLException, IOException
	{
		int n = md.getColumnCount();
		TdsType[] columns = new TdsType[n];
		for (int i = 0; i < n; i++)
			columns[i] = DeclaredTypes.of(h2, md, i + 1);
		out.b(0x81);
		if (noMetadata)
		{
			out.s(0xFFFF);
			return columns;
		}
		out.s(n);
		ColumnEncryption.KeyTable keys = writeKeyTable(out, md);
		for (int i = 0; i < n; i++)
		{
			// a column of a table is updateable "unknown" (0x08), an expression read-only
			int flags = ((md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls) ? 0 : 1) | (md.isAutoIncrement(i + 1) ? 0x10 : 0)
				| (md.getTableName(i + 1).isEmpty() ? 0 : 0x08);
			if (keys == null || !keys.writeColumn(out, i, flags, columns[i], md.getColumnLabel(i + 1)))
				columns[i].writeColumn(out, flags, md.getColumnLabel(i + 1));
		}
		return columns;
	}

	/** Writes the CEK table of a COLMETADATA when the client asked for column encryption (else null). */
	ColumnEncryption.KeyTable writeKeyTable(TdsWriter out, ResultSetMetaData md) throws SQLException, IOException
	{
		return columnEncryption ? server.columnEncryption.writeKeyTable(out, md) : null;
	}

	/** Sets the H2 variable of an RPC parameter (@P1 in the SQL reads it). */
	void setVariable(String name, Object value) throws SQLException
	{
		try (PreparedStatement ps = h2.prepareStatement("SET @" + bareName(name) + " = ?"))
		{
			ps.setObject(1, value);
			ps.execute();
		}
	}

	/** The value of an output parameter's variable after the statement ran. */
	Object getVariable(String name, TdsType type) throws SQLException
	{
		try (Statement s = h2.createStatement(); ResultSet rs = s.executeQuery("SELECT @" + bareName(name)))
		{
			rs.next();
			return type.fetch(rs, 1);
		}
	}

	private static String bareName(String name) throws SQLException
	{
		if (!VARIABLE.matcher(name).matches())
			throw error(50000, "The stand-in cannot use '" + name + "' as a parameter name.");
		return name.startsWith("@") ? name.substring(1) : name;
	}

	/** Writes an error as SQL Server would number it: the number, then H2's message. */
	void writeError(SQLException e, TdsWriter out) throws IOException
	{
		String message = String.valueOf(e.getMessage());
		int cut = message.indexOf("; SQL statement:");
		if (cut < 0)
			cut = message.lastIndexOf(" [");
		if (cut > 0)
			message = message.substring(0, cut);
		// Severity is always 16 and state always 1. SQL Server gives some errors other severities,
		// such as 13 for a deadlock victim and 14 for 2627.
		out.message(0xAA, serverNumber(e), 1, 16, message);
	}

	private static int serverNumber(SQLException e)
	{
		if ("standin".equals(e.getSQLState()))
			return e.getErrorCode();
		switch (e.getErrorCode())
		{
		case 42102:
		case 42103:
		case 42104:
			return 208; // Invalid object name
		case 42122:
			return 207; // Invalid column name
		case 42101:
			return 2714; // There is already an object named ...
		case 42000:
		case 42001:
			return 102; // Incorrect syntax
		case 23505:
			return 2627; // Violation of PRIMARY KEY / UNIQUE constraint
		case 23502:
			return 515; // Cannot insert the value NULL
		case 23503:
		case 23506:
		case 23513:
			return 547; // constraint conflict
		case 22012:
			return 8134; // Divide by zero
		case 22001:
			return 8152; // String or binary data would be truncated
		case 22003:
			return 8115; // Arithmetic overflow
		case 22018:
			return 245; // Conversion failed
		case 22007:
			return 241; // Conversion failed when converting date and/or time
		case 50200:
			return 1222; // Lock request time out
		case 40001:
			return 1205; // deadlock victim
		default:
			return 50000;
		}
	}

	/** Replaces @@TRANCOUNT, @@SPID and @@VERSION outside quotes. */
	private String replaceGlobals(String sql) throws SQLException
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < sql.length(); i++)
		{
			char c = sql.charAt(i);
			int end = skipQuoted(sql, i);
			if (end > i)
			{
				b.append(sql, i, end + 1);
				i = end;
				continue;
			}
			if (c == '@' && sql.startsWith("@", i + 1))
			{
				int e = i + 2;
				while (e < sql.length() && (Character.isLetterOrDigit(sql.charAt(e)) || sql.charAt(e) == '_'))
					e++;
				String name = sql.substring(i + 2, e).toUpperCase(Locale.ROOT);
				// @@TRANCOUNT is only ever 0 or 1 here, while SQL Server counts nested BEGIN
				// TRANSACTIONs.
				String value = name.equals("TRANCOUNT") ? (inTransaction ? "1" : "0")
					: name.equals("SPID") ? Integer.toString(spid)
					: name.equals("VERSION") ? "'" + StandInServer.version(h2) + "'" : null;
				if (value != null)
				{
					b.append(value);
					i = e - 1;
					continue;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	/**
	 * Splits a batch at semicolons and before the statements the driver appends without one (see
	 * STARTS), outside quotes, comments and parentheses.
	 */
	static List<String> split(String text)
	{
		// Statements are split only at semicolons and before STARTS. SQL Server parses the whole
		// batch and needs no separator.
		List<String> parts = new ArrayList<>();
		int start = 0;
		int depth = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int end = skipQuoted(text, i);
			if (end > i)
			{
				i = end;
				continue;
			}
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (depth == 0 && c == ';')
			{
				parts.add(text.substring(start, i));
				start = i + 1;
			}
			else if (depth == 0 && i > start && text.substring(start, i).trim().length() > 0
				&& !Character.isLetterOrDigit(text.charAt(i - 1)) && "_@".indexOf(text.charAt(i - 1)) < 0)
			{
				for (String s : STARTS)
				{
					if (text.regionMatches(true, i, s, 0, s.length()))
					{
						parts.add(text.substring(start, i));
						start = i;
						break;
					}
				}
			}
		}
		parts.add(text.substring(start));
		parts.removeIf(p -> p.trim().isEmpty());
		return parts;
	}

	/** If a quoted text or a comment starts at i, the index of its last character, else i. */
	private static int skipQuoted(String s, int i)
	{
		char c = s.charAt(i);
		if (c == '-' && s.startsWith("-", i + 1))
		{
			int e = s.indexOf('\n', i);
			return (e < 0) ? s.length() - 1 : e;
		}
		if (c == '/' && s.startsWith("*", i + 1))
		{
			int e = s.indexOf("*/", i + 2);
			return (e < 0) ? s.length() - 1 : e + 1;
		}
		char close = (c == '[') ? ']' : c;
		if (c != '\'' && c != '"' && c != '[')
			return i;
		for (int k = i + 1; k < s.length(); k++)
		{
			if (s.charAt(k) == close)
			{
				if (k + 1 < s.length() && s.charAt(k + 1) == close)
					k++;
				else
					return k;
			}
		}
		return s.length() - 1;
	}

	void cancel()
	{
		Statement s = running;
		try
		{
			if (s != null)
				s.cancel();
		}
		catch (SQLException e)
		{
			// the statement ended meanwhile
		}
	}

	void close()
	{
		try
		{
			h2.close();
		}
		catch (SQLException e)
		{
			// closing anyway
		}
	}
}
