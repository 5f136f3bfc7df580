/*
 * Opens the TCP socket for a connection described by a Properties bag, choosing among a TLS
 * tunnel, multi-subnet failover and a single direct connect, then optionally wrapping it for
 * tracing and setting Nagle and linger options. When an HTTP proxy tunnel is configured, the
 * socket is connected to the proxy's host and port, and the tunnel handshake runs last on the
 * fully configured socket. Connect failures surface as UtilException codes 1020 or 1021.
 */
package dratalix.sqlserverutil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import dratalix.jdbcsnoopsqlserver.TracingSocket;

public class SocketConnector {

	private static String footprint = "$Revision: #10 $";

	public static final Socket open(String host, int port, Properties props) throws UtilException {
		Socket socket = null;

		HttpProxyTunnel proxy = HttpProxyTunnel.create(host, port, props);

		// With isTLSTunnel set, the tunnel connector opens the connection itself from a null
		// socket, through the proxy to the target host. Multi-subnet, tracing, socket options and
		// proxy.connect are all skipped.
		if (Boolean.parseBoolean(props.getProperty("isTLSTunnel"))) {
			return connectTunnel(host, port, socket, false, null, props);
		}

		// From here on host and port name the proxy, so both connect paths below reach the proxy;
		// the original target was already passed to HttpProxyTunnel.create.
		if (proxy != null) {
			host = proxy.getProxyHost();
			port = proxy.getProxyPort();
		}

		try {
			final String hostname = host;
			final int connectPort = port;
			// A missing or unparsable CREATESOCKETTIMEOUT gives 0, which Socket.connect treats as
			// no timeout at all.
			final int timeout = parseIntOrDefault((String) props.get("CREATESOCKETTIMEOUT"), 0);

			// The failover path times its attempts from LOGINTIMEOUT and does not use
			// CREATESOCKETTIMEOUT or the buffer-size properties.
			if ("true".equalsIgnoreCase((String) props.get("MULTISUBNETFAILOVER"))) {
				socket = MultiSubnetConnector.connect(host, port, props);
			}
			else {
				socket = (Socket) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws UtilException {
						return connectDirect(hostname, connectPort, timeout, props);
					}
				});
			}

			// Wrapping happens before the options below, so they are set through the tracing
			// socket.
			if (TracingSocket.isTraceRequested(props)) {
				socket = TraceSocketFactory.createSocket(socket, props);
			}
		}
		catch (PrivilegedActionException e) {
			// connectDirect's only checked exception is UtilException, so the cast holds.
			throw (UtilException) e.getException();
		}

		try {
			socket.setTcpNoDelay(true);
		}
		catch (Exception e) {
		}

		try {
			String soLinger = (String) props.get("TCPSOCKETLINGER");

			// A non-negative TCPSOCKETLINGER enables linger for that many seconds, e.g. "5" lets
			// close wait up to 5 s for unsent data; a negative value turns linger off; an
			// unparsable value is skipped by the catch.
			if (soLinger != null) {
				int linger = Integer.parseInt(soLinger);

				if (linger >= 0) {
					socket.setSoLinger(true, linger);
				}
				else {
					socket.setSoLinger(false, 0);
				}
			}
		}
		catch (Exception e) {
		}

		// The proxy handshake runs only after tracing and the socket options are in place.
		if (proxy != null) {
			proxy.connect(socket);
		}

		return socket;
	}

	public static final Socket connectTunnel(String host, int port, Socket socket, boolean autoClose,
			String[] protocols, Properties props) throws UtilException {
		try {
			return SslConnector.connect(host, port, socket, autoClose, protocols, props);
		}
		catch (NoClassDefFoundError e) {
			throw new UtilException(1043);
		}
	}

	public static final Socket connectDirect(String host, int port, int timeout, Properties props)
			throws UtilException {
		Socket socket = null;

		try {
			socket = new Socket();

			// Buffer sizes are set before connect because the receive buffer size affects the TCP
			// window negotiated during the handshake.
			setBufferSizes(socket, props, getDefaultReceiveBufferSize(props), getDefaultSendBufferSize(props));
			socket.connect(new InetSocketAddress(host, port), timeout);
			return socket;
		}
		catch (UnknownHostException e) {
			String[] args = new String[1];
			args[0] = host;
			throw new UtilException(1021, args);
		}
		catch (SocketTimeoutException e) {
			String[] args = new String[3];
			args[0] = host;
			args[1] = String.valueOf(port);
			args[2] = "the time designated by the CreateSocketTimeout connect option has elapsed";
			throw new UtilException(1020, args);
		}
		catch (Exception e) {
			String[] args = new String[3];
			args[0] = host;
			args[1] = String.valueOf(port);
			args[2] = e.getMessage();
			throw new UtilException(1020, args);
		}
	}

	/*
	 * Explicit buffer size properties take precedence over the given defaults.
	 */
	public static void setBufferSizes(Socket socket, Properties props, int defaultReceiveSize, int defaultSendSize) {
		String value = null;
		int sendBufferSize = 0;
		// Ignore other values less than -1
		value = (String) props.get("SOCKETSENDBUFFERSIZE");
		sendBufferSize = parseIntOrDefault(value, 0);
		sendBufferSize = sendBufferSize >= -1 ? sendBufferSize : 0;

		// Example: an unset or "-5" value gives 0 and falls back to a positive default such as
		// 8192; "-1" stays -1 and, being neither 0 nor positive, leaves the platform size
		// untouched.
		if (sendBufferSize == 0 && defaultSendSize > 0) {
			sendBufferSize = defaultSendSize;
		}

		if (sendBufferSize > 0) {
			try {
				socket.setSendBufferSize(sendBufferSize);
			}
			catch (Exception e) {
			}
		}

		int receiveBuffersize = 0;
		value = (String) props.get("SOCKETRECEIVEBUFFERSIZE");
		receiveBuffersize = parseIntOrDefault(value, 0);
		receiveBuffersize = receiveBuffersize >= -1 ? receiveBuffersize : 0;

		if (receiveBuffersize == 0 && defaultReceiveSize > 0) {
			receiveBuffersize = defaultReceiveSize;
		}

		if (receiveBuffersize > 0) {
			try {
				socket.setReceiveBufferSize(receiveBuffersize);
			}
			catch (Exception e) {
			}
		}
	}

	public static int getDefaultSendBufferSize(Properties props) {
		return parseIntOrDefault(props.getProperty("SOCKETDEFAULTSENDBUFFERSIZE"), 0);
	}

	public static int getDefaultReceiveBufferSize(Properties props) {
		return parseIntOrDefault(props.getProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE"), 0);
	}

	/**
	 * Null or any text Integer.parseInt rejects, such as "12k", yields defaultValue.
	 */
	public static int parseIntOrDefault(String num, int defaultValue) {
		int theNum = defaultValue;

		if (num != null) {
			try {
				theNum = Integer.parseInt(num);
			}
			catch (Exception e) {
			}
		}
		return theNum;
	}
}
