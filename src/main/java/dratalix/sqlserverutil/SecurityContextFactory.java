package dratalix.sqlserverutil;

import org.ietf.jgss.GSSCredential;

import dratalix.classloader.SharedLoaderHolder;

public class SecurityContextFactory {
	private static String footprint = "$Revision: #7 $";

	static Object lock = new Object();
	static Class implementationClass = null;

	public static AbstractSecurityTokenProvider openConnection(String host, int port, String authProvider, String workstation, String realm, String diag) throws UtilException {
		synchronized(lock) {
			if (implementationClass == null) {
				implementationClass = SharedLoaderHolder.getShared().getInstance();
			}
		}

		if (implementationClass == null)
			return new NativeSecurityToken(host, port, authProvider, workstation, realm, diag);
		else
			return new ReflectiveSecurityToken(implementationClass, host, port, authProvider, workstation, realm, diag);
	}

	public static AbstractSecurityTokenProvider openDefaultConnection(String host, String authProvider) throws UtilException {
		return openConnection(host, 1, authProvider, null, null, null);
	}

	// construct a SecurityToken that can use GSS to perform authentication
	public static KerberosAuthenticator createSecurityContext(String authProvider, String serverName) throws UtilException {
		double jvm = DriverVersion.getJavaVersion();
		if (jvm < 1.4)
			throw new UtilException(1036);
		return new KerberosAuthenticator(authProvider, serverName);
	}

	// construct a SecurityToken that can use GSS with a delegated credential - requires Java 1.8
	public static SecurityToken createGssContext(String authProvider, String serverName, GSSCredential delegatedCredential) throws UtilException {
		double jvm = DriverVersion.getJavaVersion();
		if (jvm < 1.8)
			throw new UtilException(1075);
		return new KerberosAuthenticator(authProvider, serverName, delegatedCredential);
	}

	// creates an authentication context from the user name, password and domain
	public static NtlmMechanism createEncryptedContext(char[] user, char[] pw, String domain, boolean ntlmV2Mode) throws UtilException {
		return new NtlmMechanism(user, pw, domain, ntlmV2Mode);
	}

	// create a security context using the specified authentication provider
	public static SecurityToken createPasswordContext(String serverName, String authProvider, char[] user, char[] pw, String adalProviderName) throws UtilException {
		return openConnection(serverName,
							1,
							authProvider,
							new String(user),
							new String(pw),
							adalProviderName);
	}
}
