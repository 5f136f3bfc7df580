/*
 * Tests Blob, Clob, SQLXML and the length-limited streams over their backing sources: an input
 * stream, a reader, or paged buffers that spill to a temp file. Each LOB is read, written past its
 * end, searched, truncated and freed, with 1-based positions as JDBC uses. The spill tests write
 * more than the memory pages hold, so reads must come back from the temp file. ERRORS turns every
 * failure into a plain SQLException carrying the key.
 */
package dratalix.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Random;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

import dratalix.sqlserverutil.PagedTempBuffer;

class LobTest {

	// Plain exceptions with the key in the message (the driver's catalogue is only used where a
	// class reads it directly).
	static final ExceptionFactory ERRORS = new ExceptionFactory() {
		@Override
		public SQLException createException(int key) {
			return new SQLException("error " + key);
		}

		@Override
		public SQLException createException(int key, String[] args) {
			return new SQLException("error " + key + " " + Arrays.toString(args));
		}

		@Override
		public SQLException translateException(Exception e) {
			return new SQLException(e);
		}
	};

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void blobReadsWritesTruncatesAndSearches() throws Exception {
		BinaryBlob blob = new BinaryBlob(new BlobSource(ERRORS, new ByteArrayInputStream(bytes("hello world"))), null, ERRORS);
		assertEquals(11, blob.length());
		// Position 7 of "hello world" is 'w', so five bytes from there give "world".
		assertArrayEquals(bytes("world"), blob.getBytes(7, 5));
		// Starting the search at 6 skips the 'o' at 5 and finds the one at 8.
		assertEquals(8, blob.position(bytes("o"), 6));
		assertEquals(-1, blob.position(bytes("x"), 1));

		// Writing at length + 1 (12) appends; the return value is the count of bytes written.
		assertEquals(2, blob.setBytes(12, bytes("!!")));
		assertArrayEquals(bytes("hello world!!"), blob.getBinaryStream().readAllBytes());

		blob.truncate(5);
		assertArrayEquals(bytes("hello"), blob.getBytes(1, 100));
		// Truncating to more than the current length (6 > 5) is refused.
		assertThrows(SQLException.class, () -> blob.truncate(6));

		blob.free();
		assertThrows(SQLException.class, blob::length);
	}

	@Test
	void blobLargerThanItsMemoryPagesSpillsToTempFile() throws Exception {
		// One 2 KB page in memory: the other pages go to the temp file and come back from it.
		BinaryBlob blob = new BinaryBlob(new BlobSource(ERRORS, new PagedTempBuffer(2)), null, ERRORS);
		// 10000 bytes fill about five 2048-byte pages, so four of them must go to the temp file.
		byte[] data = new byte[10000];
		new Random(42).nextBytes(data);
		assertEquals(data.length, blob.setBytes(1, data));
		assertArrayEquals(data, blob.getBytes(1, data.length));
		// Bytes 4091 to 6200 cross the page boundaries at 4096 and 6144, so this read has to join
		// three pages.
		assertArrayEquals(Arrays.copyOfRange(data, 4090, 6200), blob.getBinaryStream(4091, 2110).readAllBytes());
		// The pattern taken from index 9000 is found at position 9001, in the last page.
		assertEquals(9001, blob.position(Arrays.copyOfRange(data, 9000, 9100), 1));
		blob.free();
	}

	@Test
	void clobReadsWritesTruncatesAndSearches() throws Exception {
		ClobImpl clob = new ClobImpl(new ClobReaderSource(ERRORS, new StringReader("abcabc")), null, ERRORS);
		assertEquals("bca", clob.getSubString(2, 3));
		// "ca" first begins at position 3 of "abcabc".
		assertEquals(3, clob.position("ca", 1));
		assertEquals(-1, clob.position("cb", 1));

		// Writing at 7 appends after the six existing chars, growing the length to 8.
		assertEquals(2, clob.setString(7, "de"));
		assertEquals(8, clob.length());
		char[] chars = new char[8];
		assertEquals(8, clob.getCharacterStream().read(chars));
		assertEquals("abcabcde", new String(chars));

		clob.truncate(4);
		// Asking for 10 chars when 4 remain returns just those 4.
		assertEquals("abca", clob.getSubString(1, 10));
		clob.free();
		assertThrows(SQLException.class, clob::length);
	}

