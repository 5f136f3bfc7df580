package dratalix.jdbc.sqlserver.tds;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a TdsSocket. While its flag is on (during the TLS handshake that follows the
 * prelogin), the server's bytes arrive inside TDS PRELOGIN packets; the 8-byte packet headers are
 * read off and only the payload, the TLS records, is handed on. With the flag off the bytes pass
 * through unchanged.
 */
public class TdsInputStream extends InputStream {

	private static String footprint = "$Revision: #1 $";

	/** the socket's own stream */
	private final InputStream in;

	/** true while the handshake is being unwrapped */
	private boolean flag = false;

	/** payload bytes of the current packet not yet handed on */
	private int remaining = 0;

	private final byte[] header = new byte[8];

	public TdsInputStream(InputStream in) {
		this.in = in;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
		// Resetting drops what was left of the current packet, so the flag should only change on a
		// packet boundary.
		this.remaining = 0;
	}

	/**
	 * Reads packet headers until one with a payload comes. Returns false at end of stream.
	 */
	private boolean nextPacket() throws IOException {
		// Packets whose length is exactly 8 carry no payload and are skipped.
		while (remaining == 0) {
			int n = 0;
			// A read may return fewer bytes than asked, so loop until the whole header is in.
			while (n < 8) {
				int r = in.read(header, n, 8 - n);
				if (r == -1) {
					// End of stream inside a header ends the stream; the partial header is
					// dropped.
					return false;
				}
				n += r;
			}
			// The length is big-endian and counts the 8 header bytes.
			remaining = (((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8;
			// A declared length below 8 cannot hold its own header.
			if (remaining < 0) {
				throw new IOException("Invalid TDS packet length in TLS handshake: " + (remaining + 8));
			}
		}
		return true;
	}

	public int read() throws IOException {
		if (!flag) {
			return in.read();
		}
		if (!nextPacket()) {
			return -1;
		}
		int b = in.read();
		if (b != -1) {
			remaining--;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (!flag) {
			return in.read(b, off, len);
		}
		// A zero-length read returns at once without waiting for a header, as InputStream
		// requires.
		if (len == 0) {
			return 0;
		}
		if (!nextPacket()) {
			return -1;
		}
		// Never reads past the current packet, so the next header is not handed on as payload.
		int n = in.read(b, off, Math.min(len, remaining));
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	public int available() throws IOException {
		if (!flag) {
			return in.available();
		}
		// Bounded by the current packet: with remaining 0 this is 0 even when header bytes are
		// waiting.
		return Math.min(remaining, in.available());
	}

	public void close() throws IOException {
		in.close();
	}
}
