/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server cursors of one session (the sp_cursor procedures TdsSession hands over), each one a
 * scrollable H2 result set: sp_cursoropen, sp_cursorprepare, sp_cursorexecute, sp_cursorprepexec,
 * sp_cursorunprepare, sp_cursorfetch, sp_cursorclose and sp_cursor's positioned update, delete and
 * insert. Static cursors stay as they were opened; keyset cursors (dynamic ones are served as
 * keyset) show their own updates and deletes. Rows go out with the hidden ROWSTAT column SQL
 * Server adds (1 fetched, 2 deleted); the open sends the columns, fetches send only rows when the
 * client asks for no metadata.
 */
final class ServerCursors
{
	private static final TdsType ROWSTAT = new TdsType(TdsType.INTN, 4, 0, 0);

	private static final class Cursor
	{
		Statement statement;
		ResultSet rs;
		TdsType[] columns;
		int rows;
		/** First row of the last fetch: 0 before the first row, rows + 1 after the last. */
		int position;
		/** Rows asked for by the last fetch. */
		int count;
		final Set<Integer> deleted = new HashSet<>();
	}

	private final SqlSession sql;
	private final TdsWriter out;
	private final Map<Integer, Cursor> cursors = new HashMap<>();
	/** sp_cursorprepare handles: the statement and its parameter declarations. */
	private final Map<Integer, String[]> prepared = new HashMap<>();
	private int nextHandle = 180150001;

	ServerCursors(SqlSession sql, TdsWriter out)
	{
		this.sql = sql;
		this.out = out;
	}

	/** Runs one sp_cursor procedure, writes its rows and returns its output parameters. */
	List<TdsSession.Param> run(String procedure, List<TdsSession.Param> p) throws SQLException, IOException
	{
		switch (procedure)
		{
		case "sp_cursoropen": // cursor OUT, stmt, scrollopt OUT, ccopt OUT, rowcount OUT [, params, values]
			open(p, 0, TdsSession.string(p, 1), TdsSession.string(p, 5), 2, 6);
			break;
		case "sp_cursorprepare": // handle OUT, params, stmt, options, scrollopt OUT, ccopt OUT
			p.get(0).value = (long) nextHandle;
			prepared.put(nextHandle++, new String[] { TdsSession.string(p, 2), TdsSession.string(p, 1) });
			break;
		case "sp_cursorprepexec": // handle OUT, cursor OUT, params, stmt, scrollopt OUT, ccopt OUT, rowcount OUT, values
			p.get(0).value = (long) nextHandle;
			prepared.put(nextHandle++, new String[] { TdsSession.string(p, 3), TdsSession.string(p, 2) });
			open(p, 1, TdsSession.string(p, 3), TdsSession.string(p, 2), 4, 7);
			break;
		case "sp_cursorexecute": // handle, cursor OUT, scrollopt OUT, ccopt OUT, rowcount OUT, values
		{
			String[] statement = prepared.get(intValue(p, 0));
			if (statement == null)
				throw SqlSession.error(8179, "Could not find prepared statement with handle " + p.get(0).value + ".");
			open(p, 1, statement[0], statement[1], 2, 5);
			break;
		}
		case "sp_cursorunprepare":
			if (prepared.remove(intValue(p, 0)) == null)
				throw SqlSession.error(8179, "Could not find prepared statement with handle " + p.get(0).value + ".");
			break;
		case "sp_cursorfetch": // cursor, fetchtype, rownum, nrows
			fetch(cursor(p), p);
			break;
		case "sp_cursorclose":
		{
			Cursor c = cursors.remove(intValue(p, 0));
			if (c == null)
				throw SqlSession.error(16909, "sp_cursorclose: The cursor identifier value provided (" + p.get(0).value
					+ ") is not valid.");
			c.statement.close();
			break;
		}
		case "sp_cursor": // cursor, optype, rownum, table, values
			positioned(cursor(p), p);
			break;
		default:
			throw SqlSession.error(2812, "Could not find stored procedure '" + procedure + "'.");
		}
		List<TdsSession.Param> outputs = new ArrayList<>();
		for (TdsSession.Param x : p)
		{
			if (x.output)
				outputs.add(x);
		}
		return outputs;
	}

