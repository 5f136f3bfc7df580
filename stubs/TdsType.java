/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * The TDS TYPE_INFO of a column, parameter or return value, and the encoding of its values: the
 * nullable ("N") types and the ones with a length prefix, as SQL Server sends them. Parameters sent
 * with a fixed-length type (smallmoney, money, smalldatetime) are read as the nullable type of that
 * size.
 */
final class TdsType
{
	static final int INTN = 0x26, BITN = 0x68, DECIMALN = 0x6A, NUMERICN = 0x6C, FLTN = 0x6D, MONEYN = 0x6E,
		DATETIMN = 0x6F, DATEN = 0x28, TIMEN = 0x29, DATETIME2N = 0x2A, DATETIMEOFFSETN = 0x2B, GUID = 0x24,
		BIGVARBIN = 0xA5, BIGVARCHR = 0xA7, BIGBINARY = 0xAD, BIGCHAR = 0xAF, NVARCHAR = 0xE7, NCHAR = 0xEF,
		TEXT = 0x23, NTEXT = 0x63, IMAGE = 0x22, XML = 0xF1, SSVARIANT = 0x62;
	/** maxLen of the (max) types, whose values are sent as PLP. */
	static final int MAX = 0xFFFF;
	static final Charset CP1252 = Charset.forName("windows-1252");
	private static final LocalDate DAY1 = LocalDate.of(1, 1, 1), DAY1900 = LocalDate.of(1900, 1, 1);

	final int type;
	final int maxLen;
	final int precision;
	final int scale;
	/** Byte count of a value sent with a fixed-length type (no length prefix). */
	private int fixedSize;
	/** A text, ntext or image parameter: a 4-byte length prefix instead of PLP. */
	private boolean longLength;
	/** The table of a text, ntext or image column (see DeclaredTypes). */
	String table;

	TdsType(int type, int maxLen, int precision, int scale)
	{
		this.type = type;
		this.maxLen = maxLen;
		this.precision = precision;
		this.scale = scale;
	}

	boolean isUnicode()
	{
		return type == NVARCHAR || type == NCHAR || type == XML;
	}

	boolean isChar()
	{
		return isUnicode() || type == BIGVARCHR || type == BIGCHAR;
	}

	/**
	 * The TDS type of an H2 result column. Character data is sent as Unicode (H2 keeps no
	 * difference between varchar and nvarchar); lengths past 4000 characters or 8000 bytes become
	 * the (max) types.
	 */
	static TdsType of(ResultSetMetaData md, int i) throws SQLException
	{
		int p = md.getPrecision(i);
		int s = md.getScale(i);
		switch (md.getColumnType(i))
		{
		case Types.INTEGER:
		case Types.NULL:
			return new TdsType(INTN, 4, 0, 0);
		case Types.BIGINT:
			return new TdsType(INTN, 8, 0, 0);
		case Types.SMALLINT:
			return new TdsType(INTN, 2, 0, 0);
		case Types.TINYINT:
			return new TdsType(INTN, 1, 0, 0);
		case Types.BOOLEAN:
		case Types.BIT:
			return new TdsType(BITN, 1, 0, 0);
		case Types.DECIMAL:
		case Types.NUMERIC:
			p = (p <= 0 || p > 38) ? 38 : p;
			return decimal(p, Math.min(Math.max(s, 0), p));
		case Types.REAL:
			return new TdsType(FLTN, 4, 0, 0);
		case Types.FLOAT:
		case Types.DOUBLE:
			return new TdsType(FLTN, 8, 0, 0);
		case Types.DATE:
			return new TdsType(DATEN, 3, 0, 0);
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return new TdsType(TIMEN, 0, 0, Math.min(s, 7));
		case Types.TIMESTAMP:
			return new TdsType(DATETIME2N, 0, 0, Math.min(s, 7));
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return new TdsType(DATETIMEOFFSETN, 0, 0, Math.min(s, 7));
		case Types.BINARY:
			if ("UUID".equalsIgnoreCase(md.getColumnTypeName(i)))
				return new TdsType(GUID, 16, 0, 0);
			return sized(BIGBINARY, p, 8000);
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return sized(BIGVARBIN, p, 8000);
		case Types.CHAR:
		case Types.NCHAR:
			return sized(NCHAR, p, 4000);
		default:
			return sized(NVARCHAR, p, 4000);
		}
	}

