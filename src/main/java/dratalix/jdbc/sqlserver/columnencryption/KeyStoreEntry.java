package dratalix.jdbc.sqlserver.columnencryption;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * Represents entries in an external key store.
 * 
 */
public class KeyStoreEntry{

	/**
	 * Certificate and key are kept as given; the entry holds them read-only.
	 */
	KeyStoreEntry(X509Certificate certificate, Key key) {
		this.certificate = certificate;
		this.key = key;
	}

	private final X509Certificate certificate;
	private final Key key;

	/**
	 * Returns the certificate in the keystore entry
	 * 
	 * @return The X509Certificate
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Returns the related key is the keystore entry
	 * 
	 * @return the related key
	 */
	public Key getKey() {
		return key;
	}

}
