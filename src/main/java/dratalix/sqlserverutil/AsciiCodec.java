/*
 * Converts between Java chars and single bytes: encoding keeps only the low 8 bits of each char,
 * and decoding maps each byte to the char 0–255. The string methods work through the inherited
 * charBuffer and byteBuffer, so encodeWithLength hands back that shared buffer and reports the
 * valid length in lengthOut[0], and encode builds on it. The stream methods copy in pieces of at
 * most chunkSize and fail with 1002 if the source ends early. openReader and openInputStream wrap
 * a source stream, and openInputStream widens each byte into two output bytes.
 */
package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * <em>AsciiCodec</em>, a codec for converting between bytes and Java String
 * objects, with each byte in the output byte array specifying exactly one
 * character. When encoding, the high order byte of each character is
 * discarded; when decoding, each byte is taken as an unsigned character value.
 */
public class AsciiCodec extends ConversionContext
{
	private static String footprint = "$Revision: #1 $";
	/**
	 * Scratch one-element array that encode reuses to receive the length from encodeWithLength; it
	 * is created on the first encode call.
	 */
	private int[] lengthOut = null;
	/**
	 * Hand-off slot: openReader and openInputStream set it while holding the codec lock, and the
	 * wrapper they return copies it into its own field when it is constructed.
	 */
	private InputStream input;

	public AsciiCodec() {
		initialize();
	}

	/**
	 * Each char maps to exactly one byte, so the minimum and maximum byte counts are both 1.
	 */
	@Override
	public boolean isFixedWidth() {
		return true;
	}

	@Override
	public int getMaxByteCount() {
		return 1;
	}

	@Override
	public int getMinByteCount() {
		return 1;
	}

	@Override
	public byte[] encode(String strIn) throws UtilException {
		if (lengthOut == null)
			lengthOut = new int[1];
		// encodeWithLength returns the shared byteBuffer, which can be longer than the string, so
		// the result is cut to strIn.length(); "AB" yields two bytes.
		return ByteUtils.resize(encodeWithLength(strIn, lengthOut), strIn.length());
	}

	@Override
	public int encodeChars(char[] inBuffer, int charPos, int byteCount, byte[] outBuffer, int bytePos) throws UtilException {
		// byteCount also serves as the char count because the mapping is one to one; the cast
		// keeps the low byte, so 'é' (0xE9) stays 0xE9 and U+0141 becomes 0x41.
		for (int i = 0; i < byteCount; i++)
			outBuffer[bytePos + i] = (byte) inBuffer[charPos + i];
		return byteCount;
	}

	@Override
	public byte[] encodeWithLength(String strIn, int[] lengthOut) throws UtilException {
		int length = strIn.length();
		// The returned array is byteBuffer itself and not a copy, so a caller must use only the
		// first lengthOut[0] bytes and must finish with them before the next call on this codec.
		ensureCapacity(length);
		strIn.getChars(0, length, charBuffer, 0);
		for (int i = 0; i < length; i++)
			byteBuffer[i] = (byte) charBuffer[i];
		lengthOut[0] = length;
		return byteBuffer;
	}

	/**
	 * Copies byteCount bytes in chunks of at most chunkSize; a stream that ends early raises
	 * UtilException 1002 rather than returning a short copy.
	 */
	@Override
	public void decodeStream(InputStream is, int byteCount, OutputStream os) throws UtilException {
		ensureCapacity(chunkSize);
		int copyLen, bytes;
		try {
			while (byteCount > 0) {
				copyLen = Math.min(byteCount, chunkSize);
				// read may return fewer bytes than copyLen; only the count actually read is
				// written and subtracted, so one chunk can take several passes.
				bytes = is.read(byteBuffer, 0, copyLen);
				if (bytes == -1) {
					throw new UtilException(1002);
				} else {
					os.write(byteBuffer, 0, bytes);
				}
				byteCount -= bytes;
			}
		} catch (IOException e) {
			// An IO failure is rewrapped, and only its message is kept.
			throw UtilException.createError(e.getMessage());
		}
	}

