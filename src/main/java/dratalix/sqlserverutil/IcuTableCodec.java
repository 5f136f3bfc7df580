package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.HashMap;

/**
 * Single- and double-byte codec driven by a table file (translit.type ICU_TABLE). The file holds,
 * all chars big-endian: 256 chars, the char of each byte value; a 2-byte count of lead bytes; for
 * each lead byte the byte itself and the 256 chars of its trail bytes; then the default byte,
 * which encodes every char no entry maps to. U+FFFD marks an unmapped pair. Nothing may follow.
 */
public class IcuTableCodec extends ConversionContext
{
	private static String footprint = "$Revision: #1 $";

	private static final char UNMAPPED = '\uFFFD';

	/**
	 * Maps a table name to the first codec built for it. It is guarded by locking the map, and
	 * entries stay for the life of the class.
	 */
	private static HashMap tableCache = new HashMap();

	private int[] singleByteMap;

	private int[][] doubleByteMap;

	/** For each char: the byte, or lead << 8 | trail for a pair, or -1 when unmapped. */
	private int[] encodeMap;

	private byte defaultByte;

	private int[] lengthHolder;

	public IcuTableCodec(String tableName) throws UtilException
	{
		IcuTableCodec cached;
		// The read happens under the lock, so a new name is read only once. A failed read throws
		// before put, leaving nothing cached.
		synchronized (tableCache)
		{
			cached = (IcuTableCodec) tableCache.get(tableName);
			if (cached == null)
			{
				readTable(tableName);
				tableCache.put(tableName, this);
				cached = this;
			}
		}
		// Instances for one name share the same arrays.
		singleByteMap = cached.singleByteMap;
		doubleByteMap = cached.doubleByteMap;
		encodeMap = cached.encodeMap;
		defaultByte = cached.defaultByte;
		initialize();
	}

	private void readTable(String tableName) throws UtilException
	{
		InputStream in;
		try
		{
			in = new ResourceLoader(new PackageFootprint().getClass(), tableName).openStream();
		}
		catch (PrivilegedActionException e)
		{
			throw new UtilException(1005, tableName);
		}
		// A null stream and a failed privileged open both report code 1005.
		if (in == null)
			throw new UtilException(1005, tableName);
		try
		{
			singleByteMap = new int[256];
			doubleByteMap = new int[256][];
			for (int i = 0; i < 256; i++)
				singleByteMap[i] = readChar(in);
			int leadCount = readChar(in);
			// The count is two bytes. A repeated lead byte replaces its earlier row.
			for (int n = 0; n < leadCount; n++)
			{
				int lead = readByte(in);
				doubleByteMap[lead] = new int[256];
				for (int t = 0; t < 256; t++)
					doubleByteMap[lead][t] = readChar(in);
			}
			defaultByte = (byte) readByte(in);
			// Trailing bytes fail like a short read, with code 1008.
			if (in.read() != -1)
				throw new IOException();
		}
		catch (IOException e)
		{
			throw new UtilException(1008, tableName);
		}
		finally
		{
			try
			{
				// A close error is ignored, since the table is already read or has already failed.
				in.close();
			}
			catch (IOException e)
			{
			}
		}
		buildEncodeMap();
	}

	private static int readByte(InputStream in) throws IOException
	{
		int b = in.read();
		if (b == -1)
			throw new IOException();
		return b;
	}

	private static int readChar(InputStream in) throws IOException
	{
		// Big-endian: bytes 0x30 0x42 give 0x3042.
		return (readByte(in) << 8) | readByte(in);
	}

	/**
	 * Pairs are entered first, so a char that both a single byte and a pair decode to encodes as
	 * the single byte.
	 */
	private void buildEncodeMap()
	{
		encodeMap = new int[65536];
		java.util.Arrays.fill(encodeMap, -1);
		// Running downwards lets the lowest pair, then the lowest byte, win when several decode to
		// the same char.
		for (int lead = 255; lead >= 0; lead--)
			if (doubleByteMap[lead] != null)
				for (int t = 255; t >= 0; t--)
					if (doubleByteMap[lead][t] != UNMAPPED)
						encodeMap[doubleByteMap[lead][t]] = (lead << 8) | t;
		// Lead bytes are skipped. The decoder never uses their single-byte entry, so encoding must
		// not produce it.
		for (int b = 255; b >= 0; b--)
			if (doubleByteMap[b] == null && singleByteMap[b] != UNMAPPED)
				encodeMap[singleByteMap[b]] = b;
	}

	@Override
	public boolean isFixedWidth()
	{
		return false;
	}

	@Override
	public int getMaxByteCount()
	{
		return 2;
	}

	@Override
	public int getMinByteCount()
	{
		return 1;
	}

	@Override
	public int encodeChars(char[] from, int fromOffset, int length, byte[] into, int intoOffset) throws UtilException
	{
		// into needs room for up to two bytes per char.
		int pos = intoOffset;
		for (int i = 0; i < length; i++)
		{
			int code = encodeMap[from[fromOffset + i]];
			if (code == -1)
				into[pos++] = defaultByte;
			else if (code > 0xFF)
			{
				// A pair keeps its lead in the high byte, so 0x8140 writes 0x81, then 0x40.
				into[pos++] = (byte) (code >> 8);
				into[pos++] = (byte) code;
			}
			else
				into[pos++] = (byte) code;
		}
		return pos - intoOffset;
	}