	/**
	 * Opens a cursor on H2: the parameters from index first on become the statement's variables,
	 * the options at index scroll (scrollopt, ccopt, rowcount) are answered with what the cursor
	 * is, and the cursor's columns are sent.
	 */
	private void open(List<TdsSession.Param> p, int handle, String statement, String declarations, int scroll, int first)
		throws SQLException, IOException
	{
		TdsSession.bind(sql, p, first, declarations);
		sql.beginTransaction();
		int type = intValue(p, scroll) & 0x1F;
		// A dynamic cursor is opened and reported as keyset, so it never shows rows inserted after
		// the open as SQL Server's dynamic cursors do.
		type = (type == 2) ? 1 : (type == 0) ? 8 : type;
		boolean update = (intValue(p, scroll + 1) & 0x0E) != 0;
		Cursor c = new Cursor();
		// Every cursor is scroll-insensitive, so unlike SQL Server's keyset and dynamic cursors
		// none shows changes others make after the open.
		c.statement = sql.h2.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
			update ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
		try
		{
			c.statement.setMaxRows(sql.rowCount); // SET ROWCOUNT
			c.rs = c.statement.executeQuery(statement);
			update &= c.rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE;
			c.rs.last();
			c.rows = c.rs.getRow();
		}
		catch (SQLException e)
		{
			c.statement.close();
			throw e;
		}
		ResultSetMetaData md = c.rs.getMetaData();
		int n = md.getColumnCount();
		c.columns = new TdsType[n];
		out.b(0x81);
		out.s(n + 1);
		ColumnEncryption.KeyTable keys = sql.writeKeyTable(out, md);
		for (int i = 0; i < n; i++)
		{
			c.columns[i] = DeclaredTypes.of(sql.h2, md, i + 1);
			int flags = ((md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls) ? 0 : 1) | (update ? 0x04 : 0)
				| (md.isAutoIncrement(i + 1) ? 0x10 : 0);
			if (keys == null || !keys.writeColumn(out, i, flags, c.columns[i], md.getColumnLabel(i + 1)))
				c.columns[i].writeColumn(out, flags, md.getColumnLabel(i + 1));
		}
		ROWSTAT.writeColumn(out, 0, "ROWSTAT");
		out.b(0xA5); // COLINFO: column number, table number, status (0x10 hidden)
		out.s(3 * (n + 1));
		for (int i = 1; i <= n + 1; i++)
		{
			out.b(i);
			out.b(0);
			out.b((i > n) ? 0x10 : 0);
		}
		out.done(TdsWriter.DONEINPROC, TdsWriter.DONE_MORE, 0, 0);
		cursors.put(nextHandle, c);
		p.get(handle).value = (long) nextHandle++;
		p.get(scroll).value = (long) type;
		p.get(scroll + 1).value = (long) (update ? intValue(p, scroll + 1) & 0x0E : 1);
		p.get(scroll + 2).value = (long) ((type == 4 || type == 0x10) ? -1 : c.rows);
	}

