package dratalix.jdbc.sqlserver.columnencryption;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import dratalix.jdbc.sqlserver.tds.TdsConnection;

/**
 * This interface provides a mechanism to decrypt a column encryption key using CMK(Column Master Key),
 * and validate the signature.
 * 
 *
 */

interface KeyProvider {

    /**
     * Decrypt an encrypted column encryption key with the master key.
     *
     * @param masterKeyPath
     *        It is the full path where the master key is located.
     * @param vaultUrl
     *        The url that should be used to communicate with the keyStore.
     * @param encryptedColumnEncryptionKey
     *        The encrypted column encryption key.
     * @param keyStoreEntry
	 *        The entry of the key store that holds the master key.
     * @param tdsConnection
     *        The connection object used to create errors.
     * @return
     *        byte[] containing the decrypted the column encryption key.
     * @throws SQLException if error occurs.
     */
    byte[] decryptKey(String masterKeyPath,
                      String vaultUrl,
                      byte[] encryptedColumnEncryptionKey,
                      KeyStoreEntry keyStoreEntry,
                      TdsConnection tdsConnection) throws SQLException;

    /**
     * Decrypt an encrypted column encryption key using an Azure access token and validate its signature.
     *
     * @param masterKeyPath
     *        It is the full path where the master key is located.
     * @param vaultUrl
     *        The url that should be used to communicate with the keyStore.
     * @param encryptedColumnEncryptionKey
     *        The encrypted column encryption key.
     * @param tdsConnection
     *        The connection object used to create errors.
     * @param accessToken
     *        The access token to use in requests against Azure Key Vault.
     * @return
     *        byte[] containing the decrypted the column encryption key.
     * @throws SQLException if error occurs.
     */
    byte[] decryptKeyWithToken(String masterKeyPath,
                               String vaultUrl,
                               byte[] encryptedColumnEncryptionKey,
                               TdsConnection tdsConnection,
                               AccessTokenObject accessToken) throws SQLException;
}
