package dratalix.jdbc.sqlserver.columnencryption;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import dratalix.jdbc.sqlserver.SQLServerImplConnection;
import dratalix.jdbc.sqlserver.CekCacheEntry;
import dratalix.jdbc.sqlserver.CekCache;
import dratalix.jdbc.sqlserver.tds.TdsConnection;
import org.apache.commons.codec.binary.Base64;

/**
 * Utility class that helps encrypting and decrypting parameter values.
 *
 */
public class ColumnEncryptionUtil {

	/**
	 * Decrypt column with AEAD_AES_256_CBC_HMAC_SHA-256.
	 * 
	 * @param ciphertext encrypted cell to be decrypted
	 * @param cryptoMeta crypto metadata to describe the crypto that we are decrypting
	 * @return decrypted cell content
	 */
	public static byte[] decryptValue(final byte[] ciphertext, EncryptionMetadata cryptoMeta, TdsConnection connection)
			throws SQLException {
		// Set up the cipher on first use
		if (!cryptoMeta.isEncrypted()) {
			// Once the cipher is set the metadata counts as set up, so the key is fetched and
			// unwrapped only on first use.
			unwrapCek(cryptoMeta, fetchCek(cryptoMeta, connection), connection);
		}

		byte[] plainText = cryptoMeta.getCipher().decrypt(ciphertext, cryptoMeta.getAlias(), connection);
		if (null == plainText) {
			throw connection.connection.getExceptionFactory().createException(7047, 
					new String[] { cryptoMeta.getAlias() });
		}
			
		return plainText;
	}
	
	/**
	 * Fetch a column encryption key.
	 * 
	 * @param cryptoMeta the metadata specifying the location of the key
	 * @return a CEK
	 * @throws SQLException on any SQL or crypto exception that occurs
	 */
	public static byte[] fetchCek(EncryptionMetadata cryptoMeta, TdsConnection conn) throws SQLException {
		byte[] cek = null;
		CryptoColumnEntry cekValue = null;
		SQLException cause = null;
		// Find a cached value of the key, or use the provider.
		for (Iterator<CryptoColumnEntry> iterator = cryptoMeta.getKeyMetadata().getValues().iterator(); iterator.hasNext();) {
			cekValue = iterator.next();
			try {
				// A time to live of 0 disables the cache, so decrypt directly
				long timeToLive = ((SQLServerImplConnection)conn.connection.protocol).getKeyCacheTimeToLive();
				if (0 == timeToLive) {
					cek = ColumnEncryptionUtil.decryptCekWithProvider(cekValue, conn, cryptoMeta.getAlias());
				} else {
					// The cache maps connection hash + encrypted key + provider name
					// -> decrypted key
					CekCache cache = ((SQLServerImplConnection)conn.connection.protocol).getKeyCache();
					String key = buildCacheKey(cekValue, conn);
					CekCacheEntry cacheEntry = cache.get(key);
					if (null == cacheEntry) {
						cek = ColumnEncryptionUtil.decryptCekWithProvider(cekValue, conn, cryptoMeta.getAlias());
						// A null key is cached as well, so a failing provider can keep returning
						// null until the entry expires.
						cache.put(key, new CekCacheEntry(cek), timeToLive);
					} else {
						cek = cacheEntry.getCek();
					}
				}

				// When the key is not null, it means it's decrypted with the provider
				// successfully;
				// otherwise, it means this value can't be decrypted by this provider and will
				// try other
				// providers.
				if (null != cek) {
					break;
				}
			} catch (SQLException e) {
				// Store off the exception from trying to fetch the CEK; if that fails, then
				// the exception represents why
				// we failed
				cause = e;
			}
		}

		if (null == cek) {
			if (null != cause) {
				throw cause;
			} else {
				// we haven't found any provider and encrypted value was not null
				throw conn.connection.getExceptionFactory().createException(7048, 
						new String[] { cryptoMeta.getAlias() });
			}
		}

		// The entry recorded is the one that yielded the key, since the loop breaks on success.
		cryptoMeta.setCekValue(cekValue);
		return cek;
	}
	
	/**
	 * Build a cache key of column encryption keys.
	 * 
	 * The key is based on the connection hashcode, the encrypted column encryption key,
	 * and the key store provider name.
	 * 
	 * @param cekValue the column encrypted key information
	 * @return the cache key
	 */
	private static String buildCacheKey(CryptoColumnEntry cekValue, TdsConnection conn) {
		StringBuilder builder = new StringBuilder();
		// The connection hash is part of the key, so keys cached by one connection are not reused
		// by another.
		builder.append(conn.hashCode());
		builder.append(':');
		builder.append(Base64.encodeBase64String(cekValue.getEncryptedKey()));
		builder.append(':');
		builder.append(cekValue.getProviderName());
		String key = builder.toString();
		builder.setLength(0);
		return key;
	}

