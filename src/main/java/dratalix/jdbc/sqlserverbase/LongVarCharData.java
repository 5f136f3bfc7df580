package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

import dratalix.sqlserverutil.ReaderInputStream2;

/**
 * Holds a Reader (LONGVARCHAR character stream, code 18) that is consumed as it is read, so most
 * getters can succeed only once per value.
 */
public class LongVarCharData extends BaseData
{
	private static String footprint = "$Revision: #1 $";

	protected Reader reader;

	/**
	 * When false, getCharacterStream returns the raw reader without a LimitedReader wrapper.
	 */
	private boolean buffered = true;

	public LongVarCharData()
	{
		type = 18;
		// Starts as SQL NULL until a reader is set.
		isNull = true;
	}

	@Override
	public void setStreamLimiting(boolean newBuffered)
	{
		buffered = newBuffered;
	}

	@Override
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		if (!isNull)
			reader = (source instanceof LongVarCharData) ? ((LongVarCharData) source).reader
				: source.getCharacterStream(-1, connection, connection.getExceptionFactory());
	}

	@Override
	public void setNull()
	{
		super.setNull();
		reader = null;
	}

	@Override
	public void setCharacterStream(Reader r) throws SQLException
	{
		reader = r;
		// A null reader means SQL NULL.
		isNull = (r == null);
		cached = false;
		values = null;
	}

	@Override
	public void setObject(int code, Object o) throws SQLException
	{
		// Only a Reader is accepted, and the code is ignored.
		setCharacterStream((Reader) o);
	}

	@Override
	public Object getObject() throws SQLException
	{
		return isNull ? null : reader;
	}

	@Override
	public Reader getCharacterStream(int maxLen, BaseConnection conn, ExceptionFactory f, boolean flag) throws SQLException
	{
		if (isNull)
			return null;
		Reader r = reader;
		if (buffered)
		{
			// An existing LimitedReader is reused, so the limit set below lands on the held
			// reader. Any other reader gets a new wrapper on each call.
			if (!(r instanceof LimitedReader))
				r = new LimitedReader(r, -1L, conn, f);
			// As for the other character streams, the reader limit is half of maxLen.
			if (maxLen != -1)
				((LimitedReader) r).maxLength = maxLen / 2;
		}
		return r;
	}

	@Override
	public InputStream getAsciiStream(int maxLen, BaseConnection conn, ExceptionFactory f, boolean flag) throws SQLException
	{
		if (isNull)
			return null;
		// The ASCII stream uses maxLen as a byte limit without halving it.
		LimitedInputStream in = new LimitedInputStream(new ReaderInputStream2(reader), -1L, conn, f);
		if (maxLen != -1)
			in.maxLength = maxLen;
		return in;
	}

	/** Reads the whole reader, closes it and cuts the text to maxLen characters. */
	@Override
	public String getString(int maxLen, ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return null;
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[2048];
		try
		{
			// Reading to the end consumes the reader, and it is then closed.
			for (int n; (n = reader.read(buf, 0, buf.length)) != -1;)
				sb.append(buf, 0, n);
			reader.close();
		}
		catch (IOException e)
		{
			throw f.translateException(e);
		}
		// The first maxLen characters are kept.
		return (maxLen != -1 && sb.length() > maxLen) ? sb.substring(0, maxLen) : sb.toString();
	}

	@Override
	public Clob getClob(BaseConnection con, ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return null;
		// The Clob reads the plain reader, without the length-limiting wrapper.
		buffered = false;
		Reader r = getCharacterStream(-1, con, f);
		buffered = true;
		return new ClobImpl(new ClobReaderSource(f, r), con, f);
	}

	@Override
	protected SQLException handleError(ExceptionFactory f) throws SQLException
	{
		try
		{
			// Close failures are ignored so the conversion error is the one reported.
			if (reader != null)
				reader.close();
		}
		catch (IOException e) {}
		return super.handleError(f);
	}

	@Override
	public boolean isStreamed()
	{
		return true;
	}
}
