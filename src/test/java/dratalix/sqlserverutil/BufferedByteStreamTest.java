/*
 * Checks that BufferedByteStream turns each byte into two upper-case ASCII hex digits.
 */
package dratalix.sqlserverutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BufferedByteStreamTest {

	@Test
	void eachByteBecomesTwoHexDigitsAlsoAcrossOddReads() throws Exception {
		InputStream hex = new BufferedByteStream(new ByteArrayInputStream(new byte[] {0x01, (byte) 0xAB, 0x7F}));
		byte[] out = new byte[6];
		// Reading 3 of the 6 characters stops inside byte 0xAB ("01A"), so the next read must
		// start with "B".
		int n = hex.read(out, 0, 3);
		assertEquals(3, n);
		while (n < 6)
			n += hex.read(out, n, 6 - n);
		assertEquals(-1, hex.read());
		assertEquals("01AB7F", new String(out, StandardCharsets.US_ASCII));
	}
}
