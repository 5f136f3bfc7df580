package dratalix.sqlserverutil;

/**
 * Single-byte decoder: each byte, read unsigned as 0..255, indexes the table directly, so the
 * table needs 256 entries.
 */
public class TableDecoder extends Coder
{
	/**
	 * Table to use for byte to char mapping.
	 */
	private char[] table;

	/**
	 * Constructor.
	 * 
	 * @param table
	 *            Table to use for byte to char mapping.
	 */
	public TableDecoder(char[] table)
	{
		this.table = table;
	}

	/**
	 * Convert byte data to char data.
	 * 
	 * @param inArray
	 *            is the input byte array
	 * @param inOffset
	 *            offset within inArray to start
	 * @param inLength
	 *            number of bytes from inArray to convert
	 * @param outArray
	 *            is the output char array
	 * @param outOffset
	 *            where to start storing output chars
	 * @param outLength
	 *            number of chars to output
	 * @param bLast
	 *            true for last call of a stream
	 * @return outCount
	 */
	@Override
	public int decode(byte[] inArray, int inOffset, int inLength, char[] outArray, int outOffset, int outLength,
			boolean bLast) throws UtilException
	{

		// Empty input or output resets both counters so a caller never sees counts left from an
		// earlier call.
		if (inLength == 0 || outLength == 0)
		{
			charsWritten = 0;
			bytesConsumed = 0;
			return 0;
		}

		int remainingOut = outLength;
		int remainingIn = inLength;

		// Stops at whichever side runs out first; bytesConsumed tells the caller how many bytes were
		// consumed.
		while (remainingIn > 0 && remainingOut > 0)
		{
			// The mask turns negative signed bytes into 128..255 before the table lookup.
			outArray[outOffset++] = table[inArray[inOffset++] & 0xFF];
			--remainingIn;
			--remainingOut;
		}

		charsWritten = (outLength - remainingOut);
		bytesConsumed = (inLength - remainingIn);

		return charsWritten;
	}
}
