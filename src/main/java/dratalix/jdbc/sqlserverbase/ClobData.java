package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Holds a Clob or a ClobSource (CLOB, code 20); a source is wrapped in a ClobImpl the first time
 * a Clob is requested. The CLOB twin of BlobData.
 */
public class ClobData extends BaseData
{
	private static String footprint = "$Revision: #1 $";

	protected Object value;
	private boolean buffered = true;

	public ClobData()
	{
		type = 20;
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
			// Another ClobData shares its object, so both then read the same clob.
			value = (source instanceof ClobData) ? ((ClobData) source).value
				: source.getClob(connection, connection.getExceptionFactory());
	}

	@Override
	public void setNull()
	{
		super.setNull();
		value = null;
	}

	@Override
	public void setObject(int code, Object o) throws SQLException
	{
		value = o;
		isNull = (o == null);
		// A new value invalidates any cached conversions.
		cached = false;
		values = null;
	}

	@Override
	public Object getObject() throws SQLException
	{
		return isNull ? null : value;
	}

	@Override
	public Clob getClob(BaseConnection conn, ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return null;
		// The wrapped Clob replaces the source, so later calls reuse the same ClobImpl.
		if (value instanceof ClobSource)
			value = new ClobImpl((ClobSource) value, conn, f);
		// A value that is neither a Clob nor a ClobSource fails through handleError.
		if (!(value instanceof Clob))
			throw handleError(f);
		return (Clob) value;
	}

	@Override
	public Reader getCharacterStream(int maxLen, BaseConnection conn, ExceptionFactory f, boolean flag) throws SQLException
	{
		if (isNull)
			return null;
		Reader r = getClob(conn, f).getCharacterStream();
		if (r != null && buffered)
		{
			// A reader that is already limited is reused. Only its limit is changed, so wrappers
			// never nest.
			if (!(r instanceof LimitedReader))
				r = new LimitedReader(r, -1L, conn, f);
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
		InputStream in = getClob(conn, f).getAsciiStream();
		if (in != null && buffered)
		{
			if (!(in instanceof LimitedInputStream))
				in = new LimitedInputStream(in, -1L, conn, f);
			if (maxLen != -1)
				((LimitedInputStream) in).maxLength = maxLen;
		}
		return in;
	}

	/** At most maxLen characters from the start of the clob; -1 means all. */
	@Override
	public String getString(int maxLen, ExceptionFactory f) throws SQLException
	{
		if (isNull)
			return null;
		Clob clob = getClob(connection, f);
		long len = clob.length();
		// A clob of 10 characters with a maxLen of 4 returns its first 4 characters.
		if (maxLen >= 0 && len > maxLen)
			len = maxLen;
		// getSubString takes an int length, so a longer clob fails with handleError.
		if (len > Integer.MAX_VALUE)
			throw handleError(f);
		return clob.getSubString(1L, (int) len);
	}

	@Override
	public boolean isStreamed()
	{
		return true;
	}
}