	/**
	 * sp_cursorfetch: fetch types 1 first, 2 next, 4 prior, 8 last, 16 absolute, 32 relative, 128
	 * refresh; 256 info answers the position (0 before the first row, -1 after the last) and the
	 * row count in rownum and nrows.
	 */
	private void fetch(Cursor c, List<TdsSession.Param> p) throws SQLException, IOException
	{
		int fetchType = intValue(p, 1);
		int row = intValue(p, 2);
		int n = (p.size() > 3 && p.get(3).value != null) ? intValue(p, 3) : 20;
		if (fetchType == 0x100)
		{
			p.get(2).value = (long) ((c.position > c.rows) ? -1 : c.position);
			p.get(3).value = (long) c.rows;
			return;
		}
		int step = Math.max(c.count, 1);
		int start;
		switch (fetchType)
		{
		case 1:
			start = (n == 0) ? 0 : 1;
			break;
		case 2:
			start = (c.position > c.rows) ? c.rows + 1 : c.position + ((c.position == 0) ? 1 : step);
			break;
		case 4:
			start = ((c.position > c.rows) ? c.rows + 1 : c.position) - n;
			start = (start < 1 && c.position > 1) ? 1 : start;
			break;
		case 8:
			start = (n == 0) ? c.rows + 1 : Math.max(c.rows - n + 1, 1);
			break;
		case 0x10:
			start = (row < 0) ? c.rows + row + 1 : row;
			break;
		case 0x20:
			start = c.position + row;
			break;
		case 0x80:
			start = c.position;
			n = c.count;
			break;
		default:
			throw SqlSession.error(16902, "sp_cursorfetch: The value of the parameter 'fetchtype' is invalid.");
		}
		c.position = (start < 1 || c.rows == 0) ? 0 : Math.min(start, c.rows + 1);
		c.count = n;
		out.b(0x81);
		out.s(0xFFFF);
		int sent = 0;
		for (int r = c.position; r >= 1 && r <= c.rows && r < c.position + n; r++, sent++)
		{
			c.rs.absolute(r);
			boolean gone = c.deleted.contains(r);
			out.b(0xD1);
			for (int i = 0; i < c.columns.length; i++)
				c.columns[i].writeValue(out, gone ? null : c.columns[i].fetch(c.rs, i + 1), 0);
			ROWSTAT.writeValue(out, gone ? 2 : 1, 0);
		}
		out.done(TdsWriter.DONEINPROC, TdsWriter.DONE_MORE | TdsWriter.DONE_COUNT, 0xC1, sent);
	}

	/** sp_cursor: optype 1 updates, 2 deletes row rownum of the last fetch, 4 inserts; values are named @column. */
	private void positioned(Cursor c, List<TdsSession.Param> p) throws SQLException, IOException
	{
		sql.beginTransaction();
		int op = intValue(p, 1);
		int row = c.position + Math.max(intValue(p, 2), 1) - 1;
		if (op != 4 && (row < 1 || row > c.rows || c.deleted.contains(row)))
			throw SqlSession.error(16931, "There are no rows in the current fetch buffer.");
		// Only optypes 1, 2 and 4 are served. SQL Server also accepts refresh, lock and
		// positioning optypes, which end here in error 16902.
		if (op == 2)
		{
			c.rs.absolute(row);
			c.rs.deleteRow();
			c.deleted.add(row);
		}
		else if (op == 1 || op == 4)
		{
			if (op == 1)
				c.rs.absolute(row);
			else
				c.rs.moveToInsertRow();
			for (int i = 4; i < p.size(); i++)
				c.rs.updateObject(p.get(i).name.replaceFirst("^@", ""), p.get(i).value);
			if (op == 1)
				c.rs.updateRow();
			else
			{
				c.rs.insertRow();
				c.rs.moveToCurrentRow();
			}
		}
		else
			throw SqlSession.error(16902, "sp_cursor: The value of the parameter 'optype' is invalid.");
		out.done(TdsWriter.DONEINPROC, TdsWriter.DONE_MORE | TdsWriter.DONE_COUNT, (op == 2) ? 0xC4 : (op == 1) ? 0xC5 : 0xC3, 1);
	}

	private Cursor cursor(List<TdsSession.Param> p) throws SQLException
	{
		Cursor c = cursors.get(intValue(p, 0));
		if (c == null)
			throw SqlSession.error(16909, "The cursor identifier value provided (" + p.get(0).value + ") is not valid.");
		return c;
	}

	private static int intValue(List<TdsSession.Param> p, int index)
	{
		return (index < p.size() && p.get(index).value instanceof Number) ? ((Number) p.get(index).value).intValue() : 0;
	}
}
