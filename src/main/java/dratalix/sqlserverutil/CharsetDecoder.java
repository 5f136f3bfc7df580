/*
 * Decodes bytes in a named charset into chars through java.nio, carrying an incomplete byte
 * sequence from one call to the next so the input may be split anywhere. Each decode call first
 * tries to finish any held bytes one source byte at a time, then decodes the rest in a single pass
 * and records charsWritten and bytesConsumed. On the last run it flushes and resets the nio
 * decoder. Unmappable input is always replaced, and malformed input is replaced unless
 * ConversionContext.strict is set.
 */
package dratalix.sqlserverutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public class CharsetDecoder extends Coder 
{

	private java.nio.charset.CharsetDecoder decoder;
	private byte[] pendingBytes;
	private int pendingCount;

	public CharsetDecoder(String encoding) 
	{ 
		Charset cs = Charset.forName(encoding);
		// Sized to two of the charset's longest encoded chars, so a surrogate pair fits.
		pendingBytes = new byte[(int)(2 * cs.newEncoder().maxBytesPerChar())];
		pendingCount = 0;
		decoder = cs.newDecoder();
		decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

		if (!ConversionContext.strict)
			decoder.onMalformedInput(CodingErrorAction.REPLACE);
	}

	@Override
	public int decode(byte[] source, int srcOffset, int srcLength, char[] destination, int dstOffset, int dstLength, boolean lastRun) throws UtilException {
		// With nothing left to decode, or no room to write, a last run with held bytes throws in
		// strict mode; otherwise the held bytes are dropped.
		if ((srcLength == 0 && pendingCount == 0) || dstLength == 0) {
			if (lastRun) {
				if (pendingCount != 0 && ConversionContext.strict)
					throw UtilException.createError("Destination buffer too small or partial character encountered!");
				else
					reset();
			}
			
			charsWritten = bytesConsumed = 0;
			return 0;
		}

		CharBuffer destBuffer = CharBuffer.wrap(destination, dstOffset, dstLength);
		int consumed = 0;
		// Held bytes are topped up from the source one byte at a time and decoded again until the
		// decoder uses all of them. For example, a three-byte character split 1+2 completes after
		// two added bytes. End of input is signalled only on the last run once the source is used
		// up.
		if (pendingCount != 0) {
			ByteBuffer bb = ByteBuffer.wrap(pendingBytes, 0, pendingCount);
			for (int i = 0; pendingCount < pendingBytes.length && srcLength > 0; ++i) {
				pendingBytes[pendingCount++] = source[srcOffset++];
				--srcLength;
				++consumed;
				bb.limit(pendingCount);
				decoder.decode(bb, destBuffer, lastRun && srcLength == 0);
				if (bb.position() == pendingCount) {
					pendingCount = 0;
					break;
				}
			}
			
			if (pendingCount != 0) {
				// The pending bytes still don't form a complete character.
			}
			
			// If the source ran out while finishing the held character, return now with only the
			// counts from this phase.
			if (srcLength == 0) {
				if (lastRun) {
					decoder.flush(destBuffer);
					decoder.reset();
				}
				
				charsWritten = destBuffer.position() - dstOffset;
				bytesConsumed = consumed;
				return charsWritten;
			}
		}

		ByteBuffer bb = ByteBuffer.wrap(source, srcOffset, srcLength);
		CoderResult result = decoder.decode(bb, destBuffer, lastRun);
		// Underflow leaves any unread tail, such as an incomplete sequence, to be copied into
		// pendingBytes for the next call.
		if (result.isUnderflow()) {
			// Partial character - add to pending buffer
			int newOffset = bb.position();
			pendingCount = srcLength - (newOffset - srcOffset);
			for (int i = 0; i < pendingCount; ++i)  {
				pendingBytes[i] = source[newOffset + i];
				--srcOffset;
			}
		} else if (result.isMalformed() || result.isError())
			throw UtilException.createError("Decoding error: " + result.toString());

		// flush writes out anything the charset still holds, and reset readies the decoder for a
		// new stream.
		if (lastRun) {
			decoder.flush(destBuffer);
			decoder.reset();
		}

		// Bytes taken to complete a pending character count as consumed too.
		bytesConsumed = bb.position() - srcOffset + consumed;
		charsWritten = destBuffer.position() - dstOffset;

		return charsWritten;
	}

	/**
	 * Drops both the nio decoder's state and any held bytes.
	 */
	public void reset() {
		decoder.reset();
		pendingCount = 0;
	}
	
}
