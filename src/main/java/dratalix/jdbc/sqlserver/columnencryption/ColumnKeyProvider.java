package dratalix.jdbc.sqlserver.columnencryption;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsConnection;

/**
 * Represents the base ColumnKeyProvider, which can be used to interact with external key stores
 *
 */
public interface ColumnKeyProvider {
	
	/**
	 * Decrypts an encrypted column encryption key with the column master key
	 * 
	 * @param encryptionKeyId Base key identifier
	 * @param encryptionKeyPath Complete path of a column master key
	 * @param encryptionAlgorithm The encryption algorithm for encrypting a column's data encryption key
	 * @param encryptedColumnEncryptionKey Encrypted form of the column encryption key
	 * @param connection the connection
	 * @return the decrypted column encryption key
	 * @throws SQLException
	 */
	public abstract byte[] decryptKey(String encryptionKeyId, String encryptionKeyPath, String encryptionAlgorithm,
			byte[] encryptedColumnEncryptionKey, TdsConnection connection) throws SQLException;
}
