/*
 * Tests tunnelling a socket through an HTTP proxy with CONNECT. A ServerSocket on the loopback
 * address plays the proxy: serve runs on another thread through CompletableFuture, reads the
 * request header, answers with a status line and, after a 200, echoes four bytes. The first test
 * connects through the tunnel and then checks the header it sent, including the Basic credentials.
 * The second test checks that a refused tunnel fails with code 1076, and that create returns null
 * when no proxy is configured and system proxy use is off.
 */
package dratalix.sqlserverutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HttpProxyTunnelTest {

	/** Connection properties carrying proxy credentials. */
	static class ProxyCredentials extends Properties implements ConnectionProperties {
		public char[] getProxyUser2() {
			return "user".toCharArray();
		}

		public char[] getProxyPassword2() {
			return "secret".toCharArray();
		}
	}

	@Test
	void connectTunnelsThroughTheProxy() throws Exception {
		// Port 0 picks a free port; the backlog of 1 is enough for the single connection.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> serve(proxy, "HTTP/1.1 200 Connection established"));
			Properties props = new ProxyCredentials();
			props.setProperty("proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
			props.setProperty("proxyPort", Integer.toString(proxy.getLocalPort()));
			try (Socket socket = SocketConnector.open("db.example", 1433, props)) {
				// After the 200 answer, the socket carries raw bytes; the proxy echoes these four
				// back.
				socket.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
				byte[] echo = new byte[4];
				new java.io.DataInputStream(socket.getInputStream()).readFully(echo);
				assertEquals("ping", new String(echo, StandardCharsets.US_ASCII));
			}
			// serve returns the header only after it has answered, so the wait also confirms that
			// the exchange finished.
			String header = request.get(10, TimeUnit.SECONDS);
			// The request line names the target host and port, and the Host header follows it.
			assertTrue(header.startsWith("CONNECT db.example:1433 HTTP/1.1\r\nHost: db.example\r\n"), header);
			assertTrue(header.contains("Proxy-authorization: Basic dXNlcjpzZWNyZXQ=\r\n"), header);
		}
	}

	@Test
	void refusedTunnelReportsTheStatusLine() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture.supplyAsync(() -> serve(proxy, "HTTP/1.1 407 Proxy Authentication Required"));
			Properties props = new Properties();
			props.setProperty("proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
			props.setProperty("proxyPort", Integer.toString(proxy.getLocalPort()));
			HttpProxyTunnel tunnel = HttpProxyTunnel.create("db.example", 1433, props);
			// A status other than 200 fails with code 1076, and the message includes the proxy's
			// status line.
			UtilException e = assertThrows(UtilException.class, () -> tunnel.connect(null));
			assertEquals(1076, e.getCode());
			assertTrue(e.getMessage().contains("HTTP/1.1 407 Proxy Authentication Required"), e.getMessage());
		}
		Properties direct = new Properties();
		direct.setProperty("useSystemProxyOptions", "false");
		// With no proxyHost and useSystemProxyOptions false, no tunnel is created.
		assertNull(HttpProxyTunnel.create("db.example", 1433, direct));
	}

	/** Reads the request header and answers with status; an open tunnel echoes four bytes. */
	private static String serve(ServerSocket proxy, String status) {
		try (Socket client = proxy.accept()) {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			// Reads one byte at a time until the blank line, so no byte after the header is taken
			// from the stream.
			while (!header.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n"))
				header.write(in.read());
			OutputStream out = client.getOutputStream();
			out.write((status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			// Only an accepted tunnel echoes; readNBytes blocks until all four bytes have arrived.
			if (status.contains(" 200 "))
				out.write(in.readNBytes(4));
			out.flush();
			return header.toString(StandardCharsets.US_ASCII);
		} catch (Exception e) {
			// The supplier cannot throw checked exceptions, so a failure is wrapped and shows up
			// through the future.
			throw new RuntimeException(e);
		}
	}
}
