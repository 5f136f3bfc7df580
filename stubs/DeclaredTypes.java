/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SQL Server types that H2 keeps as another type or does not know. CREATE TABLE gives such a
 * column the H2 type that holds its values (tinyint smallint, datetimeoffset TIMESTAMP WITH TIME
 * ZONE, xml CHARACTER LARGE OBJECT, sql_variant JSON; time with SQL Server's default scale 7) and a
 * column comment with its declared type;
 * a result column of a table column with such a comment goes out in the declared type's own TDS
 * type. A sql_variant value goes out with the base type of what JSON stored: int or bigint,
 * numeric, bit, datetime2 (a timestamp) or nvarchar.
 */
final class DeclaredTypes
{
	private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern CREATE = Pattern.compile("CREATE\\s+TABLE\\s+((?:\\[[^\\]]*\\]|\"[^\"]*\"|[\\w#$]+)"
		+ "(?:\\s*\\.\\s*(?:\\[[^\\]]*\\]|\"[^\"]*\"|[\\w#$]+))*)\\s*\\(", F);
	/** A column definition: name, type, (length or precision, scale), the rest. */
	private static final Pattern COLUMN = Pattern.compile("(\\s*(\\[[^\\]]*\\]|\"[^\"]*\"|\\w+)\\s+)(\\w+)(\\s*\\(\\s*(\\w+)\\s*(?:,\\s*\\d+\\s*)?\\))?(.*)", F);
	private static final Pattern TIMESTAMP = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(:\\d\\d(\\.\\d+)?)?");
	/** The H2 type in place of a declared type, or "" to keep the declaration. */
	private static final Map<String, String> H2_TYPES = Map.ofEntries(Map.entry("tinyint", "SMALLINT"), Map.entry("money", ""),
		Map.entry("smallmoney", ""), Map.entry("datetime", ""), Map.entry("smalldatetime", ""), Map.entry("char", ""),
		Map.entry("varchar", ""), Map.entry("text", ""), Map.entry("ntext", ""), Map.entry("image", ""),
		Map.entry("datetimeoffset", "TIMESTAMP(7) WITH TIME ZONE"), Map.entry("xml", "CHARACTER LARGE OBJECT"),
		Map.entry("sql_variant", "JSON"), Map.entry("time", "TIME(7)"));

	private DeclaredTypes()
	{
	}

	/**
	 * A CREATE TABLE with the H2 types in place of those H2 lacks, followed by the COMMENT
	 * statements that keep the declared types; any other statement as it is.
	 */
	static String create(String sql)
	{
		Matcher m = CREATE.matcher(sql);
		if (!m.lookingAt())
			return sql;
		StringBuilder b = new StringBuilder(sql.substring(0, m.end()));
		List<String> comments = new ArrayList<>();
		int depth = 0;
		int start = m.end();
		for (int i = start; i < sql.length() && depth >= 0; i++)
		{
			char c = sql.charAt(i);
			int close = (c == '\'' || c == '"' || c == '[') ? sql.indexOf((c == '[') ? ']' : c, i + 1) : -1;
			if (close > 0)
				i = close;
			else if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			if ((c == ',' && depth == 0) || depth < 0)
			{
				b.append(column(sql.substring(start, i), m.group(1), comments)).append(c);
				start = i + 1;
			}
		}
		b.append(sql.substring(start));
		for (String comment : comments)
			b.append("; ").append(comment);
		return b.toString();
	}

	/** A column definition with the H2 type in place of the declared one; adds its COMMENT statement. */
	private static String column(String definition, String table, List<String> comments)
	{
		Matcher m = COLUMN.matcher(definition);
		String type = m.matches() ? m.group(3).toLowerCase(Locale.ROOT) : "";
		if (!H2_TYPES.containsKey(type) || m.group(2).matches("(?i)CONSTRAINT|PRIMARY|UNIQUE|FOREIGN|CHECK|INDEX"))
			return definition;
		String h2 = H2_TYPES.get(type);
		if (!h2.contains("(7)"))
			comments.add("COMMENT ON COLUMN " + table + "." + m.group(2) + " IS '" + type + "'");
		if (h2.isEmpty())
			return definition;
		if (h2.contains("(7)") && m.group(5) != null)
			h2 = h2.replace("7", m.group(5));
		return m.group(1) + h2 + m.group(6);
	}

	/** The TDS type of result column i: the declared type of its table column, else as TdsType.of gives it. */
	static TdsType of(Connection h2, ResultSetMetaData md, int i) throws SQLException
	{
		String table = md.getTableName(i);
		String declared = null;
		if (table != null && !table.isEmpty())
		{
			try (PreparedStatement p = h2.prepareStatement("SELECT REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?"))
			{
				p.setString(1, md.getSchemaName(i));
				p.setString(2, table);
				p.setString(3, md.getColumnName(i));
				try (ResultSet rs = p.executeQuery())
				{
					declared = rs.next() ? rs.getString(1) : null;
				}
			}
		}
		int length = md.getPrecision(i);
		TdsType t;
		switch (String.valueOf(declared))
		{
		// The SMALLINT column takes values outside 0 to 255 without error, where SQL Server's
		// tinyint rejects them.
		case "tinyint":
			return new TdsType(TdsType.INTN, 1, 0, 0);
		case "money":
		case "smallmoney":
			return new TdsType(TdsType.MONEYN, declared.equals("money") ? 8 : 4, 0, 0);
		case "datetime":
		case "smalldatetime":
			return new TdsType(TdsType.DATETIMN, declared.equals("datetime") ? 8 : 4, 0, 0);
		case "char":
			return new TdsType(TdsType.BIGCHAR, length, 0, 0);
		case "varchar":
			return new TdsType(TdsType.BIGVARCHR, (length > 0 && length <= 8000) ? length : TdsType.MAX, 0, 0);
		case "xml":
			return new TdsType(TdsType.XML, TdsType.MAX, 0, 0);
		case "text":
		case "ntext":
		case "image":
		case "sql_variant":
			t = new TdsType(declared.equals("text") ? TdsType.TEXT : declared.equals("ntext") ? TdsType.NTEXT
				: declared.equals("image") ? TdsType.IMAGE : TdsType.SSVARIANT, declared.equals("sql_variant") ? 8009 : Integer.MAX_VALUE, 0, 0);
			t.table = table;
			return t;
		default:
			return TdsType.of(md, i);
		}
	}

	/** A text, ntext or image value: text pointer, timestamp, length and the bytes; NULL as an empty text pointer. */
	static void writeLong(TdsType t, TdsWriter w, Object v, int textSize) throws IOException
	{
		if (v == null)
		{
			w.b(0);
			return;
		}
		byte[] b = (v instanceof byte[]) ? (byte[]) v : v.toString().getBytes((t.type == TdsType.NTEXT) ? StandardCharsets.UTF_16LE : TdsType.CP1252);
		int len = (textSize > 0 && b.length > textSize) ? textSize & ((t.type == TdsType.NTEXT) ? ~1 : ~0) : b.length;
		w.b(16);
		// Text pointer and timestamp are all zero bytes here, where SQL Server sends a real text
		// pointer and timestamp.
		w.bytes(new byte[16 + 8]);
		w.i(len);
		w.bytes(b, 0, len);
	}

	/** A sql_variant value (JSON text as H2 stores it): its length, base type, properties and the value; NULL as length 0. */
	static void writeVariant(TdsWriter w, String json) throws IOException
	{
		if (json == null)
		{
			w.i(0);
			return;
		}
		// The base type comes from the JSON text alone, so only bit, int, bigint, numeric,
		// datetime2 and nvarchar come back, where SQL Server returns each value with the base type
		// it was stored with.
		if (json.equals("true") || json.equals("false"))
		{
			w.i(3);
			w.b(0x32); // bit
			w.b(0);
			w.b(json.equals("true") ? 1 : 0);
			return;
		}
		if (!json.startsWith("\""))
		{
			BigDecimal d = new BigDecimal(json);
			if (json.matches("-?\\d+") && d.toBigInteger().bitLength() < 64)
			{
				boolean small = d.toBigInteger().bitLength() < 32;
				w.i(small ? 6 : 10);
				w.b(small ? 0x38 : 0x7F); // int, bigint
				w.b(0);
				if (small)
					w.i(d.intValue());
				else
					w.l(d.longValue());
				return;
			}
			d = (d.scale() < 0) ? d.setScale(0) : d;
			TdsType numeric = TdsType.decimal(Math.min(Math.max(d.precision(), d.scale()), 38), d.scale());
			byte[] be = d.unscaledValue().abs().toByteArray();
			w.i(2 + 2 + numeric.maxLen);
			w.b(TdsType.NUMERICN);
			w.b(2);
			w.b(numeric.precision);
			w.b(numeric.scale);
			w.b((d.signum() < 0) ? 0 : 1);
			for (int k = 0; k < numeric.maxLen - 1; k++)
				w.b((k < be.length) ? be[be.length - 1 - k] : 0);
			return;
		}
		String text = unquote(json);
		if (TIMESTAMP.matcher(text).matches())
		{
			LocalDateTime t = LocalDateTime.parse(text);
			long units = t.toLocalTime().toNanoOfDay() / 100;
			long days = ChronoUnit.DAYS.between(LocalDate.of(1, 1, 1), t.toLocalDate());
			w.i(2 + 1 + 8);
			w.b(TdsType.DATETIME2N);
			w.b(1);
			w.b(7);
			for (int k = 0; k < 8; k++)
				w.b((int) ((k < 5) ? units >>> (8 * k) : days >>> (8 * (k - 5))));
			return;
		}
		byte[] b = text.getBytes(StandardCharsets.UTF_16LE);
		w.i(2 + 7 + b.length);
		w.b(TdsType.NVARCHAR);
		w.b(7);
		w.bytes(TdsWriter.COLLATION);
		w.s(8000);
		w.bytes(b);
	}

	/** The text of a JSON string. */
	private static String unquote(String json)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 1; i < json.length() - 1; i++)
		{
			char c = json.charAt(i);
			if (c == '\\')
			{
				c = json.charAt(++i);
				int k = "bfnrt".indexOf(c);
				if (c == 'u')
				{
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
				}
				else if (k >= 0)
					c = "\b\f\n\r\t".charAt(k);
			}
			b.append(c);
		}
		return b.toString();
	}
}
