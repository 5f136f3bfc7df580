/*
 * Defines the contract for random-access reads and writes on a large object. Subclasses supply
 * readBytes, writeBytes, length, truncate and close. The defaults report the accessor as not
 * writable, not cached and at position zero, and they reject sequential getBytes with the
 * exception for key 6003. Each instance keeps the exception factory that it and its subclasses use
 * to raise errors.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

import dratalix.sqlserverutil.Check;

/**
 * BlobAccessor provides useful methods for manipulating Large Objects
 * 
 */

public abstract class BlobAccessor {
    private static String footprint = "$Revision: #1 $";

    protected ExceptionFactory exceptionFactory;

    public BlobAccessor(ExceptionFactory exceptionFactory) {
        // A null factory is refused here because getBytes and subclasses dereference it when they
        // raise errors.
        Check.verify("Must supply an exception generator",
                exceptionFactory != null);
        this.exceptionFactory = exceptionFactory;
    }

    public boolean isWritable() {
        return false;
    }

    public long getBytes(byte[] b, long bytesToRead) throws SQLException {
        throw exceptionFactory.createException(6003);
    }

    public long getPosition() {
        return 0;
    }

    public abstract int readBytes(byte[] cache, int offset, long position,
            int numBytes) throws SQLException;

    public abstract int writeBytes(long pos, byte data[], int offset,
            int numBytes) throws SQLException;

    public abstract long length() throws SQLException;

    public abstract void truncate(long position) throws SQLException;

    public boolean isCached() {
        return false;
    }

    public abstract void close() throws SQLException;
}
