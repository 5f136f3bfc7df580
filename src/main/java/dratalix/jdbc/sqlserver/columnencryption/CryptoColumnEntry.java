package dratalix.jdbc.sqlserver.columnencryption;

/**
 * One encrypted value of a column encryption key, as the server sends it in the CEK table of
 * COLMETADATA or in the first result of sp_describe_parameter_encryption: the key encrypted by
 * a column master key, the identity and version of the key, and where the master key is kept.
 * Immutable.
 */
public class CryptoColumnEntry {

	private static String footprint = "$Revision: #1 $";

	private final byte[] encryptedKey;
	private final int databaseId;
	private final int keyId;
	private final int keyVersion;
	private final byte[] metadataVersion;
	private final String masterKeyPath;
	private final String providerName;
	private final String keyEncryptionAlgorithm;

	/**
	 * @param encryptedKey the column encryption key encrypted by the master key
	 * @param databaseId id of the database that holds the key
	 * @param keyId id of the column encryption key
	 * @param keyVersion version of the column encryption key
	 * @param metadataVersion the 8-byte metadata version of the key
	 * @param masterKeyPath path of the column master key in its key store
	 * @param providerName name of the key store provider of the master key
	 * @param keyEncryptionAlgorithm algorithm that encrypted the key, e.g. RSA_OAEP
	 */
	public CryptoColumnEntry(byte[] encryptedKey, int databaseId, int keyId, int keyVersion, byte[] metadataVersion,
			String masterKeyPath, String providerName, String keyEncryptionAlgorithm) {
		// The arrays are stored as passed, not copied, so changes to them by the caller show
		// through these getters.
		this.encryptedKey = encryptedKey;
		this.databaseId = databaseId;
		this.keyId = keyId;
		this.keyVersion = keyVersion;
		// Expected to be 8 bytes; the length is not checked here.
		this.metadataVersion = metadataVersion;
		this.masterKeyPath = masterKeyPath;
		this.providerName = providerName;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}

	/**
	 * Returns the stored array itself; a change to it is seen by every holder of this entry.
	 */
	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	public int getDatabaseId() {
		return databaseId;
	}

	public int getKeyId() {
		return keyId;
	}

	public int getKeyVersion() {
		return keyVersion;
	}

	/**
	 * Also the stored array itself, not a copy.
	 */
	public byte[] getMetadataVersion() {
		return metadataVersion;
	}

	public String getMasterKeyPath() {
		return masterKeyPath;
	}

	public String getProviderName() {
		return providerName;
	}

	public String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}
}
