/*
 * String helpers: whitespace counting and mode-based trimming, case-insensitive comparisons (one
 * ranking non-alphanumeric characters first), zero-padded digit writing into char arrays, and
 * parsing of false-like values. On Java 1.6 or older a static block opens String's internal value
 * and offset fields by reflection so getCharsOf and getOffset can read them without copying;
 * elsewhere, or if reflection fails, they fall back to toCharArray and 0.
 */
package dratalix.sqlserverutil;

import java.lang.reflect.Field;

public class StringUtil
{

	private static String footprint = "$Revision: #3 $";
	public static Field valueField = null;
	public static Field offsetField = null;

	/**
	 * Any failure leaves both fields null, which switches getCharsOf to copying and getOffset to
	 * returning 0.
	 */
	static 
	{
		try 
		{
			if(DriverVersion.getJavaVersion() <= 1.6)
			{
				valueField = String.class.getDeclaredField("value");
				valueField.setAccessible(true);
				offsetField = String.class.getDeclaredField("offset");
				offsetField.setAccessible(true);
			}
		} 
		catch (Exception e)
		{
			valueField = null;
			offsetField = null;
		}
	}

	/**
	 * Returns a count, not an index; an index at or past the end gives 0.
	 */
	public static int skipWhitespace(String s, int index)
	{
		int count = 0;

		for (int i = index, length = s.length(); i < length
				&& Character.isWhitespace(s.charAt(i)); ++i)
		{
			++count;
		}

		return count;
	}

	public static boolean isAsciiAlnum(char theChar)
	{
		boolean alnum = true;

		if (!((theChar >= 'a' && theChar <= 'z')
				|| (theChar >= 'A' && theChar <= 'Z') || (theChar >= '0' && theChar <= '9')))
		{
			alnum = false;
		}

		return alnum;
	}

	// Case-insensitive comparison in the manner of strnicmp.
	public static int compareIgnoreCase(String value1, String value2)
	{
		int length1 = value1.length();
		int length2 = value2.length();

		for (int i = 0; i < length1 && i < length2; i++)
		{
			char char1 = value1.charAt(i);
			char char2 = value2.charAt(i);

			if (char1 != char2)
			{
				char upperChar1 = Character.toUpperCase(char1);
				char upperChar2 = Character.toUpperCase(char2);

				if (upperChar1 != upperChar2)
				{
					// Only the sign is returned, e.g. "abc" vs "ABD" compares C with D and gives
					// -1.
					return upperChar1 - upperChar2 > 0 ? 1 : -1;
				}
			}
		}

		// With one string a prefix of the other, the shorter ranks first: "ab" vs "ABC" gives -1.
		return length1 == length2 ? 0 : (length1 < length2) ? -1 : 1;
	}

	public static int compareAlnumFirst(String value1, String value2)
	{
		int length1 = value1.length();
		int length2 = value2.length();

		for (int i = 0; i < length1 && i < length2; i++)
		{
			char char1 = value1.charAt(i);
			char char2 = value2.charAt(i);

			if (char1 != char2)
			{
				char upperChar1 = Character.toUpperCase(char1);
				char upperChar2 = Character.toUpperCase(char2);

				if (upperChar1 != upperChar2)
				{
					// A non-alphanumeric character ranks before an alphanumeric one regardless of
					// code value: "a_" vs "ab" gives -1 although '_' uppercases above 'B'.
					boolean alnum1 = isAsciiAlnum(char1);
					boolean alnum2 = isAsciiAlnum(char2);

					if (!alnum1 && alnum2)
					{
						return -1;
					}

					if (alnum1 && !alnum2)
					{
						return 1;
					}

					return upperChar1 - upperChar2 > 0 ? 1 : -1;
				}
			}
		}

		return length1 == length2 ? 0 : (length1 < length2) ? -1 : 1;
	}