	@Override
	public byte[] encode(String text) throws UtilException
	{
		if (lengthHolder == null)
			lengthHolder = new int[1];
		// Reuses this instance's lengthHolder and shared buffers.
		byte[] encoded = encodeWithLength(text, lengthHolder);
		return ByteUtils.resize(encoded, lengthHolder[0]);
	}

	/**
	 * Returns the shared byteBuffer; length[0] tells how many of its bytes are valid.
	 */
	@Override
	public byte[] encodeWithLength(String text, int[] length) throws UtilException
	{
		int chars = text.length();
		ensureCapacity(chars);
		text.getChars(0, chars, charBuffer, 0);
		length[0] = encodeChars(charBuffer, 0, chars, byteBuffer, 0);
		return byteBuffer;
	}

	/**
	 * Each byte is taken as the char of the same value and written in this code page.
	 */
	@Override
	public void decodeStream(InputStream in, int length, OutputStream out) throws UtilException
	{
		ensureCapacity(chunkSize);
		byte[] raw = new byte[chunkSize];
		try
		{
			while (length > 0)
			{
				// A short read is fine. Only end of stream before length bytes fails, with 1002.
				int count = in.read(raw, 0, Math.min(length, chunkSize));
				if (count == -1)
					throw new UtilException(1002);
				for (int i = 0; i < count; i++)
					charBuffer[i] = (char) (raw[i] & 0xFF);
				out.write(byteBuffer, 0, encodeChars(charBuffer, 0, count, byteBuffer, 0));
				length -= count;
			}
		}
		catch (IOException e)
		{
			throw UtilException.createError(e.getMessage());
		}
	}

	@Override
	public void encodeStream(Reader in, int length, OutputStream out) throws UtilException
	{
		ensureCapacity(chunkSize);
		try
		{
			while (length > 0)
			{
				int count = in.read(charBuffer, 0, Math.min(length, chunkSize));
				if (count == -1)
					throw new UtilException(1002);
				out.write(byteBuffer, 0, encodeChars(charBuffer, 0, count, byteBuffer, 0));
				length -= count;
			}
		}
		catch (IOException e)
		{
			throw UtilException.createError(e.getMessage());
		}
	}

	@Override
	public String decode(byte[] data, int offset, int length) throws UtilException
	{
		if (length == 0)
			return EMPTY_STRING;
		ensureCapacity(length);
		// length chars of room suffice, as each char takes at least one byte. With finalPart true,
		// a trailing lead byte becomes '?' or, when strict, an error.
		int chars = createCoder().decode(data, offset, length, charBuffer, 0, length, true);
		return new String(charBuffer, 0, chars);
	}

	/**
	 * Writes no more chars than fit after toOffset.
	 */
	@Override
	public int decodeInto(byte[] from, int offset, int length, char[] to, int toOffset) throws UtilException
	{
		if (length == 0)
			return 0;
		// A fresh decoder per call, so no pending lead byte carries over between calls.
		return createCoder().decode(from, offset, length, to, toOffset, to.length - toOffset, true);
	}

	/**
	 * A pair split between two reads is completed by the decoder; a lead byte left at the end of
	 * the stream is dropped.
	 */
	@Override
	public Reader openReader(final InputStream in) throws UtilException
	{
		// One decoder for the life of the reader keeps a lead byte that is split between reads.
		final Coder coder = createCoder();
		return new Reader()
		{
			private byte[] raw = new byte[0];

			@Override
			public int read(char[] cbuf, int off, int len) throws IOException
			{
				if (len == 0)
					return 0;
				if (raw.length < len)
					raw = new byte[len];
				int chars = 0;
				// A read holding only a lead byte decodes to no chars. Looping keeps a non-empty
				// request from returning 0.
				while (chars == 0)
				{
					// Each char takes at least one byte, so len bytes never give more than len chars.
					int count = in.read(raw, 0, len);
					if (count == -1)
						return -1;
					try
					{
						chars = coder.decode(raw, 0, count, cbuf, off, len, false);
					}
					catch (UtilException e)
					{
						throw e.toIOException();
					}
				}
				return chars;
			}

			@Override
			public void close() throws IOException
			{
				in.close();
			}
		};
	}

	/**
	 * A stream of the decoded chars as big-endian byte pairs.
	 */
	@Override
	public InputStream openInputStream(InputStream in, int size) throws UtilException
	{
		final Reader reader = openReader(in);
		return new InputStream()
		{
			private char[] chars = new char[0];

			@Override
			public int read() throws IOException
			{
				throw new IOException("Single byte reads are not supported by this InputStream derivative");
			}

			@Override
			public int read(byte[] data, int offset, int length) throws IOException
			{
				// Two bytes per char. An odd last byte of room stays unused, and a length below 2
				// returns 0.
				int wanted = length / 2;
				if (wanted == 0)
					return 0;
				if (chars.length < wanted)
					chars = new char[wanted];
				int count = reader.read(chars, 0, wanted);
				if (count == -1)
					return -1;
				for (int i = 0; i < count; i++)
				{
					data[offset++] = (byte) (chars[i] >> 8);
					data[offset++] = (byte) chars[i];
				}
				return count << 1;
			}

			@Override
			public void close() throws IOException
			{
				reader.close();
			}
		};
	}

	@Override
	protected Coder createCoder() throws UtilException
	{
		return new DbcsTableDecoder(singleByteMap, doubleByteMap);
	}
}
