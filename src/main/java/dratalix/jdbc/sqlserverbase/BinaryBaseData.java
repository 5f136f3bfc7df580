/*
 * Holds one binary column value in a paged temporary buffer, filled from a ValueReader by readFrom
 * and handed out as a stream, byte array, string or Blob. The null flag always comes before the
 * data: writeTo writes the flag and then the stream, and readFrom reads them in that order.
 * getBlob, readFrom and freeBuffer share the blobCreated flag and the buffer's clean flag. After
 * getBlob, the next non-null read allocates a new buffer instead of resetting the one the Blob
 * still reads, and freeBuffer leaves that buffer alone.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public abstract class BinaryBaseData extends BaseData
{
 
    /**
     * Holds the value bytes. It is null until the first non-null readFrom, and it is replaced
     * rather than reset once a Blob has been built over it.
     */
    protected dratalix.sqlserverutil.PagedTempBuffer buffer;

    /**
     * Set by getBlob and cleared by the next non-null readFrom; while it is set, freeBuffer does
     * not reset the buffer.
     */
    protected boolean blobCreated;

    /**
     * When true, streams returned by getBinaryStream are wrapped so their length can be limited;
     * changed through setStreamLimiting.
     */
    protected boolean streaming = true;

    /**
     * Initial buffer capacity, read from the connection when the column is built; a value of -1
     * makes readFrom fall back to 2048.
     */
    protected final int bufferSize;

    protected BinaryBaseData(BaseConnection bc, int jdbcType)
    {
        connection = bc;
        type = jdbcType;
        bufferSize = bc.getInitialBufferSize();
    }
    
    @Override
    public boolean isBlobType()
    {
        // Only type code 19 counts as a Blob type here.
        return (type == 19);
    }

    @Override
    public Object getObject() throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        
        // Unlike getBinaryStream, this stream is never wrapped in a LimitedInputStream, whatever
        // setStreamLimiting was given.
        return buffer.getInputStream();    
    }

    @Override
    public Blob getBlob(BaseConnection conn,
                        ExceptionFactory errors)
        throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        
        try
        {
            // Marked before the Blob is built, so the next readFrom leaves this buffer to the
            // Blob.
            blobCreated = true;
            // An empty value leaves the buffer clean, and a clean buffer is refilled for the next
            // row even when a Blob holds it.
            buffer.clean = false;
            BlobSource bs = new BlobSource(errors, buffer);
            return new BinaryBlob(bs, conn, errors);
        }
        catch (Exception e)
        {
        	// Any failure other than an SQLException, including one raised while building the
        	// Blob, is reported as error 6024.
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }
    
    //--------------------------------------------------------------------
    // Type conversion methods
    //--------------------------------------------------------------------

    @Override
    public java.io.InputStream getBinaryStream(int cchPrecision, 
    						 BaseConnection conn, 
    						 ExceptionFactory errors,
    						 boolean unlimited)
        throws SQLException
    {
        if (isNull)
        {
            return null;
        }

        InputStream is = buffer.getInputStream();
        
        // Wrap the stream so that its length can be limited
   		if (streaming) {
   			is = new LimitedInputStream(is, -1L, conn, errors);
   			// Example: cchPrecision 8000 caps the wrapped stream at 8000 bytes, while -1 keeps the
   			// limit given to the constructor.
   			if (cchPrecision != -1)
                ((LimitedInputStream) is).maxLength = cchPrecision;
   		}

        return is;
    }

    @Override
    public byte[] getBytes(int maxLength,
                           dratalix.sqlserverutil.ConversionContext context,
                           ExceptionFactory errors)
        throws SQLException
    {
        if (isNull)
        {
            return null;
        }

        // Bound length by available data
        long length = buffer.size();
        // Example: a 5000-byte buffer with maxLength 1000 yields a 1000-byte array, and maxLength
        // -1 returns all 5000 bytes.
        if (maxLength != -1 && length > maxLength) {
            length = maxLength;
        }

        // Array sizes are ints, so a value longer than Integer.MAX_VALUE cannot be returned whole
        // and fails with error 6024.
        if (length > Integer.MAX_VALUE) {
            throw errors.createException(6024);
        }

        byte[] data = new byte[(int)length];
        try {
            buffer.readBytesAt(0L, data, 0, (int)length);
        } catch (dratalix.sqlserverutil.UtilException e) {
            throw errors.translateException(e);
        }

        return data;
    }

    @Override
    public String getString(int cchMaxPrecision, ExceptionFactory errors)
            throws SQLException {
        if (isNull) {
            return null;
        }

        try {
            // The bytes, already cut to cchMaxPrecision, are turned into a String by
            // ByteStringCodec; failures other than SQLException become error 6024.
            byte[] bytes = getBytes(cchMaxPrecision, errors);

            return dratalix.sqlserverutil.ByteStringCodec.bytesToString(bytes, bytes.length);
        } catch (java.lang.Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            throw errors.createException(6024);
        }
    }

    @Override
    public boolean supportsStreams()
    {
        return true;
    }
    
    @Override
    public void setStreamLimiting(boolean limit) {
        streaming = limit;
    }

    //--------------------------------------------------------------------
    // State manipulation - Startup, Binary I/O
    //--------------------------------------------------------------------
    
    @Override
    public void writeTo(ValueWriter out)
            throws SQLException {
        out.writeBoolean(isNull);

        if (!isNull) {
            out.writeStream(buffer.getInputStream(), false);
        }
    }

    /**
     * Update this <code>BinaryBaseData</code> column with data from a binary
     * input stream.
     * @param block the input stream
     */
    @Override
    public void readFrom(ValueReader block)
            throws SQLException {
        // When the flag is true, the buffer and blobCreated keep their previous state, and only
        // isNull changes.
        isNull = block.readBoolean();
        InputStream inStream;

        if (!isNull) {
        	inStream = block.readStream();
        	if (blobCreated) {
	        	// Drop the previous buffer, which a Blob from an earlier read still uses
	        	if ((buffer != null) && (!buffer.clean)) {
	        		buffer = null;
	            }
	        }
        	// Cleared for the new value, whether the old buffer was kept or dropped.
        	blobCreated = false;
		    if (buffer == null) {
	            // Use the connection's initial size, or 2048 when it is not set
		        int cbInit = bufferSize;
		        if (cbInit == -1) {
		        	cbInit = 2048;
		        }
		        buffer = new dratalix.sqlserverutil.PagedTempBuffer(cbInit);
		    } else {
		        try {
		            // The kept buffer is reset before being refilled from offset 0; a reset
		            // failure is translated through the connection's exception factory.
		            buffer.reset(2);
		        } catch (dratalix.sqlserverutil.UtilException e) {
		            throw connection.getExceptionFactory().translateException(e);
		        }
		    }

		    try {
		        // Any failure while copying the stream, checked or unchecked, is translated
		        // through the connection's exception factory.
		        buffer.readFrom(0L, inStream);
		    } catch (Exception e) {
		        throw connection.getExceptionFactory().translateException(e);
		    }
        }

        // Whether the value is null or not, the cached conversion state is dropped so later reads
        // reflect the new value.
        cached = false;
        values = null;
    }

    @Override
    public void setNull(int sType) throws SQLException 
    {
        // The SQL type is ignored here
        isNull = true;
        cached = false;
        values = null;
    }
    
    @Override
    public void setNull() {
        isNull = true;
        cached = false;
        values = null;
    }
    

    public void freeBuffer() throws SQLException {
        // Resets only a buffer that holds data and that no Blob uses; a clean buffer, or one given
        // to a Blob, is left as it is.
        if( buffer != null && !buffer.clean && !blobCreated ){
            try {
                buffer.reset(1);
            } catch( dratalix.sqlserverutil.UtilException e ){
                throw connection.getExceptionFactory().translateException(e);
            }
        }
    }
}
