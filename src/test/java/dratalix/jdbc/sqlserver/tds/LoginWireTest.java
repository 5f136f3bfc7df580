package dratalix.jdbc.sqlserver.tds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What the driver puts on the wire when it connects (PRELOGIN and LOGIN7), seen by a scripted
 * server on a loopback port that answers with the fewest tokens the driver accepts.
 */
class LoginWireTest {

	private ServerSocket listener;
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	private Thread server;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0, a backlog of 1 and the loopback address: one local driver connection at a time.
		listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server = new Thread(this::serve);
		// A daemon thread, so a serve loop still blocked in accept or read does not keep the JVM
		// alive.
		server.setDaemon(true);
		server.start();
	}

	@AfterEach
	void stopServer() throws IOException {
		// Closing the listener ends a pending accept with an IOException, which serve treats as
		// shutdown.
		listener.close();
	}

	/** Reads whole messages (raw packets joined) and answers each by its packet type. */
	private void serve() {
		try (Socket s = listener.accept()) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				int type;
				int status;
				do {
					byte[] header = new byte[8];
					in.readFully(header);
					type = header[0];
					status = header[1];
					// The header length at bytes 2-3 is big endian and includes the 8 header
					// bytes, so the body is length minus 8.
					byte[] body = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
					in.readFully(body);
					message.write(header);
					message.write(body);
				} while ((status & 1) == 0);
				// Each queued message keeps its packet headers, so tests see the bytes exactly as
				// sent.
				received.add(message.toByteArray());
				if (type == 0x12) {
					// VERSION 15.0.2000 and ENCRYPTION 2 (not supported), data right after the table
					reply(out, "00000b0006" + "0100110001" + "ff" + "0f0007d00000" + "02");
				} else if (type == 0x10) {
					// LOGINACK (interface 1, TDS 7.4, program "x", version 15.0.2000), DONE
					reply(out, "ad0c00" + "01" + "74000004" + "01" + "7800" + "0f0007d0"
							+ "fd" + "0000" + "0000" + "0000000000000000");
				} else {
					reply(out, "fd" + "0000" + "0000" + "0000000000000000");
				}
			}
		} catch (EOFException e) {
			// the driver closed the connection
		} catch (IOException e) {
			// the listener was closed
		}
	}

	private static void reply(OutputStream out, String hexPayload) throws IOException {
		byte[] payload = bytes(hexPayload);
		byte[] packet = new byte[payload.length + 8];
		// Each reply is a single packet of type 4 with status 1 (end of message).
		packet[0] = 4;
		packet[1] = 1;
		packet[2] = (byte) (packet.length >> 8);
		packet[3] = (byte) packet.length;
		// Byte 6 is the packet number, 1 for a single-packet reply.
		packet[6] = 1;
		System.arraycopy(payload, 0, packet, 8, payload.length);
		out.write(packet);
		out.flush();
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private byte[] next() throws InterruptedException {
		// Waiting at most 10 s turns a silent driver into a failure instead of a hang.
		byte[] m = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(m, "the driver sent nothing");
		return m;
	}

	/** A LOGIN7 string: offset and character count at position pos of the login record. */
	private static String loginString(byte[] login, int pos) {
		// Offset and length are little endian. The offset counts from the start of the login
		// record, and the length is in characters of two UTF-16LE bytes.
		int offset = (login[pos] & 0xFF) | (login[pos + 1] & 0xFF) << 8;
		int chars = (login[pos + 2] & 0xFF) | (login[pos + 3] & 0xFF) << 8;
		return new String(login, offset, chars * 2, StandardCharsets.UTF_16LE);
	}

	@Test
	void preloginAndLoginAsTheServerSeesThem() throws Exception {
		String url = "jdbc:dratalix:sqlserver://localhost:" + listener.getLocalPort() + ";databaseName=testdb";
		try (Connection c = DriverManager.getConnection(url, "sa", "secret")) {
			// PRELOGIN: VERSION, ENCRYPTION, INSTOPT, THREADID with big-endian offsets, then the data:
			// version 9.0.1399, encryption 2 (not supported), no instance name, thread id 0.
			assertEquals("1201002900000100"
					+ "0000150006" + "01001b0001" + "02001c0001" + "03001d0004" + "ff"
					+ "090005770000" + "02" + "00" + "00000000", TemporalCodecTest.hex(next()));

			byte[] packet = next();
			assertEquals(0x10, packet[0]);
			// The 8-byte packet header is stripped; this assumes the login fits in one packet.
			byte[] login = Arrays.copyOfRange(packet, 8, packet.length);
			// The record starts with its own length, little endian, which must equal the bytes
			// received.
			assertEquals(login.length, (login[0] & 0xFF) | (login[1] & 0xFF) << 8);
			assertEquals("04000074", TemporalCodecTest.hex(Arrays.copyOfRange(login, 4, 8)));
			assertEquals((byte) 0xE0, login[24]);
			assertEquals((byte) 0x03, login[25]);
			assertEquals(94, (login[36] & 0xFF) | (login[37] & 0xFF) << 8);
			assertEquals("sa", loginString(login, 40));
			assertEquals("localhost", loginString(login, 52));
			assertEquals("testdb", loginString(login, 68));
			// the password is UCS-2 with each byte's nibbles swapped and XORed with 0xA5
			int passwordAt = (login[44] & 0xFF) | (login[45] & 0xFF) << 8;
			// 6 characters, so 12 password bytes are compared.
			assertEquals(6, (login[46] & 0xFF) | (login[47] & 0xFF) << 8);
			byte[] expected = "secret".getBytes(StandardCharsets.UTF_16LE);
			for (int i = 0; i < expected.length; i++)
				expected[i] = (byte) ((((expected[i] & 0x0F) << 4) | ((expected[i] & 0xF0) >> 4)) ^ 0xA5);
			assertArrayEquals(expected, Arrays.copyOfRange(login, passwordAt, passwordAt + 12));
		}
	}
}