	/**
	 * Decrypt the CEK with the key store provider registered for the entry.
	 * 
	 * @param cekValue        the CEK entry
	 * @param conn            the connection
	 * @param encryptionKeyId the key identifier
	 * @return the decrypted key
	 * @throws SQLException when a problem occurs
	 */
	private static byte[] decryptCekWithProvider(CryptoColumnEntry cekValue, TdsConnection conn, String encryptionKeyId)
			throws SQLException {
		byte[] cek;
		ColumnKeyProvider provider = ((SQLServerImplConnection)conn.connection.protocol).getKeyStoreProvider(cekValue.getProviderName());
		// Fail if provider isn't registered.
		if (null == provider) {
			throw conn.connection.getExceptionFactory().createException(7051, 
					new String[] { cekValue.getProviderName(), encryptionKeyId });
		}

		cek = provider.decryptKey(encryptionKeyId, cekValue.getMasterKeyPath(), cekValue.getKeyEncryptionAlgorithm(), cekValue.getEncryptedKey(), conn);
		return cek;
	}

	/**
	 * Create the AE cipher for the plaintext CEK and store it in the crypto
	 * metadata, so that values can be encrypted and decrypted.
	 * 
	 * @param cryptoMeta the metadata to drive the crypto operations
	 */
	private static void unwrapCek(EncryptionMetadata cryptoMeta, byte[] plaintextCek, TdsConnection conn) throws SQLException {
		// Currently we only support Aead (algorithm id 2)
		if (2 != cryptoMeta.getEncryptionType()) {
			throw conn.connection.getExceptionFactory().createException(7049, 
					new String[] { cryptoMeta.getAlgorithmName(), String.valueOf(cryptoMeta.getEncryptionType()), cryptoMeta.getAlias(), "AEAD_AES_256_CBC_HMAC_SHA256" });
		}

		// 256-bit AES keys need an unlimited key length policy
		boolean useTwoStepRSAdecrypt = true;
		try {
			// Integer.MAX_VALUE means no key length limit; any lower limit or any error here is
			// treated as unable to use 256-bit AES.
			useTwoStepRSAdecrypt = Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding") != Integer.MAX_VALUE;
		} catch (Exception e) {
			// Any exception, assume limited key length
			useTwoStepRSAdecrypt = true;
		}
		if (useTwoStepRSAdecrypt) {
			throw conn.connection.getExceptionFactory().createException(7045, 
					new String[] { "AEAD_AES_256_CBC_HMAC_SHA256", String.valueOf(256) });  
		}

		// Now that we have the column encryption key (plaintext) decrypted, initialize
		// the cipher with the given algorithm.
		CipherAlgorithm cipherAlgorithm = CipherAlgorithms.getAlgorithm("AEAD_AES_256_CBC_HMAC_SHA256");
		if (null == cipherAlgorithm) {
			throw conn.connection.getExceptionFactory().createException(7050, 
					new String[] { "AEAD_AES_256_CBC_HMAC_SHA256", cryptoMeta.getAlias() });
		} else {
			cryptoMeta.setCipher(
					cipherAlgorithm.createCipher(plaintextCek, cryptoMeta.getAlias(), cryptoMeta.getKeyLength(), conn));
		}
	}
	
	/**
	 * Checks that the bytes of k match cipherText starting at offset, for at
	 * most length bytes.
	 */
	static boolean prefixMatches(final byte[] k, final byte[] cipherText, int offset, int length) {
		if (null == k || null == cipherText) {
			return false;
		}
		
		// This guards the reads below from running past the end of cipherText.
		if (cipherText.length - offset < length) {
			return false;
		}
		
		// Only min(k.length, length) bytes are compared, so an empty k always matches.
		for (int i = 0; i < k.length && i < length; i++) {
			if (k[i] != cipherText[offset + i]) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Computes HmacSHA256 of plainText with keyBytes, truncated to outputLength bytes.
	 */
	static byte[] hmacDerive(final byte[] plainText, final byte[] keyBytes, final int outputLength)
			throws NoSuchAlgorithmException, InvalidKeyException {
		final byte[] result = new byte[outputLength];
		SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "HmacSHA256");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(secretKeySpec);
		byte[] hmacSha = mac.doFinal(plainText);
		// outputLength must be at most 32, the HMAC-SHA256 size, or the copy throws.
		System.arraycopy(hmacSha, 0, result, 0, result.length);
		return result;
	}
	
	/**
	 * Encrypt a value using the specified crypto metadata.
	 * 
	 * The metadata is used to fetch the column encryption key and to setup the
	 * encryption cipher.
	 * 
	 * @param plaintext  the value to encrypt
	 * @param cryptoMeta the crypto metadata used to encrypt the value
	 * @return the ciphertext
	 * @throws SQLException
	 */
	public static byte[] encryptValue(final byte[] plaintext, EncryptionMetadata cryptoMeta, TdsConnection tdsConnection)
			throws SQLException {

		// Set up the cipher on first use
		byte[] cek = null;
		if (!cryptoMeta.isEncrypted()) {
			cek = ColumnEncryptionUtil.fetchCek(cryptoMeta, tdsConnection);
			ColumnEncryptionUtil.unwrapCek(cryptoMeta, cek, tdsConnection);
		}

		byte[] ciphertext = cryptoMeta.getCipher().encrypt(plaintext, cryptoMeta.getAlias(), tdsConnection);
		// An empty result counts as failure, just as null does.
		if (null == ciphertext || 0 == ciphertext.length) {
			throw tdsConnection.connection.getExceptionFactory().createException(7074, 
					new String[] { cryptoMeta.getAlias() });
		}

		return ciphertext;
	}
}
