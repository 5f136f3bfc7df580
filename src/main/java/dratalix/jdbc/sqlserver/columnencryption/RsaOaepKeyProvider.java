/*
 * Decrypts column encryption keys wrapped with RSA-OAEP, by one of two routes. decryptKey works
 * locally: it splits the key, checks a SHA256withRSA signature against the key store certificate,
 * then decrypts the cipher text with the entry's key. decryptKeyWithToken uses Azure Key Vault: it
 * fetches the key modulus to learn the key size and splits the key with length checks. It then
 * hashes the signed prefix with SHA-256, asks the vault to verify the signature, and finally asks
 * it to unwrap the cipher text. Failures are raised as SQLExceptions from the connection's
 * exception factory.
 */
package dratalix.jdbc.sqlserver.columnencryption;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

import javax.crypto.Cipher;

import dratalix.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import dratalix.jdbc.sqlserver.ce.azure.json.DecryptData;
import dratalix.jdbc.sqlserver.ce.azure.util.AzureKeyVault;
import dratalix.jdbc.sqlserver.tds.TdsConnection;
import org.apache.commons.codec.binary.Base64;

/**
 * This class provides implementation to decrypt a column encryption key using RSA-OAEP and the master key,
 * and validate the signature.
 *
 */

public class RsaOaepKeyProvider extends AbstractKeyProvider implements KeyProvider  {

    /**
     * KeyProviders compares a provider name against this constant without regard to case.
     */
    final static String RSA_OAEP = "RSA_OAEP";

    private static final String ENCRYPTION_ALGORITHM = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    @Override
    public byte[] decryptKey(String masterKeyPath, String vaultUrl, byte[] encryptedColumnEncryptionKey, KeyStoreEntry keyStoreEntry,
                             TdsConnection tdsConnection) throws SQLException {
        // No length validation is done here, so cmkLength is ignored. The signature has to verify
        // before any decryption is attempted, and a false result raises error 7067.
        DecryptData decryptData = parseEncryptedKey(masterKeyPath, vaultUrl, encryptedColumnEncryptionKey, tdsConnection, false, 0);

        if(!verifySignature(masterKeyPath, decryptData.getHash(), decryptData.getSignature(), keyStoreEntry.getCertificate(), vaultUrl, tdsConnection)) {

            String[] msgArgs = {masterKeyPath, vaultUrl};
            throw tdsConnection.connection.getExceptionFactory().createException(7067, msgArgs);
        }
        return rsaDecrypt(masterKeyPath, decryptData.getCipherText(), keyStoreEntry, vaultUrl, tdsConnection);
    }

    private final byte[] rsaDecrypt(String masterKeyPath, byte[] cipherText,
                                    KeyStoreEntry keyStoreEntry,
                                    String vaultUrl,
                                    TdsConnection tdsConnection) throws SQLException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            // A key of the wrong kind, or cipher text that fails OAEP padding, raises a
            // GeneralSecurityException, which is reported as error 7068 with its message.
            cipher.init(Cipher.DECRYPT_MODE, keyStoreEntry.getKey());
            // The RSA cipher collects the bytes given to update and produces the whole plain text
            // in doFinal.
            cipher.update(cipherText);
            return cipher.doFinal();

        } catch (GeneralSecurityException e) {

            String[] msgArgs = {ENCRYPTION_ALGORITHM, masterKeyPath, vaultUrl, e.getMessage()};
            throw tdsConnection.connection.getExceptionFactory().createException(7068, msgArgs);
        }
    }

    private final boolean verifySignature(String keyStorePath, byte[] hash, byte[] signature, X509Certificate certificate, String keyStoreName,
                         TdsConnection tdsConnection) throws SQLException {
        try {
            // SHA256withRSA hashes its input itself, so the raw signed prefix is passed, not a
            // digest. A false result means a mismatch, while setup or key errors become error
            // 7069.
            Signature sig = Signature.getInstance("SHA256withRSA");
            PublicKey publicKey = certificate.getPublicKey();
            sig.initVerify(publicKey);
            sig.update(hash);
            return sig.verify(signature);
        } catch (GeneralSecurityException e) {
            String[] msgArgs = {keyStorePath, keyStoreName, e.getMessage()};
            throw tdsConnection.connection.getExceptionFactory().createException(7069, msgArgs);
        }
    }

    @Override
    public byte[] decryptKeyWithToken(String masterKeyPath, String vaultUrl, byte[] encryptedColumnEncryptionKey,
                                      TdsConnection tdsConnection, AccessTokenObject accessToken) throws SQLException {
        DecryptData decryptedData;
        byte[] hash, signature, cipherText;
        // The key length is fetched first because parseEncryptedKey needs it to require a cipher
        // text and signature of exactly modulus size, for example 256 bytes each for a 2048-bit
        // key.
        decryptedData = parseEncryptedKey(masterKeyPath, vaultUrl, encryptedColumnEncryptionKey, tdsConnection, true, getKeyLength(masterKeyPath, vaultUrl, tdsConnection, accessToken));
        hash = decryptedData.getHash();
        signature = decryptedData.getSignature();
        cipherText = decryptedData.getCipherText();
       
        MessageDigest md = null;
        try {
            // The verify request carries a digest, so the prefix is hashed here, unlike the local
            // route, which gives the prefix to Signature directly.
            md = MessageDigest.getInstance("SHA-256");
            md.update(hash);
        } catch (NoSuchAlgorithmException e) {
            String[] msgArgs = {masterKeyPath};
            throw tdsConnection.connection.getExceptionFactory().createException(7084, msgArgs);
        }
        byte[] digest = md.digest();

        try {
            // A rejected signature and an I/O failure during the request both raise error 7081.
            if (!AzureKeyVault.verifySignature(digest, signature, vaultUrl, accessToken)) {
                String[] msgArgs = {masterKeyPath};
                throw tdsConnection.connection.getExceptionFactory().createException(7081, msgArgs);
            }
        } catch (IOException e) {
            String[] msgArgs = {masterKeyPath};
            throw tdsConnection.connection.getExceptionFactory().createException(7081, msgArgs);
        }

        try{
        		// This runs only after verification succeeds. The vault returns the plain key, and
        		// an I/O failure becomes error 7085 with the exception message.
        		return AzureKeyVault.unwrapKey(vaultUrl, cipherText, accessToken);
        } catch (IOException e) {
         String[] msgArgs = {masterKeyPath, e.getMessage()};
         throw tdsConnection.connection.getExceptionFactory().createException(7085, msgArgs);
        }
    }

    private final int getKeyLength(String masterKeyPath, String vaultUrl, TdsConnection tdsConnection,
                                   AccessTokenObject accessToken) throws SQLException {
        String modulus = null;
        try {
            modulus = AzureKeyVault.fetchKeyModulus(vaultUrl, accessToken, masterKeyPath, tdsConnection);
        } catch (IOException e) {
            String[] msgArgs = {masterKeyPath, e.getMessage()};
            throw tdsConnection.connection.getExceptionFactory().createException(7086, msgArgs);
        }
        // The key size in bytes is the decoded length of the modulus returned by Key Vault; a
        // 2048-bit modulus decodes to 256 bytes. An I/O failure while fetching it becomes error
        // 7086.
        return Base64.decodeBase64(modulus).length;
    }
}
