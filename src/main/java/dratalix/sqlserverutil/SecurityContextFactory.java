/*
 * Builds the authentication objects a connection needs. openConnection looks up an implementation
 * class from the shared loader and returns a ReflectiveSecurityToken wrapping it, or a
 * NativeSecurityToken when none is supplied. The other factories either delegate to openConnection
 * or build Kerberos and NTLM authenticators, with the Kerberos ones first checking the running
 * Java version.
 */
package dratalix.sqlserverutil;

import org.ietf.jgss.GSSCredential;

import dratalix.classloader.SharedLoaderHolder;

public class SecurityContextFactory {
	private static String footprint = "$Revision: #7 $";

	/**
	 * Guards the lookup of implementationClass so that concurrent first callers do not query the
	 * shared loader at the same time.
	 */
	static Object lock = new Object();
	static Class implementationClass = null;

	public static AbstractSecurityTokenProvider openConnection(String logPrefix, int exposureLevel, String dllName, String user, String password, String domain) throws UtilException {
		synchronized(lock) {
			// A null result is not cached, so the lookup repeats on every call until a class is
			// returned.
			if (implementationClass == null) {
				implementationClass = SharedLoaderHolder.getShared().getNativeClass();
			}
		}

		if (implementationClass == null)
			return new NativeSecurityToken(logPrefix, exposureLevel, dllName, user, password, domain);
		else
			return new ReflectiveSecurityToken(implementationClass, logPrefix, exposureLevel, dllName, user, password, domain);
	}

	public static AbstractSecurityTokenProvider openDefaultConnection(String host, String authProvider) throws UtilException {
		// Uses the host as the log prefix and exposure level 1, and passes no user, password or
		// domain.
		return openConnection(host, 1, authProvider, null, null, null);
	}

	// construct a SecurityToken that can use GSS to perform authentication
	public static KerberosAuthenticator createSecurityContext(String servicePrincipal, String loginConfigName) throws UtilException {
		double jvm = DriverVersion.getJavaVersion();
		// A reported version of 1.3 fails with error 1036, while 1.4 or higher proceeds.
		if (jvm < 1.4)
			throw new UtilException(1036);
		return new KerberosAuthenticator(servicePrincipal, loginConfigName);
	}

	// construct a SecurityToken that can use GSS with a delegated credential - requires Java 1.8
	public static SecurityToken createGssContext(String servicePrincipal, String loginConfigName, GSSCredential delegatedCredential) throws UtilException {
		double jvm = DriverVersion.getJavaVersion();
		if (jvm < 1.8)
			throw new UtilException(1075);
		return new KerberosAuthenticator(servicePrincipal, loginConfigName, delegatedCredential);
	}

	// creates an authentication context from the user name, password and domain
	public static NtlmMechanism createNtlmContext(char[] user, char[] pw, String domain, boolean ntlmV2Mode) throws UtilException {
		return new NtlmMechanism(user, pw, domain, ntlmV2Mode);
	}

	// create a security context using the specified authentication provider
	public static SecurityToken createPasswordContext(String serverName, String dllName, char[] user, char[] password, String domain) throws UtilException {
		// The user and password char arrays are copied into new Strings for openConnection.
		return openConnection(serverName,
							1,
							dllName,
							new String(user),
							new String(password),
							domain);
	}
}
