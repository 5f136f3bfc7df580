/*
 * Decodes little-endian UTF-16 bytes into chars, low byte first, across successive calls. An odd
 * trailing byte is held in pendingByte and completed by the first byte of the next call. Each call
 * reports its results through charsWritten and bytesConsumed, and on the last run a byte still
 * unpaired throws in strict mode or becomes '?'. Surrogate halves pass through unchanged.
 */
package dratalix.sqlserverutil;

public class Utf16LeDecoder extends Coder 
{
	private byte pendingByte;
	private boolean hasPending;

	public Utf16LeDecoder() 
	{
		pendingByte = 0;
		hasPending = false;
	}
	
	@Override
	public int decode(byte[] source, int srcOffset, int srcLength, char[] destination, int dstOffset, int dstLength, boolean lastRun) throws UtilException 
	{
		// With no input or no room, nothing is decoded. On the last run a held
		// byte throws in strict mode and is otherwise dropped.
		if (srcLength == 0 || dstLength == 0) 
		{
			if (lastRun)
			{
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
		
		if (hasPending) 
		{
			// The held byte is the low half and the new byte the high half; for example, a held
			// 0x41 followed by 0x00 gives 'A'.
			destination[dstOffset++] = (char) ((source[srcOffset++] & 0xFF) << 8 | pendingByte & 0xFF);
			--srcAvailable;
			--dstAvailable;
			hasPending = false;
		}

		while (srcAvailable > 0 && dstAvailable > 0) 
		{
			// A lone last byte throws in strict mode on the last run, or becomes '?' otherwise. On
			// earlier runs it is held and counted as consumed.
			if (srcAvailable == 1) 
			{
				if (lastRun) 
				{
					if (ConversionContext.strict)
						throw UtilException.createError("Incomplete character encountered.");
					else 
					{
						destination[dstOffset++] = '?';
						--srcAvailable;
						--dstAvailable;
						hasPending = false;
					}
				} 
				else 
				{
					pendingByte = source[srcOffset];
					hasPending = true;
					srcAvailable = 0;
				}

				break;
			}

			// The second byte of each pair is the high byte, so bytes 0x3A 0x26 give the char
			// 0x263A.
			int ch = (source[srcOffset + 1] & 0xFF) << 8 | (source[srcOffset] & 0xFF);
			srcOffset += 2;
			destination[dstOffset++] = (char) ch;
			--dstAvailable;
			srcAvailable -= 2;
		}
		// Both counts come from what was left unused; for example, 3 bytes with room for 1 char
		// give 1 char and 2 bytes consumed.
		charsWritten = dstLength - dstAvailable;
		bytesConsumed = srcLength - srcAvailable;
		
		return charsWritten;
	}

	/**
	 * Drops the held byte; pendingByte is ignored while hasPending is false.
	 */
	public void reset() 
	{
		hasPending = false;
	}

}
