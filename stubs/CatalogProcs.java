/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

/**
 * The catalog procedures the driver's DatabaseMetaData sends in batches (sp_tables, sp_columns and
 * its _90/_100 forms, sp_pkeys, sp_fkeys, sp_statistics, sp_datatype_info and its _100 form), and
 * the sys.schemas and sys.databases views its getSchemas and getCatalogs select from. Each answers
 * with the result columns of SQL Server's procedure, computed from H2's own DatabaseMetaData, the
 * types as the stand-in sends them (TdsType.of). Names match without regard to case, as under
 * SQL Server's default collation; name patterns are SQL Server LIKE patterns (%, _, [...]).
 */
final class CatalogProcs
{
	private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	/** A call as the driver sends it: [database]..procedure arguments, the database optional. */
	private static final Pattern CALL = Pattern.compile("(?:\\[((?:[^\\]]|\\]\\])+)\\]\\.\\.)?"
		+ "(sp_(?:tables|columns(?:_90|_100)?|pkeys|fkeys|statistics|datatype_info(?:_100)?|stored_procedures|sproc_columns_100"
		+ "|special_columns|table_privileges|column_privileges))(?:\\s+(.*))?", F);
	/**
	 * The batch that fills a table variable from a catalog procedure and selects from it: DECLARE
	 * @var TABLE (columns) [DELETE FROM @var] INSERT INTO @var EXEC call, then the SELECT.
	 */
	private static final Pattern TABLE_BATCH = Pattern.compile("DECLARE\\s+(@\\w+)\\s+TABLE\\s*(\\(.*?\\))\\s*(?:DELETE\\s+FROM\\s+\\1\\s+)?"
		+ "INSERT\\s+INTO\\s+\\1\\s+EXEC(?:UTE)?\\s+(.*?)\\s+(SELECT\\b.*)", F);
	/** Quoted text or a bracketed name. */
	private static final Pattern QUOTED = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|\\[[^\\]]*\\]");
	/** In a SELECT list: a column given as name = expression. */
	private static final Pattern NAME_EQUALS = Pattern.compile("\\s*(\\w+)\\s*=(?!=)\\s*(.*)", F);
	/** An argument: [@name =] N'text', 'text', "text", [name], or a word or number. */
	private static final Pattern ARGUMENT = Pattern.compile(
		"\\s*(?:@(\\w+)\\s*=\\s*)?(?:N?'((?:[^']|'')*)'|\"((?:[^\"]|\"\")*)\"|\\[((?:[^\\]]|\\]\\])*)\\]|([\\w.+-]+))\\s*(,|$)", F);
	/**
	 * In a SELECT: a quoted text or comment (group 0 only), a bracketed name with the dot(s) of a
	 * longer name after it (groups 1, 2), or a 'text' column alias after an expression (groups 3, 4).
	 */
	private static final Pattern SELECT_TEXT = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|--[^\\n]*|/\\*.*?\\*/"
		+ "|\\[((?:[^\\]]|\\]\\])*)\\](\\.(?:\\.|(?=(?:\\w+|\\[[^\\]]*\\])\\.)))?"
		+ "|(\\w+|\\))\\s+'((?:[^']|'')*)'(?=\\s*(?:,|FROM\\b|$))", F);
	/** Words after which a quoted text is a value, not a column alias. */
	private static final Set<String> VALUE_BEFORE = Set.of("SELECT", "DISTINCT", "ALL", "TOP", "LIKE", "ESCAPE", "WHEN", "THEN",
		"ELSE", "AND", "OR", "NOT", "IS", "AS", "RETURN", "PRINT");
	private static final Map<String, String[]> PARAMETERS = new HashMap<>();
	static
	{
		String[] columns = { "table_name", "table_owner", "table_qualifier", "column_name", "ODBCVer", "fUsePattern" };
		PARAMETERS.put("sp_tables", new String[] { "table_name", "table_owner", "table_qualifier", "table_type", "fUsePattern" });
		PARAMETERS.put("sp_columns", columns);
		PARAMETERS.put("sp_columns_90", columns);
		PARAMETERS.put("sp_columns_100", new String[] { "table_name", "table_owner", "table_qualifier", "column_name", "NameScope",
			"ODBCVer", "fUsePattern" });
		PARAMETERS.put("sp_pkeys", new String[] { "table_name", "table_owner", "table_qualifier" });
		PARAMETERS.put("sp_fkeys", new String[] { "pktable_name", "pktable_owner", "pktable_qualifier", "fktable_name",
			"fktable_owner", "fktable_qualifier" });
		PARAMETERS.put("sp_statistics", new String[] { "table_name", "table_owner", "table_qualifier", "index_name", "is_unique",
			"accuracy" });
		PARAMETERS.put("sp_datatype_info", new String[] { "data_type", "ODBCVer" });
		PARAMETERS.put("sp_datatype_info_100", new String[] { "data_type", "ODBCVer" });
		PARAMETERS.put("sp_stored_procedures", new String[] { "sp_name", "sp_owner", "sp_qualifier", "fUsePattern" });
		PARAMETERS.put("sp_sproc_columns_100", new String[] { "procedure_name", "procedure_owner", "procedure_qualifier", "column_name",
			"ODBCVer", "fUsePattern" });
		PARAMETERS.put("sp_special_columns", new String[] { "table_name", "table_owner", "table_qualifier", "col_type", "scope", "nullable",
			"ODBCVer" });
		PARAMETERS.put("sp_table_privileges", new String[] { "table_name", "table_owner", "table_qualifier", "fUsePattern" });
		PARAMETERS.put("sp_column_privileges", new String[] { "table_name", "table_owner", "table_qualifier", "column_name" });
	}
	/** The SQL Server types sp_datatype_info asks H2 about, in their largest form; each is reported as the stand-in sends it. */
	private static final String[] TYPES = { "bit", "tinyint", "smallint", "int", "bigint", "decimal(38,0)", "numeric(38,0)", "real",
		"float", "date", "time(7)", "datetime2(7)", "datetimeoffset(7)", "uniqueidentifier", "nchar(4000)", "nvarchar(4000)",
		"binary(8000)", "varbinary(8000)" };

	/** Creates the catalog views the driver selects from (schema sys), once per database. */
	static void install(Statement s) throws SQLException
	{
		s.execute("CREATE SCHEMA IF NOT EXISTS sys");
		// schema_id here is the name's position in sorted order. SQL Server uses fixed ids (dbo is
		// 1), so these differ and shift when a schema is added.
		s.execute("CREATE VIEW IF NOT EXISTS sys.schemas AS SELECT SCHEMA_NAME AS name,"
			+ " CAST(ROW_NUMBER() OVER (ORDER BY SCHEMA_NAME) AS INT) AS schema_id FROM INFORMATION_SCHEMA.SCHEMATA");
		// This view holds only the current database. SQL Server's sys.databases lists every
		// database on the server, including master and tempdb.
		s.execute("CREATE VIEW IF NOT EXISTS sys.databases AS SELECT DB_NAME() AS name");
		s.execute("CREATE ALIAS IF NOT EXISTS SCHEMA_NAME FOR 'stubs.StandInServer.schemaName'");
		s.execute("CREATE VIEW IF NOT EXISTS sys.objects AS SELECT t.TABLE_NAME AS name, c.schema_id,"
			+ " CASE WHEN t.TABLE_TYPE = 'VIEW' THEN 'V' ELSE 'U' END AS type FROM INFORMATION_SCHEMA.TABLES t"
			+ " JOIN sys.schemas c ON c.name = t.TABLE_SCHEMA UNION ALL SELECT DISTINCT r.ROUTINE_NAME, c.schema_id,"
			+ " CASE WHEN r.ROUTINE_TYPE = 'PROCEDURE' THEN 'P' WHEN r.DATA_TYPE IS NULL THEN 'TF' ELSE 'FN' END"
			+ " FROM INFORMATION_SCHEMA.ROUTINES r JOIN sys.schemas c ON c.name = r.ROUTINE_SCHEMA"
			+ " WHERE COALESCE(r.EXTERNAL_NAME, '') NOT LIKE 'stubs.%'");
		s.execute("CREATE VIEW IF NOT EXISTS sys.sysdatabases AS SELECT DB_NAME() AS name,"
			+ " CASE WHEN READONLY() THEN 1024 ELSE 0 END AS status");
	}

	/**
	 * A SELECT in the SQL Server forms H2 does not read otherwise: 'text' column aliases and
	 * "name = expression" columns become AS aliases, the current database's name before a
	 * schema-qualified name is dropped, master.dbo.sysdatabases is sys.sysdatabases, and the & of
	 * two operands (a product or a name) is BITAND.
	 */
	static String translateSelect(String sql, String database)
	{
		if (!sql.regionMatches(true, 0, "SELECT", 0, 6))
			return sql;
		Matcher m = SELECT_TEXT.matcher(sql);
		StringBuilder b = new StringBuilder();
		while (m.find())
		{
			String word = m.group(3);
			String text = (m.group(2) != null && m.group(1).replace("]]", "]").equalsIgnoreCase(database)) ? ""
				: (word != null && !VALUE_BEFORE.contains(word.toUpperCase(Locale.ROOT)))
				? word + " AS \"" + m.group(4).replace("''", "'").replace("\"", "\"\"") + "\"" : m.group();
			m.appendReplacement(b, Matcher.quoteReplacement(text));
		}
		String select = m.appendTail(b).toString();
		b.setLength(0);
		int depth = 0;
		int start = 6;
		int copied = 0;
		for (int i = 6; i <= select.length(); i++)
		{
			char c = (i < select.length()) ? select.charAt(i) : ',';
			int close = (c == '\'' || c == '"' || c == '[') ? select.indexOf((c == '[') ? ']' : c, i + 1) : -1;
			boolean from = Character.isWhitespace(select.charAt(i - 1)) && select.regionMatches(true, i, "FROM", 0, 4)
				&& (i + 4 == select.length() || !Character.isLetterOrDigit(select.charAt(i + 4)));
			if (close > 0)
				i = close;
			else if (c == '(' || c == ')')
				depth += (c == '(') ? 1 : -1;
			else if (depth == 0 && (c == ',' || from))
			{
				String part = select.substring(start, i);
				Matcher item = NAME_EQUALS.matcher(part);
				b.append(select, copied, start).append(item.matches() ? " " + item.group(2) + " AS " + item.group(1) + " " : part);
				copied = i;
				start = i + 1;
				if (from)
					break;
			}
		}
		select = b.append(select.substring(copied)).toString();
		b.setLength(0);
		int last = 0;
		for (Matcher q = QUOTED.matcher(select); q.find(last); last = q.end())
			b.append(operators(select.substring(last, q.start()))).append(q.group());
		return b.append(operators(select.substring(last))).toString();
	}

	/** SQL outside quotes with master.dbo.sysdatabases as sys.sysdatabases and a & b as BITAND(a, b). */
	private static String operators(String sql)
	{
		return sql.replaceAll("(?i)\\bmaster\\.dbo\\.sysdatabases\\b", "sys.sysdatabases")
			.replaceAll("([\\w.]+(?:\\s*[*/%]\\s*[\\w.]+)*)\\s*&\\s*([\\w.]+)", "BITAND($1, $2)");
	}

	static boolean isCall(String sql)
	{
		return CALL.matcher(sql).matches() || TABLE_BATCH.matcher(sql).matches();
	}

	/**
	 * A table variable batch (see TABLE_BATCH): the variable is a local temporary table of the
	 * session (one per column list, emptied each time), filled with the rows of the call; the
	 * SELECT runs on it, and its rows are returned.
	 */
	private static ResultSet tableBatch(Connection h2, String database, Matcher m) throws SQLException
	{
		String table = quote(m.group(1).substring(1) + "_" + Integer.toHexString(m.group(2).hashCode()));
		try (Statement s = h2.createStatement())
		{
			s.execute("CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + table + m.group(2) + " TRANSACTIONAL");
			s.execute("DELETE FROM " + table);
			ResultSet rows = call(h2, database, m.group(3));
			int n = rows.getMetaData().getColumnCount();
			try (PreparedStatement insert = h2.prepareStatement("INSERT INTO " + table + " VALUES (?" + ", ?".repeat(n - 1) + ")"))
			{
				while (rows.next())
				{
					for (int i = 1; i <= n; i++)
						insert.setObject(i, rows.getObject(i));
					insert.executeUpdate();
				}
			}
			String select = m.group(4).replaceAll("(?i)" + m.group(1) + "\\b", Matcher.quoteReplacement(table));
			try (ResultSet rs = s.executeQuery(translateSelect(select, database)))
			{
				ResultSetMetaData md = rs.getMetaData();
				SimpleResultSet copy = new SimpleResultSet();
				for (int i = 1; i <= md.getColumnCount(); i++)
					copy.addColumn(md.getColumnLabel(i), md.getColumnType(i), md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i));
				while (rs.next())
				{
					Object[] row = new Object[md.getColumnCount()];
					for (int i = 0; i < row.length; i++)
						row[i] = rs.getObject(i + 1);
					copy.addRow(row);
				}
				return copy;
			}
		}
	}

	/** Runs a catalog procedure call of a batch (see isCall) and returns its result. */
	static ResultSet call(Connection h2, String database, String sql) throws SQLException
	{
		Matcher m = TABLE_BATCH.matcher(sql);
		if (m.matches())
			return tableBatch(h2, database, m);
		m = CALL.matcher(sql);
		m.matches();
		String db = (m.group(1) == null) ? null : m.group(1).replace("]]", "]");
		if (db != null && !db.equalsIgnoreCase(database))
			throw SqlSession.error(911, "Database '" + db + "' does not exist. Make sure that the name is entered correctly.");
		String procedure = m.group(2).toLowerCase(Locale.ROOT);
		Map<String, String> a = arguments(procedure, (m.group(3) == null) ? "" : m.group(3).trim());
		String qualifier = a.getOrDefault("table_qualifier", a.getOrDefault("pktable_qualifier", a.getOrDefault("fktable_qualifier",
			a.getOrDefault("sp_qualifier", a.get("procedure_qualifier")))));
		if (qualifier != null && qualifier.length() > 0 && !qualifier.equalsIgnoreCase(database))
			throw SqlSession.error(15250, "The database name component of the object qualifier must be the name of the current database.");
		DatabaseMetaData md = h2.getMetaData();
		List<Object[]> rows = new ArrayList<>();
		boolean pattern = !"0".equals(a.get("fusepattern"));
		switch (procedure)
		{
		case "sp_tables":
		{
			String types = a.get("table_type");
			for (String[] t : tables(h2, a.get("table_owner"), a.get("table_name"), pattern))
			{
				if (types == null || types.toUpperCase(Locale.ROOT).contains("'" + t[2] + "'"))
					rows.add(new Object[] { database, t[0], t[1], t[2], null });
			}
			return result("TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,TABLE_TYPE=32,REMARKS=254", rows, 3, 1, 2);
		}
		case "sp_pkeys":
			for (String[] t : tables(h2, a.get("table_owner"), a.get("table_name"), false))
			{
				try (ResultSet k = md.getPrimaryKeys(null, t[0], t[1]))
				{
					while (k.next())
						rows.add(new Object[] { database, t[0], t[1], k.getString(4), k.getInt(5), k.getString(6) });
				}
			}
			return result("TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,COLUMN_NAME,KEY_SEQ:s,PK_NAME", rows, 1, 2, 4);
		case "sp_fkeys":
		{
			boolean byPk = a.get("pktable_name") != null;
			if (!byPk && a.get("fktable_name") == null)
				throw SqlSession.error(15252, "The primary key or foreign key table name must be given.");
			String side = byPk ? "pktable_" : "fktable_";
			for (String[] t : tables(h2, a.get(side + "owner"), a.get(side + "name"), false))
			{
				try (ResultSet k = byPk ? md.getExportedKeys(null, t[0], t[1]) : md.getImportedKeys(null, t[0], t[1]))
				{
					while (k.next())
					{
						if (matches(k.getString(6), a.get("fktable_owner"), false) && matches(k.getString(7), a.get("fktable_name"), false))
							rows.add(new Object[] { database, k.getString(2), k.getString(3), k.getString(4), database, k.getString(6),
								k.getString(7), k.getString(8), k.getInt(9), rule(k.getInt(10)), rule(k.getInt(11)), k.getString(12),
								k.getString(13), 7 });
					}
				}
			}
			return result("PKTABLE_QUALIFIER,PKTABLE_OWNER,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_QUALIFIER,FKTABLE_OWNER,FKTABLE_NAME,"
				+ "FKCOLUMN_NAME,KEY_SEQ:s,UPDATE_RULE:s,DELETE_RULE:s,FK_NAME,PK_NAME,DEFERRABILITY:s", rows, byPk ? 5 : 1, byPk ? 6 : 2, 8);
		}
		case "sp_statistics":
			for (String[] t : tables(h2, a.get("table_owner"), a.get("table_name"), false))
			{
				try (Statement s = h2.createStatement(); ResultSet c = s.executeQuery("SELECT COUNT(*) FROM " + quote(t[0]) + "." + quote(t[1])))
				{
					c.next();
					// The table statistics row has PAGES fixed at 0, where SQL Server reports the
					// table's page count.
					rows.add(new Object[] { database, t[0], t[1], null, null, null, 0, null, null, null, c.getInt(1), 0, null });
				}
				try (ResultSet x = md.getIndexInfo(null, t[0], t[1], "Y".equalsIgnoreCase(a.get("is_unique")), true))
				{
					while (x.next())
					{
						if (matches(x.getString(6), a.getOrDefault("index_name", "%"), true))
							rows.add(new Object[] { database, t[0], t[1], x.getBoolean(4) ? 1 : 0, t[1], x.getString(6), x.getInt(7),
								x.getInt(8), x.getString(9), x.getString(10), x.getInt(11), x.getInt(12), x.getString(13) });
					}
				}
			}
			return result("TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,NON_UNIQUE:s,INDEX_QUALIFIER,INDEX_NAME,TYPE:s,SEQ_IN_INDEX:s,"
				+ "COLUMN_NAME,COLLATION=1,CARDINALITY:i,PAGES:i,FILTER_CONDITION=128", rows, 3, 6, 5, 7);
		case "sp_datatype_info":
		case "sp_datatype_info_100":
			return typeInfo(h2, procedure.endsWith("_100"), a.get("data_type"));
		case "sp_stored_procedures":
			for (String[] r : routines(h2, a.get("sp_owner"), a.get("sp_name"), pattern))
				rows.add(new Object[] { database, r[0], r[1] + (r[2].equals("P") ? ";1" : ";0"), -1, -1, -1, null, 2 });
			return result("PROCEDURE_QUALIFIER,PROCEDURE_OWNER,PROCEDURE_NAME=134,NUM_INPUT_PARAMS:i,NUM_OUTPUT_PARAMS:i,"
				+ "NUM_RESULT_SETS:i,REMARKS=254,PROCEDURE_TYPE:s", rows, 1, 2);
		case "sp_sproc_columns_100":
			return procedureColumns(h2, database, a, pattern);
		case "sp_special_columns":
			return specialColumns(h2, database, a);
		case "sp_table_privileges":
		case "sp_column_privileges":
			return privileges(h2, database, a, procedure.equals("sp_column_privileges"), pattern);
		default:
			return columns(h2, database, procedure, a, pattern);
		}
	}

	/** sp_columns, sp_columns_90 and sp_columns_100: the columns of the matching tables and views. */
	private static ResultSet columns(Connection h2, String database, String procedure, Map<String, String> a, boolean pattern)
		throws SQLException
	{
		boolean v100 = procedure.endsWith("_100");
		List<Object[]> rows = new ArrayList<>();
		for (String[] t : tables(h2, a.get("table_owner"), a.get("table_name"), pattern))
		{
			try (PreparedStatement p = h2.prepareStatement("SELECT * FROM " + quote(t[0]) + "." + quote(t[1]));
				ResultSet c = h2.getMetaData().getColumns(null, t[0], null, null))
			{
				ResultSetMetaData types = p.getMetaData();
				while (c.next())
				{
					if (!c.getString(2).equals(t[0]) || !c.getString(3).equals(t[1]) || !matches(c.getString(4), a.get("column_name"), pattern))
						continue;
					int i = c.getInt(17);
					TdsType type = TdsType.of(types, i);
					Object[] d = describe(type, types.getColumnType(i) == Types.NUMERIC, v100);
					boolean identity = "YES".equals(c.getString(23));
					int dataType = (Integer) d[1];
					boolean sized = type.isChar() || type.type == TdsType.BIGVARBIN || type.type == TdsType.BIGBINARY;
					List<Object> row = new ArrayList<>(List.of(database, t[0], t[1], c.getString(4)));
					row.addAll(List.of(dataType, d[0] + (identity ? " identity" : "")));
					row.addAll(Arrays.asList(d[2], d[3], d[4], d[5], c.getInt(11), null, c.getString(13),
						(dataType == 91 || dataType == 93) ? 9 : dataType, sub(dataType), sized ? d[3] : null, i, c.getString(18)));
					if (v100)
						row.addAll(List.of(0, 0, "YES".equals(c.getString(24)) ? 1 : 0, identity ? 1 : 0));
					if (!procedure.equals("sp_columns"))
						row.addAll(Arrays.asList(null, null, null, null, null, null));
					row.add(type.type);
					rows.add(row.toArray());
				}
			}
		}
		return result("TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,COLUMN_NAME,DATA_TYPE:s,TYPE_NAME,PRECISION:i,LENGTH:i,SCALE:s,RADIX:s,"
			+ "NULLABLE:s,REMARKS=254,COLUMN_DEF=4000,SQL_DATA_TYPE:s,SQL_DATETIME_SUB:s,CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,"
			+ "IS_NULLABLE=254" + (v100 ? ",SS_IS_SPARSE:s,SS_IS_COLUMN_SET:s,SS_IS_COMPUTED:s,SS_IS_IDENTITY:s" : "")
			+ (procedure.equals("sp_columns") ? "" : ",SS_UDT_CATALOG_NAME,SS_UDT_SCHEMA_NAME,SS_UDT_ASSEMBLY_TYPE_NAME,"
				+ "SS_XML_SCHEMACOLLECTION_CATALOG_NAME,SS_XML_SCHEMACOLLECTION_SCHEMA_NAME,SS_XML_SCHEMACOLLECTION_NAME")
			+ ",SS_DATA_TYPE:t", rows, 1, 2, 16);
	}

	/**
	 * sp_datatype_info: each SQL Server type H2 knows (see TYPES), as the stand-in sends it, once;
	 * the integer types also with identity.
	 */
	private static ResultSet typeInfo(Connection h2, boolean v100, String only) throws SQLException
	{
		List<Object[]> rows = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		// This stub reports only the types in TYPES that H2 can cast to. SQL Server's
		// sp_datatype_info also lists char, varchar, text, money, datetime, smalldatetime, xml and
		// others.
		for (String name : TYPES)
		{
			TdsType t;
			Object[] d;
			try (PreparedStatement p = h2.prepareStatement("SELECT CAST(NULL AS " + name + ")"))
			{
				t = TdsType.of(p.getMetaData(), 1);
				d = describe(t, p.getMetaData().getColumnType(1) == Types.NUMERIC, v100);
			}
			catch (SQLException e)
			{
				continue; // not a type H2 knows
			}
			int dataType = (Integer) d[1];
			if (!seen.add((String) d[0]) || (only != null && !only.equals("0") && !only.equals(Integer.toString(dataType))))
				continue;
			boolean number = d[5] != null;
			boolean scaled = t.type == TdsType.TIMEN || t.type == TdsType.DATETIME2N || t.type == TdsType.DATETIMEOFFSETN;
			boolean binary = t.type == TdsType.BIGVARBIN || t.type == TdsType.BIGBINARY;
			String prefix = t.isUnicode() ? "N'" : binary ? "0x" : (number || t.type == TdsType.BITN) ? null : "'";
			String params = (t.isChar() || binary) ? "max length" : (t.type == TdsType.DECIMALN) ? "precision,scale"
				: scaled ? "scale" : null;
			for (int identity = 0; identity < ((t.type == TdsType.INTN) ? 2 : 1); identity++)
			{
				String typeName = d[0] + ((identity == 1) ? " identity" : "");
				rows.add(new Object[] { typeName, dataType, d[2], prefix, (prefix == null || binary) ? null : "'", params,
					1 - identity, 0, 3, number ? (t.maxLen == 1 && t.type == TdsType.INTN ? 1 : 0) : null, number ? 0 : null,
					number ? identity : null, typeName, (number || scaled) ? 0 : null,
					(t.type == TdsType.DECIMALN) ? Integer.valueOf(38) : scaled ? Integer.valueOf(7) : number ? Integer.valueOf(0) : null,
					(dataType == 91 || dataType == 93) ? 9 : dataType,
					sub(dataType), d[5], null, 0, d[3], t.type });
			}
		}
		return result("TYPE_NAME,DATA_TYPE:s,PRECISION:i,LITERAL_PREFIX=32,LITERAL_SUFFIX=32,CREATE_PARAMS=32,NULLABLE:s,"
			+ "CASE_SENSITIVE:s,SEARCHABLE:s,UNSIGNED_ATTRIBUTE:s,MONEY:s,AUTO_INCREMENT:s,LOCAL_TYPE_NAME,MINIMUM_SCALE:s,"
			+ "MAXIMUM_SCALE:s,SQL_DATA_TYPE:s,SQL_DATETIME_SUB:s,NUM_PREC_RADIX:i,INTERVAL_PRECISION:s,USERTYPE:s,LENGTH:i,"
			+ "SS_DATA_TYPE:t", rows, 1, 0);
	}

	/**
	 * TYPE_NAME, DATA_TYPE (ODBC 3), PRECISION, LENGTH, SCALE and RADIX of a type as SQL Server's
	 * catalog procedures report it: the date and time types as nvarchar (-9) but in the _100 forms,
	 * the (max) types with precision and length 0.
	 */
	private static Object[] describe(TdsType t, boolean numeric, boolean v100)
	{
		int frac = (t.scale > 0) ? t.scale + 1 : 0;
		int n = (t.maxLen == TdsType.MAX) ? 0 : t.maxLen;
		switch (t.type)
		{
		case TdsType.INTN:
			return (n == 1) ? new Object[] { "tinyint", -6, 3, 1, 0, 10 } : (n == 2) ? new Object[] { "smallint", 5, 5, 2, 0, 10 }
				: (n == 4) ? new Object[] { "int", 4, 10, 4, 0, 10 } : new Object[] { "bigint", -5, 19, 8, 0, 10 };
		case TdsType.BITN:
			return new Object[] { "bit", -7, 1, 1, null, null };
		case TdsType.DECIMALN:
			return new Object[] { numeric ? "numeric" : "decimal", numeric ? 2 : 3, t.precision, t.precision + 2, t.scale, 10 };
		case TdsType.FLTN:
			return (n == 4) ? new Object[] { "real", 7, 24, 4, null, 2 } : new Object[] { "float", 6, 53, 8, null, 2 };
		case TdsType.DATEN:
			return new Object[] { "date", v100 ? 91 : -9, 10, 6, null, null };
		case TdsType.TIMEN:
			return new Object[] { "time", v100 ? -154 : -9, 8 + frac, 12, t.scale, null };
		case TdsType.DATETIME2N:
			return new Object[] { "datetime2", v100 ? 93 : -9, 19 + frac, 16, t.scale, null };
		case TdsType.DATETIMEOFFSETN:
			return new Object[] { "datetimeoffset", v100 ? -155 : -9, 26 + frac, 20, t.scale, null };
		case TdsType.GUID:
			return new Object[] { "uniqueidentifier", -11, 36, 16, null, null };
		case TdsType.BIGBINARY:
			return new Object[] { "binary", -2, n, n, null, null };
		case TdsType.BIGVARBIN:
			return new Object[] { "varbinary", -3, n, n, null, null };
		case TdsType.NCHAR:
			return new Object[] { "nchar", -8, n / 2, n, null, null };
		default:
			return new Object[] { "nvarchar", -9, n / 2, n, null, null };
		}
	}

	/**
	 * sp_sproc_columns_100: of each matching routine, the return value (an int return status for a
	 * procedure, the value of a scalar function) and the parameters.
	 */
	private static ResultSet procedureColumns(Connection h2, String database, Map<String, String> a, boolean pattern) throws SQLException
	{
		List<Object[]> rows = new ArrayList<>();
		for (String[] r : routines(h2, a.get("procedure_owner"), a.get("procedure_name"), pattern))
		{
			List<String[]> columns = new ArrayList<>();
			if (!r[2].equals("TF"))
				columns.add(new String[] { "@RETURN_VALUE", r[2].equals("P") ? "INTEGER" : r[4], "5", "0" });
			try (PreparedStatement p = h2.prepareStatement("SELECT PARAMETER_NAME, DATA_TYPE, ORDINAL_POSITION FROM INFORMATION_SCHEMA.PARAMETERS"
				+ " WHERE SPECIFIC_SCHEMA = ? AND SPECIFIC_NAME = ? ORDER BY ORDINAL_POSITION"))
			{
				p.setString(1, r[0]);
				p.setString(2, r[3]);
				try (ResultSet rs = p.executeQuery())
				{
					while (rs.next())
						columns.add(new String[] { "@" + rs.getString(1), rs.getString(2), "1", rs.getString(3) });
				}
			}
			for (String[] c : columns)
			{
				if (!matches(c[0], a.get("column_name"), pattern))
					continue;
				Object[] t = describe(h2, c[1]);
				Object[] d = (Object[]) t[1];
				int dataType = (Integer) d[1];
				List<Object> row = new ArrayList<>(List.of(database, r[0], r[1] + (r[2].equals("P") ? ";1" : ";0"), c[0],
					Integer.parseInt(c[2])));
				row.addAll(Arrays.asList(d[1], d[0], d[2], d[3], d[4], d[5], 1, null, null, (dataType == 91 || dataType == 93) ? 9 : dataType,
					sub(dataType), ((TdsType) t[0]).isChar() ? d[3] : null, Integer.parseInt(c[3]), "YES"));
				row.addAll(Arrays.asList(new Object[8]));
				row.add(((TdsType) t[0]).type);
				rows.add(row.toArray());
			}
		}
		return result("PROCEDURE_QUALIFIER,PROCEDURE_OWNER,PROCEDURE_NAME=134,COLUMN_NAME,COLUMN_TYPE:s,DATA_TYPE:s,TYPE_NAME,PRECISION:i,"
			+ "LENGTH:i,SCALE:s,RADIX:s,NULLABLE:s,REMARKS=254,COLUMN_DEF=4000,SQL_DATA_TYPE:s,SQL_DATETIME_SUB:s,CHAR_OCTET_LENGTH:i,"
			+ "ORDINAL_POSITION:i,IS_NULLABLE=254,SS_TYPE_CATALOG_NAME,SS_TYPE_SCHEMA_NAME,SS_UDT_CATALOG_NAME,SS_UDT_SCHEMA_NAME,"
			+ "SS_UDT_ASSEMBLY_TYPE_NAME=4000,SS_XML_SCHEMACOLLECTION_CATALOG_NAME,SS_XML_SCHEMACOLLECTION_SCHEMA_NAME,"
			+ "SS_XML_SCHEMACOLLECTION_NAME,SS_DATA_TYPE:t", rows, 1, 2, 17);
	}

	/** The TdsType of an H2 type name and its describe() values. */
	private static Object[] describe(Connection h2, String h2Type) throws SQLException
	{
		try (PreparedStatement p = h2.prepareStatement("SELECT CAST(NULL AS " + h2Type + ")"))
		{
			TdsType t = TdsType.of(p.getMetaData(), 1);
			return new Object[] { t, describe(t, p.getMetaData().getColumnType(1) == Types.NUMERIC, true) };
		}
	}

	/** sp_special_columns: the primary-key columns for col_type R (the default), none for V (no row versions here). */
	private static ResultSet specialColumns(Connection h2, String database, Map<String, String> a) throws SQLException
	{
		List<Object[]> rows = new ArrayList<>();
		if (!"V".equalsIgnoreCase(a.get("col_type")))
		{
			// Only primary-key columns are returned, so a table with none gives no rows. SQL
			// Server falls back to a unique index, and for col_type V it lists timestamp columns,
			// where this stub gives none.
			for (String[] t : tables(h2, a.get("table_owner"), a.get("table_name"), false))
			{
				try (PreparedStatement p = h2.prepareStatement("SELECT * FROM " + quote(t[0]) + "." + quote(t[1]));
					ResultSet k = h2.getMetaData().getPrimaryKeys(null, t[0], t[1]))
				{
					ResultSetMetaData md = p.getMetaData();
					while (k.next())
					{
						int i = 1;
						while (!md.getColumnName(i).equalsIgnoreCase(k.getString(4)))
							i++;
						Object[] d = describe(TdsType.of(md, i), md.getColumnType(i) == Types.NUMERIC, true);
						rows.add(new Object[] { 0, k.getString(4), d[1], d[0], d[2], d[3], d[4], 1 });
					}
				}
			}
		}
		return result("SCOPE:s,COLUMN_NAME,DATA_TYPE:s,TYPE_NAME,PRECISION:i,LENGTH:i,SCALE:s,PSEUDO_COLUMN:s", rows, 0);
	}

	/**
	 * sp_table_privileges and sp_column_privileges: the owner's privileges (the session's login, all
	 * of them, grantable; none on system tables) and those H2 holds as granted, of each matching
	 * table or column.
	 */
	private static ResultSet privileges(Connection h2, String database, Map<String, String> a, boolean byColumn, boolean pattern)
		throws SQLException
	{
		List<Object[]> rows = new ArrayList<>();
		String login = h2.getMetaData().getUserName();
		for (String[] t : tables(h2, a.get("table_owner"), a.get("table_name"), pattern && !byColumn))
		{
			List<String> names = new ArrayList<>();
			try (ResultSet c = h2.getMetaData().getColumns(null, t[0], t[1], null))
			{
				while (byColumn && c.next())
				{
					if (matches(c.getString(4), a.get("column_name"), true))
						names.add(c.getString(4));
				}
			}
			if (!byColumn)
				names.add(null);
			for (String column : names)
			{
				for (String privilege : new String[] { "DELETE", "INSERT", "REFERENCES", "SELECT", "UPDATE" })
				{
					if ((!byColumn || !privilege.equals("DELETE")) && !t[2].equals("SYSTEM TABLE"))
						rows.add(privilege(database, t, column, login, login, privilege, "YES"));
				}
			}
			try (PreparedStatement p = h2.prepareStatement("SELECT GRANTOR, GRANTEE, PRIVILEGE_TYPE, IS_GRANTABLE, "
				+ (byColumn ? "COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMN_PRIVILEGES" : "NULL FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES")
				+ " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?"))
			{
				p.setString(1, t[0]);
				p.setString(2, t[1]);
				try (ResultSet g = p.executeQuery())
				{
					while (g.next())
					{
						if (names.contains(g.getString(5)))
							rows.add(privilege(database, t, g.getString(5), g.getString(1), g.getString(2), g.getString(3), g.getString(4)));
					}
				}
			}
		}
		return byColumn ? result("TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE=32,IS_GRANTABLE=3", rows, 1, 2, 3, 6)
			: result("TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE=32,IS_GRANTABLE=3", rows, 1, 2, 5);
	}

	/** A row of sp_table_privileges, or of sp_column_privileges when column is not null. */
	private static Object[] privilege(String database, String[] table, String column, String grantor, String grantee, String privilege,
		String grantable)
	{
		List<Object> row = new ArrayList<>(Arrays.asList(database, table[0], table[1], column, grantor, grantee, privilege, grantable));
		if (column == null)
			row.remove(3);
		return row.toArray();
	}

	/** The routines (not the stand-in's own) whose owner and name match: schema, name, type P, FN or TF, specific name, data type. */
	private static List<String[]> routines(Connection h2, String owner, String name, boolean pattern) throws SQLException
	{
		List<String[]> list = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		try (Statement s = h2.createStatement(); ResultSet rs = s.executeQuery("SELECT ROUTINE_SCHEMA, ROUTINE_NAME, ROUTINE_TYPE, DATA_TYPE,"
			+ " SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE COALESCE(EXTERNAL_NAME, '') NOT LIKE 'stubs.%' ORDER BY SPECIFIC_NAME"))
		{
			while (rs.next())
			{
				if (matches(rs.getString(1), owner, pattern) && matches(rs.getString(2), name, pattern) && seen.add(rs.getString(1) + "." + rs.getString(2)))
					list.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3).equals("PROCEDURE") ? "P"
						: (rs.getString(4) == null) ? "TF" : "FN", rs.getString(5), rs.getString(4) });
			}
		}
		return list;
	}

	/** The tables and views whose owner and name match: schema, name, and SQL Server's table type. */
	private static List<String[]> tables(Connection h2, String owner, String name, boolean pattern) throws SQLException
	{
		List<String[]> list = new ArrayList<>();
		try (ResultSet rs = h2.getMetaData().getTables(null, null, null, null))
		{
			while (rs.next())
			{
				String schema = rs.getString(2);
				if (matches(schema, owner, pattern) && matches(rs.getString(3), name, pattern) && !rs.getString(4).contains("TEMPORARY"))
					list.add(new String[] { schema, rs.getString(3), schema.equals("INFORMATION_SCHEMA") || schema.equals("sys")
						? "SYSTEM TABLE" : rs.getString(4).equals("VIEW") ? "VIEW" : "TABLE" });
			}
		}
		return list;
	}

	/** Whether a name matches: any when wanted is null, else the LIKE pattern or the same name, without regard to case. */
	private static boolean matches(String value, String wanted, boolean pattern)
	{
		if (wanted == null)
			return true;
		if (!pattern)
			return wanted.equalsIgnoreCase(value);
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < wanted.length(); i++)
		{
			char c = wanted.charAt(i);
			int close = (c == '[') ? wanted.indexOf(']', i + 2) : -1;
			if (c == '%')
				re.append(".*");
			else if (c == '_')
				re.append('.');
			else if (close > 0)
			{
				re.append('[');
				for (int k = i + 1; k < close; k++)
				{
					char x = wanted.charAt(k);
					re.append((Character.isLetterOrDigit(x) || (x == '^' && k == i + 1) || (x == '-' && k > i + 1 && k < close - 1))
						? String.valueOf(x) : "\\" + x);
				}
				re.append(']');
				i = close;
			}
			else
				re.append(Pattern.quote(String.valueOf(c)));
		}
		return value != null && Pattern.compile(re.toString(), F | Pattern.UNICODE_CASE).matcher(value).matches();
	}

	/** SQL_DATETIME_SUB of an ODBC type: 1 for date, 3 for timestamp. */
	private static Integer sub(int dataType)
	{
		return (dataType == 91) ? Integer.valueOf(1) : (dataType == 93) ? Integer.valueOf(3) : null;
	}

	/** A JDBC referential action as sp_fkeys gives it: 0 cascade, 1 no action, 2 set null, 3 set default. */
	private static int rule(int jdbc)
	{
		return (jdbc == DatabaseMetaData.importedKeyCascade) ? 0 : (jdbc == DatabaseMetaData.importedKeySetNull) ? 2
			: (jdbc == DatabaseMetaData.importedKeySetDefault) ? 3 : 1;
	}

	/** The arguments of a call by parameter name (lower case, no @); positional ones take the procedure's parameters in order. */
	private static Map<String, String> arguments(String procedure, String text) throws SQLException
	{
		Map<String, String> args = new HashMap<>();
		String[] names = PARAMETERS.get(procedure);
		Matcher m = ARGUMENT.matcher(text);
		for (int k = 0, pos = 0; pos < text.length(); k++, pos = m.end())
		{
			if (!m.find(pos) || m.start() != pos)
				throw SqlSession.error(102, "Incorrect syntax near '" + text.substring(pos) + "'.");
			String name = m.group(1);
			if (name == null && k >= names.length)
				throw SqlSession.error(8144, "Procedure or function " + procedure + " has too many arguments specified.");
			if (name != null && Arrays.stream(names).noneMatch(name::equalsIgnoreCase))
				throw SqlSession.error(8145, "@" + name + " is not a parameter for procedure " + procedure + ".");
			String value = (m.group(2) != null) ? m.group(2).replace("''", "'") : (m.group(3) != null) ? m.group(3).replace("\"\"", "\"")
				: (m.group(4) != null) ? m.group(4).replace("]]", "]") : m.group(5).equalsIgnoreCase("null") ? null : m.group(5);
			args.put(((name != null) ? name : names[k]).toLowerCase(Locale.ROOT), value);
			if (m.group(6).isEmpty())
				break;
		}
		return args;
	}

	/**
	 * A result of the named columns (a plain name is a sysname, =n an nvarchar(n), :s smallint,
	 * :i int, :t tinyint) holding the rows in the order of the given row indexes.
	 */
	private static ResultSet result(String columns, List<Object[]> rows, int... keys)
	{
		SimpleResultSet rs = new SimpleResultSet();
		for (String c : columns.split(","))
		{
			String[] p = c.split("[=:]");
			int type = c.endsWith(":s") ? Types.SMALLINT : c.endsWith(":i") ? Types.INTEGER : c.endsWith(":t") ? Types.TINYINT : Types.VARCHAR;
			rs.addColumn(p[0], type, (type != Types.VARCHAR) ? 0 : (p.length > 1) ? Integer.parseInt(p[1]) : 128, 0);
		}
		rows.sort((x, y) -> {
			for (int k : keys)
			{
				int c = (x[k] == null || y[k] == null) ? Boolean.compare(x[k] != null, y[k] != null)
					: (x[k] instanceof String) ? ((String) x[k]).compareToIgnoreCase((String) y[k])
					: Integer.compare(((Number) x[k]).intValue(), ((Number) y[k]).intValue());
				if (c != 0)
					return c;
			}
			return 0;
		});
		for (Object[] row : rows)
			rs.addRow(row);
		return rs;
	}

	private static String quote(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