	static TdsType decimal(int precision, int scale)
	{
		int len = (precision <= 9) ? 5 : (precision <= 19) ? 9 : (precision <= 28) ? 13 : 17;
		return new TdsType(DECIMALN, len, precision, scale);
	}

	private static TdsType sized(int type, int length, int limit)
	{
		if (length > 0 && length <= limit)
			return new TdsType(type, (type == NCHAR || type == NVARCHAR) ? length * 2 : length, 0, 0);
		return new TdsType((type == NCHAR || type == NVARCHAR) ? NVARCHAR : BIGVARBIN, MAX, 0, 0);
	}

	/**
	 * Reads the TYPE_INFO of an RPC parameter, of the types the driver sends.
	 */
	static TdsType read(TdsReader in) throws SQLException
	{
		int t = in.u8();
		switch (t)
		{
		case 0x7A:
			return fixed(MONEYN, 4);
		case 0x3C:
			return fixed(MONEYN, 8);
		case 0x3A:
			return fixed(DATETIMN, 4);
		case INTN:
		case BITN:
		case FLTN:
		case DATETIMN:
			return new TdsType(t, in.u8(), 0, 0);
		case DECIMALN:
		case NUMERICN:
			return new TdsType(t, in.u8(), in.u8(), in.u8());
		case DATEN:
			return new TdsType(t, 3, 0, 0);
		case TIMEN:
		case DATETIME2N:
		case DATETIMEOFFSETN:
			return new TdsType(t, 0, 0, in.u8());
		case BIGVARBIN:
			return new TdsType(t, in.u16(), 0, 0);
		case BIGVARCHR:
		case BIGCHAR:
		case NVARCHAR:
		{
			TdsType type = new TdsType(t, in.u16(), 0, 0);
			in.bytes(5); // collation: character data is taken as the server's cp1252
			return type;
		}
		case TEXT:
		case NTEXT:
		case IMAGE:
		{
			in.i32();
			if (t != IMAGE)
				in.bytes(5);
			TdsType type = new TdsType((t == TEXT) ? BIGVARCHR : (t == NTEXT) ? NVARCHAR : BIGVARBIN, MAX, 0, 0);
			type.longLength = true;
			return type;
		}
		case XML:
			in.u8(); // no schema
			return new TdsType(XML, MAX, 0, 0);
		default:
			// Only the types listed above are accepted as parameters. SQL Server also takes RPC
			// parameters of other TYPE_INFO, such as sql_variant or table-valued parameters, but
			// here they end in error 50000.
			throw SqlSession.error(50000, String.format("The stand-in does not support parameters of TDS type 0x%02X.", t));
		}
	}

	private static TdsType fixed(int type, int size)
	{
		TdsType t = new TdsType(type, size, 0, 0);
		t.fixedSize = size;
		return t;
	}

	/**
	 * Reads a parameter value: Long, Boolean, BigDecimal, Float/Double, String, byte[],
	 * LocalDate, LocalTime, LocalDateTime, OffsetDateTime, or null.
	 */
	Object readValue(TdsReader in)
	{
		byte[] b;
		switch (type)
		{
		case BIGVARBIN:
		case BIGVARCHR:
		case BIGCHAR:
		case NVARCHAR:
		case XML:
			if (longLength)
			{
				int n = in.i32();
				b = (n == -1) ? null : in.bytes(n);
			}
			else if (maxLen == MAX || type == XML)
				b = in.plp();
			else
			{
				int n = in.u16();
				b = (n == 0xFFFF) ? null : in.bytes(n);
			}
			if (b == null || !isChar())
				return b;
			return new String(b, isUnicode() ? StandardCharsets.UTF_16LE : CP1252);
		default:
			int n = (fixedSize > 0) ? fixedSize : in.u8();
			return (n == 0) ? null : readFixed(in, n);
		}
	}

