/*
 * Checks that a socket wrapped by the trace factory writes a trace file of its traffic. Five bytes
 * are echoed through a loopback server, and the file named from the location and prefix properties
 * is searched for the markers, hex, text and byte counts.
 */
package dratalix.jdbcsnoopsqlserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.sqlserverutil.TraceSocketFactory;

class TracingSocketTest {

	@TempDir
	Path dir;

	@Test
	void traceFileShowsWhatCrossedTheSocket() throws Exception {
		Properties props = new Properties();
		props.setProperty("DDTDBG.PROTOCOLTRACEENABLE", "true");
		props.setProperty("DDTDBG.PROTOCOLTRACELOCATION", dir.toString() + File.separator);
		props.setProperty("DDTDBG.PROTOCOLTRACEPREFIX", "snoop");
		assertTrue(TracingSocket.isTraceRequested(props));
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The echo runs on another thread so this thread can write and then block reading the
			// reply.
			CompletableFuture.runAsync(() -> echo(server, 5));
			Socket socket = TraceSocketFactory.createSocket(new Socket(server.getInetAddress(), server.getLocalPort()), props);
			// The marker text is written into the trace ahead of the data.
			TraceSocketFactory.addTraceMarker(socket, 0, "Start of Packet", true);
			socket.getOutputStream().write("HELLO".getBytes(StandardCharsets.US_ASCII));
			byte[] back = new byte[5];
			new DataInputStream(socket.getInputStream()).readFully(back);
			socket.close();
		}
		// The trace file name is the prefix followed by "_0.txt".
		String trace = Files.readString(dir.resolve("snoop_0.txt"));
		assertTrue(trace.contains("Send :"), trace);
		assertTrue(trace.contains("Start of Packet"), trace);
		// The sent bytes appear as hex (48 45 4C 4C 4F) and again as text.
		assertTrue(trace.contains("48 45 4C 4C 4F"), trace);
		assertTrue(trace.contains("HELLO"), trace);
		assertTrue(trace.contains("Bytes Sent : 5"), trace);
		assertTrue(trace.contains("Receive :"), trace);
		assertTrue(trace.contains("Bytes Received : 5"), trace);
	}

	static void echo(ServerSocket server, int length) {
		try (Socket client = server.accept()) {
			client.getOutputStream().write(client.getInputStream().readNBytes(length));
			// This extra read blocks until the client closes, keeping the server end open while
			// the test reads the echo.
			client.getInputStream().read();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
