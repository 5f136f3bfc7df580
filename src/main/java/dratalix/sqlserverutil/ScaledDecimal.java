package dratalix.sqlserverutil;

public class ScaledDecimal {

	static String footprint = "$Revision: #1 $";

	long scaledValue;
	int scale;

	/**
	 * Constructs a scaled decimal from a long and scale
	 * 
	 * @param longValue
	 *            the unscaled long value
	 * @param scale
	 *            the scale
	 */
	public ScaledDecimal(long longValue, int scale) {
		this.scaledValue = longValue;
		this.scale = scale;
	}

	/**
	 * Constructs a scaled decimal from the low and high order unscaled value words
	 * 
	 * @param highValue
	 *            the unscaled high order value word
	 * @param lowValue
	 *            the unscaled low order value word
	 * @param scale
	 *            the scale
	 */
	public ScaledDecimal(int highValue, int lowValue, int scale) {
		// The low word is masked so its sign bit does not spread over the high word. Example: high
		// 1 and low -1 give 0x1FFFFFFFF = 8589934591.
		this.scaledValue = ((long) highValue << 32) | (lowValue & 0xFFFFFFFFL);
		this.scale = scale;
	}

	/**
	 * Constructs a scaled decimal from a little-endian magnitude byte array and
	 * a separate sign
	 * 
	 * @param value
	 *            the unscaled byte array
	 * @param sign
	 *            the sign
	 * @param scale
	 *            the scale
	 */
	public ScaledDecimal(byte value[], int sign, int scale) {
		setFromBytes(value, sign, scale);
	}

	/**
	 * Constructs a scaled decimal from a little-endian byte array, treating it
	 * as a signed value
	 * 
	 * @param value
	 *            the unscaled, signed byte array
	 * @param scale
	 *            the scale
	 */
	public ScaledDecimal(byte value[], int scale) {
		setFromBytesRaw(value, scale);
	}

