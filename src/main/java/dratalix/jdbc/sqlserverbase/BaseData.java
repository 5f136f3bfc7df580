package dratalix.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.Checksum;

import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.ScaledDecimal;

/**
 * One value slot of a column or parameter: a null flag, the internal type code and the owning
 * connection. Every converting getter fails with error 6024 unless a subclass supports the
 * conversion, and every hook does nothing, so subclasses override only what their type supports.
 */
public class BaseData
{
	private static String footprint = "$Revision: #1 $";

	/**
	 * These are the bounds of the primitive integer types as BigDecimal, for range checks with
	 * compareTo, which unlike equals ignores scale.
	 */
	public static final BigDecimal MAX_BYTE = BigDecimal.valueOf(Byte.MAX_VALUE);
	public static final BigDecimal MIN_BYTE = BigDecimal.valueOf(Byte.MIN_VALUE);
	public static final BigDecimal MAX_SHORT = BigDecimal.valueOf(Short.MAX_VALUE);
	public static final BigDecimal MIN_SHORT = BigDecimal.valueOf(Short.MIN_VALUE);
	public static final BigDecimal MAX_INT = BigDecimal.valueOf(Integer.MAX_VALUE);
	public static final BigDecimal MIN_INT = BigDecimal.valueOf(Integer.MIN_VALUE);
	public static final BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);
	public static final BigDecimal MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);

	/** Units per second of a time fraction with scale 0..7. */
	public static final int[] scaleDivisors = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000 };
	/** Factor that turns a remainder of scale 0..7 into nanoseconds. */
	public static final int[] scaleMultipliers = { 1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100 };

	/** The last and the first digit of 0..99, for writing numbers two digits at a time. */
	public static final char[] DIGIT_ONES = new char[100];
	public static final char[] DIGIT_TENS = new char[100];
	static
	{
		for (int i = 0; i < 100; i++)
		{
			// Example: for 47, DIGIT_TENS gives '4' and DIGIT_ONES gives '7'.
			DIGIT_ONES[i] = (char) ('0' + i % 10);
			DIGIT_TENS[i] = (char) ('0' + i / 10);
		}
	}

	/** The connection this value belongs to; the protocol sets it after construction. */
	protected BaseConnection connection;
	/** Not set by a fresh handler: fixed-length readers that are never null rely on that. */
	protected boolean isNull;
	/** The internal type code (1..23 for the generic handlers, see AbstractProtocol.toJdbcType). */
	protected int type;
	/**
	 * A new slot accepts nulls until setNullable(false).
	 */
	protected boolean nullable = true;
	/** Deferred parameter values: while cached is set, loadFromValues reads values[0]. */
	protected boolean cached;
	protected Object[] values;

	// ------------------------------------------------------------------
	// State, lifecycle and copying
	// ------------------------------------------------------------------

	/** Called by the protocol once the connection is set. */
	public void initialize()
	{
	}

	public void setConnection(BaseConnection connection)
	{
		this.connection = connection;
	}

	public int getType()
	{
		return type;
	}

	public boolean isNull()
	{
		return isNull;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public void setNullable(boolean nullable)
	{
		this.nullable = nullable;
	}

	/** Whether this slot can take a value of the given internal type code. */
	public boolean isCompatible(int code)
	{
		return code == type;
	}

	/** Copies the null state of the source; subclasses call this first and then copy the value. */
	public void populate(BaseData source) throws SQLException
	{
		isNull = source.isNull();
		// While cached is set, loadFromValues would read values[0]. Clearing both keeps the copied
		// state from being replaced by this slot's old parameter.
		cached = false;
		values = null;
	}

	/** The fallback handler for a value of unknown type (code -1) on the given connection. */
	public static BaseData createDefault(BaseConnection con)
	{
		return con.protocol.createValue(-1, null);
	}

	/** A fresh handler of the same type code holding the same value. */
	public BaseData copy() throws SQLException
	{
		// This needs the connection set. The new slot has the same type code and gets its value
		// through populate, which subclasses extend.
		BaseData result = connection.protocol.createValue(type, null);
		result.populate(this);
		return result;
	}

	/** Reads a deferred parameter from values[0]. */
	protected void loadFromValues() throws SQLException
	{
	}

	/** Switches the length-limiting wrapper of returned streams on or off. */
	public void setStreamLimiting(boolean limit)
	{
	}

	public boolean isStreamed()
	{
		return false;
	}

	public boolean supportsStreams()
	{
		return false;
	}

	public boolean isCharacterData()
	{
		return false;
	}

	public boolean isBlobType()
	{
		return false;
	}

	public long updateChecksum(ColumnInfo info, Checksum cs, long chk)
	{
		return chk;
	}

	/** The conversion error; stream-backed subclasses close their stream first. */
	protected SQLException handleError(ExceptionFactory f) throws SQLException
	{
		// The exception is returned rather than thrown, so callers write "throw handleError(f)"
		// and the compiler sees the method end. A subclass can still release its stream before the
		// exception leaves.
		return f.createException(6024);
	}

	private SQLException misuse(String method)
	{
		// HY000 with this message marks a caller bug, unlike error 6024, which reports an
		// unsupported conversion of the value.
		return new SQLException("It is a development-time error to call '" + method + "' on this BaseData object.", "HY000");
	}

	private ExceptionFactory errors()
	{
		// This fails unless the connection has been set.
		return connection.getExceptionFactory();
	}

	public void writeTo(ValueWriter writer) throws SQLException
	{
		throw misuse("writeTo");
	}

	public void readFrom(ValueReader reader) throws SQLException
	{
		throw misuse("readFrom");
	}

	// ------------------------------------------------------------------
	// Setters
	// ------------------------------------------------------------------

	public void setNull()
	{
		isNull = true;
		// Dropping the deferred value here keeps a later loadFromValues from overwriting the null.
		cached = false;
		values = null;
	}

	public void setNull(int code) throws SQLException
	{
		// By default only the slot's own type code is compatible. A mismatch is a caller bug, not
		// a data error.
		if (!isCompatible(code))
			throw new SQLException("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
		setNull();
	}

	public void setObject(int code, Object value) throws SQLException
	{
		throw misuse("setObject");
	}

	public void setObject(Object value) throws SQLException
	{
		// A null or an unknown class maps to 0 and is passed on to setObject(int, Object) as is.
		setObject(internalTypeOf(value), value);
	}

	public void setBoolean(boolean value) throws SQLException
	{
		throw misuse("setBoolean");
	}

	public void setByte(byte value) throws SQLException
	{
		throw misuse("setByte");
	}

	public void setShort(short value) throws SQLException
	{
		throw misuse("setShort");
	}

	public void setInt(int value) throws SQLException
	{
		throw misuse("setInt");
	}

	public void setLong(long value) throws SQLException
	{
		throw misuse("setLong");
	}

	public void setFloat(float value) throws SQLException
	{
		throw misuse("setFloat");
	}

	public void setDouble(double value) throws SQLException
	{
		throw misuse("setDouble");
	}

	public void setBigDecimal(BigDecimal value) throws SQLException
	{
		throw misuse("setBigDecimal");
	}

	/** A scaled decimal (money, small decimals) is taken as the BigDecimal it stands for. */
	public void setNumeric(ScaledDecimal value) throws SQLException
	{
		setBigDecimal(value == null ? null : BigDecimal.valueOf(value.getScaledValue(), value.getScale()));
	}

	public void setString(String value) throws SQLException
	{
		throw misuse("setString");
	}

	public void setBytes(byte[] value) throws SQLException
	{
		// The slot's own type code is used.
		setBytes(value, type);
	}

	public void setBytes(byte[] value, int code) throws SQLException
	{
		throw misuse("setBytes");
	}

	/** Raw TDS date/time bytes; the first len bytes of value hold them. */
	public void setTemporalBytes(byte[] value, int len, int scale, boolean flag, int code) throws SQLException
	{
		// This only shortens the array. A len at or above the array length passes the array
		// unchanged. A longer array is copied, so setBytes never sees bytes past len.
		if (value != null && len < value.length)
			value = java.util.Arrays.copyOf(value, len);
		setBytes(value, code);
	}

	/** Date/time text sent by servers that have no binary date types. */
	public void setTemporalString(String value, boolean flag, int code) throws SQLException
	{
		setString(value);
	}

	public void setDateTime(DateTimeValue value) throws SQLException
	{
		throw misuse("setDateTime");
	}

	public void setBinaryStream(InputStream value) throws SQLException
	{
		throw misuse("setBinaryStream");
	}

	public void setAsciiStream(InputStream value) throws SQLException
	{
		setBinaryStream(value);
	}

	public void setCharacterStream(Reader value) throws SQLException
	{
		throw misuse("setCharacterStream");
	}

	/** Text given as a Unicode (UTF-16 big-endian) byte stream, as ConversionContext.openInputStream makes it. */
	public void setCharacterStream(InputStream unicode) throws SQLException
	{
		// UTF-16BE reads two bytes per char, matching what getUnicodeStream produces.
		setCharacterStream(unicode == null ? null : new InputStreamReader(unicode, StandardCharsets.UTF_16BE));
	}

	// ------------------------------------------------------------------
	// Converting getters: a null value gives null/0/false in the subclasses
	// ------------------------------------------------------------------

	public boolean getBoolean(ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public byte getByte(ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public short getShort(ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public int getInt(ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public long getLong(ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public float getFloat(ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public double getDouble(ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public BigDecimal getBigDecimal(ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public BigDecimal getBigDecimal(int scale, ExceptionFactory f) throws SQLException
	{
		BigDecimal value = getBigDecimal(f);
		// HALF_UP rounds 2.345 at scale 2 to 2.35 and -2.345 to -2.35. A null value stays null.
		return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
	}

	/** maxLen -1 means no limit. */
	public String getString(int maxLen, ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public byte[] getBytes(int maxLen, ConversionContext ctx, ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public byte[] getBytes(int maxLen, ExceptionFactory f) throws SQLException
	{
		return getBytes(maxLen, (ConversionContext) null, f);
	}

	/** hint is the source type, -9999 when there is none. */
	public DateTimeValue getDateTimeValue(int hint, ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	/** The value's date and time fields, read in the zone of cal. */
	public DateTimeValue getDateTimeValue(int hint, Calendar cal, ExceptionFactory f) throws SQLException
	{
		DateTimeValue v = getDateTimeValue(hint, f);
		if (v == null || cal == null)
			return v;
		// Only the zone changes. The fields stay as read and are placed in the zone of cal.
		return new DateTimeValue(v.getYear(), v.getMonth(), v.getDay(), v.getHour(), v.getMinute(), v.getSecond(), v.getNanos(), cal);
	}

	public Date getDate(int hint, ExceptionFactory f) throws SQLException
	{
		DateTimeValue v = getDateTimeValue(hint, f);
		return v == null ? null : v.toDate();
	}

	public Date getDate(int hint, Calendar cal, ExceptionFactory f) throws SQLException
	{
		// With toServer false, the fields are read in the default zone and rebuilt in the zone of
		// cal.
		return convert(getDate(hint, f), cal, false);
	}

	public Time getTime(int hint, ExceptionFactory f) throws SQLException
	{
		DateTimeValue v = getDateTimeValue(hint, f);
		return v == null ? null : v.toTime();
	}

	public Time getTime(int hint, Calendar cal, ExceptionFactory f) throws SQLException
	{
		return convert(getTime(hint, f), cal, false);
	}

	public Timestamp getTimestamp(ExceptionFactory f) throws SQLException
	{
		DateTimeValue v = getDateTimeValue(-9999, f);
		return v == null ? null : v.toTimestamp();
	}

	public Timestamp getTimestamp(Calendar cal, ExceptionFactory f) throws SQLException
	{
		DateTimeValue v = getDateTimeValue(-9999, cal, f);
		return v == null ? null : v.toTimestamp();
	}

	public InputStream getAsciiStream(int maxLen, BaseConnection con, ExceptionFactory f) throws SQLException
	{
		return getAsciiStream(maxLen, con, f, false);
	}

	public InputStream getAsciiStream(int maxLen, BaseConnection con, ExceptionFactory f, boolean flag) throws SQLException
	{
		throw handleError(f);
	}

	public InputStream getBinaryStream(int maxLen, BaseConnection con, ExceptionFactory f) throws SQLException
	{
		return getBinaryStream(maxLen, con, f, false);
	}

	public InputStream getBinaryStream(int maxLen, BaseConnection con, ExceptionFactory f, boolean flag) throws SQLException
	{
		throw handleError(f);
	}

	public Reader getCharacterStream(int maxLen, BaseConnection con, ExceptionFactory f) throws SQLException
	{
		return getCharacterStream(maxLen, con, f, false);
	}

	public Reader getCharacterStream(int maxLen, BaseConnection con, ExceptionFactory f, boolean flag) throws SQLException
	{
		throw handleError(f);
	}

	/** The text as two-byte big-endian Unicode. */
	public InputStream getUnicodeStream(int maxLen, BaseConnection con, ExceptionFactory f) throws SQLException
	{
		String s = getString(maxLen, f);
		// Every char takes two bytes, so "ab" becomes 00 61 00 62. maxLen limits the chars before
		// encoding.
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
	}

	public Blob getBlob(BaseConnection con, ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public Clob getClob(BaseConnection con, ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public Array getArray(int hint, ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public Ref getRefValue(int hint, ExceptionFactory f) throws SQLException
	{
		throw handleError(f);
	}

	public Object getObject(int code, ExceptionFactory f) throws SQLException
	{
		// The code is ignored here. The null check is made because the raw getObject makes none.
		return isNull ? null : getObject();
	}

	/** The JDBC object for the internal type code, with maxLen applied to text and bytes. */
	public Object getObject(int code, int maxLen, int hint, BaseConnection con, ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return null;
		switch (code)
		{
		case 2:
		case 14:
			return getBytes(maxLen, (ConversionContext) null, f);
		case 9:
			// BIT columns arrive in integer readers; JDBC hands them out as Boolean.
			return Boolean.valueOf(getBoolean(f));
		case 10:
		case 15:
		case 16:
		case 17:
		case 18:
			// Code 15, an ASCII stream, is handed out as a String too.
			return getString(maxLen, f);
		case 11:
			return getDate(hint, f);
		case 12:
			return getTime(hint, f);
		case 13:
			return getTimestamp(f);
		case 19:
			return getBlob(con, f);
		case 20:
			return getClob(con, f);
		default:
			// Codes without a case of their own, such as 1, 3..8 and 21..23, take the value's own
			// getObject.
			return getObject(code, f);
		}
	}

	// ------------------------------------------------------------------
	// Raw getters: no null check; conversions use the connection's error factory
	// ------------------------------------------------------------------

	public Object getObject() throws SQLException
	{
		throw handleError(errors());
	}

	public boolean getBoolean() throws SQLException
	{
		return getBoolean(errors());
	}

	public byte getByte() throws SQLException
	{
		return getByte(errors());
	}

	public short getShort() throws SQLException
	{
		return getShort(errors());
	}

	public int getInt() throws SQLException
	{
		return getInt(errors());
	}

	public long getLong() throws SQLException
	{
		return getLong(errors());
	}

	public float getFloat() throws SQLException
	{
		return getFloat(errors());
	}

	public double getDouble() throws SQLException
	{
		return getDouble(errors());
	}

	public BigDecimal getBigDecimal() throws SQLException
	{
		return getBigDecimal(errors());
	}

	public String getStringValue() throws SQLException
	{
		return getString(-1, errors());
	}

	public byte[] getBytes() throws SQLException
	{
		return getBytes(-1, (ConversionContext) null, errors());
	}

	public DateTimeValue getDateTimeValue() throws SQLException
	{
		return getDateTimeValue(-9999, errors());
	}

	public InputStream getBinaryStream() throws SQLException
	{
		return getBinaryStream(-1, connection, errors(), false);
	}

	public Reader getCharacterStream() throws SQLException
	{
		return getCharacterStream(-1, connection, errors(), false);
	}

	public Clob getClob() throws SQLException
	{
		return getClob(connection, errors());
	}

	// ------------------------------------------------------------------
	// Type mapping
	// ------------------------------------------------------------------

	/** java.sql.Types to the internal code, the inverse of AbstractProtocol.toJdbcType; 0 if none. */
	public static int mapSqlType(int jdbcType)
	{
		switch (jdbcType)
		{
		// Several JDBC types share a code: FLOAT and DOUBLE give 7, the N types give the codes of
		// their plain forms, and SQLXML gives the long-text code. Codes 15..17 and 21 never come
		// from here.
		case Types.TINYINT: return 1;
		case Types.BINARY:
		case Types.VARBINARY: return 2;
		case Types.SMALLINT: return 3;
		case Types.INTEGER: return 4;
		case Types.BIGINT: return 5;
		case Types.REAL: return 6;
		case Types.FLOAT:
		case Types.DOUBLE: return 7;
		case Types.NUMERIC:
		case Types.DECIMAL: return 8;
		case Types.BIT:
		case Types.BOOLEAN: return 9;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR: return 10;
		case Types.DATE: return 11;
		case Types.TIME: return 12;
		case Types.TIMESTAMP: return 13;
		case Types.LONGVARBINARY: return 14;
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.SQLXML: return 18;
		case Types.BLOB: return 19;
		case Types.CLOB:
		case Types.NCLOB: return 20;
		case Types.ARRAY: return 22;
		case Types.STRUCT: return 23;
		default: return 0;
		}
	}

	/** The internal code of a Java value; 0 when no handler takes it. */
	public static int internalTypeOf(Object value)
	{
		// Timestamp, Date and Time are separate subclasses of java.util.Date, so none of these
		// tests catches another. A null gives 0.
		if (value instanceof Byte) return 1;
		if (value instanceof byte[]) return 2;
		if (value instanceof Short) return 3;
		if (value instanceof Integer) return 4;
		if (value instanceof Long) return 5;
		if (value instanceof Float) return 6;
		if (value instanceof Double) return 7;
		if (value instanceof BigDecimal) return 8;
		if (value instanceof Boolean) return 9;
		if (value instanceof String) return 10;
		if (value instanceof Date) return 11;
		if (value instanceof Time) return 12;
		if (value instanceof Timestamp || value instanceof DateTimeValue) return 13;
		if (value instanceof InputStream) return 14;
		if (value instanceof Reader) return 18;
		if (value instanceof Blob) return 19;
		if (value instanceof Clob) return 20;
		if (value instanceof ScaledDecimal) return 21;
		if (value instanceof Array) return 22;
		if (value instanceof Struct) return 23;
		return 0;
	}

	/**
	 * The internal code for binding value as jdbcType: a null takes the target's code, a stream
	 * bound as character data is an ASCII stream; 0 when unsupported.
	 */
	public static int internalTypeFor(Object value, int jdbcType)
	{
		// A null has no class to go by, so the target type decides. An unmapped type gives 0.
		if (value == null)
			return mapSqlType(jdbcType);
		if (value instanceof InputStream)
		{
			int target = mapSqlType(jdbcType);
			// A stream bound to a text target (10, 18 or 20) becomes an ASCII stream (15). Any
			// other target keeps it binary (14).
			return (target == 10 || target == 18 || target == 20) ? 15 : 14;
		}
		return internalTypeOf(value);
	}

	/** {displaySize, precision, scale, serverIndex} of a java.sql.Types code; -1 = no default. */
	public static int[] typeInfo(int jdbcType)
	{
		switch (jdbcType)
		{
		// The display size is the precision plus one for the sign, so INTEGER's 10 digits and "-"
		// give 11. TINYINT gets no sign column, since 3 digits cover 0..255.
		case Types.TINYINT: return new int[] { 3, 3, 0, -1 };
		case Types.SMALLINT: return new int[] { 6, 5, 0, -1 };
		case Types.INTEGER: return new int[] { 11, 10, 0, -1 };
		case Types.BIGINT: return new int[] { 20, 19, 0, -1 };
		case Types.REAL: return new int[] { 14, 7, 0, -1 };
		case Types.FLOAT:
		case Types.DOUBLE: return new int[] { 24, 15, 0, -1 };
		case Types.BIT:
		case Types.BOOLEAN: return new int[] { 1, 1, 0, -1 };
		case Types.DATE: return new int[] { 10, 10, 0, -1 };
		case Types.TIME: return new int[] { 8, 8, 0, -1 };
		// 23 is the length of "yyyy-mm-dd hh:mm:ss.fff", and the 3 fraction digits give the scale.
		case Types.TIMESTAMP: return new int[] { 23, 23, 3, -1 };
		default: return new int[] { -1, -1, -1, -1 };
		}
	}

	/** The class getObject returns for a java.sql.Types code. */
	public static String getJavaClassName(int jdbcType)
	{
		switch (jdbcType)
		{
		case Types.BIT:
		case Types.BOOLEAN: return "java.lang.Boolean";
		// Small integer types come back as Integer, not Byte or Short.
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER: return "java.lang.Integer";
		case Types.BIGINT: return "java.lang.Long";
		case Types.REAL: return "java.lang.Float";
		case Types.FLOAT:
		case Types.DOUBLE: return "java.lang.Double";
		case Types.NUMERIC:
		case Types.DECIMAL: return "java.math.BigDecimal";
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR: return "java.lang.String";
		case Types.BINARY:
		case Types.VARBINARY:
		// "[B" is the Class.getName form of byte[].
		case Types.LONGVARBINARY: return "[B";
		case Types.DATE: return "java.sql.Date";
		case Types.TIME: return "java.sql.Time";
		case Types.TIMESTAMP: return "java.sql.Timestamp";
		case Types.BLOB: return "java.sql.Blob";
		case Types.CLOB: return "java.sql.Clob";
		case Types.NCLOB: return "java.sql.NClob";
		case Types.SQLXML: return "java.sql.SQLXML";
		case Types.ARRAY: return "java.sql.Array";
		case Types.STRUCT: return "java.sql.Struct";
		default: return "java.lang.Object";
		}
	}

	// ------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------

	/**
	 * Moves the wall-clock fields of d between the default zone and the zone of cal: toServer
	 * reads them in cal and rebuilds them in the default zone, otherwise the other way round.
	 */
	public static Date convert(Date d, Calendar cal, boolean toServer)
	{
		return d == null || cal == null ? d : new Date(shiftMillis(d.getTime(), cal, toServer));
	}

	public static Time convert(Time t, Calendar cal, boolean toServer)
	{
		return t == null || cal == null ? t : new Time(shiftMillis(t.getTime(), cal, toServer));
	}

	private static long shiftMillis(long millis, Calendar cal, boolean toServer)
	{
		Calendar local = new GregorianCalendar();
		// The caller's calendar is cloned so that setting its time here leaves it unchanged.
		Calendar zoned = (Calendar) cal.clone();
		Calendar from = toServer ? zoned : local;
		Calendar to = toServer ? local : zoned;
		from.setTimeInMillis(millis);
		// Clearing drops the fields of the current time, so only the fields copied below build the
		// result.
		to.clear();
		to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
			from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND));
		// The six-field set leaves the era at its cleared default, so a BC year would come back as
		// AD without this.
		to.set(Calendar.ERA, from.get(Calendar.ERA));
		// The six-field set has no milliseconds, so they are copied on their own.
		to.set(Calendar.MILLISECOND, from.get(Calendar.MILLISECOND));
		// Example: with a default zone of UTC, cal in UTC+2 and toServer false, 10:00 UTC is read
		// as 10:00 and rebuilt as 10:00 in UTC+2, giving 08:00 UTC.
		return to.getTimeInMillis();
	}

	public static double toDouble(BigDecimal value)
	{
		// A null value throws, and digits beyond double precision are rounded away.
		return value.doubleValue();
	}

	/** Double text without the ".0" Java appends to whole numbers, built in buffer. */
	public static String toChars(double value, char[] buffer)
	{
		String s = Double.toString(value);
		int len = s.length();
		// Only a trailing ".0" is cut, so 3.0 gives "3", while 2.5 stays "2.5" and 1.0E10 keeps
		// its exponent.
		if (s.endsWith(".0"))
			len -= 2;
		// Text longer than the buffer is returned as a substring instead of being copied into it.
		if (len > buffer.length)
			return s.substring(0, len);
		s.getChars(0, len, buffer, 0);
		return new String(buffer, 0, len);
	}

	public static long parseLong(String s)
	{
		// Only one leading plus is removed. "+" alone leaves an empty string, which throws
		// NumberFormatException.
		if (s.startsWith("+"))
			s = s.substring(1);
		return Long.parseLong(s);
	}

	public static double parseDouble(String s)
	{
		return Double.parseDouble(s);
	}

	/** Encodes s with ctx, or with the JVM's default charset when ctx is null. */
	public static byte[] stringToBytes(String s, ConversionContext ctx, ExceptionFactory f) throws SQLException
	{
		if (ctx == null)
			return s.getBytes(Charset.defaultCharset());
		try
		{
			return ctx.encode(s);
		}
		catch (UtilException e)
		{
			// The encoding failure leaves as the SQLException that f builds from it.
			throw f.translateException(e);
		}
	}

	/** Little-endian decoders of TDS fixed-length values; decodeByte is unsigned. */
	public static int decodeByte(byte[] b)
	{
		// The mask keeps 0xFF as 255 instead of -1, so the range is 0..255.
		return b[0] & 0xFF;
	}

	public static short decodeShort(byte[] b)
	{
		// The high byte stays signed so the short carries its sign, while the low byte is masked.
		// Example: FE FF gives -2, and 34 12 gives 0x1234 = 4660.
		return (short) ((b[0] & 0xFF) | (b[1] << 8));
	}

	public static int decodeInt(byte[] b)
	{
		// The three low bytes are masked so their sign bits do not spread upward. b[3] stays
		// signed because shifting it by 24 puts its sign exactly in bit 31. Example: 01 00 00 80
		// gives -2147483647.
		return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | (b[3] << 24);
	}

	public static long decodeLong(byte[] b)
	{
		// The low half is masked to 32 bits so a negative low int cannot fill the upper half with
		// ones. The high half is built as an int and shifted, so b[7] alone sets the sign.
		// Example: FF FF FF FF 00 00 00 00 gives 4294967295, not -1.
		return (decodeInt(b) & 0xFFFFFFFFL)
			| ((long) ((b[4] & 0xFF) | ((b[5] & 0xFF) << 8) | ((b[6] & 0xFF) << 16) | (b[7] << 24)) << 32);
	}
}
