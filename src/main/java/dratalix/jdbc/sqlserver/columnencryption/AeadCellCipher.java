package dratalix.jdbc.sqlserver.columnencryption;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import dratalix.jdbc.sqlserver.tds.TdsConnection;

/**
 * 
 * Used for AE Types of Deterministic and Randomized
 *
 */
public class AeadCellCipher implements CellCipher {

	private CellKeys keys;
	private boolean deterministic = false;
	private byte version;

	/**
	 * Sole constructor.
	 * 
	 * @param keys the derived keys
	 * @param encryptionType 1 for deterministic, otherwise randomized
	 * @param version the algorithm version byte written into each cell
	 */
	AeadCellCipher(CellKeys keys, int encryptionType, byte version) {
		this.keys = keys;
		if (encryptionType == 1) {
			this.deterministic = true;
		}

		this.version = version;

	}

	@Override
	public byte[] encrypt(byte[] plaintext, String msg, TdsConnection conn) throws SQLException {
		return encryptWithMode(plaintext, msg, true, conn);
	}

	private final byte[] encryptWithMode(byte[] plaintext, String msg, boolean encryptWithMac, TdsConnection conn)
			throws SQLException {
		if (plaintext == null) {
			throw conn.connection.getExceptionFactory().createException(7072, 
					new String[] { msg });
		}

		byte[] initializationVector = new byte[16];
		SecretKeySpec encryptionKeySpec = new SecretKeySpec(this.keys.getEncryptionKey(), "AES");

		// In deterministic mode the IV is derived from the IV key and the
		// plaintext; otherwise it is random.
		if (this.deterministic) {
			try {
				// The same plaintext under the same IV key always yields the same IV and so the
				// same ciphertext, which is what makes deterministic mode comparable.
				initializationVector = ColumnEncryptionUtil.hmacDerive(plaintext, this.keys.getIvKey(), 16);
			} catch (InvalidKeyException e) {
				throw conn.connection.getExceptionFactory().createException(7058, new String[] { "AEAD_AES_256_CBC_HMAC_SHA256", e.getMessage() });
			} catch (NoSuchAlgorithmException e) {
				throw conn.connection.getExceptionFactory().createException(7058, new String[] { "AEAD_AES_256_CBC_HMAC_SHA256", e.getMessage() });
			}
		} else {
			// Randomized mode draws a fresh IV per call, so equal plaintexts produce different
			// cells.
			new SecureRandom().nextBytes(initializationVector);
		}

		final int BLOCK_SIZE_IN_BYTES = 16;

		// Total cell length = version byte size + hmac size + iv length + block padded
		// ciphertext size possibly + 1 full block.
		int numBlocks = (plaintext.length / BLOCK_SIZE_IN_BYTES) + 1;
		int hmacSize = (encryptWithMac) ? 32 : 0; // 256 bit mac integrity
		int offset = 1 + hmacSize;
		int initialciphertextoffset = offset + 16;
		// Example: a 20-byte plaintext gives numBlocks 2, so the cell is 1 + 32 + 16 + 32 = 81
		// bytes; a 16-byte plaintext also gives 2 blocks because PKCS5 always adds padding.
		byte[] cipherText = new byte[1 + hmacSize + initializationVector.length + (numBlocks << 4)];

		// Copy the algorithm version byte into the cell blob.
		cipherText[0] = version;

		// Copy the IV into the cell blob after the version byte and the MAC.
		System.arraycopy(initializationVector, 0, cipherText, offset, initializationVector.length);

		try {
			IvParameterSpec ivParameterSpec = new IvParameterSpec(initializationVector);
			Cipher encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, encryptionKeySpec, ivParameterSpec);

			// Encrypt all except the last block directly into the cell blob.
			int inputOffset = 0;
			if (numBlocks > 1) {
				inputOffset = (numBlocks - 1) * BLOCK_SIZE_IN_BYTES;
				// update returns the bytes written, which moves the write position to where the
				// padded final block must go.
				initialciphertextoffset += encryptCipher.update(plaintext, 0, inputOffset, cipherText,
						initialciphertextoffset);
			}

			// Final doFinal to get the padded block.
			byte[] finalBlockBytes = encryptCipher.doFinal(plaintext, inputOffset, plaintext.length - inputOffset);
			// The final block is copied after the update output; numBlocks already reserved room
			// for the padding block.
			System.arraycopy(finalBlockBytes, 0, cipherText, initialciphertextoffset, finalBlockBytes.length);

			if (encryptWithMac) {
				byte[] computedHmac;
				byte[] versionBytes = new byte[] { version };
				byte[] bVersion = new byte[1];
				bVersion[0] = (byte) 0x01;
				// The MAC covers version, IV, the whole padded ciphertext and a trailing 0x01
				// byte, in that order; decryption must feed the same order or every cell fails
				// validation.
				int blockOffset = 1 + hmacSize + initializationVector.length;
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(this.keys.getMacKey(), "HmacSHA256"));
				mac.update(versionBytes, 0, versionBytes.length);
				mac.update(initializationVector, 0, initializationVector.length);
				mac.update(cipherText, blockOffset, numBlocks << 4);
				// The length here is taken from versionBytes, which is also one byte long.
				mac.update(bVersion, 0, versionBytes.length);
				computedHmac = mac.doFinal();
				// The MAC is written into bytes 1..32, between the version byte and the IV.
				System.arraycopy(computedHmac, 0, cipherText, 1, hmacSize);
			}
		} catch (GeneralSecurityException e) {
			throw conn.connection.getExceptionFactory().createException(7073, new String[] { "AEAD_AES_256_CBC_HMAC_SHA256", msg, e.getMessage() });
		}
		return cipherText;
	}

	@Override
	public byte[] decrypt(byte[] ciphertext, String msg, TdsConnection conn) throws SQLException {
		return decryptWithMode(ciphertext, msg, true, conn);
	}

	private final byte[] decryptWithMode(byte[] ciphertext, String msg, boolean decryptWithMac, TdsConnection conn)
			throws SQLException {
		// Cell length = version byte size + iv length + hmac size + min 1 full block
		// size
		int hmacSize = (decryptWithMac) ? 32 : 0;
		// Example: with a MAC the minimum cell is 1 + 16 + 32 + 16 = 65 bytes.
		int minLength = 1 + 16 + hmacSize + 16;
		if (ciphertext.length < minLength) {
			throw conn.connection.getExceptionFactory().createException(7053, 
					new String[] { msg, String.valueOf(ciphertext.length), String.valueOf(minLength), "AEAD_AES_256_CBC_HMAC_SHA256" });
		}

		// Validate that the version byte matches the one this cipher writes.
		int currentOffset = 0;
		if (ciphertext[currentOffset++] != version) {
			throw conn.connection.getExceptionFactory().createException(7054, 
					new String[] { msg, String.valueOf(ciphertext[0]), String.valueOf(version), "AEAD_AES_256_CBC_HMAC_SHA256" });
		}

		// The hmac follows the version byte.
		int hmacOffset = 0;
		if (decryptWithMac) {
			hmacOffset = currentOffset;
			currentOffset += hmacSize;
		}

		// Extract the IV from the rest of the cell.
		byte[] iv = new byte[16];
		System.arraycopy(ciphertext, currentOffset, iv, 0, iv.length);
		currentOffset += iv.length;

		final int cipherTextOffset = currentOffset;
		// Everything after the IV is treated as ciphertext, so trailing bytes are both MACed and
		// decrypted.
		final int cipherTextLength = ciphertext.length - currentOffset;

		if (decryptWithMac) {
			// Validate the hmac
			byte[] hmacToCompare = computeHmac(msg, iv, ciphertext, cipherTextOffset, cipherTextLength, conn);
			// The MAC is checked before any decryption, so tampered or wrongly keyed cells are
			// rejected without running AES on them.
			if (!ColumnEncryptionUtil.prefixMatches(hmacToCompare, ciphertext, hmacOffset, cipherTextLength)) {
				throw conn.connection.getExceptionFactory().createException(7055, new String[] { msg });
			}
		}

		// Once done, decrypt the plaintext bytes.
		return aesDecrypt(msg, iv, ciphertext, cipherTextOffset, cipherTextLength, conn);
	}

	private final byte[] aesDecrypt(String msg, byte[] iv, byte[] ciphertext, int offset, int cipherTextLen, TdsConnection conn)
			throws SQLException {
		SecretKeySpec encryptionKeySpec = new SecretKeySpec(this.keys.getEncryptionKey(), "AES");
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

		try {
			Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			decryptCipher.init(Cipher.DECRYPT_MODE, encryptionKeySpec, ivParameterSpec);
			return decryptCipher.doFinal(ciphertext, offset, cipherTextLen);
		} catch (GeneralSecurityException e) {
			throw conn.connection.getExceptionFactory().createException(7056, 
					new String[] { "AEAD_AES_256_CBC_HMAC_SHA256", msg, e.getMessage() });
		}
	}

	private final byte[] computeHmac(String msg, byte[] iv, byte[] ciphertext, int offset, int cipherTextLen, TdsConnection conn)
			throws SQLException {
		byte[] hmac = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(this.keys.getMacKey(), "HmacSHA256"));
			byte[] versionBytes = new byte[] { version };
			byte[] bVersion = new byte[1];
			bVersion[0] = (byte) 0x01;
			mac.update(versionBytes, 0, versionBytes.length);
			mac.update(iv, 0, iv.length);
			mac.update(ciphertext, offset, cipherTextLen);
			mac.update(bVersion, 0, versionBytes.length);
			hmac = mac.doFinal();
			// Only the first 32 bytes of the HMAC are kept, which is the full SHA-256 output.
			byte[] hmacTemp = new byte[32];
			System.arraycopy(hmac, 0, hmacTemp, 0, hmacTemp.length);
			return hmacTemp;
		} catch (GeneralSecurityException e) {
			throw conn.connection.getExceptionFactory().createException(7056, 
					new String[] { "AEAD_AES_256_CBC_HMAC_SHA256", msg, e.getMessage() });
		}
	}

}
