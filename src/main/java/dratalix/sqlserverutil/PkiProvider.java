/*
 * Registers the KeyStore types PKCS12 and SSO in a java.security.Provider, mapping each to an
 * implementation class name chosen from the running JVM. When java.vendor contains IBM, the
 * IBM-specific class names are used. On such a runtime, PKCS12 is registered only when
 * isLegacyJavaVersion returns false.
 */
package dratalix.sqlserverutil;

import java.security.Provider;

public class PkiProvider
  extends Provider
{
  private static final long serialVersionUID = 1L;
  
  protected PkiProvider()
  {
    super("DDPKIProvider", 1.0D, "Sample PKI Provider for PCKS12 keystores");
    
    String type = System.getProperty("java.vendor");
    if ((type != null) && (!type.trim().equals("")) && (type.contains("IBM")))
    {
      if (!isLegacyJavaVersion()) {
        put("KeyStore.PKCS12", "dratalix.sqlserverutil.DDPKCS12KeyStoreProviderIBM");
      }
      put("KeyStore.SSO", "dratalix.sqlserverutil.DDOraSSOWalletKeystoreProviderIBM");
    }
    else
    {
      put("KeyStore.PKCS12", "dratalix.sqlserverutil.DDPKCS12KeyStoreProvider");
      put("KeyStore.SSO", "dratalix.sqlserverutil.DDOraSSOWalletKeystoreProvider");
    }
  }
  
  private final boolean isLegacyJavaVersion()
  {
    String javaVersion = System.getProperty("java.version");
    // Plain substring test on java.version: 1.7.0_80 counts as legacy and 1.8.0_292 does not. A
    // missing or blank property is treated as not legacy.
    if ((javaVersion != null) && (!javaVersion.trim().equals("")) && ((javaVersion.contains("1.6")) || (javaVersion.contains("1.7")))) {
      return true;
    }
    return false;
  }
}
