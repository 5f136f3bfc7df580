package dratalix.jdbc.sqlserver.columnencryption;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsConnection;

/**
 * Represents an extended provider class which loads the key store from a JKS or PKCS12 file and searches a valid
 * certificate and its corresponding private key from that key store based on the specified encryptionKeyPath
 *
 */
public class JavaKeyStoreProvider implements ColumnKeyProvider {
	private final String keyStorePath;
	private final char[] keyStorePassword;

	/**
	 * A base Constructor. The first param is a potentially fully-qualified filename JKS/PKCS12 store.
	 * The second parameter is also a password to the key store.
	 * 
	 * @param keyStoreName The name of the key store
	 * @param keyStoreSecret The key store secret
	 */
	public JavaKeyStoreProvider(String keyStoreName, char[] keyStoreSecret) {
		keyStorePath = keyStoreName;
		keyStorePassword = keyStoreSecret;
	}

	/**
	 * Decrypt the encrypted column encryption key using the asymmetric key from the key store
	 * 
	 * @param encryptionKeyId Base key identifier
	 * @param encryptionKeyPath Complete path of a column master key in the key store
	 * @param encryptionAlgorithm The encryptionAlgorithm for encrypting a column's data encryption key
	 * @param encryptedColumnEncryptionKey encrypted form of the column encryption key
	 * @param connection the connection
	 */
	@Override
	public byte[] decryptKey(String encryptionKeyId, String encryptionKeyPath, String encryptionAlgorithm, 
			byte[] encryptedColumnEncryptionKey, TdsConnection connection) throws SQLException {
		// A null, empty or blank path is rejected before the key store file is opened.
		if (null == encryptionKeyPath || encryptionKeyPath.trim().isEmpty()) {
			throw connection.connection.getExceptionFactory().createException(7059, 
					new String[] { encryptionKeyId });
		}

		KeyStoreEntry entry = loadKeyEntry(encryptionKeyId, encryptionKeyPath, connection);
		if (null == entry) {
			throw connection.connection.getExceptionFactory().createException(7071, 
					new String[] { encryptionKeyPath });
		}

		// And, decrypt with the given algorithm
		KeyProvider provider = KeyProviders.getProvider(encryptionAlgorithm);
		if (null == provider) {
			throw connection.connection.getExceptionFactory().createException(7060, 
					new String[] { encryptionKeyId });
		}

		return provider.decryptKey(encryptionKeyId, encryptionKeyPath, encryptedColumnEncryptionKey, entry, connection);
	}

	/**
	 * Load the key store from a file on disk
	 *
	 * @param encryptionKeyId Base key identifier
	 * @param encryptionKeyPath Complete path of a column master key in the key store
	 * @param connection the connection
	 * @throws SQLException An exception occurs if there is a problem accessing the key store
	 * 
	 * @return contents of a specific key in the key store
	 */
	private final KeyStoreEntry loadKeyEntry(String encryptionKeyId, String encryptionKeyPath, TdsConnection connection)
			throws SQLException {
		FileInputStream inputStream = null;
		try {

			KeyStore keyStore = null;
			try {
				// First, try to read it as JKS store
				keyStore = KeyStore.getInstance("JKS");
				inputStream = new FileInputStream(keyStorePath);
				char[] keyStorePassword = this.keyStorePassword;
				keyStore.load(inputStream, keyStorePassword);
			} catch (IOException e) {
				// If there was an I/O or format problem with the key store, try again with PKCS12
				try {
					// The first stream is closed before reopening, because inputStream is
					// reassigned and the finally block closes only the last one.
					if (null != inputStream) {
						inputStream.close();
					}
				} catch (IOException e1) {
					// ignore problems closing the input stream
				}

				keyStore = KeyStore.getInstance("PKCS12");
				inputStream = new FileInputStream(keyStorePath);
				char[] keyStorePassword = this.keyStorePassword;
				keyStore.load(inputStream, keyStorePassword);
			}
			return extractKeyEntry(encryptionKeyId, keyStore, encryptionKeyPath, connection);
		} catch (FileNotFoundException e) {
			throw connection.connection.getExceptionFactory().createException(7061);
		} catch (IOException e) {
			throw connection.connection.getExceptionFactory().createException(7062, 
					new String[] { e.getMessage() });
		} catch (GeneralSecurityException e) {
			throw connection.connection.getExceptionFactory().createException(7062, 
					new String[] { e.getMessage() });
		} finally {
			try {
				if (null != inputStream) {
					inputStream.close();
				}
			} catch (IOException e) {
				// ignore problems closing the input stream
			}
		}
	}

	/**
	 * Extract the key store entry from the key store contents(when it's a X509 certificate)
	 * @param encryptionKeyId Base key identifier
	 * @param keyStore the loaded key store
	 * @param encryptionKeyPath Complete path of a column master key in the key store
	 * @param connection the connection
	 * @return key and certificate from the key store
	 * @throws SQLException
	 */
	private final KeyStoreEntry extractKeyEntry(String encryptionKeyId, KeyStore keyStore, String encryptionKeyPath, TdsConnection connection)
			throws SQLException {
		try {
			// check for the certificate and then grab the related private key
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(encryptionKeyPath);
			if (null == cert) {
				throw connection.connection.getExceptionFactory().createException(7063, 
						new String[] { encryptionKeyPath });
			}

			// The private key is read with the same password as the store itself, so entries with
			// a separate key password cannot be read.
			Key key = keyStore.getKey(encryptionKeyPath, keyStorePassword);
			if (null == key) {
				throw connection.connection.getExceptionFactory().createException(7064, 
						new String[] { encryptionKeyPath });
			}

			return new KeyStoreEntry(cert, key);
		} catch (GeneralSecurityException e) {
			throw connection.connection.getExceptionFactory().createException(7065, 
					new String[] { encryptionKeyPath, e.getMessage() });
		}
	}
}