	private Object readFixed(TdsReader in, int n)
	{
		switch (type)
		{
		case INTN:
			return (n == 1) ? in.u8() : (n == 2) ? (long) (short) in.u16() : (n == 4) ? (long) in.i32() : in.i64();
		case BITN:
			return in.u8() != 0;
		case FLTN:
			return (n == 4) ? (Object) Float.intBitsToFloat(in.i32()) : (Object) Double.longBitsToDouble(in.i64());
		case MONEYN:
			return BigDecimal.valueOf((n == 4) ? in.i32() : (((long) in.i32() << 32) | (in.i32() & 0xFFFFFFFFL)), 4);
		case DATETIMN:
			if (n == 4)
				return DAY1900.plusDays(in.u16()).atStartOfDay().plusMinutes(in.u16());
			LocalDateTime day = DAY1900.plusDays(in.i32()).atStartOfDay();
			return day.plus(Math.round(in.i32() * 10 / 3.0), ChronoUnit.MILLIS);
		case DECIMALN:
		case NUMERICN:
		{
			boolean positive = in.u8() == 1;
			byte[] magnitude = in.bytes(n - 1);
			for (int k = 0; k < magnitude.length / 2; k++)
			{
				byte x = magnitude[k];
				magnitude[k] = magnitude[magnitude.length - 1 - k];
				magnitude[magnitude.length - 1 - k] = x;
			}
			BigDecimal d = new BigDecimal(new BigInteger(1, magnitude), scale);
			return positive ? d : d.negate();
		}
		case DATEN:
			return readDate(in);
		case TIMEN:
			return LocalTime.ofNanoOfDay(readTime(in, n));
		case DATETIME2N:
		{
			long nanos = readTime(in, n - 3);
			return LocalDateTime.of(readDate(in), LocalTime.ofNanoOfDay(nanos));
		}
		default: // DATETIMEOFFSETN
		{
			long nanos = readTime(in, n - 5);
			LocalDateTime utc = LocalDateTime.of(readDate(in), LocalTime.ofNanoOfDay(nanos));
			ZoneOffset offset = ZoneOffset.ofTotalSeconds((short) in.u16() * 60);
			return utc.atOffset(ZoneOffset.UTC).withOffsetSameInstant(offset);
		}
		}
	}

	private long readTime(TdsReader in, int len)
	{
		long units = 0;
		for (int k = 0; k < len; k++)
			units |= (long) in.u8() << (8 * k);
		return units * BigInteger.TEN.pow(9 - scale).longValue();
	}

	private static LocalDate readDate(TdsReader in)
	{
		return DAY1.plusDays(in.u8() | (in.u8() << 8) | (in.u8() << 16));
	}

	/**
	 * Reads column i of the current row as the Java value writeValue takes for this type; numeric
	 * values are rounded to the type's scale here, so that writing the row cannot fail.
	 */
	Object fetch(ResultSet rs, int i) throws SQLException
	{
		Object v;
		switch (type)
		{
		case INTN:
			v = rs.getLong(i);
			break;
		case BITN:
			v = rs.getBoolean(i);
			break;
		case DECIMALN:
		case NUMERICN:
		case MONEYN:
			BigDecimal d = rs.getBigDecimal(i);
			if (d != null)
			{
				d = d.setScale((type == MONEYN) ? 4 : scale, RoundingMode.HALF_UP);
				if ((type == MONEYN) ? d.unscaledValue().bitLength() > 8 * maxLen - 1 : d.unscaledValue().abs().bitLength() > 8 * (maxLen - 1))
					throw SqlSession.error(8115, "Arithmetic overflow error converting numeric to data type numeric.");
			}
			v = d;
			break;
		case FLTN:
			v = rs.getDouble(i);
			break;
		case DATEN:
			v = rs.getObject(i, LocalDate.class);
			break;
		case TIMEN:
			v = rs.getObject(i, LocalTime.class);
			break;
		case DATETIME2N:
		case DATETIMN:
			v = rs.getObject(i, LocalDateTime.class);
			break;
		case DATETIMEOFFSETN:
			v = rs.getObject(i, OffsetDateTime.class);
			break;
		case GUID:
			v = rs.getObject(i, UUID.class);
			break;
		case BIGVARBIN:
		case BIGBINARY:
		case IMAGE:
			v = rs.getBytes(i);
			break;
		default:
			v = rs.getString(i);
			break;
		}
		return rs.wasNull() ? null : v;
	}

