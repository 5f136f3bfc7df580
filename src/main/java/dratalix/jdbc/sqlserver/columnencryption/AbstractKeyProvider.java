/*
 * Splits an encrypted column encryption key laid out as
 * [version][keyPathLength][cipherTextLength][keyPath][cipherText][signature] into a DecryptData.
 * On request it checks the cipher text and signature lengths against the master key size.
 * readShort reads both lengths as 16-bit values, and layout errors it detects are raised as driver
 * SQLExceptions.
 */
package dratalix.jdbc.sqlserver.columnencryption;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.ce.azure.json.DecryptData;
import dratalix.jdbc.sqlserver.tds.TdsConnection;

/**
 * Abstract class to parse the encrypted key.
 *
 */
public abstract class AbstractKeyProvider implements KeyProvider {
    public DecryptData parseEncryptedKey(String masterKeyPath, String vaultUrl,
            byte[] encryptedKey, TdsConnection tdsConnection, boolean withPathValidation, int cmkLength) throws SQLException {
        if (null == encryptedKey || 0 == encryptedKey.length) {
            String[] msgArgs = {masterKeyPath};
            throw tdsConnection.connection.getExceptionFactory().createException(7066, msgArgs);
        }
        // The first byte is the version and is skipped, so parsing starts at index 1.
        final int version = 1;
        int currentIndex = version;

        short keyPathLength = readShort(masterKeyPath, encryptedKey, currentIndex, tdsConnection);
        currentIndex += 2;

        short cipherTextLength = readShort(masterKeyPath, encryptedKey, currentIndex, tdsConnection);
        currentIndex += 2;

        // Worked example: a 527-byte key with a 10-byte path and 256-byte cipher text gives
        // cipherTextIndex 5 + 10 = 15 and signatureLength 527 - 15 - 256 = 256. The signature is
        // whatever remains after the cipher text.
        int cipherTextIndex = currentIndex + keyPathLength;
        int signatureLength = encryptedKey.length - cipherTextIndex - cipherTextLength;

        // The Key Vault path enables this check, with cmkLength set to the byte length of the key
        // modulus, such as 256 for a 2048-bit key. Both the cipher text and the signature have to
        // match it exactly.
        if(withPathValidation) {
            String[] msgArgs = {masterKeyPath};
            if(cipherTextLength != cmkLength) {
                throw tdsConnection.connection.getExceptionFactory().createException(7089, msgArgs);
            }
            if(signatureLength != cmkLength) {
                throw tdsConnection.connection.getExceptionFactory().createException(7090, msgArgs);
            }
        }

        byte[] cipherText = null;
        byte[] signature = null;
        byte[] hash = null;
        // Split [version][keyPathLength][ciphertextLength][keyPath][ciphertext][signature]
        try {
            // Negative lengths or offsets past the array end raise runtime exceptions here, and
            // these are reported as error 7070 naming the RSA-OAEP algorithm.
            cipherText = new byte[cipherTextLength];
            System.arraycopy(encryptedKey, cipherTextIndex, cipherText, 0, cipherTextLength);
            int signatureIndex = cipherTextIndex + cipherTextLength;
            signature = new byte[signatureLength];
            System.arraycopy(encryptedKey, signatureIndex, signature, 0, signatureLength);
            // The hash slice is every byte before the signature, including the version and
            // lengths, which is 271 bytes in the example; this is the data the signature is
            // checked against.
            hash = new byte[encryptedKey.length - signature.length];
            System.arraycopy(encryptedKey, 0, hash, 0, encryptedKey.length - signature.length);

        } catch (Exception e) {
            String algo = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
            String[] msgArgs = {algo, masterKeyPath};
            throw tdsConnection.connection.getExceptionFactory().createException(7070, msgArgs);
        }


        return new DecryptData(hash, signature, cipherText);
    }

    /**
     * Masks the low byte to 0..255 and shifts the next byte into the high position, so bytes 0x0A
     * 0x00 read as 10. Both bytes have to exist, so an index within one byte of the end raises
     * error 7070.
     */
    protected short readShort(String masterKeyPath, byte[] encryptedKey, int index,
                           TdsConnection tdsConnection) throws SQLException {
        // Reads a little-endian 16-bit value at the given index.
        if(index +1 >= encryptedKey.length) {
            String algo = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
            String[] msgArgs = {algo, masterKeyPath};
            throw tdsConnection.connection.getExceptionFactory().createException(7070, msgArgs);
        }
        return (short) ((encryptedKey[index] & 0xff)
                | (encryptedKey[index + 1] <<8));
    }
}
