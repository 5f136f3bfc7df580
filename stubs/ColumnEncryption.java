/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

/**
 * Always Encrypted as SQL Server speaks it, for one server: the column master keys, column
 * encryption keys and encrypted columns its DDL creates (CREATE COLUMN MASTER KEY, CREATE COLUMN
 * ENCRYPTION KEY, columns ENCRYPTED WITH (...)). An encrypted column is kept in H2 as varbinary and
 * holds the ciphertext the client sent; COLMETADATA names its key (CEK table) and its plain type
 * (CryptoMetaData), and sp_describe_parameter_encryption tells the client which parameters to
 * encrypt with which key. The stand-in holds no key and never decrypts.
 */
final class ColumnEncryption
{
	private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern MASTER_KEY = Pattern.compile("CREATE\\s+COLUMN\\s+MASTER\\s+KEY\\s+([\\w\\[\\]]+)\\s+WITH\\s*\\((.*)\\)", F);
	private static final Pattern KEY = Pattern.compile("CREATE\\s+COLUMN\\s+ENCRYPTION\\s+KEY\\s+([\\w\\[\\]]+)\\s+WITH\\s+VALUES\\s*\\((.*)\\)", F);
	private static final Pattern ARGUMENT = Pattern.compile("(\\w+)\\s*=\\s*(N?'((?:[^']|'')*)'|0x([0-9A-F]*)|([\\w\\[\\]]+))", F);
	private static final Pattern CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s+([\\w\\[\\].]+)\\s*\\(", F);
	private static final Pattern ENCRYPTED_COLUMN = Pattern.compile("([(,]\\s*)([\\w\\[\\]]+)\\s+(\\w+(?:\\s*\\([^)]*\\))?)(\\s+COLLATE\\s+\\w+)?"
		+ "\\s+ENCRYPTED\\s+WITH\\s*\\(([^)]*)\\)", F);
	private static final Pattern CHARACTER = Pattern.compile("(N?)(VAR)?CHAR\\s*\\(\\s*(\\d+|MAX)\\s*\\)", F);
	private static final Pattern TABLE = Pattern.compile("\\b(?:INTO|UPDATE|FROM|JOIN)\\s+([\\w\\[\\].]+)", F);
	private static final Pattern INSERT = Pattern.compile("INSERT\\s+INTO\\s+([\\w\\[\\].]+)\\s*(?:\\(([^)]*)\\))?\\s*VALUES\\s*\\(([^)]*)\\)", F);
	private static final Pattern COMPARISON = Pattern.compile("([\\w\\[\\].]+)\\s*(?:=|<>|!=|<=|>=|<|>)\\s*(@\\w+)|(@\\w+)\\s*(?:=|<>|!=|<=|>=|<|>)\\s*([\\w\\[\\].]+)", F);
	/** The id sp_describe_parameter_encryption and the CEK table give the database. */
	private static final int DATABASE_ID = 5;

	private static final class MasterKey
	{
		String provider;
		String path;
	}

	private static final class Key
	{
		int id;
		byte[] version;
		final List<Object[]> values = new ArrayList<>(); // encrypted value, master key, algorithm
	}

	private static final class Column
	{
		Key key;
		int encryptionType;
		TdsType plainType;
	}

	private final Map<String, MasterKey> masterKeys = new ConcurrentHashMap<>();
	private final Map<String, Key> keys = new ConcurrentHashMap<>();
	/** The encrypted columns by TABLE.COLUMN. */
	private final Map<String, Column> columns = new ConcurrentHashMap<>();

	/** Whether a LOGIN7 asks for the COLUMNENCRYPTION feature (id 4) in its FeatureExt. */
	static boolean requested(byte[] login)
	{
		TdsReader r = new TdsReader(login);
		r.pos = 56; // ibExtension, cbExtension
		int offset = r.u16();
		if (r.u16() < 4)
			return false;
		r.pos = offset;
		r.pos = r.i32();
		while (r.hasMore() && (r.data[r.pos] & 0xFF) != 0xFF)
		{
			int id = r.u8();
			int length = r.i32();
			if (id == 4)
				return true;
			r.pos += length;
		}
		return false;
	}

	/** The FEATUREEXTACK of COLUMNENCRYPTION, version 1. */
	static void acknowledge(TdsWriter out) throws IOException
	{
		out.b(0xAE);
		out.b(4);
		out.i(1);
		out.b(1);
		out.b(0xFF);
	}

	/**
	 * Takes the key DDL (returns null: done) and rewrites a CREATE TABLE with encrypted columns to
	 * one with varbinary columns (noting their keys); any other statement comes back as it is.
	 */
	String ddl(Connection h2, String sql) throws SQLException
	{
		Matcher m;
		if ((m = MASTER_KEY.matcher(sql)).matches())
		{
			Map<String, String> a = arguments(m.group(2));
			MasterKey k = new MasterKey();
			k.provider = a.get("KEY_STORE_PROVIDER_NAME");
			k.path = a.get("KEY_PATH");
			if (k.provider == null || k.path == null)
				throw SqlSession.error(102, "CREATE COLUMN MASTER KEY needs KEY_STORE_PROVIDER_NAME and KEY_PATH.");
			if (masterKeys.putIfAbsent(name(m.group(1)), k) != null)
				throw SqlSession.error(2714, "There is already an object named '" + m.group(1) + "' in the database.");
			return null;
		}
		if ((m = KEY.matcher(sql)).matches())
		{
			Key k = new Key();
			for (String value : m.group(2).split("\\)\\s*,\\s*\\("))
			{
				Map<String, String> a = arguments(value);
				String master = name(String.valueOf(a.get("COLUMN_MASTER_KEY")));
				if (!masterKeys.containsKey(master))
					throw SqlSession.error(15151, "Cannot find the column master key '" + a.get("COLUMN_MASTER_KEY")
						+ "', because it does not exist or you do not have permission.");
				if (a.get("ENCRYPTED_VALUE") == null)
					throw SqlSession.error(102, "CREATE COLUMN ENCRYPTION KEY needs ENCRYPTED_VALUE.");
				// ALGORITHM falls back to RSA_OAEP here, and a key may take any number of values.
				// SQL Server requires ALGORITHM in each value and allows a column encryption key
				// at most two values.
				k.values.add(new Object[] { hex(a.get("ENCRYPTED_VALUE")), master, a.getOrDefault("ALGORITHM", "RSA_OAEP") });
			}
			k.version = ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
			synchronized (keys)
			{
				k.id = keys.size() + 1;
				if (keys.putIfAbsent(name(m.group(1)), k) != null)
					throw SqlSession.error(2714, "There is already an object named '" + m.group(1) + "' in the database.");
			}
			return null;
		}
		if (!(m = CREATE_TABLE.matcher(sql)).lookingAt())
			return sql;
		String table = table(m.group(1));
		Map<String, Column> created = new LinkedHashMap<>();
		StringBuilder b = new StringBuilder();
		m = ENCRYPTED_COLUMN.matcher(sql);
		while (m.find())
		{
			Map<String, String> a = arguments(m.group(5));
			Column c = new Column();
			c.key = keys.get(name(String.valueOf(a.get("COLUMN_ENCRYPTION_KEY"))));
			if (c.key == null)
				throw SqlSession.error(15151, "Cannot find the column encryption key '" + a.get("COLUMN_ENCRYPTION_KEY")
					+ "', because it does not exist or you do not have permission.");
			String type = String.valueOf(a.get("ENCRYPTION_TYPE")).toUpperCase(Locale.ROOT);
			c.encryptionType = type.equals("DETERMINISTIC") ? 1 : type.equals("RANDOMIZED") ? 2 : 0;
			if (c.encryptionType == 0 || !"AEAD_AES_256_CBC_HMAC_SHA_256".equalsIgnoreCase(a.get("ALGORITHM")))
				throw SqlSession.error(50000, "Encryption type must be DETERMINISTIC or RANDOMIZED and the algorithm AEAD_AES_256_CBC_HMAC_SHA_256.");
			c.plainType = plainType(h2, m.group(3));
			created.put(table + "." + name(m.group(2)), c);
			// The COLLATE clause is dropped here and never checked. SQL Server refuses
			// DETERMINISTIC encryption of a character column unless its collation is a BIN2 one,
			// but this stub accepts any collation.
			m.appendReplacement(b, Matcher.quoteReplacement(m.group(1) + m.group(2) + " VARBINARY(8000)"));
		}
		m.appendTail(b);
		try (PreparedStatement ps = h2.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?"))
		{
			ps.setString(1, table);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				if (rs.getInt(1) == 0) // a table of that name that is still there keeps its columns
				{
					columns.keySet().removeIf(c -> c.startsWith(table + "."));
					columns.putAll(created);
				}
			}
		}
		return b.toString();
	}

	/** The TDS type of a declared plain type: character types keep their kind, others as H2 gives them. */
	private static TdsType plainType(Connection h2, String declared) throws SQLException
	{
		Matcher m = CHARACTER.matcher(declared.trim());
		if (m.matches())
		{
			boolean unicode = !m.group(1).isEmpty();
			int length = m.group(3).equalsIgnoreCase("MAX") ? TdsType.MAX : Integer.parseInt(m.group(3)) * (unicode ? 2 : 1);
			return new TdsType(unicode ? ((m.group(2) == null) ? TdsType.NCHAR : TdsType.NVARCHAR)
				: ((m.group(2) == null) ? TdsType.BIGCHAR : TdsType.BIGVARCHR), length, 0, 0);
		}
		try (PreparedStatement ps = h2.prepareStatement("SELECT CAST(NULL AS " + declared + ")"))
		{
			return TdsType.of(ps.getMetaData(), 1);
		}
	}

	/** The CEK table of one COLMETADATA, and the encrypted columns that name its keys. */
	final class KeyTable
	{
		private final List<Key> keys = new ArrayList<>();
		private final Column[] encrypted;

		private KeyTable(int n)
		{
			encrypted = new Column[n];
		}

		/**
		 * Writes column i if it is encrypted: the flags with the encrypted bit, its type as kept
		 * (varbinary), then its CryptoMetaData and name; false for a plain column.
		 */
		boolean writeColumn(TdsWriter out, int i, int flags, TdsType kept, String name) throws IOException
		{
			if (encrypted[i] == null)
				return false;
			out.i(0);
			out.s(flags | 0x0800);
			kept.writeInfo(out);
			out.s(keys.indexOf(encrypted[i].key));
			out.i(0);
			encrypted[i].plainType.writeInfo(out);
			out.b(2); // AEAD_AES_256_CBC_HMAC_SHA_256
			out.b(encrypted[i].encryptionType);
			out.b(1); // normalization rule version
			out.bVarchar(name);
			return true;
		}
	}

	/** Writes the CEK table of a COLMETADATA (after its count): the keys of its encrypted columns. */
	KeyTable writeKeyTable(TdsWriter out, ResultSetMetaData md) throws SQLException, IOException
	{
		KeyTable table = new KeyTable(md.getColumnCount());
		for (int i = 0; i < table.encrypted.length; i++)
		{
			Column c = (md.getColumnType(i + 1) == Types.VARBINARY) ? columns.get(table(md.getTableName(i + 1)) + "." + name(md.getColumnName(i + 1))) : null;
			table.encrypted[i] = c;
			if (c != null && !table.keys.contains(c.key))
				table.keys.add(c.key);
		}
		out.s(table.keys.size());
		for (Key k : table.keys)
		{
			out.i(DATABASE_ID);
			out.i(k.id);
			out.i(1);
			out.bytes(k.version);
			out.b(k.values.size());
			for (Object[] v : k.values)
			{
				MasterKey master = masterKeys.get(v[1]);
				out.s(((byte[]) v[0]).length);
				out.bytes((byte[]) v[0]);
				out.bVarchar(master.provider);
				out.usVarchar(master.path);
				out.bVarchar((String) v[2]);
			}
		}
		return table;
	}

	/**
	 * sp_describe_parameter_encryption: the keys of the encrypted columns the parameters of the
	 * statement meet (in INSERT ... VALUES, or compared with a column), then how each declared
	 * parameter is encrypted.
	 */
	ResultSet[] describe(Connection h2, String tsql, List<String> parameters) throws SQLException
	{
		List<String> tables = new ArrayList<>();
		for (Matcher m = TABLE.matcher(tsql); m.find();)
			tables.add(table(m.group(1)));
		Map<String, Column> met = new LinkedHashMap<>();
		for (Matcher m = INSERT.matcher(tsql); m.find();)
		{
			String table = table(m.group(1));
			List<String> names = new ArrayList<>();
			if (m.group(2) != null)
				for (String c : m.group(2).split(","))
					names.add(name(c));
			else
			{
				try (PreparedStatement ps = h2.prepareStatement("SELECT * FROM " + m.group(1)))
				{
					for (int i = 1; i <= ps.getMetaData().getColumnCount(); i++)
						names.add(name(ps.getMetaData().getColumnName(i)));
				}
			}
			String[] values = m.group(3).split(",");
			for (int i = 0; i < values.length && i < names.size(); i++)
				note(met, values[i].trim(), columns.get(table + "." + names.get(i)));
		}
		for (Matcher m = COMPARISON.matcher(tsql); m.find();)
		{
			String column = name((m.group(1) != null) ? m.group(1) : m.group(4));
			// A compared column is looked up in every table the statement names, whatever its
			// qualifier. A parameter can therefore be matched to an encrypted column of another
			// table that has the same column name, whereas SQL Server resolves the column to its
			// own table.
			for (String table : tables)
				note(met, (m.group(2) != null) ? m.group(2) : m.group(3), columns.get(table + "." + column));
		}
		List<Key> used = new ArrayList<>();
		SimpleResultSet parameterRows = new SimpleResultSet();
		parameterRows.addColumn("parameter_ordinal", Types.INTEGER, 10, 0);
		parameterRows.addColumn("parameter_name", Types.NVARCHAR, 128, 0);
		parameterRows.addColumn("column_encryption_algorithm", Types.TINYINT, 3, 0);
		parameterRows.addColumn("column_encryption_type", Types.TINYINT, 3, 0);
		parameterRows.addColumn("column_encryption_key_ordinal", Types.INTEGER, 10, 0);
		parameterRows.addColumn("column_encryption_normalization_rule_version", Types.TINYINT, 3, 0);
		for (int i = 0; i < parameters.size(); i++)
		{
			Column c = met.get(parameters.get(i).toUpperCase(Locale.ROOT));
			if (c != null && !used.contains(c.key))
				used.add(c.key);
			parameterRows.addRow(i + 1, parameters.get(i), (c == null) ? 0 : 2, (c == null) ? 0 : c.encryptionType,
				(c == null) ? 0 : used.indexOf(c.key) + 1, 1);
		}
		SimpleResultSet keyRows = new SimpleResultSet();
		keyRows.addColumn("column_encryption_key_ordinal", Types.INTEGER, 10, 0);
		keyRows.addColumn("database_id", Types.INTEGER, 10, 0);
		keyRows.addColumn("column_encryption_key_id", Types.INTEGER, 10, 0);
		keyRows.addColumn("column_encryption_key_version", Types.INTEGER, 10, 0);
		keyRows.addColumn("column_encryption_key_metadata_version", Types.BINARY, 8, 0);
		keyRows.addColumn("column_encryption_key_encrypted_value", Types.VARBINARY, 4000, 0);
		keyRows.addColumn("column_master_key_store_provider_name", Types.NVARCHAR, 128, 0);
		keyRows.addColumn("column_master_key_path", Types.NVARCHAR, 4000, 0);
		keyRows.addColumn("column_encryption_key_encryption_algorithm_name", Types.NVARCHAR, 128, 0);
		for (Key k : used)
		{
			for (Object[] v : k.values)
			{
				MasterKey master = masterKeys.get(v[1]);
				keyRows.addRow(used.indexOf(k) + 1, DATABASE_ID, k.id, 1, k.version, v[0], master.provider, master.path, v[2]);
			}
		}
		return new ResultSet[] { keyRows, parameterRows };
	}

	private static void note(Map<String, Column> met, String parameter, Column column)
	{
		if (column != null && parameter.startsWith("@"))
			met.put(parameter.toUpperCase(Locale.ROOT), column);
	}

	/**
	 * Reads past the ParamCipherInfo that follows the value of an encrypted RPC parameter (status
	 * 0x08): the plain TYPE_INFO, the algorithm (and its name when 0), the encryption type, the key's
	 * database id, id, version and metadata version, and the normalization rule version. The value
	 * stays the ciphertext it is.
	 */
	static void skipCipherInfo(TdsReader r)
	{
		int type = r.u8();
		if ((type & 0x80) != 0) // two length bytes, a collation for character types
			r.pos += 2 + (((type & 0x0F) == 0x07 || (type & 0x0F) == 0x0F) ? 5 : 0);
		else if ((type & 0x30) == 0x20 && type != TdsType.DATEN) // one length (or scale) byte, and precision and scale for decimals
			r.pos += (type == TdsType.DECIMALN || type == TdsType.NUMERICN) ? 3 : 1;
		if (r.u8() == 0)
			r.pos += 2 * r.u8();
		r.pos += 1 + 4 + 4 + 4 + 8 + 1;
	}

	/** The arguments name = value of a WITH list, values unquoted (hex values as written). */
	private static Map<String, String> arguments(String list)
	{
		Map<String, String> a = new LinkedHashMap<>();
		for (Matcher m = ARGUMENT.matcher(list); m.find();)
			a.put(m.group(1).toUpperCase(Locale.ROOT), (m.group(3) != null) ? m.group(3).replace("''", "'")
				: (m.group(4) != null) ? m.group(4) : m.group(5));
		return a;
	}

	private static byte[] hex(String digits)
	{
		byte[] b = new byte[digits.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** A name without its brackets, upper case. */
	private static String name(String name)
	{
		return name.trim().replaceAll("^\\[|\\]$", "").toUpperCase(Locale.ROOT);
	}

	/** A table name without schema and brackets, upper case. */
	private static String table(String name)
	{
		String[] parts = name.split("\\.");
		return name(parts[parts.length - 1]);
	}
}
