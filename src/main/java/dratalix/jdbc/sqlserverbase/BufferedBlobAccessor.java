package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Base of BlobAccessors that add a cache in front of another accessor: every call goes to the
 * wrapped source unless a subclass overrides it.
 */
public abstract class BufferedBlobAccessor extends BlobAccessor {
    private static String footprint = "$Revision: #1 $";

    /** The accessor whose data this one caches. */
    protected BlobAccessor source;

    public BufferedBlobAccessor(BlobAccessor source, ExceptionFactory exceptionFactory) {
        super(exceptionFactory);
        this.source = source;
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public long getBytes(byte[] b, long bytesToRead) throws SQLException {
        return source.getBytes(b, bytesToRead);
    }

    @Override
    public long getPosition() {
        return source.getPosition();
    }

    @Override
    public int readBytes(byte[] cache, int offset, long position, int numBytes)
            throws SQLException {
        return source.readBytes(cache, offset, position, numBytes);
    }

    @Override
    public int writeBytes(long pos, byte[] data, int offset, int numBytes)
            throws SQLException {
        return source.writeBytes(pos, data, offset, numBytes);
    }

    @Override
    public long length() throws SQLException {
        return source.length();
    }

    @Override
    public void truncate(long position) throws SQLException {
        source.truncate(position);
    }

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public void close() throws SQLException {
        source.close();
    }
}
