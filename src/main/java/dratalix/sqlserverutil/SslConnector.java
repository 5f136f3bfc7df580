package dratalix.sqlserverutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import dratalix.jdbcsnoopsqlserver.TracingSocket;

public class SslConnector
{
	private static String footprint = "$Revision: #37 $";

	/**
	 * Used only when certificate validation is off. Both check methods return without throwing, so
	 * every chain is accepted.
	 */
	static TrustManager[] trustAllManagers = {
			new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
				public void checkClientTrusted(
						X509Certificate[] certs, String authType) {
				}
				public void checkServerTrusted(
						X509Certificate[] certs, String authType) {
				}
			}
	};

    static {
		// install the DDPKIProvider security provider unless skipDDPKIProvider is set
        String skip = System.getProperty("skipDDPKIProvider");
		// The provider is inserted at position 1, the highest preference, unless skipDDPKIProvider
		// is "true" in any case. Any failure is ignored and the installed providers apply.
		boolean skipProvider = skip != null && skip.equalsIgnoreCase("true");
		if (!skipProvider) {
			try {
				AccessController.doPrivileged(
					new PrivilegedExceptionAction<Object>() {
						public Object run() throws Exception {
							Security.insertProviderAt(new PkiProvider(), 1);
							return null;
						}
					});
			}
			catch(Exception e) {
		    // ignore this -- use the default provider
			}
		}
    }

	/**
	 * Checked only when the default FIPS factory is chosen.
	 */
	final static String[] sensitiveProperties = {
		"KEYSTORE",
		"KEYSTOREPASSWORD",
		"KEYPASSWORD",
		"TRUSTSTORE",
		"TRUSTSTOREPASSWORD"
	};

	// Opens an SSL socket to the server, configures protocols and cipher suites,
	// performs the handshake and optionally validates the server certificate
	public static final Socket connect(
		String host,
		int port,
		Socket socket,
		boolean autoClose,
		String[] protocols,
		Properties props) throws UtilException
	{
		Socket s = null;

		// a given socket is already open, through the proxy when one applies
		HttpProxyTunnel proxy = (socket == null) ? HttpProxyTunnel.create(host, port, props) : null;
		if (proxy != null) {
			socket = proxy.connect(null);
		}

		try {
			// Final copies are needed for use inside the anonymous action.
			final String finalhost = host;
			final int finalport = port;
			final Socket finalsocket = socket;
			final boolean finalAutoClose = autoClose;
			final Properties finalProps = props;

			boolean validateCert = true;
			String validateCertStr = props.getProperty("VALIDATESERVERCERTIFICATE");
			// Validation stays on unless VALIDATESERVERCERTIFICATE is explicitly false; a missing
			// value keeps it on.
			if (validateCertStr != null && StringUtil.isFalse(validateCertStr))
				validateCert = false;
			final boolean finalValidateCert = validateCert;

			String cryptoProtocolVersion = props.getProperty("CRYPTOPROTOCOLVERSION");
			String[] protocolList = null;

			UtilException finalErr = null;

			while (true) {
				// createSocket runs privileged. Its UtilException comes back wrapped in
				// PrivilegedActionException and is unwrapped below, which is why the cast there
				// holds.
				s = (Socket)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws UtilException {
						return createSocket(
							finalhost,
							finalport,
							finalsocket,
							finalAutoClose,
							finalValidateCert,
							finalProps);
					}
				});

				// cast to SSLSocket
				SSLSocket ss = (SSLSocket) s;

				// force client mode
				ss.setUseClientMode(true);

				// handshake and any send/receive errors will be reported
				// as IOExceptions
				try {
					// On the retry pass, the requested versions become everything the socket
					// supports except SSLv2 variants. For example, "SSLv2Hello,TLSv1.2,TLSv1.3"
					// becomes "TLSv1.2,TLSv1.3".
					if (null != finalErr) {
						// adapt crypto protocols that can be supported
						protocolList = ss.getSupportedProtocols();
						// filter out SSLv2
						StringBuilder protList = new StringBuilder(128);
						for(int i = 0; i < protocolList.length; ++i) {
							String name = protocolList[i];
							if (!name.toUpperCase().startsWith("SSLV2")) {
								if (protList.length() > 0)
									protList.append(',');
								protList.append(name);
							}
						}
						cryptoProtocolVersion = protList.toString();
					}
					// check for a specific protocol version to be used
					boolean supportsCryptoVersion = false;
					if (cryptoProtocolVersion != null && cryptoProtocolVersion.length() > 0) {
						String[] cryptoList = cryptoProtocolVersion.split(",");
						if (cryptoList.length > 0) {
							protocolList = ss.getSupportedProtocols();

							// verify use of a protocol that the socket supports
							ArrayList<String> cryptoProtocol = new ArrayList<String>();
							for(int i = 0; i < cryptoList.length; ++i) {
								String name = cryptoList[i].trim();
								for(int j = 0; j < protocolList.length; ++j) {
									String supported = protocolList[j];
									// Names match case-insensitively, but the socket's own
									// spelling is enabled. Requested names the socket does not
									// support are dropped, and if none remain, 1071 is thrown.
									if (name.equalsIgnoreCase(supported)) {
										cryptoProtocol.add(supported);
										break;
									}
								}
							}
							if (cryptoProtocol.size() > 0) {
								ss.setEnabledProtocols(cryptoProtocol.toArray(new String[cryptoProtocol.size()]));
								supportsCryptoVersion = true;
							} else {
								throw new UtilException(1071, cryptoProtocolVersion);
							}
						}
					}
					// if the requested protocol was not used - apply
					// the caller provided list
					if (!supportsCryptoVersion && protocols != null)
						ss.setEnabledProtocols(protocols);

					// enable specified cipher suites
					String[] enabledCipherSuites = null;	// null will use the defaults

					// check to see if a specific cipher suite has been requested
					String cipherSuite = props.getProperty("ENABLECIPHERSUITES");
					if (cipherSuite != null && cipherSuite.length() > 0) {
						// enable all of the supported cipher suites
						if (cipherSuite.equalsIgnoreCase("all")) {
							enabledCipherSuites = ss.getSupportedCipherSuites();
						}
						// the caller specified a comma separated list of cipher suites
						else {
							enabledCipherSuites = cipherSuite.split(",");
						}
					}

					// apply the cipher suites that can be used
					if (enabledCipherSuites != null && enabledCipherSuites.length > 0) {
						// all or specified cipher suites will be used
						try {
							ss.setEnabledCipherSuites(enabledCipherSuites);
						}
						catch (Exception e) {
							// any failure to enable will default to the default cipher suites
						}
					}

					// compute a read timeout that will limit the handshake time
					int readTimeout = 10;	// default timeout (seconds)

					// LOGINTIMEOUT is in seconds and bounds only the handshake. A missing or
					// non-numeric value keeps 10, and 0 or negative means no limit
					// (Integer.MAX_VALUE ms). For example, "30" gives 30000 ms.
					String loginProp = props.getProperty("LOGINTIMEOUT");
					try {
						if (loginProp != null)
							readTimeout = Integer.parseInt(loginProp);
					}
					catch(NumberFormatException e) {
						// keep the default
					}
					if (readTimeout < 0)
						readTimeout = 0;	// no timeout set
					readTimeout *= 1000;	// convert to milliseconds
					ss.setSoTimeout(readTimeout > 0 ? readTimeout : Integer.MAX_VALUE);

					// handshake
					ss.startHandshake();

					// validate the server certificate
					if (finalValidateCert) {
						verifyServerCertificate(ss.getSession(), host, props);
					}

					// clear the read timeout
					ss.setSoTimeout(0);
				}
				catch (IOException err) {
					// If this is the first time - remember the cause of failure
					// so that we can produce a suitable error message
					if (null == finalErr) {
						finalErr = new UtilException(1039, err.getMessage());
					}
					// retry once with all supported non-SSLv2 protocols, unless a
					// protocol list was already in use or the initial socket was closed
					if (null == protocolList && (null == cryptoProtocolVersion || cryptoProtocolVersion.length() <= 0) && (finalsocket == null || !finalsocket.isClosed()))
						continue;
					throw finalErr;					
				}

				// trace the SSL Data
				if (TracingSocket.isTraceRequested(props))
					s = TraceSocketFactory.createSocket(s, props);

				break;
			}
		}
		catch (PrivilegedActionException err) {
			throw (UtilException) err.getException();
		}

		// always disable Nagle's algorithm
		try {
			// Applied to the socket finally returned, which may be the tracing wrapper; any
			// failure is ignored.
			s.setTcpNoDelay(true);
		}
		catch (Exception e) {
			// ignore this
		}

		return s;
	}

	// verify the server certificate against the expected host name
	public static void verifyServerCertificate(
		SSLSession ssls,
		String host,				// original host name used to open the connection
		Properties props) throws SSLPeerUnverifiedException, UtilException
	{
		// get the host name to be used for certificate name verification
		String hostName = props.getProperty("HOSTNAMEINCERTIFICATE");
		// An empty HOSTNAMEINCERTIFICATE or "#SERVERNAME#" falls back to the connect host; if that
		// is null too, no name check is done.
		if (hostName == null || hostName.length() == 0 || hostName.equalsIgnoreCase("#SERVERNAME#"))
			hostName = host;
		// do not perform certificate name verification if there was no host name specified
		if (hostName != null) {
			// verify that the certificate came from the target server -- by comparing the host name with a name specified in the certificate
			X509Certificate cert = (X509Certificate) ssls.getPeerCertificates()[0];
			verifyCertificateName(hostName, cert);
		}
	}

	// Verify the host name against the name specified in the certificate
	private static boolean verifyCertificateName(String hostname, X509Certificate cert) throws UtilException {
		boolean match = false;

		Collection<?> subjectAltNames = null;
		try {
			subjectAltNames = cert.getSubjectAlternativeNames();
		}
		catch(CertificateParsingException e) {
			// ignore this - and use the common name
		}

		// Check based upon subject alternative names when available
		if (subjectAltNames != null) {
			for(Iterator itr = subjectAltNames.iterator(); itr.hasNext(); ) {
				List altName = (List)itr.next();
				int altNameType = ((Integer)altName.get(0)).intValue();
				String altHostName = (String)altName.get(1);
				switch(altNameType) {
					// Type 2 is a dNSName and type 7 an iPAddress; all other name types are
					// skipped.
					case 2 :
						// DNS name: match the hostname - including wildcards
						match = matchHostname(hostname, altHostName);
						break;
					case 7 :
						// IP address: match the IP address
						match = hostname.equalsIgnoreCase(altHostName);
						break;
				}
				// Finished
				if (match)
					break;
			}
			if (!match) {
				String[] param = {subjectAltNames.toString(), hostname};
				throw new UtilException(1045, param);
			}
		}
		// Check based upon the common name of the subject
		else {
			String commonName = getCommonName(cert);
			if (commonName != null) {
				match = matchHostname(hostname, commonName);
				if (!match) {
					String[] param = {commonName, hostname};
					throw new UtilException(1045, param);
				}
			}
		}

		return match;
	}

	//  Match the host name with the name on the certificate allowing * wildcards within the domain of a host name
	static boolean matchHostname(String hostname, String certName) {
		int d1 = certName.indexOf(".");
		if (d1 == -1)
			d1 = certName.length();
		String certDomain = certName.substring(d1);
		int d2 = hostname.indexOf(".");
		if (d2 == -1)
			d2 = hostname.length();
		if (certDomain.equalsIgnoreCase(hostname.substring(d2))) {
				return matchWildcard(hostname.substring(0, d2), certName.substring(0, d1));
		}
		return false;
	}

	//  Match the host name with name on the certificate allowing * wildcards
	static boolean matchWildcard(String hostname, String certName) {
		hostname = hostname.toLowerCase();
		certName = certName.toLowerCase();

		boolean checkStart = true;
		String pattern = "";
		int w = certName.indexOf("*");
		if (w == -1) {
			return hostname.equals(certName);
		}
		while(w != -1) {
			pattern = certName.substring(0, w);
			certName = certName.substring(w + 1);

			int i = hostname.indexOf(pattern);
			if (i == -1)
				return false;

			if (checkStart) {
				if (i != 0)
					return false;
				checkStart = false;
			}
			hostname = hostname.substring(i + pattern.length());
			w = certName.indexOf("*");
		}
		return hostname.endsWith(certName);
	}

	// Retrieve the common name from the subject on the certificate
	private static String getCommonName(X509Certificate cert) throws UtilException {
		String result = null;

		String subjectName = cert.getSubjectX500Principal().getName();

		// search for a common name (CN=)
		int i = subjectName.indexOf("CN=");
		if (i == -1)
			i = subjectName.indexOf("cn=");
		if (i == -1)
			throw new UtilException(1044);

		// look for the terminating comma (,)
		int c = subjectName.indexOf(',', i);
		if (c == -1)
			c = subjectName.length();

		// result
		result = subjectName.substring(i + 3, c);

		return result;
	}

	// create the socket
	// Configure use of SSL2Hello when available
	protected static final Socket createSocket(
		String host,
		int port,
		Socket initialSocket,
		boolean autoClose,
		boolean validateCert,
		Properties props) throws UtilException
	{
		Socket s = null;

		try {
			SSLSocketFactory ssf = createSocketFactory(validateCert, props);

			// CREATESOCKETTIMEOUT is in milliseconds and is used only on the direct connect path.
			// A missing or non-numeric value gives 0, which connect treats as no limit of its own.
			String connectTimeoutVal = (String)props.get("CREATESOCKETTIMEOUT");
			int connectTimeout = 0;	// default system timeout
			if (connectTimeoutVal != null) {
				try {
					connectTimeout = Integer.parseInt(connectTimeoutVal);
				}
				catch(NumberFormatException e) {
				}
			}

			if (initialSocket == null) {
				// Check if MultiSubnetFailover is being used
				if ("true".equalsIgnoreCase((String)props.get("MULTISUBNETFAILOVER"))) {
					s = ssf.createSocket(MultiSubnetConnector.connect(host, port, props), host, port, autoClose);
				} else {
				    s = ssf.createSocket();
				    
				 // Apply socket options on the socket
				    SocketConnector.setBufferSizes(s, props,
				    		SocketConnector.getDefaultReceiveBufferSize(props),
				    		SocketConnector.getDefaultSendBufferSize(props));
				    
					InetSocketAddress inetSocketAddr = new InetSocketAddress(host, port);
					s.connect(inetSocketAddr, connectTimeout);
				}
			} else {
				s = ssf.createSocket(initialSocket, host, port, autoClose);
			}
		}
		catch (UnknownHostException e) {
			String[] param = {host};
			throw new UtilException(1021, param);
		}
		catch(SocketTimeoutException e) {
			String[] param = {
				host, String.valueOf(port), "the time designated by the CreateSocketTimeout connect option has elapsed"
			};
			throw new UtilException(1020, param);
		}
		catch (Exception e) {
			String[] param = {host, String.valueOf(port), e.getMessage()};
			throw new UtilException(1020, param);
		}

		// check for SSL2Hello support - and if available enable its use
		SSLSocket ss = (SSLSocket) s;
		boolean hasSSL2Hello = false;
		String[] baseList = ss.getSupportedProtocols();
		for(int i = 0; i < baseList.length; ++i)
			if (baseList[i].equalsIgnoreCase("SSLv2Hello")) {
				hasSSL2Hello = true;
				break;
			}

		// SSLv2Hello is appended only if supported and not already enabled. For example, [TLSv1.2,
		// TLSv1.3] becomes [TLSv1.2, TLSv1.3, SSLv2Hello]. connect may later replace this list.
		if (hasSSL2Hello) {
			// also check the flags for enabled protocols
			boolean enablingSSL2Hello = true;
			baseList = ss.getEnabledProtocols();
			for(int i = 0; i < baseList.length; ++i) {
				if (baseList[i].equalsIgnoreCase("SSLv2Hello")) {
					enablingSSL2Hello = false;
					break;
				}
			}
			// append SSLv2Hello protocol to the list of
			// protocols that are allowed for this ssl socket
			if (enablingSSL2Hello) {
				String[] newList = new String[baseList.length + 1];
				for(int i = 0; i < baseList.length; ++i)
					newList[i] = baseList[i];
				newList[baseList.length] = "SSLv2Hello";
				ss.setEnabledProtocols(newList);
			}
		}

		return s;
	}

	public static SSLContext createSslContext(boolean validateCert, Properties props) throws
		KeyStoreException,
		IOException,
		NoSuchAlgorithmException,
		CertificateException,
		FileNotFoundException,
		UnrecoverableKeyException,
		KeyManagementException
	{
		// create KeyManager
		KeyManager[] keyManagers = null;

		// resolve path to required files
		String keyStore = SslConnector.getKeyStoreName(props);
		// The store is located by KEYSTORE, then TRUSTSTORE, then javax.net.ssl.keyStore. Its
		// password comes from KEYSTOREPASSWORD, then TRUSTSTOREPASSWORD, then the system property,
		// and may end up null.
		if (keyStore != null) {
			String password = props.getProperty("KEYSTOREPASSWORD");
			if (password == null || password.length() == 0) {
				password = props.getProperty("TRUSTSTOREPASSWORD");
				if (password == null || password.length() == 0)
					password = System.getProperty("javax.net.ssl.keyStorePassword");
			}
			char[] keyStorePassword = (password == null ? null : password.toCharArray());

			KeyStore ks = KeyStore.getInstance(getKeyStoreType(keyStore));

			File file = KeyStoreFiles.fileOf(keyStore);
			ks.load(new FileInputStream(file), keyStorePassword);

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
				KeyManagerFactory.getDefaultAlgorithm());
			String keyPassword = props.getProperty("KEYPASSWORD");
			char[] keyPass = null;
			// An empty KEYPASSWORD reuses the keystore password.
			if (keyPassword == null || keyPassword.length() == 0)
				keyPass = keyStorePassword;
			else
				keyPass = keyPassword.toCharArray();

			keyManagerFactory.init(ks, keyPass);

			keyManagers = keyManagerFactory.getKeyManagers();
		}

		// create TrustManager
		TrustManager[] trustManagers = null;
		String trustStore = SslConnector.getTrustStoreName(props);
		// certificate verification is disabled - create a trust manager that trusts everything
		if (!validateCert) {
			trustManagers = trustAllManagers;
		}
		// read the verification information
		else if (trustStore != null) {
			String password = props.getProperty("TRUSTSTOREPASSWORD");
			if (password == null || password.length() == 0)
				password = System.getProperty("javax.net.ssl.trustStorePassword");
			char[] trustStorePassword = (password == null ? null : password.toCharArray());

			KeyStore ks = KeyStore.getInstance(getTrustStoreType(trustStore));

			File file = KeyStoreFiles.fileOf(trustStore);
			ks.load(new FileInputStream(file), trustStorePassword);

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(ks);

			trustManagers = trustManagerFactory.getTrustManagers();
		}

		// initialize the SSL context - using the configured SecureRandom algorithm when specified
		SSLContext sslContext = SSLContext.getInstance("TLS");

		String secureRandomAlgorithm = (String)props.get("SECURERANDOMALGORITHM");
		if (secureRandomAlgorithm != null)
			sslContext.init(keyManagers, trustManagers, (SecureRandom) RandomFactory.createRandom("SECURERANDOM", secureRandomAlgorithm));
		else
			sslContext.init(keyManagers, trustManagers, null);

		return sslContext;
	}

	protected static final SSLSocketFactory createSocketFactory(boolean validateCert, Properties props) throws
		UnrecoverableKeyException,
		KeyManagementException,
		KeyStoreException,
		NoSuchAlgorithmException,
		CertificateException,
		FileNotFoundException,
		IOException,
		UtilException
	{
		boolean useDefaultFactory = false;

		// a default SSL context provided by BCFIPS indicates that we are
		// operating under FIPS mode
		Provider provider;
		try {
			provider = SSLContext.getInstance("Default").getProvider();
		} catch (NoSuchAlgorithmException e) {
			provider = null;
		}
		if (null != provider) {
			try {
				String info = provider.getInfo();
				if (null != info && info.contains("(FIPS mode, crypto provider BCFIPS)")) {
					useDefaultFactory = true;
				}
			}
			catch(Exception e) {
			}
		}

		// FIPS mode is detected first from the provider info, then from a BCFKS keystore type,
		// then from a BCFKS trust store type. Extensions never map to BCFKS, so that type comes
		// only from a system property or the default type.
		if (!useDefaultFactory) {
			// check whether a FIPS keystore or trust store is configured
			String keyStore = getKeyStoreName(props);
			if (null != keyStore) {
				// BCFKS is a FIPS keystore
				String keyStoreType = getKeyStoreType(keyStore);
				if (keyStoreType.equals("BCFKS")) {
					useDefaultFactory = true;
				}
			}
			if (!useDefaultFactory) {
				String trustStore = getTrustStoreName(props);
				if (null != trustStore) {
					// BCFKS is a FIPS trust store
					String trustStoreType = getTrustStoreType(trustStore);
					if (trustStoreType.equals("BCFKS")) {
						useDefaultFactory = true;
					}
				}
			}
		}

		// In FIPS mode, any non-empty store or password property raises 1073. A BCFKS store named
		// through KEYSTORE or TRUSTSTORE therefore always fails; it has to come from the
		// javax.net.ssl system properties.
		if (useDefaultFactory) {
			// under FIPS no keystore or trust store properties may be set --
			// raise an error if any of them is used
			for(String sensitiveProperty : sensitiveProperties) {
				String value = props.getProperty(sensitiveProperty);
				if (value != null && value.length() != 0)
					throw new UtilException(1073);
			}
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		return createSslContext(validateCert, props).getSocketFactory();
	}

	// retrieve the keystore argument
	protected final static String getKeyStoreName(Properties props) {
		String keyStore = props.getProperty("KEYSTORE");
		if (keyStore == null || keyStore.length() == 0) {
			keyStore = props.getProperty("TRUSTSTORE");
			if (keyStore == null || keyStore.length() == 0)
				keyStore = System.getProperty("javax.net.ssl.keyStore");
		}
		return keyStore;
	}

	// retrieve the truststore argument
	protected final static String getTrustStoreName(Properties props) {
		String trustStore = props.getProperty("TRUSTSTORE");
		if (trustStore == null || trustStore.length() == 0)
			trustStore = System.getProperty("javax.net.ssl.trustStore");
		return trustStore;
	}

	// identify the keystore type
	protected final static String getKeyStoreType(String keyStore) {
		// The javax.net.ssl.keyStoreType system property wins. Otherwise the default type is used,
		// and unless that is BCFKS, the file extension picks JKS, PKCS12 or SSO; an unknown
		// extension keeps the default. In that path keyStore must be non-null.
		String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType");
		if (keyStoreType == null) {
			keyStoreType = KeyStore.getDefaultType();
			if (!"BCFKS".equalsIgnoreCase(keyStoreType)) {
				String keyStoreLC = keyStore.toLowerCase();
				if (keyStoreLC.endsWith(".jks")) {
					keyStoreType = "JKS";
				}
				else if (keyStoreLC.endsWith(".pfx") || keyStoreLC.endsWith(".p12")) {
					keyStoreType = "PKCS12";
				}
				else if (keyStoreLC.endsWith(".sso")) {
					keyStoreType = "SSO";
				}
			}
		}
		return keyStoreType;
	}

	// identify the trust store type
	protected final static String getTrustStoreType(String trustStore) {
		// Same rules as for the keystore, judged on the text after the last dot.
		String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType");
		if (trustStoreType == null) {
			trustStoreType = KeyStore.getDefaultType();
			if (!"BCFKS".equalsIgnoreCase(trustStoreType)) {
				int i = trustStore.lastIndexOf('.');
				if (i != -1) {
					String trustStoreExt = trustStore.substring(i).toLowerCase();
					if (trustStoreExt.equals(".jks")) {
						trustStoreType = "JKS";
					}
					else if (trustStoreExt.equals(".pfx") || trustStoreExt.equals(".p12")) {
						trustStoreType = "PKCS12";
					}
					else if (trustStoreExt.equals(".sso")) {
						trustStoreType = "SSO";
					}
				}
			}
		}
		return trustStoreType;
	}
}