	/**
	 * The array is a little-endian magnitude. Only the first eight bytes are read, and an empty
	 * array gives 0. The sign is applied last: any negative sign negates, and zero or a positive
	 * sign leaves the value as is.
	 */
	public void setFromBytes(byte value[], int sign, int scale) {
		int bytelen = value.length;

		if (bytelen >= 8) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L)
					| (value[3] << 24 & 0xFF000000L) | ((long) value[4] << 32 & 0xFF00000000L)
					| ((long) value[5] << 40 & 0xFF0000000000L) | ((long) value[6] << 48 & 0xFF000000000000L)
					| ((long) value[7] << 56 & 0xFF00000000000000L);
		} else if (bytelen == 7) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L)
					| (value[3] << 24 & 0xFF000000L) | ((long) value[4] << 32 & 0xFF00000000L)
					| ((long) value[5] << 40 & 0xFF0000000000L) | ((long) value[6] << 48 & 0xFF000000000000L);
		} else if (bytelen == 6) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L)
					| (value[3] << 24 & 0xFF000000L) | ((long) value[4] << 32 & 0xFF00000000L)
					| ((long) value[5] << 40 & 0xFF0000000000L);
		} else if (bytelen == 5) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L)
					| (value[3] << 24 & 0xFF000000L) | ((long) value[4] << 32 & 0xFF00000000L);
		} else if (bytelen == 4) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L)
					| (value[3] << 24 & 0xFF000000L);
		} else if (bytelen == 3) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L);
		} else if (bytelen == 2) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L);
		} else if (bytelen == 1) {
			scaledValue = (value[0] & 0xFF);
		} else {
			scaledValue = 0;
		}

		if (sign < 0) {
			scaledValue = -scaledValue;
		}

		this.scale = scale;
	}

	// the most significant byte present is sign-extended
	private final void setFromBytesRaw(byte value[], int scale) {
		int bytelen = value.length;

		if (bytelen >= 8) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L)
					| (value[3] << 24 & 0xFF000000L) | ((long) value[4] << 32 & 0xFF00000000L)
					| ((long) value[5] << 40 & 0xFF0000000000L) | ((long) value[6] << 48 & 0xFF000000000000L)
					| ((long) value[7] << 56);
		}
		else if (bytelen == 7) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L)
					| (value[3] << 24 & 0xFF000000L) | ((long) value[4] << 32 & 0xFF00000000L)
					| ((long) value[5] << 40 & 0xFF0000000000L) | ((long) value[6] << 48);
		}
		else if (bytelen == 6) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L)
					| (value[3] << 24 & 0xFF000000L) | ((long) value[4] << 32 & 0xFF00000000L)
					| ((long) value[5] << 40);
		}
		else if (bytelen == 5) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L)
					| (value[3] << 24 & 0xFF000000L) | ((long) value[4] << 32);
		}
		else if (bytelen == 4) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16 & 0xFF0000L)
					| (value[3] << 24);
		}
		else if (bytelen == 3) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8 & 0xFF00L) | (value[2] << 16);
		}
		else if (bytelen == 2) {
			scaledValue = (value[0] & 0xFFL) | (value[1] << 8);
		}
		else if (bytelen == 1) {
			scaledValue = value[0];
		}
		else {
			scaledValue = 0;
		}

		this.scale = scale;
	}

	/**
	 * Returns a double whose value is <code>(this / 10<sup>scale</sup>)</code>.
	 */
	public double toDouble() {
		// scale must be 0..20 to index powersOfTen; any other scale throws.
		return scaledValue / powersOfTen[scale];
	}

	public long toLong() {
		// Scales 19 and 20 lie beyond longPowersOfTen and yield 0. The division truncates toward
		// zero: 12345 at scale 2 gives 123, and -12345 gives -123. A negative scale throws.
		if (scale > 18) {
			return 0;
		}

		return scaledValue / longPowersOfTen[scale];
	}

	/**
	 * Returns a string representation of this scaled decimal.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(24);
		sb.append(scaledValue);
		if (scale > 0) {
			// Example: scaledValue 5 at scale 3 gives "5" and padding 2, so three zeros make
			// "0005", and the point at 4 - 3 = 1 gives "0.005". For -5 the sign adds one to
			// padding and the zeros go after it, giving "-0.005". padding + 1 must not exceed the
			// 20 entries of zeroChars.
			int padding = scale - sb.length();
			if (scaledValue < 0) {
				++padding;
			}
			if (padding >= 0) {
				if (scaledValue >= 0) {
					sb.insert(0, zeroChars, 0, padding + 1);
				}
				else {
					sb.insert(1, zeroChars, 0, padding + 1);
				}
			}
			sb.insert(sb.length() - scale, '.');
		}
		return sb.toString();
	}

	public byte[] toBytes() {
		// The bytes are big-endian, the reverse of the order the constructors read, and the scale
		// is not included. Example: 1 gives seven zero bytes and then 0x01.
		byte[] converted = new byte[8];
		long tmp = scaledValue;

		converted[7] = (byte) tmp;
		converted[6] = (byte) (tmp >>= 8);
		converted[5] = (byte) (tmp >>= 8);
		converted[4] = (byte) (tmp >>= 8);
		converted[3] = (byte) (tmp >>= 8);
		converted[2] = (byte) (tmp >>= 8);
		converted[1] = (byte) (tmp >>= 8);
		converted[0] = (byte) (tmp >>= 8);

		return converted;
	}

	public int getScale() {
		return scale;
	}

	/** Returns scaled value. */
	public long getScaledValue() {
		return scaledValue;
	}

	/**
	 * Character array that contains zeros.
	 */
	private final static char[] zeroChars = { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
			'0', '0', '0', '0', '0', '0' };

	private final static double[] powersOfTen = { 1, 1e1, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 1e10, 1e11, 1e12,
			1e13, 1e14, 1e15, 1e16, 1e17, 1e18, 1e19, 1e20 };

	private final static long[] longPowersOfTen = { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L,
			100000000L, 1000000000L, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L,
			1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L };
}
