/*
 * Tests just-in-time logging set up by DDTDBG properties. createJitLogger builds a logger that
 * keeps recent records, such as the traffic a TracingSocket sees, and writes them to a file only
 * when the dump alert message is logged. isAlert checks a SQLException against the configured
 * error codes or SQLState prefixes. Invalid or missing alert settings are refused, and
 * CircularRecordQueue must find room for stream records after it wraps.
 */
package dratalix.sqlserverutil.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.jdbcsnoopsqlserver.TracingSocket;

class JitLoggingTest {

	@TempDir
	Path dir;

	@Test
	void alertWritesTheDumpOfRecentTraffic() throws Exception {
		Properties props = new Properties();
		props.setProperty("DDTDBG.JITENABLE", "true");
		// Error codes are listed in parentheses and separated by semicolons.
		props.setProperty("DDTDBG.JITALERTERRORCODES", "(1234;5678)");
		// The trace file is named from this prefix; the first dump goes to jit0.log.
		props.setProperty("DDTDBG.JITTRACEFILE", dir.toString() + File.separator + "jit");
		JitLogHandlerLogger jit = JitProperties.createJitLogger(props);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture.runAsync(() -> {
				try (Socket client = server.accept()) {
					// Echoes five bytes, then waits for one more read so the connection stays open
					// until the client closes its side.
					client.getOutputStream().write(client.getInputStream().readNBytes(5));
					client.getInputStream().read();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// The socket is built from the same properties, so its sends and receives go into the
			// JIT record buffer.
			try (Socket socket = new TracingSocket(new Socket(server.getInetAddress(), server.getLocalPort()), props)) {
				socket.getOutputStream().write("HELLO".getBytes(StandardCharsets.US_ASCII));
				new DataInputStream(socket.getInputStream()).readFully(new byte[5]);
			}
		}
		// Error code 1 is not in the list; 5678 is.
		assertFalse(jit.isAlert(new SQLException("other", "HY000", 1)));
		SQLException alert = new SQLException("failed", "08S01", 5678);
		assertTrue(jit.isAlert(alert));
		// isAlert only answers the question; nothing has been written to the file yet.
		assertFalse(Files.exists(dir.resolve("jit0.log")));
		// Logging the **DUMP_ALERT** message writes the buffered records to the file.
		jit.getLogger().log(Level.CONFIG, "**DUMP_ALERT**");

		String dump = Files.readString(dir.resolve("jit0.log"));
		assertTrue(dump.contains("Send :"), dump);
		// HELLO appears as its hex bytes.
		assertTrue(dump.contains("48 45 4C 4C 4F"), dump);
		assertTrue(dump.contains("Bytes Sent : 5"), dump);
		assertTrue(dump.contains("Receive :"), dump);
	}

	@Test
	void jitNeedsAnAlertConditionAndValidStates() {
		Properties props = new Properties();
		props.setProperty("DDTDBG.JITENABLE", "true");
		// Enabled with no alert codes or states is refused, and so is a state entry like "123".
		assertThrows(InvalidParameterException.class, () -> JitProperties.createJitLogger(props));
		props.setProperty("DDTDBG.JITALERTSQLSTATES", "(08S01;123)");
		assertThrows(InvalidParameterException.class, () -> JitProperties.createJitLogger(props));
		props.setProperty("DDTDBG.JITALERTSQLSTATES", "(08)");
		// "08" acts as a prefix, so 08S01 matches.
		assertTrue(JitProperties.createJitLogger(props).isAlert(new SQLException("lost", "08S01")));
		props.setProperty("DDTDBG.JITENABLE", "false");
		// With JITENABLE false, the logger reports that it is not enabled.
		assertFalse(JitProperties.createJitLogger(props).isConfigEnabled());
	}

	@Test
	void wrappingOverAStreamRecordStillFindsRoom() {
		CircularRecordQueue queue = new CircularRecordQueue(2, 16);
		// Three 8-byte records are more than the queue holds, so it wraps; the timeout fails the
		// test if an add never finds room.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> {
			for (int i = 0; i < 3; i++) {
				java.util.logging.LogRecord sent = new java.util.logging.LogRecord(Level.CONFIG, "");
				sent.setParameters(new Object[] {1, new byte[8], 0, 8, null});
				queue.addStreamRecord(new JitRecord.StreamRecord(sent), new byte[8]);
			}
		});
	}
}