	/** A column of COLMETADATA: user type 0, the flags, the TYPE_INFO and the column name. */
	void writeColumn(TdsWriter w, int flags, String name) throws IOException
	{
		w.i(0);
		w.s(flags);
		writeInfo(w);
		if (type == TEXT || type == NTEXT || type == IMAGE)
		{
			w.b(1);
			w.usVarchar(table);
		}
		w.bVarchar(name);
	}

	void writeInfo(TdsWriter w) throws IOException
	{
		w.b(type);
		switch (type)
		{
		case INTN:
		case BITN:
		case FLTN:
		case MONEYN:
		case DATETIMN:
		case GUID:
			w.b(maxLen);
			break;
		case DECIMALN:
		case NUMERICN:
			w.b(maxLen);
			w.b(precision);
			w.b(scale);
			break;
		case DATEN:
			break;
		case TIMEN:
		case DATETIME2N:
		case DATETIMEOFFSETN:
			w.b(scale);
			break;
		case XML:
			w.b(0);
			break;
		case TEXT:
		case NTEXT:
		case IMAGE:
		case SSVARIANT:
			w.i(maxLen);
			if (type != IMAGE && type != SSVARIANT)
				w.bytes(TdsWriter.COLLATION);
			break;
		default:
			w.s(maxLen);
			if (isChar())
				w.bytes(TdsWriter.COLLATION);
		}
	}

