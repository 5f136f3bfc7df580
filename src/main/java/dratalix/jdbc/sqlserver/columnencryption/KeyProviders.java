package dratalix.jdbc.sqlserver.columnencryption;

import java.sql.SQLException;

/**
 * Represents a repository for supported column encryption key providers. <code>KeyProviders</code>
 * maps key provider names to instances that return
 * <code>KeyProvider</code> objects.
 *
 */
final class KeyProviders {
    /**
     * Returns a key provider based on the given name.
     *
     * @param providerName
     * The name of the key provider.
     * @return The key provider instance. If <code>providerName</code> does not
     * match a known algorithm, it returns <code>null</code>.
     */
    static KeyProvider getProvider(String providerName) throws SQLException {
        KeyProvider keyProvider = null;
        // The match ignores case, so "rsa_oaep" also works. A null name returns null. Each call
        // creates a new provider.
        if(RsaOaepKeyProvider.RSA_OAEP.equalsIgnoreCase(providerName)) {
            keyProvider = new RsaOaepKeyProvider();
        }
    return keyProvider;
    }
}
