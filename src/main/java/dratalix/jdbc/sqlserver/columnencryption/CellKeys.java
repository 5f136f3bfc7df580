package dratalix.jdbc.sqlserver.columnencryption;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsConnection;
import dratalix.sqlserverutil.ByteStringCodec;

/**
 * Represents a bundle of keys to be used for cryptographic operations.
 * 
 */
public class CellKeys {
	private final byte[] rootKey;
	private byte[] encryptionKey;
	private byte[] macKey;
	private byte[] ivKey;

	/**
	 * Create a set of keys to use with cryptographic operations.
	 * 
	 * @param key the root key used to derive the other keys
	 */
	CellKeys(final byte[] key) {
		rootKey = key;
	}

	/**
	 * This method computes the encryption, mac and iv keys from rootKey by calling
	 * hmacDerive
	 * 
	 * @param msg the name used in error messages
	 * @throws SQLException
	 */
	final void deriveKeys(String msg, TdsConnection conn) throws SQLException {
		// encryptionKey, macKey and initialisationVectorKey all need to be 256-bit
		// length.
		if (256 / 8 != rootKey.length) {
			throw conn.connection.getExceptionFactory().createException(7057, 
					new String[] { msg, String.valueOf(rootKey.length), String.valueOf(256 / 8), "AEAD_AES_256_CBC_HMAC_SHA256" });
		}

		try {
			// The label strings are encoded as UTF-16LE and must match byte for byte, or the
			// derived keys will not decrypt cells written elsewhere.
			final byte[] EncryptionKeyInputs = ByteStringCodec.encode("UTF-16LE",
					"Microsoft SQL Server cell encryption key with encryption algorithm:AEAD_AES_256_CBC_HMAC_SHA256 and key length:256"
							.toCharArray());
			// Initialize encryptionKey by computing the hmac value to encryptionKeyInput
			// using rootKey.
			this.encryptionKey = ColumnEncryptionUtil.hmacDerive(EncryptionKeyInputs, this.rootKey, 256 / 8);

			final byte[] macKeyInputs = ByteStringCodec.encode("UTF-16LE",
					"Microsoft SQL Server cell MAC key with encryption algorithm:AEAD_AES_256_CBC_HMAC_SHA256 and key length:256"
							.toCharArray());
			// Initialize macKey by computing the hmac value to macKeyInputs using rootKey.
			this.macKey = ColumnEncryptionUtil.hmacDerive(macKeyInputs, this.rootKey, 256 / 8);

			final byte[] ivKeyInputs = ByteStringCodec.encode("UTF-16LE",
					"Microsoft SQL Server cell IV key with encryption algorithm:AEAD_AES_256_CBC_HMAC_SHA256 and key length:256"
							.toCharArray());
			// Initialize ivKey by computing the hmac value to ivKeyInputs using rootKey.
			this.ivKey = ColumnEncryptionUtil.hmacDerive(ivKeyInputs, this.rootKey, 256 / 8);
		} catch (GeneralSecurityException e) {
			throw conn.connection.getExceptionFactory().createException(7058, 
					new String[] { msg, "AEAD_AES_256_CBC_HMAC_SHA256", e.getMessage() });
		} catch (UnsupportedEncodingException e) {
			throw conn.connection.getExceptionFactory().createException(7058, 
					new String[] { msg, "AEAD_AES_256_CBC_HMAC_SHA256", e.getMessage() });
		}
	}

	/**
	 * The getters return null until deriveKeys has run successfully.
	 */
	final byte[] getEncryptionKey() {
		return encryptionKey;
	}

	final byte[] getMacKey() {
		return macKey;
	}

	final byte[] getIvKey() {
		return ivKey;
	}

}
