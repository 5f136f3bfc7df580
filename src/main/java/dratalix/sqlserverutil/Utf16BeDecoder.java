/*
 * Decodes big-endian UTF-16 bytes into chars, two bytes per char, across successive calls. An odd
 * trailing byte is held in pendingHigh until the next call supplies its low byte. Each call
 * reports its results through charsWritten and bytesConsumed. Surrogate halves are copied through
 * as separate chars without any pairing check.
 */
package dratalix.sqlserverutil;

public class Utf16BeDecoder extends Coder 
{
	private byte pendingHigh;
	private boolean hasPending;

	public Utf16BeDecoder() 
	{
		pendingHigh = 0;
		hasPending = false;
	}
	
	@Override
	public int decode(byte[] source, int srcOffset, int srcLength, char[] destination, int dstOffset, int dstLength, boolean lastRun) throws UtilException {
		// With no input or no room, nothing is decoded. On the last run a held
		// byte throws in strict mode and is otherwise dropped.
		if (srcLength == 0 || dstLength == 0) {
			if (lastRun) {
				if (hasPending && ConversionContext.strict)
					throw UtilException.createError("Destination buffer too small or partial character encountered!");
				else
					reset();
			}
			charsWritten = bytesConsumed = 0;
			return 0;
		}
		
		int srcAvailable = srcLength;
		int dstAvailable = dstLength;
		
		// The held high byte joins the first new byte; for example, a held 0x00 followed by 0x41
		// gives 'A'.
		if (hasPending) {
			destination[dstOffset++] = (char) ((pendingHigh & 0xFF) << 8 | source[srcOffset++] & 0xFF);
			--srcAvailable;
			--dstAvailable;
			hasPending = false;
		}
		
		while (srcAvailable > 0 && dstAvailable > 0) {
			// A lone last byte throws in strict mode on the last run, or becomes '?' otherwise. On
			// earlier runs it is held and counted as consumed.
			if (srcAvailable == 1) {
				if (lastRun) {
					if (ConversionContext.strict)
						throw UtilException.createError("Incomplete character encountered.");
					else {
						destination[dstOffset++] = '?';
						--srcAvailable;
						--dstAvailable;
						hasPending = false;
					}
				} else {
					pendingHigh = source[srcOffset];
					hasPending = true;
					srcAvailable = 0;
				}

				break;
			}
			
			int ch = (source[srcOffset++] & 0xFF) << 8 | (source[srcOffset++] & 0xFF);
			destination[dstOffset++] = (char) ch;
			--dstAvailable;
			srcAvailable -= 2;
		}
		
		// Both counts come from what was left unused; for example, 5 source bytes and room for 4
		// give 2 chars and 5 bytes consumed, one of them held.
		charsWritten = dstLength - dstAvailable;
		bytesConsumed = srcLength - srcAvailable;
		
		return charsWritten;
	}

	/**
	 * Drops the held byte; pendingHigh is ignored while hasPending is false.
	 */
	public void reset() 
	{
		hasPending = false;
	}

}
