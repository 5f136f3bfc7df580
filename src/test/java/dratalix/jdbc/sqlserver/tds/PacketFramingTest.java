package dratalix.jdbc.sqlserver.tds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import dratalix.jdbc.sqlserver.PacketChannel;

/**
 * The TDS packet framing of PacketChannel: the 8-byte header, the transaction header of SQL
 * batches and the split into packets; the TLS handshake framing of TdsOutputStream/TdsInputStream.
 */
class PacketFramingTest {

	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	private PacketChannel channel() {
		// The socket only hands out the byte buffer, so packets are captured without any
		// connection.
		Socket socket = new Socket() {
			@Override
			public OutputStream getOutputStream() {
				return sent;
			}
		};
		return new PacketChannel(socket, null, false, false);
	}

	@Test
	void sqlBatchOnTds72CarriesTheTransactionHeaderThenUcs2Text() throws Exception {
		PacketChannel c = channel();
		c.setTdsVersion(6);
		c.setTransactionId(0x0102030405060708L);
		c.packetType = 1;
		// The ALL_HEADERS block goes before the text, which is UTF-16LE: "ab" becomes 61006200.
		c.writeUnicode("ab");
		c.flush();
		// type 1, status 1 (end of message), length 34 big endian, spid 0, packet 1, window 0;
		// ALL_HEADERS: total 22, header 18, type 2, descriptor little endian, 1 outstanding request.
		assertEquals("0101002200000100"
				+ "16000000" + "12000000" + "0200" + "0807060504030201" + "01000000"
				+ "61006200", TemporalCodecTest.hex(sent.toByteArray()));
	}

	@Test
	void aLongMessageIsSplitIntoNumberedPacketsOnlyTheLastEndsIt() throws Exception {
		PacketChannel c = channel();
		// The packet size includes the 8-byte header, so the first packet carries 504 data bytes
		// and the second the remaining 96.
		c.setPacketSize(512, false);
		c.packetType = 7;
		byte[] data = new byte[600];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		c.writeBytes(data);
		c.flush();
		byte[] out = sent.toByteArray();
		assertEquals(512 + 8 + 96, out.length);
		// first packet: full, status 4 (more follows), length 512, packet number 1
		assertEquals("0704020000000100", TemporalCodecTest.hex(java.util.Arrays.copyOfRange(out, 0, 8)));
		// second packet: status 1, length 104, packet number 2, then the last 96 bytes
		assertEquals("0701006800000200", TemporalCodecTest.hex(java.util.Arrays.copyOfRange(out, 512, 520)));
		// The second packet starts with data[504], so packets are cut with nothing lost or
		// repeated.
		assertEquals((byte) 504, out[520]);
		assertEquals((byte) 599, out[out.length - 1]);
	}

	@Test
	void tlsHandshakeBytesTravelInPreloginPacketsOnlyWhileFlagged() throws Exception {
		TdsOutputStream out = new TdsOutputStream(sent);
		// Only while the flag is set are writes wrapped in 0x12 packets. After that, bytes go out
		// unframed.
		out.setFlag(true);
		out.write(new byte[] { 22, 3, 3 }, 0, 3);
		out.setFlag(false);
		out.write(9);
		// type 0x12, status 1, length 11, packet 1; then the unframed byte
		assertEquals("120100" + "0b00000100" + "160303" + "09", TemporalCodecTest.hex(sent.toByteArray()));

		// The reader must be flagged the same way as the writer was to unwrap the record and then
		// read the raw byte.
		TdsInputStream in = new TdsInputStream(new ByteArrayInputStream(sent.toByteArray()));
		in.setFlag(true);
		byte[] record = new byte[3];
		assertEquals(3, in.read(record, 0, 3));
		assertEquals("160303", TemporalCodecTest.hex(record));
		in.setFlag(false);
		assertEquals(9, in.read());
	}
}