	@Override
	public void encodeStream(Reader is, int byteCount, OutputStream os) throws UtilException {
		ensureCapacity(chunkSize);
		int copyLen, bytes, i;
		try {
			while (byteCount > 0) {
				copyLen = Math.min(byteCount, chunkSize);
				// Here byteCount counts chars taken from the Reader, and each char is narrowed to
				// one byte before it is written.
				bytes = is.read(charBuffer, 0, copyLen);
				if (bytes == -1) {
					throw new UtilException(1002);
				} else {
					for (i = 0; i < bytes; i++)
						byteBuffer[i] = (byte) charBuffer[i];
					os.write(byteBuffer, 0, bytes);
				}
				byteCount -= bytes;
			}
		} catch (IOException e) {
			throw UtilException.createError(e.getMessage());
		}
	}

	private final void copyBytesToChars(byte[] byteBuffer, int bytePos, char[] charBuffer, int charPos, int length) {
		for (int i = 0; i < length; i++)
			charBuffer[i + charPos] = (char) (byteBuffer[i + bytePos] & 0xff);
	}

	@Override
	public String decode(byte[] buffer, int offset, int length) throws UtilException {
		// Empty input returns EMPTY_STRING before any buffer is touched.
		if (length == 0)
			return EMPTY_STRING;
		ensureCapacity(length);
		copyBytesToChars(buffer, offset, charBuffer, 0, length);
		return new String(charBuffer, 0, length);
	}

	@Override
	public int decodeInto(byte[] byteBuffer, int bytePos, int length, char[] charBuffer, int charPos) throws UtilException {
		if (length == 0)
			return 0;
		// length is capped at the size of the whole source array, and the return value is the
		// count actually copied.
		if (length > byteBuffer.length)
			length = byteBuffer.length;
		copyBytesToChars(byteBuffer, bytePos, charBuffer, charPos, length);
		return length;
	}

	@Override
	public synchronized Reader openReader(InputStream is) throws UtilException {
		this.input = is;
		return new Reader() {
			private InputStream input = AsciiCodec.this.input;
			private byte[] buffer;

			@Override
			public int read() throws IOException {
				int v = input.read();
				if (v == -1)
					return -1;
				// Returns a value from 0 to 255, or -1 at end of stream.
				return (char) (v & 0xff);
			}

			@Override
			public int read(char[] carray, int bstart, int blen) throws IOException {
				// The byte buffer grows to the largest blen requested and is then reused; a 0 or
				// -1 from the source is passed straight through.
				if (buffer == null)
					buffer = new byte[blen];
				else if (buffer.length < blen)
					buffer = new byte[blen];
				int numRead = input.read(buffer, 0, blen);
				if (numRead <= 0)
					return numRead;
				copyBytesToChars(buffer, 0, carray, bstart, numRead);
				return numRead;
			}

			@Override
			public void close() throws IOException {
				input.close();
			}
		};
	}

	@Override
	public synchronized InputStream openInputStream(InputStream is, int rawLen) throws UtilException {
		this.input = is;
		return new InputStream() {
			private InputStream input = AsciiCodec.this.input;

			@Override
			public int read() throws IOException {
				// Each source byte is delivered as a 2 byte unicode character,
				// so single bytes cannot be returned.
				throw new IOException("Single byte reads are not supported by this InputStream derivative");
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Rounds len down to an even count because each output char takes two bytes; a len
				// of 7 becomes 6, so at most 3 source bytes are read.
				len &= 0xFFFFFFFE;
				if (len == 0)
					return 0;
				int numRead = input.read(b, off, len / 2);
				if (numRead == -1)
					return -1;

				// widen in place from the end: each byte becomes byte, 0x00
				int pos = off + (numRead << 1) - 1;
				for (int count = numRead - 1; count >= 0; count--) {
					b[pos--] = b[off + count];
					b[pos--] = (byte) 0;
				}
				// The returned count is twice the number of source bytes read.
				return numRead << 1;
			}

			@Override
			public void close() throws IOException {
				input.close();
			}
		};
	}

	@Override
	protected Coder createCoder() throws UtilException {
		return new CharsetDecoder("ISO-8859-1");
	}
}
