package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

import dratalix.sqlserverutil.Check;

/** Implements a naive caching scheme for BlobAccessors. */
public class BlobCache extends BufferedBlobAccessor {
    /**
     * Caches the whole object in one array sized to its length and grows the valid range as reads
     * arrive.
     */
    private static String footprint = "$Revision: #1 $";

    /** offset in the cache of the beginning of the data */
    private int cacheStart = -1;

    /** offset in the cache of the end of the data */
    private int cacheEnd = -1;

    /** cache to stored data */
    private byte[] cache = null;

    public BlobCache(BlobAccessor source, ExceptionFactory exceptionFactory) {
        super(source, exceptionFactory);
    }

    /**
     * Returns numBytesToRead and copies from the cache at blobOffset, the same offset used in the
     * object.
     */
    @Override
    public int readBytes(byte[] cacheIn, int offset, long blobOffset,
            int numBytesToRead) throws SQLException {
        // Make sure the data requested is in the cache.
        fillCache(blobOffset, numBytesToRead);

        // Return the data from the cache
        System.arraycopy(cache, (int) blobOffset, cacheIn, offset,
                numBytesToRead);
        return numBytesToRead;
    }

    @Override
    public int writeBytes(long position, byte[] data, int offset, int length)
            throws SQLException {
        // the cache is no longer valid
        cacheStart = -1;
        cacheEnd = -1;
        return super.source.writeBytes(position, data, offset, length);
    }

    /** Accessor function used by derived classes to access the cache. */
    protected byte[] getCache() {
        return cache;
    }

    protected void fillCache(long blobOffset, int numBytesToRead)
            throws SQLException {
        // Sanity checks
        Check.verify("blobOffset must be positive", blobOffset > 0);
        Check.verify("numBytesToRead must be non-negative", numBytesToRead >= 0);

        // Make sure we have allocated the buffer.
        ensureBuffer();

        // Make sure the range fits in an int
        if ((blobOffset + numBytesToRead) > Integer.MAX_VALUE) {
            throw exceptionFactory.createException(6066);
        }

        // Determine where the desired range falls off.
        int desiredCacheStart = (int) blobOffset;
        // Exclusive end; cacheEnd is stored inclusive, e.g. offset 10 for 5 bytes gives
        // desiredCacheEnd 15 and cacheEnd 14.
        int desiredCacheEnd = (int) (blobOffset + numBytesToRead);

        // If valid data exists in the cache, extend it to cover the
        // requested range.
        if (cacheStart != -1 && cacheEnd != -1) {
            // Read bytes from before the cache if necessary.
            if (desiredCacheStart < cacheStart) {
                // gotta get some more bytes at the beginning
                int numMoreBytesNeeded = cacheStart - desiredCacheStart;
                if (numMoreBytesNeeded > 0) {
                    super.source.readBytes(cache, // byte[] cache,
                            desiredCacheStart, // int offset,
                            desiredCacheStart, // long position,
                            numMoreBytesNeeded); // int numBytes)
                    cacheStart = desiredCacheStart;
                }
            }

            // Read bytes from after the cache if necessary.
            if (desiredCacheEnd > cacheEnd) {
                // gotta get more bytes at the end
                int tdsBlobHeaderOffset = cacheEnd + 1;
                int numMoreBytesNeeded = desiredCacheEnd - tdsBlobHeaderOffset;
                if (numMoreBytesNeeded > 0) {
                    // Now fill from tdsBlobHeaderOffset for
                    // numMoreBytesNeeded
                    super.source.readBytes(cache, // byte[] cache,
                            tdsBlobHeaderOffset, // int offset,
                            tdsBlobHeaderOffset, // long position,
                            numMoreBytesNeeded); // int numBytes)
                    cacheEnd = desiredCacheEnd - 1;
                }
            }
        } else {
            // The cache is currently empty (cacheStart = cacheEnd = -1)
            Check.verify("Invalid Cache State", cacheStart == -1
                    && cacheEnd == -1);

            int numMoreBytesNeeded = desiredCacheEnd - desiredCacheStart;
            if (numMoreBytesNeeded > 0) {
                super.source.readBytes(cache, // byte[] cache,
                        desiredCacheStart, // int offset,
                        desiredCacheStart, // long position,
                        numMoreBytesNeeded); // int numBytes)
                cacheStart = desiredCacheStart;
                cacheEnd = desiredCacheEnd - 1;
            }
        }
    }

    /**
     * Allocates once with room for length + 1 bytes so 1-based offsets up to the length fit.
     */
    private final void ensureBuffer() throws SQLException {
        if (cache == null) {
            int streamLength;

            try {
                // Any failure, including an oversized length, becomes message 6066.
                streamLength = (int) super.source.length();
            } catch (Exception e) {
                throw exceptionFactory
                        .createException(6066);
            }

            cache = new byte[streamLength + 1];
        }
    }
}
