/*
 * Holds a nullable character column value in a reusable char buffer, where length marks the valid
 * prefix and isNull marks SQL NULL. Setters, populate and readFrom copy text into the buffer, grow
 * it only when the new text is longer, and clear cached and values. Each getter rebuilds a String
 * from the valid prefix and parses it into the requested type, mapping parse failures to the
 * factory's error 6024. Stream and Clob access wrap the text in length-limited readers or streams,
 * and limitStreams decides whether the character stream is wrapped.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import dratalix.sqlserverutil.ByteStringCodec;
import dratalix.sqlserverutil.ConversionContext;

public class BaseStringData
	extends BaseData
{
	/**
	 * The capacity only sizes the first buffer; longer text later replaces it, so 0 is a valid
	 * starting size.
	 */
	protected BaseStringData (BaseConnection con, int type, int capacity)
	{
		chars = new char[capacity]; 
		this.type = type;
		connection = con;
	}
	
	@Override
	public void setStreamLimiting (boolean limit)
	{
		limitStreams = limit;
	}
	
	@Override
	public void populate (BaseData other)
		throws SQLException
	{
		super.populate (other);
		
		if (isNull)
			return;
		
		// Same-kind holders are copied char by char. Other holders go through their full text,
		// where -1 means no length limit.
		if ( other instanceof BaseStringData )
		{
			BaseStringData bd = (BaseStringData)other;
			if (bd.length > chars.length)
				chars = new char[bd.length];
			System.arraycopy (bd.chars, 0, chars, 0, bd.length);
			length = bd.length;
		}
		else
		{
			setString(other.getString(-1, connection.exceptionTranslator));
    }
	}
	
	@Override
	public void setObject (int type, Object data)
		throws SQLException
	{
		cached = false;
        values = null; 
		// The type argument is not used; a non-String object raises ClassCastException in the
		// cast.
		if (data == null)
			isNull = true;
		else
			setString ((String)data);
	}
	
	@Override
	public void setObject (Object obj)
		throws SQLException
	{
		// The type is derived from the object itself, and the typed setObject then does the work.
		int type = internalTypeOf (obj);
		setObject (type, obj);
	}
	
	@Override
	public void setNull (int type)
		throws SQLException
	{
		// Any type is accepted here; no compatibility check is made.
		isNull = true;
		cached = false;
        values = null;
	}
	
	@Override
	public void setNull ()
	{
		isNull = true;
		cached = false;
        values = null;
	}
	
	@Override
	public void setString (String str)
        throws SQLException
	{
		cached = false;
        values = null; 
		if (str == null)
			isNull = true;
		else
		{
			isNull = false;

			int strlen = str.length ();
			// The buffer only grows: setting 10 chars into a 32-char buffer keeps 32 slots and
			// sets length to 10.
			if (chars.length < strlen)
				chars = new char[strlen];
			str.getChars (0, strlen, chars, 0);
			length = strlen;
		}
	}
	
	@Override
	public Object getObject ()
		throws SQLException
	{
		if (isNull)
			return null;
		return new String (chars, 0, length);
	}
	
	@Override
    public InputStream getAsciiStream (int desiredLength,
            BaseConnection connection,
            ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return null;
		String s = new String (chars, 0, length);
		// If the codec returns null, null is returned. Otherwise the stream is wrapped so reads
		// stop at the string's char count, and a desiredLength other than -1 replaces that limit.
		// limitStreams is not consulted on this path.
		InputStream sweet = ByteStringCodec.stringToStream (s);
		int streamLength = s.length ();
		if (sweet != null)
		{
			if (!(sweet instanceof LimitedInputStream))
				sweet = new LimitedInputStream  (sweet, streamLength, 
                        connection, f);
			if (desiredLength != -1)
				((LimitedInputStream)sweet).maxLength = desiredLength;
		} 
		return sweet;
	}

	@Override
	public InputStream getAsciiStream (int desiredLength,
            BaseConnection connection,
            ExceptionFactory f,
            boolean supportsLongData) throws SQLException
	{
		return getAsciiStream (desiredLength, connection, f);
	}
	
	@Override
	public BigDecimal getBigDecimal (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			String s = new String (chars, 0, length);
			return new BigDecimal (s.trim ());
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public boolean getBoolean (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return false;
		// The comparison ignores case after trimming: " T " is true, "0" is false, and any other
		// text, such as "yes", throws 6024.
		String s = new String (chars, 0, length).trim ();
		boolean b;
		if (s.equalsIgnoreCase ("true") || s.equalsIgnoreCase ("t") || s.equalsIgnoreCase ("1"))
			b = true;
		else if (s.equalsIgnoreCase ("false") || s.equalsIgnoreCase ("f") || s.equalsIgnoreCase ("0"))
			b = false;
		else
			throw f.createException (6024);
		return b;
	}
	
	@Override
	public byte getByte (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		try 
		{
			String s = new String (chars, 0, length).trim ();
			return Byte.parseByte (s);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public byte[] getBytes (int maxLen,
			ConversionContext ctx,
			ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		String s = new String (chars, 0, length);
		// Encoding follows the conversion context, and maxLen then limits the byte count, not the
		// character count.
		byte[] bytes = stringToBytes (s, ctx, f);
		// Chop if necessary:
		if (maxLen != -1 && bytes.length > maxLen)
		{
			byte[] newBytes = new byte[maxLen];
			System.arraycopy (bytes, 0, newBytes, 0, maxLen);
			bytes = newBytes;
		}
		return bytes;
	}
	
	@Override
    public Reader getCharacterStream (int maxLen, BaseConnection connection,
            ExceptionFactory f)
    		throws SQLException
	{
		if (isNull)
			return null;
		String s = new String (chars, 0, length);
		Reader sweet = new StringReader(s);;
		int streamLength = s.length (); 
		// Wrapping happens only while limitStreams is true. The limit starts at the char count,
		// and a maxLen other than -1 sets it to half that value, so 100 becomes 50.
		if (sweet != null && limitStreams)
		{
			if (!(sweet instanceof LimitedReader))
				sweet = new LimitedReader
					(sweet, streamLength, connection, f);
			if (maxLen != -1)
				((LimitedReader)sweet).maxLength = maxLen / 2;
		} 
		return sweet;
	}

	@Override
    public Reader getCharacterStream (int maxLen, BaseConnection connection,
            ExceptionFactory f,
            boolean supportsLongData) throws SQLException
	{
		return getCharacterStream (maxLen, connection, f);
	}
	
	@Override
	public short getShort (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		try 
		{
			String s = new String (chars, 0, length).trim ();
			return Short.parseShort (s);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public int getInt (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		try 
		{
			String s = new String (chars, 0, length).trim ();
			return Integer.parseInt (s);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public long getLong (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		try 
		{
			String s = new String (chars, 0, length).trim ();
			return parseLong (s);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public float getFloat (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		try 
		{
			String s = new String (chars, 0, length).trim ();
			return Float.valueOf (s).floatValue ();
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public double getDouble (ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return 0;
		try 
		{
			// The text is passed to parseDouble without trimming, unlike the integer getters.
			String s = new String (chars, 0, length);
			return parseDouble (s);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public String getStringValue ()
		throws SQLException
	{
		if (isNull)
			return null;
		return new String (chars, 0, length);
	}
	
	@Override
	public String getString (int maxLen, ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		// maxLen counts characters: 10 stored chars with maxLen 4 give the first 4, and -1 returns
		// them all.
		int m = length;
		if (maxLen != -1 && m > maxLen)
			m = maxLen;
		return new String (chars, 0, m);
	}
	
	@Override
	public Date getDate (int maxLen, ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			String s = new String (chars, 0, length).trim ();
			// After trimming, Date.valueOf needs yyyy-[m]m-[d]d form; anything else throws
			// IllegalArgumentException, which is reported as 6024.
			return Date.valueOf (s);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public Time getTime (int maxLen, ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		try 
		{
			String s = new String (chars, 0, length).trim ();
			return Time.valueOf (s);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public DateTimeValue getDateTimeValue (int maxLen, ExceptionFactory f)
		throws SQLException
	{
		// Any length other than -9999 parses the untrimmed text with the connection.
		if (!isNull && maxLen != -9999)
			return DateTimeValue.parse (new String (chars, 0, length), connection);
		else if (isNull)
			return null;
		
		// Only the -9999 length reaches this point; the trimmed text is parsed without a
		// connection, and failures become 6024.
		try 
		{
			String s = new String (chars, 0, length).trim ();
			return DateTimeValue.parse (s);
		}
		catch (Exception e)
		{
			if (e instanceof SQLException) 
				throw (SQLException)e;
			throw f.createException (6024);
		}
	}
	
	@Override
	public Clob getClob (BaseConnection con,
			ExceptionFactory f)
		throws SQLException
	{
		if (isNull)
			return null;
		// Read the plain reader, without the length-limiting wrapper.
		limitStreams = false;
		Reader rdr = getCharacterStream (-1, con, f);
		limitStreams = true;
		// The reader covers the full text and the Clob reads from it through the source;
		// limitStreams is set back to true before this point, whatever its earlier value.
		ClobReaderSource source = new ClobReaderSource (f, rdr);
		return new ClobImpl (source, con, f);
	}
	
	@Override
	public void writeTo (ValueWriter writer)
		throws SQLException
	{
		if (isNull)
			writer.writeLength (-1);
		else
		{
			writer.writeLength (length);
			writer.writeChars (chars, 0, length);
		}
	}
	
	@Override
	public void readFrom (ValueReader reader)
		throws SQLException
	{
		// A length of -1 marks NULL and stays in the length field. Otherwise the buffer grows if
		// needed, and exactly length chars are read.
		length = reader.readLength ();
		if (length == -1)
			isNull = true;
		else
		{
			isNull = false;
			if (chars.length < length)
				chars = new char[length];
			reader.readChars (chars, 0, length);
		}
		cached = false;
        values = null; 
	}
	
	@Override
	public BaseData copy () throws SQLException
	{
		// The copy starts with type 10 and an empty buffer, which setString grows to fit the text.
		BaseStringData column = new BaseStringData (connection, 10, 0);
		column.setConnection (connection);
		
		if (isNull)
			column.setNull ();
		else
		{
			String str = new String (chars, 0, length);
			column.setString (str);
		}
		return (BaseData) column;
	}
	
	/**
	 * Only the first length entries hold the value; slots beyond it keep stale chars from earlier
	 * values.
	 */
	protected char[] chars;
	protected int length;
	private boolean limitStreams = true;
}
