package dratalix.jdbc.sqlserver.columnencryption;

import java.io.IOException;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import dratalix.jdbc.sqlserver.ce.azure.json.BearerAuthInfo;
import dratalix.jdbc.sqlserver.ce.azure.util.AzureKeyVault;
import dratalix.jdbc.sqlserver.tds.TdsConnection;

/**
 * Represents the Azure Key Vault client, which can be used to interact with key stored in Azure Key Vault
 *
 */
public class AzureKeyVaultProvider implements ColumnKeyProvider {

	/**
	 * A base constructor. This will allow the Azure Active Directory authentication
	 * 
	 * @param clientId the client id
	 * @param clientKey the client secret
	 */
	public AzureKeyVaultProvider(String clientId, String clientKey) {
		this.clientId = clientId;
		this.clientSecret = clientKey;
	}

	private String clientId;
	private String clientSecret;

	/**
	 * This function uses the asymmetric key specified by the key path, corresponding to the encryptionKeyID and stored in
	 * the Azure Key Vault, to decrypt the specified encrypted column encryption key
	 * 
	 * @param encryptionKeyId Base key identifier
	 * @param encryptionKeyPath Complete path of a column master key in Azure Key Vault
	 * @param encryptionAlgorithm The encryptionAlgorithm for encrypting a column's data encryption key
	 * @param encryptedColumnEncryptionKey encrypted form of the column encryption key
	 * @param connection the connection
	 */
	@Override
	public byte[] decryptKey(String encryptionKeyId, String encryptionKeyPath, String encryptionAlgorithm, 
			byte[] encryptedColumnEncryptionKey, TdsConnection connection) throws SQLException {

		String[] objs = new String[] { encryptionKeyId };
		
		// A null, empty or blank key path is rejected before any network request.
		if (null == encryptionKeyPath || 0 == encryptionKeyPath.trim().length()) {
			throw connection.connection.getExceptionFactory().createException(7091, objs);
		}

		// An algorithm no provider knows is refused before the vault is asked.
		KeyProvider provider = KeyProviders.getProvider(encryptionAlgorithm);
		if (null == provider) {
			throw connection.connection.getExceptionFactory().createException(7060, objs);
		}

		BearerAuthInfo bearerInfo = null;
		AccessTokenObject token = null;
		try {
			bearerInfo = AzureKeyVault.fetchBearerChallenge(encryptionKeyPath, encryptionKeyId, connection);
			// A missing bearer challenge means no token can be requested, so this fails early.
			if (bearerInfo == null) {
				throw connection.connection.getExceptionFactory().createException(7082, objs);
			}

			token = AzureKeyVault.fetchAccessToken(bearerInfo, clientId, clientSecret, encryptionKeyId, connection);

			return provider.decryptKeyWithToken(encryptionKeyId, 
					encryptionKeyPath, encryptedColumnEncryptionKey, connection, token);
		} catch (IOException e) {
			throw connection.connection.getExceptionFactory().createException(7085, objs);
		}
	}
}
