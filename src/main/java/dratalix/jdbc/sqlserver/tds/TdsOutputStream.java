package dratalix.jdbc.sqlserver.tds;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream of a TdsSocket. While its flag is on (during the TLS handshake that follows the
 * prelogin), every write goes out as one TDS PRELOGIN packet: the 8-byte header (type 0x12,
 * status 0x01 end of message, big-endian length including the header, SPID 0, packet id 1,
 * window 0) followed by the bytes written. With the flag off the bytes pass through unchanged.
 */
public class TdsOutputStream extends OutputStream {

	private static String footprint = "$Revision: #1 $";

	/** largest payload one packet can carry; its length field is 16 bits and counts the header */
	private static final int MAX_PAYLOAD = 0xFFFF - 8;

	/** the socket's own stream */
	private final OutputStream out;

	/** true while the handshake is being framed */
	private boolean flag = false;

	public TdsOutputStream(OutputStream out) {
		this.out = out;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public void write(int b) throws IOException {
		if (!flag) {
			out.write(b);
			return;
		}
		// One byte goes out as a whole 9-byte packet.
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (!flag) {
			out.write(b, off, len);
			return;
		}
		// A write longer than one packet can hold is split over several packets.
		while (len > 0) {
			// E.g. a 70000-byte write goes out as packets of 65527 and 4473 bytes.
			int n = Math.min(len, MAX_PAYLOAD);
			byte[] packet = new byte[n + 8];
			packet[0] = 0x12;
			packet[1] = 0x01;
			// The length is big-endian; e.g. n = 300 gives 0x01 0x34.
			packet[2] = (byte) ((n + 8) >> 8);
			packet[3] = (byte) (n + 8);
			// SPID (bytes 4 and 5) and window (byte 7) stay 0 from the new array.
			packet[6] = 1;
			System.arraycopy(b, off, packet, 8, n);
			// Nothing is flushed per packet; the caller flushes.
			out.write(packet, 0, packet.length);
			off += n;
			len -= n;
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
