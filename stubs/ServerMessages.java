/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PRINT and RAISERROR: their expressions are evaluated by H2. PRINT, and RAISERROR of severity 10
 * or less, come back as an INFO token; RAISERROR of a higher severity as an ERROR token, number
 * 50000 for a message text or the number given in its place. RAISERROR's message is formatted
 * with its arguments as printf does (%d, %i, %u, %s, %x, %o with flags, width and precision).
 */
final class ServerMessages
{
	private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern PRINT = Pattern.compile("PRINT\\b(.*)", F);
	/**
	 * WITH options are matched and then ignored. In SQL Server, LOG, NOWAIT and SETERROR each have
	 * an effect.
	 */
	private static final Pattern RAISERROR = Pattern.compile("RAISERROR\\s*\\((.*)\\)(\\s+WITH\\s+[\\w\\s,]+)?", F);
	private static final Pattern SPEC = Pattern.compile("%([-+ 0#]*)(\\d*|\\*)(?:\\.(\\d+|\\*))?[hl]?([diuxXos%])");

	private ServerMessages()
	{
	}

	/**
	 * Writes the message of a PRINT or RAISERROR statement and returns its severity, or -1 when
	 * the statement is neither.
	 */
	static int run(Connection h2, String sql, TdsWriter out) throws SQLException, IOException
	{
		Matcher m;
		if ((m = PRINT.matcher(sql)).matches())
		{
			Object[] v = evaluate(h2, m.group(1));
			out.message(0xAB, 0, 1, 0, (v[0] == null) ? "" : v[0].toString());
			return 0;
		}
		if (!(m = RAISERROR.matcher(sql)).matches())
			return -1;
		Object[] v = evaluate(h2, m.group(1));
		if (v.length < 3)
			throw SqlSession.error(102, "Incorrect syntax near ')'.");
		int severity = ((Number) v[1]).intValue();
		int state = ((Number) v[2]).intValue();
		int number = 50000;
		String text;
		if (v[0] instanceof Number)
		{
			// The number's text is never looked up in sys.messages, unlike SQL Server.
			number = ((Number) v[0]).intValue();
			text = "Error " + number + ", severity " + severity + ", state " + state + " was raised.";
		}
		else
			text = format(String.valueOf(v[0]), v);
		out.message((severity <= 10) ? 0xAB : 0xAA, number, state, severity, text);
		return severity;
	}

	/** The values of a list of expressions. */
	private static Object[] evaluate(Connection h2, String expressions) throws SQLException
	{
		try (Statement s = h2.createStatement(); ResultSet rs = s.executeQuery("SELECT " + expressions))
		{
			rs.next();
			Object[] v = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < v.length; i++)
				v[i] = rs.getObject(i + 1);
			return v;
		}
	}

	/** A RAISERROR message with the arguments from index 3 of v put in its place holders. */
	private static String format(String message, Object[] v)
	{
		Matcher m = SPEC.matcher(message);
		StringBuilder b = new StringBuilder();
		int next = 3;
		while (m.find())
		{
			String conversion = m.group(4);
			String text = "%";
			if (!conversion.equals("%"))
			{
				String width = m.group(2).equals("*") ? String.valueOf(arg(v, next++)) : m.group(2);
				String precision = "*".equals(m.group(3)) ? String.valueOf(arg(v, next++)) : m.group(3);
				Object a = arg(v, next++);
				boolean number = !conversion.equals("s");
				String java = "%" + m.group(1) + width + ((precision != null && !number) ? "." + precision : "")
					+ ("diu".contains(conversion) ? "d" : conversion);
				text = (a == null) ? "(null)" : String.format(java, number ? (Object) ((Number) a).longValue() : String.valueOf(a));
			}
			m.appendReplacement(b, Matcher.quoteReplacement(text));
		}
		return m.appendTail(b).toString();
	}

	private static Object arg(Object[] v, int i)
	{
		return (i < v.length) ? v[i] : null;
	}
}
