package dratalix.jdbc.sqlserver.columnencryption;

import java.util.ArrayList;
import java.util.List;

/**
 * Table row of CEK collection values.
 */
public class CekValueList {
	private final List<CryptoColumnEntry> values;
	private final int capacity;

	/**
	 * Initialize collection of column values.
	 */
	public CekValueList(int size) {
		capacity = size;
		// The size is only the initial list capacity; more values than capacity may still be
		// added.
		values = new ArrayList<CryptoColumnEntry>(capacity);
	}

	/**
	 * Add a column to the collection.
	 * 
	 * @param encryptedValue bytes of the encrypted value
	 * @param cipherCode index number of the cipher algorithm
	 * @param keyHash digest of the key
	 * @param keyVersion version id of the key
	 * @param encryptedKey bytes of the encrypted key
	 * @param providerName name of the key provider
	 * @param masterKeyPath path to the master key
	 * @param keyEncryptionAlgorithm algorithm used for key encryption
	 */
	public void addValue(byte[] encryptedValue, int cipherCode, int keyHash, int keyVersion, byte[] encryptedKey,
			String providerName, String masterKeyPath, String keyEncryptionAlgorithm) {
		values.add(new CryptoColumnEntry(encryptedValue, cipherCode, keyHash, keyVersion, encryptedKey, providerName, masterKeyPath,
				keyEncryptionAlgorithm));

	}

	/**
	 * Access the column values.
	 *
	 * @return list of column values 
	 */
	public List<CryptoColumnEntry> getValues() {
		// The live list is returned, so callers see and can change later additions.
		return values;
	}

	/**
	 * Current capacity of the collection.
	 *
	 * @return current capacity
	 */
	public int getCapacity() {
		return capacity;
	}
}
