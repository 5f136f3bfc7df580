package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.sql.SQLException;

import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.PagedTempBuffer;

/**
 * A writable BlobAccessor over a PagedTempBuffer, which keeps the first pages in memory and spills
 * the rest to a temp file. Positions are 1-based here and 0-based in the buffer.
 */
public class BlobSource extends BlobAccessor {
    private static String footprint = "$Revision: #1 $";

    private PagedTempBuffer buffer;

    /** Shares the buffer, e.g. the one a binary column holds. */
    public BlobSource(ExceptionFactory exceptionFactory, PagedTempBuffer buffer) {
        super(exceptionFactory);
        this.buffer = buffer;
    }

    /** Copies the whole stream into a new buffer. */
    public BlobSource(ExceptionFactory exceptionFactory, InputStream in) throws SQLException {
        super(exceptionFactory);
        buffer = new PagedTempBuffer();
        try {
            buffer.readFrom(0L, in);
        } catch (Exception e) {
            throw exceptionFactory.translateException(e);
        }
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public int readBytes(byte[] cache, int offset, long position, int numBytes)
            throws SQLException {
        // Positions are 1-based here and 0-based in the buffer: position 1 reads buffer offset 0,
        // and position 10 reads offset 9.
        try {
            return buffer.readBytesAt(position - 1, cache, offset, numBytes);
        } catch (UtilException e) {
            throw exceptionFactory.translateException(e);
        }
    }

    @Override
    public int writeBytes(long pos, byte[] data, int offset, int numBytes)
            throws SQLException {
        // Applies the same 1-based to 0-based shift as readBytes, so writing at pos 1 overwrites
        // the first byte.
        try {
            return buffer.writeBytesAt(pos - 1, data, offset, numBytes);
        } catch (UtilException e) {
            throw exceptionFactory.translateException(e);
        }
    }

    @Override
    public long length() throws SQLException {
        return buffer.size();
    }

    @Override
    public void truncate(long position) throws SQLException {
        try {
            buffer.setLength(position);
        } catch (UtilException e) {
            throw exceptionFactory.translateException(e);
        }
    }

    /**
     * Empties the buffer and drops its temp file. The pages stay allocated (reset(1)), so a
     * column that shares the buffer may reuse it.
     */
    @Override
    public void close() throws SQLException {
        try {
            buffer.reset(1);
        } catch (UtilException e) {
            throw exceptionFactory.translateException(e);
        }
    }
}
