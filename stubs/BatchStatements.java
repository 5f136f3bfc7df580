/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Statements of a batch that follow one another without a semicolon, as the driver joins the
 * entries of a Statement or PreparedStatement batch (one per line), and WAITFOR DELAY. A batch
 * piece is split where a line starts a new statement, outside quotes, comments, brackets and
 * parentheses, unless the word before it carries on into it (UNION SELECT, AS SELECT, THEN
 * UPDATE, ON DELETE, ...), or the statement still lacks its part (the source of an INSERT, the
 * verb after WITH and its common table expressions), or the piece creates a procedure, function,
 * trigger or view (their body is the rest of the batch). As in T-SQL, a WITH that starts a
 * statement follows a semicolon.
 */
final class BatchStatements
{
	private static final List<String> STARTS = List.of("INSERT", "UPDATE", "DELETE", "MERGE", "SELECT",
		"CREATE", "ALTER", "DROP", "TRUNCATE", "EXEC", "EXECUTE", "DECLARE", "WAITFOR");
	private static final List<String> VERBS = List.of("SELECT", "INSERT", "UPDATE", "DELETE", "MERGE");
	private static final List<String> SOURCES = List.of("VALUES", "SELECT", "DEFAULT", "EXEC", "EXECUTE");
	private static final List<String> CARRY_ON = List.of("UNION", "ALL", "EXCEPT", "INTERSECT", "AS", "THEN", "ELSE",
		"ON", "FOR", "AFTER", "OF", "GRANT", "DENY", "REVOKE", ",");
	private static final Pattern BODY = Pattern.compile("\\s*(CREATE|ALTER)\\s+(OR\\s+ALTER\\s+)?(PROC|PROCEDURE|FUNCTION|TRIGGER|VIEW)\\b.*",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern WAITFOR = Pattern.compile("WAITFOR\\s+DELAY\\s+'(\\d+):(\\d+)(?::(\\d+)(\\.\\d+)?)?'",
		Pattern.CASE_INSENSITIVE);

	private BatchStatements()
	{
	}

	/** The statements of the pieces of a batch (see the class comment). */
	static List<String> split(List<String> pieces)
	{
		List<String> statements = new ArrayList<>();
		for (String piece : pieces)
		{
			int start = 0;
			int depth = 0;
			boolean newLine = false;
			String previous = null;
			// "INSERT" until an INSERT has its source, "WITH" until a WITH has its verb, else null
			String pending = null;
			boolean content = false;
			for (int i = 0; i < piece.length(); i++)
			{
				char c = piece.charAt(i);
				int end = SqlSession.skipQuoted(piece, i);
				if (end > i)
				{
					newLine |= piece.charAt(end) == '\n';
					i = end;
					continue;
				}
				if (c == '\n')
					newLine = true;
				if (!Character.isLetter(c) && c != '_')
				{
					if (c == '(')
						depth++;
					else if (c == ')')
						depth--;
					if (!Character.isWhitespace(c))
					{
						previous = (depth == 0) ? String.valueOf(c) : previous;
						newLine = false;
					}
					continue;
				}
				int e = i;
				while (e < piece.length() && (Character.isLetterOrDigit(piece.charAt(e)) || "_@#$".indexOf(piece.charAt(e)) >= 0))
					e++;
				String word = piece.substring(i, e).toUpperCase(Locale.ROOT);
				if (depth == 0)
				{
					if (content && newLine && pending == null && STARTS.contains(word) && !CARRY_ON.contains(previous)
						&& !BODY.matcher(piece.substring(start)).matches())
					{
						statements.add(piece.substring(start, i));
						start = i;
						content = false;
					}
					if (!content)
						pending = (word.equals("INSERT") || word.equals("WITH")) ? word : null;
					else if ("WITH".equals(pending) && VERBS.contains(word))
						pending = word.equals("INSERT") ? word : null;
					else if ("INSERT".equals(pending) && SOURCES.contains(word))
						pending = null;
					previous = word;
					content = true;
				}
				newLine = false;
				i = e - 1;
			}
			statements.add(piece.substring(start));
		}
		statements.removeIf(s -> s.trim().isEmpty());
		return statements;
	}

	/**
	 * Runs WAITFOR DELAY 'hh:mm[:ss[.fff]]': waits, in steps short enough that an ATTENTION ends
	 * it at once. False when the statement is something else.
	 */
	static boolean waitFor(String sql, TdsSession tds)
	{
		Matcher m = WAITFOR.matcher(sql);
		if (!m.matches())
			return false;
		long millis = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
			+ ((m.group(3) == null) ? 0 : Long.parseLong(m.group(3)))) * 1000
			+ ((m.group(4) == null) ? 0 : Math.round(Double.parseDouble(m.group(4)) * 1000));
		for (long until = System.currentTimeMillis() + millis; System.currentTimeMillis() < until; LockSupport.parkNanos(10_000_000L))
			tds.checkAttention();
		return true;
	}
}