	@Test
	void clobLargerThanItsMemoryBlocksSpillsToTempFile() throws Exception {
		// memorySize 4 gives one block of 2048 chars.
		ClobImpl clob = new ClobImpl(new CharBuffer(4, ERRORS), null, ERRORS);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 9000; i++)
			text.append((char) ('a' + i % 26 + (i / 26) % 3));
		text.append("END");
		clob.setString(1, text.toString());
		assertEquals(text.toString(), clob.getSubString(1, text.length()));
		assertEquals(9001, clob.position("END", 1));
		clob.free();
	}

	@Test
	void clobTruncatedAfterSpillingKeepsTheCharsBeforeTheCut() throws Exception {
		// memorySize 4 gives one block of 2048 chars; the temp file holds two bytes a char.
		ClobImpl clob = new ClobImpl(new CharBuffer(4, ERRORS), null, ERRORS);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 9000; i++)
			text.append((char) ('a' + i % 26));
		clob.setString(1, text.toString());
		// A cut at 3000 falls inside the second 2048-char block, past the memory block, so the
		// kept chars come from both memory and the temp file.
		clob.truncate(3000);
		assertEquals(text.substring(0, 3000), clob.getSubString(1, 3000));
		clob.free();
	}

	@Test
	void limitedStreamsStopAtMaxLengthMeasureAnUnknownLengthAndRefuseAWrongOne() throws Exception {
		LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(bytes("0123456789")), -1, null, ERRORS);
		// Length -1 marks the length as unknown; maxLength set afterwards caps what reads return.
		in.maxLength = 4;
		assertArrayEquals(bytes("0123"), in.readAllBytes());

		LimitedReader reader = new LimitedReader(new StringReader("abcdef"), -1, null, ERRORS);
		reader.maxLength = 3;
		char[] chars = new char[10];
		int n = 0, r;
		while ((r = reader.read(chars, n, chars.length - n)) != -1)
			n += r;
		assertEquals("abc", new String(chars, 0, n));

		LimitedInputStream unknown = new LimitedInputStream(new ByteArrayInputStream(bytes("0123456789")), -1, null, ERRORS);
		// With an unknown length, getLength measures the stream as 10, and all ten bytes can still
		// be read afterwards.
		assertEquals(10, unknown.getLength());
		assertArrayEquals(bytes("0123456789"), unknown.readAllBytes());

		// A declared length equal to the real one (3) reads through without error.
		assertArrayEquals(bytes("abc"), new LimitedInputStream(new ByteArrayInputStream(bytes("abc")), 3, null, ERRORS).readAllBytes());
		// The message of a wrong length comes from the driver's catalogue (6031).
		ExceptionFactory errors = new ExceptionFactory("SQLServer");
		InputStream shorter = new LimitedInputStream(new ByteArrayInputStream(bytes("abc")), 5, null, errors);
		// Declaring 5 when 3 bytes arrive fails the read with IOException, and so does declaring 2
		// when 3 are there.
		assertThrows(IOException.class, shorter::readAllBytes);
		InputStream longer = new LimitedInputStream(new ByteArrayInputStream(bytes("abc")), 2, null, errors);
		assertThrows(IOException.class, longer::readAllBytes);
	}

	@Test
	void sqlXmlWrittenThroughSaxResultReadsBackAsText() throws Exception {
		SqlXmlImpl xml = new SqlXmlImpl(null, ERRORS);
		// setResult hands back a SAXResult whose events the identity transformer turns into stored
		// XML text.
		SAXResult result = xml.setResult(SAXResult.class);
		TransformerFactory.newInstance().newTransformer().transform(new StreamSource(new StringReader("<a x=\"1\">t</a>")), result);
		assertTrue(xml.getString().contains("<a x=\"1\">t</a>"));
		// A second getString throws, so the value can be read only once.
		assertThrows(SQLException.class, xml::getString);
	}

	@Test
	void sqlXmlSaxResultKeepsNamespaceDeclarations() throws Exception {
		SqlXmlImpl xml = new SqlXmlImpl(null, ERRORS);
		SAXResult result = xml.setResult(SAXResult.class);
		TransformerFactory.newInstance().newTransformer().transform(
				new StreamSource(new StringReader("<a xmlns=\"urn:u\" xmlns:p=\"urn:v\"><p:b/></a>")), result);
		String text = xml.getString();
		// Namespace declarations on the root element must survive the trip through SAX events.
		assertTrue(text.contains("xmlns=\"urn:u\"") && text.contains("xmlns:p=\"urn:v\""), text);
	}
}
