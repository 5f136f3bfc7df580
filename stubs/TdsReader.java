/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the body of one client message (the packets already joined), little-endian unless named
 * otherwise.
 */
final class TdsReader
{
	final byte[] data;
	int pos;

	TdsReader(byte[] data)
	{
		this.data = data;
	}

	boolean hasMore()
	{
		return pos < data.length;
	}

	int u8()
	{
		return data[pos++] & 0xFF;
	}

	int u16()
	{
		return u8() | (u8() << 8);
	}

	int i32()
	{
		return u16() | (u16() << 16);
	}

	long i64()
	{
		return (i32() & 0xFFFFFFFFL) | ((long) i32() << 32);
	}

	byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		System.arraycopy(data, pos, b, 0, n);
		pos += n;
		return b;
	}

	String text(int byteCount, Charset charset)
	{
		String s = new String(data, pos, byteCount, charset);
		pos += byteCount;
		return s;
	}

	/** UCS-2 text of the given number of characters. */
	String ucs2(int chars)
	{
		return text(chars * 2, StandardCharsets.UTF_16LE);
	}

	/** Skips the ALL_HEADERS block (its first DWORD is its total length) that TDS 7.2+ requests start with. */
	void skipAllHeaders()
	{
		// The headers, transaction descriptor included, are skipped unread, unlike SQL Server,
		// which reads them.
		int start = pos;
		pos = start + i32();
	}

	/** A PLP value: total length (all ones = NULL), then length-prefixed chunks up to a 0 chunk. */
	byte[] plp()
	{
		long total = i64();
		if (total == -1L)
			return null;
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int n = i32(); n != 0; n = i32())
			all.write(bytes(n), 0, n);
		return all.toByteArray();
	}
}
