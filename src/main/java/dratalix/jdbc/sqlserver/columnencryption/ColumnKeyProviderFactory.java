/*
 * Builds a column key provider from connection properties for the named provider: a Java keystore
 * provider when a store location is set, or an Azure Key Vault provider when both principal id and
 * client secret are set; anything else yields null.
 */
package dratalix.jdbc.sqlserver.columnencryption;

import java.util.Properties;

/**
 * The factory to create key store providers
 *
 */
public final class ColumnKeyProviderFactory {

	public static ColumnKeyProvider createKeyProvider(Properties info, String provider) {
		// Is it the Java keystore?
		if ("MSSQL_JAVA_KEYSTORE".equals(provider.toUpperCase())) {
			String keyStoreLamp = (String) info.get("AEKEYSTORELOCATION");
			if (null == keyStoreLamp || "".equals(keyStoreLamp)) {
				return null;
			} else {
				String keyStoreSecret = (String) info.get("AEKEYSTORESECRET");
				// A missing secret becomes an empty password instead of refusing the keystore.
				if (null == keyStoreSecret) {
					keyStoreSecret = "";
				}
				
				return new JavaKeyStoreProvider(keyStoreLamp, keyStoreSecret.toCharArray());
			}
		} else if ("AZURE_KEY_VAULT".equalsIgnoreCase(provider)) {
			String keyStorePrincipalId = (String) info.get("AEKEYSTOREPRINCIPALID");
			String keyStoreSecret = (String) info.get("AEKEYSTORECLIENTSECRET");
			// Both values must be present and non-empty; otherwise no vault provider is built.
			if (null == keyStorePrincipalId || "".equals(keyStorePrincipalId) || 
					(null == keyStoreSecret || "".equals(keyStoreSecret))) {
				return null;
			} else {
				return new AzureKeyVaultProvider(keyStorePrincipalId, keyStoreSecret);
			}
		}

		// No other provider is supported
		return null;
	}

}
