package dratalix.sqlserverutil;

/**
 * Decodes UTF-8 to UTF-16 chars across calls. A sequence cut off at the end of one call's input is
 * held in pendingBytes. A low surrogate that did not fit is held in pendingSurrogate. Either one
 * is emitted first on the next call.
 */
public class Utf8Decoder extends Coder 
{
	
	private byte[] pendingBytes;
	private int pendingCount;
	private char pendingSurrogate;
	private boolean hasPendingSurrogate;

	public Utf8Decoder() 
	{
		pendingBytes = new byte[4];
		pendingCount = 0;
		hasPendingSurrogate = false;
	}
	
	@Override
	public int decode(byte[] source, int srcOffset, int srcLength, char[] destination, int dstOffset, int dstLength, boolean lastRun) throws UtilException 
	{
		// With no input and no held surrogate, or no room, nothing is decoded. On the last run anything
		// still held throws in strict mode and is otherwise discarded.
		if ((srcLength == 0 && !hasPendingSurrogate) || dstLength == 0) 
		{
			if (lastRun) 
			{
				if ((pendingCount != 0 || hasPendingSurrogate) && ConversionContext.strict)
					throw UtilException.createError("Destination buffer too small or partial character encountered!");
				else
					reset();
			}
			
			charsWritten = bytesConsumed = 0;
			return 0;
		}
				
		// Save incoming sizes
		int srcAvailable = srcLength;
		int dstAvailable = dstLength;
		
		// Start by outputting a pending surrogate, if we have one.
		// We know we have room for at least one character. 
		if (hasPendingSurrogate) 
		{
			// Held bytes and a held surrogate never coexist. Holding either one empties
			// srcAvailable or dstAvailable and ends the loop.
			destination[dstOffset++] = pendingSurrogate;
			hasPendingSurrogate = false;
			--dstAvailable;
		} 
		else 
		{
			// Otherwise, handle any pending bytes. This method call updates bytesConsumed and charsWritten.
			if (pendingCount != 0) 
			{
				// If the held sequence is still incomplete, all new input is absorbed, nothing is
				// written and the loop below does not run.
				decodePending(source, srcOffset, srcLength, destination, dstOffset, dstLength);
				dstAvailable -= charsWritten;
				srcAvailable -= bytesConsumed;
				dstOffset += charsWritten;
				srcOffset += bytesConsumed;
			}
		}
				
		while (srcAvailable > 0 && dstAvailable > 0)
		{
			byte b1 = source[srcOffset];
			int ch;

			// Handle the most common case first
			if ((b1 & 0x80) == 0) 
			{
				// 0xxxxxxx - 1 byte
				destination[dstOffset++] = (char) b1;
				++srcOffset;
				--srcAvailable;
				--dstAvailable;
			} 
			else if ((b1 & 0xE0) == 0xC0) 
			{
				// 110xxxxx - 2 bytes
				if (srcAvailable == 1) 
				{
					// Partial sequence at end of input.
					// Either exit or save the data and proceed.
					if (lastRun) 
					{
						if (ConversionContext.strict)
							throw UtilException.createError("Incomplete character encountered.");
						else 
						{
							destination[dstOffset++] = '?';
							++srcOffset;
							--srcAvailable;
							--dstAvailable;
						}
					} 
					else 
					{
						// The lead byte is held and counted as consumed, so the caller must not
						// pass it again.
						pendingBytes[0] = b1;
						pendingCount = 1;
						srcAvailable = 0;
					} 
				} 
				else 
				{
					byte b2 = source[srcOffset + 1];
					// e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
					ch = (b1 & 0x1F) << 6 | (b2 & 0x3F);
					srcOffset += 2;
					srcAvailable -= 2;
					destination[dstOffset++] = (char) ch;
					--dstAvailable;
				}
			} 
			else if ((b1 & 0xF0) == 0xE0) 
			{
				// 1110xxxx - 3 bytes
				if (srcAvailable >= 3) 
				{
					// 3 or more bytes remaining in input
					byte b2 = source[srcOffset + 1];
					byte b3 = source[srcOffset + 2];
					// e.g. E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
					ch = (b1 & 0x0F) << 12 | (b2 & 0x3F) << 6 | (b3 & 0x3F);
					srcOffset += 3;
					srcAvailable -= 3;
					destination[dstOffset++] = (char) ch;	// Output ASAP
					--dstAvailable;							// Space used
				} 
				else 
				{
					// Partial sequence at end of input
					// Either exit or save the data and proceed.
					if (lastRun) 
					{
						if (ConversionContext.strict)
							throw UtilException.createError("Incomplete character encountered.");
						else 
						{
							// In lenient mode the whole partial sequence at the end of input
							// becomes a single '?'.
							destination[dstOffset++] = '?';
							srcOffset += srcAvailable;
							srcAvailable -= srcAvailable;
							--dstAvailable;
						}
					} 
					else 
					{
						pendingBytes[0] = b1;
						pendingCount = srcAvailable;
						for (int i = 1; i < srcAvailable; ++i)
							pendingBytes[i] = source[++srcOffset];
						srcAvailable = 0;
					} 
				}
			} 
			else if ((b1 & 0xF8) == 0xF0) 
			{
				// 11110xxx - 4 bytes
				if (srcAvailable >= 4) 
				{
					// 4 or more bytes remaining in input.
					byte b2 = source[srcOffset + 1];
					byte b3 = source[srcOffset + 2];
					byte b4 = source[srcOffset + 3];
					int codePoint = (b1 & 0x07) << 18 | (b2 & 0x3F) << 12 | (b3 & 0x3F) << 6 | (b4 & 0x3F);
					// Adding 0xD7C0 equals 0xD800 + ((codePoint - 0x10000) >> 10). e.g. F0 9F 98
					// 80 gives code point 0x1F600, high surrogate 0xD83D and low surrogate 0xDE00.
					destination[dstOffset++] = (char) ((codePoint >> 10) + 0xD7C0); // First surrogate (high 10 bits)
					
					// Only one slot left in output - the second surrogate
					// can't be written in this pass.
					if (dstAvailable == 1) 
					{
						if (lastRun) 
						{
							if (ConversionContext.strict)
								throw UtilException.createError("Insufficient buffer space for surrogate character.");
							else 
							{
								destination[dstOffset - 1] = '?';
								srcOffset += 4;
								srcAvailable -= 4;
								--dstAvailable;
							}
							break;
						} 
						else 
						{
							// Cache the second surrogate.
							// We've already output the first surrogate.
							pendingSurrogate = (char) ((codePoint & 0x03FF) | 0xDC00);
							// dstAvailable reaches 0, so the loop ends and the low surrogate waits
							// for the next call.
							hasPendingSurrogate = true;
							--dstAvailable;
						}
					} 
					else 
					{	
						// The second surrogate can be output directly.
						destination[dstOffset++] = (char) ((codePoint & 0x03FF) | 0xDC00);
						dstAvailable -= 2;
					}
					
					// We've consumed the input, either by putting second surrogate 
					// in the output buffer or in the caching space.
					srcOffset += 4;
					srcAvailable -= 4;
				} 
				else 
				{
					// Partial sequence at end of input.
					// Either exit or save the data and proceed.
					if (lastRun) 
					{
						if (ConversionContext.strict)
							throw UtilException.createError("Incomplete character encountered.");
						else 
						{
							destination[dstOffset++] = '?';
							srcOffset += srcAvailable;
							srcAvailable -= srcAvailable;
							--dstAvailable;
						}
					} 
					else 
					{
						pendingBytes[0] = b1;
						pendingCount = srcAvailable;
						for (int i = 1; i < srcAvailable; ++i)
							pendingBytes[i] = source[++srcOffset];
						srcAvailable = 0;
					} 
				}
			} 
			else 
			{
				// Invalid first byte
				if (ConversionContext.strict)
					throw UtilException.createError("Invalid byte sequence encountered.");
				else 
				{
					// A byte that cannot start a sequence, such as a stray 10xxxxxx byte, becomes
					// one '?' per byte in lenient mode.
					destination[dstOffset++] = '?';
					++srcOffset;
					--srcAvailable;
					--dstAvailable;
				}
			}
		}
		charsWritten = dstLength - dstAvailable;
		bytesConsumed = srcLength - srcAvailable;
		
		return charsWritten;
	}

