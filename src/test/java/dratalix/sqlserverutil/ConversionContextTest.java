/*
 * Tests the codecs that ConversionContext.create returns for code page names. Each one must encode
 * text to the expected bytes and decode them back both to a String and into a char array. It also
 * covers a double-byte table codec fed in small reads, a UTF-8 decoder given part of a character,
 * and the error codes for unknown names and tables.
 */
package dratalix.sqlserverutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConversionContextTest {

	@Test
	void codePageCodecsRoundTrip() throws Exception {
		Properties props = new Properties();
		// In 1252, é becomes 0xE9 and € becomes 0x80.
		assertRoundTrip(ConversionContext.create("1252", props), "caf\u00e9 \u20ac", new byte[] {'c', 'a', 'f', (byte) 0xE9, ' ', (byte) 0x80});
		// UCS2 writes two bytes per character, high byte first: A is 0x00 0x41.
		assertRoundTrip(ConversionContext.create("UCS2", props), "A\u00e9", new byte[] {0, 'A', 0, (byte) 0xE9});
		assertRoundTrip(ConversionContext.create("ASCII", props), "abc", new byte[] {'a', 'b', 'c'});
		// 949 is Windows Korean through the alias in transliteration.properties
		assertRoundTrip(ConversionContext.create("949", props), "\uAC00a", new byte[] {(byte) 0xB0, (byte) 0xA1, 'a'});
		assertRoundTrip(ConversionContext.create("UTF8", props), "\u20ac", new byte[] {(byte) 0xE2, (byte) 0x82, (byte) 0xAC});
		// the JVM code page turned into a single-byte table
		props.setProperty("ALLOWVMASSUNIO", "true");
		ConversionContext table = ConversionContext.create("1252", props);
		assertTrue(table instanceof TableCodec);
		assertRoundTrip(table, "caf\u00e9 \u20ac", new byte[] {'c', 'a', 'f', (byte) 0xE9, ' ', (byte) 0x80});
	}

	@Test
	void doubleByteTableCodecKeepsPairsSplitAcrossReads() throws Exception {
		IcuTableCodec codec = new IcuTableCodec("TESTDBCS.t");
		// In the TESTDBCS table, 0x81 0x40 and 0x81 0x41 are two-byte characters and 'a' is one
		// byte.
		byte[] bytes = {'a', (byte) 0x81, 0x40, (byte) 0x81, 0x41};
		assertRoundTrip(codec, "a\uAC00\uB098", bytes);
		// A character the table cannot encode becomes '?'.
		assertArrayEquals(new byte[] {'?'}, codec.encode("\u00e9"));
		Reader reader = codec.openReader(new FilterInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Each read returns at most 2 bytes ('a' 0x81, then 0x40 0x81, then 0x41), so both
				// pairs are split across reads and the reader must carry the lead byte over.
				return super.read(b, off, Math.min(len, 2));
			}
		});
		StringBuilder text = new StringBuilder();
		char[] chars = new char[8];
		for (int n; (n = reader.read(chars, 0, chars.length)) != -1;)
			text.append(chars, 0, n);
		assertEquals("a\uAC00\uB098", text.toString());
	}

	@Test
	void utf8CharacterSplitAfterItsThirdByteIsCompletedByTheNextCall() throws Exception {
		CharsetDecoder coder = new CharsetDecoder("UTF-8");
		byte[] bytes = "\uD83D\uDE00".getBytes("UTF-8");
		char[] chars = new char[4];
		// The first 3 of the 4 bytes of the emoji give no characters; the fourth byte completes
		// the surrogate pair, giving 2 chars.
		assertEquals(0, coder.decode(bytes, 0, 3, chars, 0, 4, false));
		assertEquals(2, coder.decode(bytes, 3, 1, chars, 0, 4, false));
		assertEquals("\uD83D\uDE00", new String(chars, 0, 2));
	}

	@Test
	void unknownNamesAndTablesFail() {
		// 1007 is an unknown code page name; 1005 is a table resource that cannot be found, for
		// both table codec kinds.
		assertEquals(1007, assertThrows(UtilException.class, () -> ConversionContext.create("NoSuchCodePage", new Properties())).getCode());
		assertEquals(1005, assertThrows(UtilException.class, () -> new IcuTableCodec("NOSUCH.t")).getCode());
		assertEquals(1005, assertThrows(UtilException.class, () -> new TableCodec("NOSUCH.t")).getCode());
	}

	/**
	 * Checks all three paths; decodeInto must return the number of chars it wrote.
	 */
	private static void assertRoundTrip(ConversionContext codec, String text, byte[] expected) throws Exception {
		byte[] encoded = codec.encode(text);
		assertArrayEquals(expected, encoded);
		assertEquals(text, codec.decode(encoded, 0, encoded.length));
		char[] chars = new char[text.length()];
		assertEquals(text.length(), codec.decodeInto(encoded, 0, encoded.length, chars, 0));
		assertEquals(text, new String(chars));
	}
}