	/**
	 * Writes a value as fetch or readValue gave it. textSize (SET TEXTSIZE) caps (max) values; 0
	 * leaves them whole.
	 */
	void writeValue(TdsWriter w, Object v, int textSize) throws IOException
	{
		if (type == TEXT || type == NTEXT || type == IMAGE || type == SSVARIANT)
		{
			if (type == SSVARIANT)
				DeclaredTypes.writeVariant(w, (String) v);
			else
				DeclaredTypes.writeLong(this, w, v, textSize);
			return;
		}
		if (isChar() || type == BIGVARBIN || type == BIGBINARY)
		{
			boolean plp = (maxLen == MAX || type == XML);
			if (v == null)
			{
				if (plp)
					w.l(-1L);
				else
					w.s(0xFFFF);
				return;
			}
			byte[] b = (v instanceof byte[]) ? (byte[]) v
				: v.toString().getBytes(isUnicode() ? StandardCharsets.UTF_16LE : CP1252);
			int len = b.length;
			if (plp)
			{
				if (textSize > 0 && len > textSize)
					len = isUnicode() ? textSize & ~1 : textSize;
				w.l(len);
				if (len > 0)
				{
					w.i(len);
					w.bytes(b, 0, len);
				}
				w.i(0);
			}
			else
			{
				len = Math.min(len, maxLen);
				w.s(len);
				w.bytes(b, 0, len);
			}
			return;
		}
		if (v == null)
		{
			w.b(0);
			return;
		}
		switch (type)
		{
		case INTN:
		{
			long x = ((Number) v).longValue();
			w.b(maxLen);
			if (maxLen == 1)
				w.b((int) x);
			else if (maxLen == 2)
				w.s((int) x);
			else if (maxLen == 4)
				w.i((int) x);
			else
				w.l(x);
			break;
		}
		case BITN:
			w.b(1);
			w.b((v instanceof Boolean) ? (((Boolean) v) ? 1 : 0) : (((Number) v).intValue() != 0 ? 1 : 0));
			break;
		case FLTN:
			w.b(maxLen);
			if (maxLen == 4)
				w.i(Float.floatToIntBits(((Number) v).floatValue()));
			else
				w.l(Double.doubleToLongBits(((Number) v).doubleValue()));
			break;
		case MONEYN:
		{
			long m = new BigDecimal(v.toString()).setScale(4, RoundingMode.HALF_UP).unscaledValue().longValue();
			w.b(maxLen);
			if (maxLen == 8)
				w.i((int) (m >> 32));
			w.i((int) m);
			break;
		}
		case DECIMALN:
		case NUMERICN:
		{
			BigDecimal d = new BigDecimal(v.toString()).setScale(scale, RoundingMode.HALF_UP);
			byte[] be = d.unscaledValue().abs().toByteArray();
			w.b(maxLen);
			w.b(d.signum() < 0 ? 0 : 1);
			for (int k = 0; k < maxLen - 1; k++)
				w.b((k < be.length) ? be[be.length - 1 - k] : 0);
			break;
		}
		case DATETIMN:
		{
			LocalDateTime t = (maxLen == 4) ? ((LocalDateTime) v).plus(30001, ChronoUnit.MILLIS) : (LocalDateTime) v; // smalldatetime: 29.999 s rounds up
			long days = ChronoUnit.DAYS.between(DAY1900, t.toLocalDate());
			w.b(maxLen);
			if (maxLen == 4)
			{
				w.s((int) days);
				w.s(t.getHour() * 60 + t.getMinute());
				break;
			}
			long ticks = Math.round(t.toLocalTime().toNanoOfDay() * 300 / 1e9);
			if (ticks == 300L * 86400)
			{
				days++;
				ticks = 0;
			}
			w.i((int) days);
			w.i((int) ticks);
			break;
		}
		case DATEN:
			w.b(3);
			writeDate(w, (LocalDate) v);
			break;
		case TIMEN:
			w.b(timeLength());
			writeTime(w, (LocalTime) v);
			break;
		case DATETIME2N:
		{
			LocalDateTime t = (LocalDateTime) v;
			w.b(timeLength() + 3);
			writeTime(w, t.toLocalTime());
			writeDate(w, t.toLocalDate());
			break;
		}
		case DATETIMEOFFSETN:
		{
			OffsetDateTime o = (OffsetDateTime) v;
			LocalDateTime utc = o.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
			w.b(timeLength() + 5);
			writeTime(w, utc.toLocalTime());
			writeDate(w, utc.toLocalDate());
			w.s(o.getOffset().getTotalSeconds() / 60);
			break;
		}
		default: // GUID
		{
			UUID u = (UUID) v;
			long high = u.getMostSignificantBits();
			w.b(16);
			w.i((int) (high >>> 32));
			w.s((int) (high >>> 16));
			w.s((int) high);
			for (int k = 7; k >= 0; k--)
				w.b((int) (u.getLeastSignificantBits() >>> (8 * k)));
			break;
		}
		}
	}

	private int timeLength()
	{
		return (scale <= 2) ? 3 : (scale <= 4) ? 4 : 5;
	}

	private void writeTime(TdsWriter w, LocalTime t) throws IOException
	{
		long units = t.toNanoOfDay() / BigInteger.TEN.pow(9 - scale).longValue();
		for (int k = 0; k < timeLength(); k++)
			w.b((int) (units >>> (8 * k)));
	}

	private static void writeDate(TdsWriter w, LocalDate d) throws IOException
	{
		long days = ChronoUnit.DAYS.between(DAY1, d);
		w.b((int) days);
		w.b((int) (days >> 8));
		w.b((int) (days >> 16));
	}
}