	// Method to handle any remaining bytes in the pending buffer.
	private final void decodePending(byte[] source, int srcOffset, int srcAvailable, char[] destination, int dstOffset, int dstAvailable) throws UtilException
	{
		// Completes the held sequence with bytes from the front of source. It runs only when
		// pendingCount > 0 and no surrogate is held. If the input still falls short, the new bytes
		// are appended to pendingBytes, counted as consumed, and nothing is written.
		byte b1 = pendingBytes[0];
		byte b2 = 0;
		byte b3 = 0; byte b4 = 0;
		int ch;

		// All we know for sure is that we have at least 1 byte in the pending buffer
		if ((b1 & 0xE0) == 0xC0)
		{
			// Pending contains initial byte of 2-byte sequence.
			b2 = source[srcOffset];
			
			ch = (b1 & 0x1F) << 6 | (b2 & 0x3F);
			destination[dstOffset] = (char) ch;
			charsWritten = 1;
			bytesConsumed = 1;						// Used one byte to complete sequence
			pendingCount = 0;
		}
		else if ((b1 & 0xF0) == 0xE0)
		{
			// Pending contains initial or initial 2 bytes of 3-byte sequence.
			if (pendingCount == 1)
			{
				// e.g. with E2 held, a call bringing only 82 leaves E2 82 held and consumes 1
				// byte.
				if (srcAvailable == 1)
				{
					// Not enough data to complete. Update pending and re-exit.
					pendingBytes[pendingCount++] = source[srcOffset];
					charsWritten = 0;
					bytesConsumed = 1;
					return;
				}
				b2 = source[srcOffset];
				b3 = source[srcOffset + 1];
				bytesConsumed = 2;
			}
			else
			{
				b2 = pendingBytes[1];
				b3 = source[srcOffset];
				bytesConsumed = 1;
			}

			ch = (b1 & 0x0F) << 12 | (b2 & 0x3F) << 6 | (b3 & 0x3F);
			destination[dstOffset] = (char) ch;
			charsWritten = 1;
			pendingCount = 0;
		}
		else if ((b1 & 0xF8) == 0xF0)
		{
			// Pending sequence contains first 1-3 bytes of a 4-byte sequence
			if (pendingCount == 1)
			{
				if (srcAvailable == 1)
				{
					pendingBytes[pendingCount++] = source[srcOffset];
					charsWritten = 0;
					bytesConsumed = 1;
					return;
				}
				else if (srcAvailable == 2)
				{
					pendingBytes[pendingCount++] = source[srcOffset];
					pendingBytes[pendingCount++] = source[srcOffset + 1];
					charsWritten = 0;
					bytesConsumed = 2;
					return;
				}

				b2 = source[srcOffset];
				b3 = source[srcOffset + 1];
				b4 = source[srcOffset + 2];
				bytesConsumed = 3;
			}
			else if (pendingCount == 2)
			{
				if (srcAvailable == 1)
				{
					pendingBytes[pendingCount++] = source[srcOffset];
					charsWritten = 0;
					bytesConsumed = 1;
					return;
				}

				b2 = pendingBytes[1];
				b3 = source[srcOffset];
				b4 = source[srcOffset + 1];
				bytesConsumed = 2;
			}
			else if (pendingCount == 3)
			{
				// Only one more byte is needed
				b2 = pendingBytes[1];
				b3 = pendingBytes[2];
				b4 = source[srcOffset];
				bytesConsumed = 1;
			}
			else
			{
				b2 = pendingBytes[1];
				b3 = pendingBytes[2];
				b4 = pendingBytes[3];
				bytesConsumed = 0;
			}

			int codePoint = (b1 & 0x07) << 18 | (b2 & 0x3F) << 12 | (b3 & 0x3F) << 6 | (b4 & 0x3F);

			destination[dstOffset] = (char) ((codePoint >> 10) + 0xD7C0); // First surrogate (high 10 bits)
			// With no room for the low surrogate, it is held as in the main loop. charsWritten 1
			// then leaves dstAvailable at 0 in decode.
			if (dstAvailable == 1)
			{
				// Cache the second surrogate.
				pendingSurrogate = (char) ((codePoint & 0x03FF) | 0xDC00);
				hasPendingSurrogate = true;
				pendingCount = 0;
				charsWritten = 1;
				return;
			}
			else
			{
				// The second surrogate can be output directly.
				destination[dstOffset + 1] = (char) ((codePoint & 0x03FF) | 0xDC00);
				charsWritten = 2;
			}
			pendingCount = 0;
		}
		else
		{
			// Invalid lead byte in the pending buffer
			if (ConversionContext.strict)
				throw UtilException.createError("Invalid byte sequence encountered.");
			else 
			{
				destination[dstOffset++] = '?';
				charsWritten = 1;
				pendingCount = 0;
			}
		}
	}

	public void reset()
	{
		pendingCount = 0;
		hasPendingSurrogate = false;
	}

}
