/*
 * Tests PagedTempBuffer set up with two 1 KB pages in memory. Data beyond those pages goes to a
 * temp file and must read back unchanged, both as a stream and at a given offset. The tests also
 * cover refilling the start of a page that has gone to the file, a pinned buffer that refuses to
 * grow past its pages, and the error codes for bad offsets.
 */
package dratalix.sqlserverutil;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class PagedTempBufferTest {

	@Test
	void spillsPastItsPagesToATempFileAndReadsBack() throws Exception {
		// two 1 KB pages in memory, ten pages of data
		PagedTempBuffer buffer = new PagedTempBuffer(2, 1);
		byte[] data = new byte[10 * 1024 + 100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31 + i / 1024);
		OutputStream out = buffer.getOutputStream();
		// Writing 3000 bytes first ends in the middle of the third page.
		out.write(data, 0, 3000);
		out.write(data, 3000, data.length - 3000);
		assertEquals(data.length, buffer.size());

		InputStream in = buffer.getInputStream();
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		// 700-byte reads do not line up with the 1024-byte pages.
		byte[] chunk = new byte[700];
		for (int n; (n = in.read(chunk)) != -1;)
			back.write(chunk, 0, n);
		assertArrayEquals(data, back.toByteArray());

		byte[] some = new byte[50];
		assertEquals(50, buffer.readBytesAt(5000, some, 0, 50));
		for (int i = 0; i < 50; i++)
			assertEquals(data[5000 + i], some[i]);
	}

	@Test
	void aShortStreamOverAnEvictedPageKeepsTheRestOfThatPage() throws Exception {
		// two 1 KB pages in memory; page 0 is in the temp file once page 2 is written
		PagedTempBuffer buffer = new PagedTempBuffer(2, 1);
		byte[] data = new byte[3 * 1024];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i / 1024 + 1);
		buffer.write(data, 0, data.length);
		// Replaces only the first 100 bytes of page 0 with zeros; the other 924 bytes, which are
		// in the temp file, must still hold 1.
		assertEquals(100, buffer.readFrom(0, new java.io.ByteArrayInputStream(new byte[100])));
		byte[] back = new byte[1024];
		assertEquals(1024, buffer.readBytesAt(0, back, 0, 1024));
		assertEquals(0, back[99]);
		assertEquals(1, back[100]);
		assertEquals(1, back[1023]);
	}

	@Test
	void pinnedPagesAndBadOffsetsAreRefused() throws Exception {
		PagedTempBuffer buffer = new PagedTempBuffer(2, 1);
		buffer.setEvictable(false);
		// only the two pages fit; the write stops there and reports it with a negative count
		assertEquals(-2048, buffer.writeBytesAt(0, new byte[3000], 0, 3000));
		assertEquals(2048, buffer.size());

		PagedTempBuffer small = new PagedTempBuffer(2, 1);
		small.writeBytesAt(0, new byte[10], 0, 10);
		// Offset 10 is the end of 10 bytes, so reading there fails with 1016.
		assertEquals(1016, assertThrows(UtilException.class, () -> small.readByteAt(10)).getCode());
		// Writing at 11 would leave a gap after the 10 bytes, and a negative offset is refused
		// too; both give 1023.
		assertEquals(1023, assertThrows(UtilException.class, () -> small.writeBytesAt(11, new byte[1], 0, 1)).getCode());
		assertEquals(1023, assertThrows(UtilException.class, () -> small.readBytesAt(-1, new byte[1], 0, 1)).getCode());
	}
}