	/**
	 * Mode 0 uses String.trim, 1 strips leading, 2 strips trailing; any other mode returns an
	 * equal string via substring(0). A null input returns null.
	 */
	public static String trimMode(String s, int mode)
	{
		String result = null;

		if (null != s)
		{
			if (0 == mode)
			{
				result = s.trim();
			}
			else
			{
				int length = s.length();
				int start = 0;
				int end = -1;
				int trim = 0;

				if (1 == mode)
				{
					// Leading whitespace is judged by Character.isWhitespace, not by trim's rule
					// of chars up to a space.
					start = countWhitespace(s, 0, 1);
				}
				else if (2 == mode)
				{
					end = length - countWhitespace(s, 0, 2);
				}

				// end stays -1 for mode 1 and other modes, so those take the substring to the end
				// of the string; mode 2 on an all-whitespace string gives end 0 and an empty result.
				if (end >= 0)
				{
					result = s.substring(start, end);
				}
				else
				{
					result = s.substring(start);
				}
			}
		}

		return result;
	}

	public static int countWhitespace(String s, int offset, int mode)
	{
		int count = 0;
		int length = s.length();

		if (2 == mode)
		{
			// Trailing scan runs backward and also counts control chars below 0x20 that are not
			// whitespace, e.g. "ab \0" counts 2.
			int lastIndex = length - 1;
			int index = offset;

			// An offset of 0 or less starts at the last char; a positive offset starts there, and
			// one past the last index counts 0.
			if (index <= 0 && length > 0)
			{
				index = lastIndex;
			}

			for (; index >= 0 && index <= lastIndex; index--)
			{
				char theChar = s.charAt(index);

				if (!Character.isWhitespace(theChar) && theChar >= 0x20)
				{
					break;
				}

				count++;
			}
		}
		else
		{
			count = skipWhitespace(s, offset);
		}

		return count;
	}

	/**
	 * With reflection active this returns the string's own array, not a copy, so callers must not
	 * modify it; the string's characters begin at getOffset(s) in it.
	 */
	public static char[] getCharsOf(String s)
	{
		if (valueField != null)
		{
			try
			{
				return (char[]) valueField.get(s);
			}
			catch (Exception e)
			{

			}
		}

		return s.toCharArray();
	}

	public static int getOffset(String s)
	{
		if (offsetField != null)
		{
			try
			{
				return offsetField.getInt(s);
			}
			catch (Exception e)
			{
				return 0;
			}
		}
		return 0;
	}

	public final static char[] DIGITS =
	{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

	public final static int[] POWERS_OF_TEN =
	{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};

	/**
	 * Expects 0 to 99 and writes two digits with a leading zero, e.g. 7 gives "07"; returns the
	 * position after the second digit.
	 */
	public static int writeTwoDigits(char[] charArray, int pos, int value)
	{
		int tens;

		if (value >= 10)
		{
			tens = value / 10;
			value = value % 10;
		}
		else
		{
			tens = 0;
		}

		charArray[pos++] = DIGITS[tens];
		charArray[pos++] = DIGITS[value];

		return pos;
	}

	/**
	 * Writes exactly digitCount digits, zero-padded: value 42 with digitCount 4 gives "0042".
	 * digitCount may be at most 10, the length of POWERS_OF_TEN.
	 */
	public static int writeDigits(char[] charArray, int pos, int value,
			int digitCount)
	{
		int digitValue = 0;
		int curPos = pos;

		for (int digit = digitCount; digit > 0; digit--)
		{
			int power = POWERS_OF_TEN[digit - 1];

			if (value >= power)
			{
				digitValue = value / power;
				value = value % power;
			}
			else
			{
				digitValue = 0;
			}

			charArray[curPos++] = (char) ('0' + digitValue);
		}

		return curPos;
	}
	
	/**
	 * Single chars f, n, F, N and 0 count as false; longer strings only "false", "no" or "off" in
	 * any case, so "00" is not false. Null or empty is not false.
	 */
	static public final boolean isFalse(CharSequence s)
	{
		if (s == null || s.length() == 0) 
		    return false;

		if (s.length() == 1)
		{
			char c = s.charAt(0);
			
			return (c == 'f' || 
					c == 'n' || 
					c == '0' || 
					c == 'F' || 
					c == 'N');
		}
		
		String lc = s.toString().toLowerCase();
		
		return (lc.equals("false") || lc.equals("no") || lc.equals("off"));
	}


}
