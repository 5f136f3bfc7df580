package dratalix.jdbc.sqlserver.columnencryption;

import java.sql.SQLException;

/**
 * 
 * Represents a repository for supported cipher algorithms.
 * <code>CipherAlgorithms</code> maps algorithm names to instances that return
 * <code>CellCipher</code> objects.
 * 
 */
final class CipherAlgorithms {
    /**
     * Returns a cell cipher algorithm based on the given name.
     * 
     * @param algorithmName The name of the cipher algorithm.
     * @return The cipher algorithm object. If <code>algorithmName</code> does not
     *         match a known algorithm, it returns <code>null</code>.
     */
    static CipherAlgorithm getAlgorithm(String algorithmName) throws SQLException {

        // The name must match exactly, including case. Any other name, null included, returns
        // null, and the caller must handle that.
        if ("AEAD_AES_256_CBC_HMAC_SHA256".equals(algorithmName))
            return AeadCipherCache.getInstance();
        return null;
    }
}
