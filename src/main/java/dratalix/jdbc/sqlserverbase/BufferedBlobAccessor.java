package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Base of BlobAccessors that add a cache in front of another accessor: the subclass reads and
 * writes through its cache; length, truncation and close go to the wrapped source.
 */
public abstract class BufferedBlobAccessor extends BlobAccessor {
    private static String footprint = "$Revision: #1 $";

    /** The accessor whose data this one caches. */
    protected BlobAccessor source;

    /**
     * Writability, length, truncation and close all go straight to source. Only the reads and
     * writes of the subclass pass through its cache.
     */
    public BufferedBlobAccessor(BlobAccessor source, ExceptionFactory exceptionFactory) {
        super(exceptionFactory);
        this.source = source;
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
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
