package dratalix.jdbc.sqlserver.columnencryption;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import dratalix.jdbc.sqlserver.tds.TdsConnection;

/**
 * AeadCipherCache
 * 
 * Create a cache for the AeadCellCipher. It is better to store 
 * the AeadCellCipher in the cache then store the CellKeys because
 * there have some derivedKeys. derivedKeys need some calculations  
 * using hmacDerive(). We don't want to recompute all this for
 * every cell. The single instance is created by a static holder class.
 */

public class AeadCipherCache implements CipherAlgorithm {
	
	private ConcurrentHashMap<String, AeadCellCipher> cache = new ConcurrentHashMap<>();

	private AeadCipherCache() {}

	@Override
	public CellCipher createCipher(byte[] encryptionKey, String msg, int encryptionType, TdsConnection conn)
			throws SQLException {
		
		// Encryption type 1 is deterministic, 2 is randomized
		if (!(encryptionType == 1 || encryptionType == 2)) {
			throw conn.connection.getExceptionFactory().createException(7052, 
					new String[] { String.valueOf(encryptionType), msg, "AEAD_AES_256_CBC_HMAC_SHA256", "'1,2'" });
		}

		// Algorithm Version
		String algorthmVersion = String.valueOf(1);

		StringBuilder sb = new StringBuilder();
		try {
			// The key bytes are turned into text only to form the map key, so two different keys
			// that decode to the same string would share a cipher.
			sb.append(new String(encryptionKey, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			sb.append(new String(encryptionKey));
		}
		sb.append(":");
		sb.append(algorthmVersion);
		sb.append(":");
		sb.append(encryptionType);

		// Example: a key, version 1 and type 2 give "<key text>:1:2", so deterministic and
		// randomized ciphers for one key are cached apart.
		String cacheKey = sb.toString();

		// The check and the put are not atomic, so two threads can both derive keys for the same
		// cache key; putIfAbsent keeps the first and get returns that one, so callers always share
		// a single cipher per key.
		if (!cache.containsKey(cacheKey)) {
			CellKeys keys = new CellKeys(encryptionKey);
			keys.deriveKeys(msg, conn);

			AeadCellCipher aeadCellCipher = new AeadCellCipher(keys, encryptionType, (byte) 1);
			cache.putIfAbsent(cacheKey, aeadCellCipher);
		}

		return cache.get(cacheKey);
	}

	/**
	 * Create or access the instance of the AeadCipherCache. The cache is created
	 * once during class initialization (no synchronization necessary).
	 *
	 * @return the AeadCipherCache
	 */
	static AeadCipherCache getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * InstanceHolder holds a AeadCipherCache.
	 * Since the Singleton is created via a static initializer, it can be safely
	 * returned without synchronization or duplicate static initializations.
	 */
	private static class InstanceHolder {
		/**
		 * The holder class is initialized on first use of getInstance, so the single cache is
		 * built once by the class loader.
		 */
		static final AeadCipherCache instance = new AeadCipherCache();
	}
}
