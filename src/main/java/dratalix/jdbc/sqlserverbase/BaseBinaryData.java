/*
 * Holds a variable-length binary column value in a reusable byte buffer, where length marks the
 * valid prefix and isNull marks SQL NULL. Setters and populate copy input into the buffer and grow
 * it only when the input is longer. readFrom and writeTo move the value in a length-prefixed form
 * in which -1 stands for NULL. Every mutator clears cached and values, so derived state is rebuilt
 * from the new bytes.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.zip.Checksum;

abstract public class BaseBinaryData
    extends BaseData
{
	private static String footprint = "$Revision: #1 $";
	
	public BaseBinaryData (BaseConnection con, int type, int len)
	{
		connection = con;
		this.type = type;
		data = new byte[len];
		length = len;
	}
	
	@Override
	public void setStreamLimiting (boolean limit)
	{
		wrapStreams = limit;
	}
	
	@Override
	public void populate (BaseData other)
		throws SQLException
	{
		super.populate (other);
		if (isNull)
			return;
		if (!(other instanceof BaseBinaryData))
			throw new SQLException
				("It is a development-time error to call 'populate' with this BaseData object.", "HY000");
		BaseBinaryData bd = (BaseBinaryData)other;
		
		// The buffer may be longer than the valid bytes, so a larger existing buffer is kept and
		// only length bytes are copied into it.
		if (data.length < bd.data.length)
			data = new byte[bd.data.length];
		length = bd.length;
		System.arraycopy (bd.data, 0, data, 0, length);
	}
	
	@Override
	public void setNull (int type)
		throws SQLException
	{
		if (! isCompatible (type))
			throw new SQLException
				("It is a development-time error to specify this type to 'setNull' on this BaseData object.", "HY000");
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
	public void setObject (int type, Object data)
		throws SQLException
	{
		// Unlike setBytes, this path checks the type.
		if (! isCompatible (type))
			throw new SQLException
				("It is a development-time error to specify this type to 'setData' on this BaseData object.", "HY000");
		
		cached = false;
        values = null; 

		if (data == null)
			isNull = true;
		else
		{
			isNull = false;
			byte[] newdata = (byte[])data;
			
			if (newdata.length > this.data.length)
				this.data = new byte[newdata.length];
			System.arraycopy (newdata, 0, this.data, 0, newdata.length);
			length = newdata.length;
		}
	}
	
	@Override
	public void setBytes (byte[] newdata, int type)
		throws SQLException
	{
		// A null newdata throws NullPointerException.
		cached = false;
        values = null; 
		isNull = false;
		// A shorter input keeps the old buffer; for example, a 16-byte buffer given 4 bytes keeps
		// its size and length becomes 4.
		if (newdata.length > this.data.length)
			this.data = new byte[newdata.length];
		System.arraycopy (newdata, 0, this.data, 0, newdata.length);
		length = newdata.length;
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
			writer.writeBytes (data, 0, length);
		}
	}
	
	@Override
	public void readFrom (ValueReader reader)
		throws SQLException
	{
		int len = reader.readLength ();
		if (len == -1)
			isNull = true;
		else
		{
			// Unlike the setters, this reallocates whenever the buffer size differs from len, so
			// after a read the buffer is exactly len bytes long.
			if (data == null || data.length != len)
				data = new byte[len];
			reader.readBytes (data, 0, len);
			length = len;
			isNull = false;
		}
		cached = false;
        values = null; 
	}
	
	@Override
	public long updateChecksum (ColumnInfo info, Checksum cs, long chk)
    {
		// NULL or empty values return the caller's running value unchanged; otherwise the valid
		// bytes are fed into the checksum and its new value replaces chk.
		if (isNull || length <= 0)
			return chk;
		cs.update (data, 0, length);
		return cs.getValue ();
    }
	
	protected byte[] data;
	protected int length;
	protected boolean wrapStreams = true;
}
