package dratalix.jdbc.sqlserver.columnencryption;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsConnection;

/**
 * Represents the base cipher used for encryption and decryption.
 */
public interface CellCipher {
	/**
	 * Encrypt a plaintext into a ciphertext using the bound algorithm.
	 * 
	 * @param plaintext the plaintext to encrypt
	 * @param value     the query string or RPC parameter name associated with the
	 *                  encryption
	 * @return a ciphertext blob
	 * @throws SQLException if the plaintext is null or cannot be encrypted
	 */
	public abstract byte[] encrypt(final byte[] plaintext, String value, TdsConnection conn) throws SQLException;

	/**
	 * 
	 * Decrypt a ciphertext into a plaintext using the bound algorithm.
	 * 
	 * @param ciphertext the blob to decrypt
	 * @param value      the query string or RPC parameter name associated with the
	 *                   encryption
	 * @return a plaintext value
	 * @throws SQLException if the ciphertext is invalid or cannot be decrypted
	 */
	public abstract byte[] decrypt(final byte[] ciphertext, String value, TdsConnection conn) throws SQLException;
}
