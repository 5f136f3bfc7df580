package dratalix.jdbc.sqlserver.columnencryption;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsConnection;

/**
 * Defines the required functions for a cipher algorithm that supports
 * <code>AlwaysEncrypted</code> functionality.
 * 
 * Cipher algorithms are factories for <code>CellCipher</code>s.
 * 
 *
 */
interface CipherAlgorithm {

    /**
     * Creates a cell cipher that supports a specific key and algorithm.
     * 
     * @param key The key.
     * @param algorithmName The cipher algorithm to use.
     * @param version       The algorithm version.
     * @param tdsHandler    The TDS connection used for error reporting.
     * @return A cipher that can be used for encrypting or decrypting cell data.
     * @throws SQLException If an error occurs.
     */
    CellCipher createCipher(byte[] key, String algorithmName, int version, TdsConnection tdsHandler) throws SQLException;
}
