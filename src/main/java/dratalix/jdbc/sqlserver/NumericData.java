/*
 * Holds a decimal column value as a sign byte followed by a little-endian unsigned magnitude, with
 * length counting both. Values come in from the token stream (onStart, onEnd, onRowAt), from a raw
 * byte array (onData) or from a BigDecimal (setBigDecimal, setObject). They go out as a BigDecimal
 * built by decimalValue or as text built by formatDecimal, which turns the magnitude into decimal
 * digits without BigInteger. Both output paths borrow scratch arrays from bufferFor, so the
 * contents of those arrays change between calls.
 */
package dratalix.jdbc.sqlserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.sqlserverutil.ByteUtils;
import dratalix.sqlserverutil.UtilException;

public class NumericData extends dratalix.jdbc.sqlserverbase.BaseDecimalData implements RowVisitor
{
    final int precision;

    final int scale;

    /**
     * Scratch magnitude arrays, cached by exact length in slot length - 1, created lazily and
     * reused.
     */
    byte[][] buffers;

    private char[] charBuffer;

    private int[] digitBuffer;

    public NumericData(final BaseConnection connection, final int length, final int precision, final int scale)
    {
        super(connection, 159, length, precision, scale);
        this.precision = precision;
        this.scale = scale;
    }

    @Override
    public dratalix.jdbc.sqlserverbase.BaseData copy() throws SQLException
    {
        // The copy gets an array of the same capacity, but only the first length bytes are copied.
        final NumericData copy = new NumericData(connection, data.length, precision, scale);
        if (isNull) copy.isNull = true;
        else
        {
            copy.isNull = false;
            copy.length = length;
            System.arraycopy(data, 0, copy.data, 0, length);
        }
        return copy;
    }

    @Override
    public void onStart(final TdsTokenReader reader) throws SQLException
    {
        final PacketStream stream = reader.stream;
        try
        {
            // The first byte is the value length, including the sign byte; zero marks a null value
            // and leaves data untouched.
            final short len = stream.readUnsignedByte();
            if (len != 0)
            {
                stream.readBytes(data, 0, len);
                length = len;
                isNull = false;
            }
            else
            {
                isNull = true;
            }
        }
        catch (final UtilException ex)
        {
            throw connection.getExceptionFactory().translateException(ex);
        }
    }

    @Override
    public void onEnd(final TdsTokenReader reader) throws SQLException
    {
        // Reads exactly as onStart does, consuming the length byte and the bytes after it.
        onStart(reader);
    }

    @Override
    public void onRowAt(final TdsTokenReader reader, final int valueLength) throws SQLException
    {
        try
        {
            // Here valueLength is used as the number of bytes to read.
            reader.stream.readBytes(data, 0, valueLength);
            this.length = valueLength;
            isNull = false;
        }
        catch (final UtilException ex)
        {
            throw connection.getExceptionFactory().translateException(ex);
        }
    }

    @Override
    public void setBigDecimal(final BigDecimal value) throws SQLException
    {
        if (value == null)
        {
            isNull = true;
        }
        else
        {
            isNull = false;
            // The sign byte is 0 for negative values and 1 for zero or positive ones, matching the
            // data[0] == 0 test in decimalValue and the sign test in formatDecimal.
            data[0] = (byte) (value.signum() == -1 ? 0 : 1);
            final BigDecimal realValue = value.abs();
            // This shifts by the column scale. For example, -12.5 in a column of scale 1
            // becomes the unscaled 125, so data becomes {0, 0x7D} with length 2.
            final BigInteger bint = realValue.movePointRight(scale).toBigInteger();
            final byte[] mantissa = bint.toByteArray();
            // toByteArray gives big-endian bytes, with a leading zero byte when the top bit is
            // set; reversing them makes the bytes little-endian with that zero at the end, so 200
            // is stored as {1, 0xC8, 0x00} with length 3.
            ByteUtils.reverse(mantissa);
            // At most 16 magnitude bytes are accepted, so this path never sets length above 17.
            if (mantissa.length > 16)
            {
                final String[] params = {value.toString()};
                throw connection.getExceptionFactory().createException(7013, params);
            }
            System.arraycopy(mantissa, 0, data, 1, mantissa.length);
            length = mantissa.length + 1;
        }
        cached = false;
        values = null;
    }

    @Override
    public void setObject(final int type, final Object value) throws SQLException
    {
        if (value == null) isNull = true;
        else
        {
            // A value that is not a BigDecimal fails the cast with ClassCastException; type is not
            // consulted.
            setBigDecimal((BigDecimal)value);
            isNull = false;
        }
        cached = false;
        values = null;
    }

    @Override
    public String getString(final int maxLen, final ExceptionFactory errors) throws SQLException
    {
        if (isNull) return null;
        final byte sign = data[0];
        final int length = this.length - 1;
        final byte[] magnitude = bufferFor(length);
        System.arraycopy(data, 1, magnitude, 0, length);
        return formatDecimal(magnitude, length, sign, scale);
    }

    @Override
    protected BigDecimal decimalValue() throws SQLException
    {
        if (precision < 19)
        {
            // a precision below 19 always fits in a long
            long intVal = 0L;
            // Walks the magnitude from its most significant byte down to index 1, so data {1,
            // 0x7D, 0x01} gives 0x017D = 381, which with scale 1 is 38.1.
            for (int pos = length - 1; pos > 0; pos--)
            {
                intVal = (intVal << 8) | (data[pos] & 0xFF);
            }
            if (data[0] == 0) intVal = -intVal;
            return BigDecimal.valueOf(intVal, scale);
        }
        final int sign = (data[0] == 0) ? -1 : 1;
        int magLength = length - 1;
        final byte[] magnitude = bufferFor(magLength);
        // Reverses the bytes into big-endian order for the BigInteger sign-magnitude constructor;
        // the borrowed array has exactly magLength bytes, so no stale bytes are read.
        for (int pos = 0; pos < magLength; pos++)
        {
            magnitude[pos] = data[magLength - pos];
        }
        final BigInteger rawValue = new BigInteger(sign, magnitude);
        return new BigDecimal(rawValue, scale);
    }

    private final byte[] bufferFor(final int length)
    {
        if (buffers == null) this.buffers = new byte[17][];
        byte[] result = buffers[length - 1];
        if (result == null)
        {
            result = new byte[length];
            buffers[length - 1] = result;
        }
        return result;
    }

    final String formatDecimal(final byte[] mag, int len, final int sign, final int scale)
    {
        int numDigits = 41;
        int digits = 0;
        int bytePos = 0;
        int numIntDigits = 0;
        int j = len - 1;
        // Drops zero bytes from the most significant end but keeps at least one, so the division
        // loop runs on the shortest magnitude.
        while ((j != 0) && (mag[j] == 0))
        {
            j--;
            len--;
        }
        if (charBuffer == null) charBuffer = new char[42];
        // Six 24-bit groups hold up to 18 magnitude bytes; digitBuffer[0] is the least significant
        // group.
        if (digitBuffer == null) digitBuffer = new int[6];

        // pack groups of 3 bytes into integers.
        while (len > 2)
        {
            digitBuffer[digits++] = ((mag[bytePos++] & 0xFF) | (mag[bytePos++] & 0xFF) << 8 | (mag[bytePos++] & 0xFF) << 16);
            len -= 3;
        }

        // now handle last few bytes.
        if (len == 2) digitBuffer[digits] = ((mag[bytePos++] & 0xFF) | (mag[bytePos] & 0xFF) << 8);
        else if (len == 1) digitBuffer[digits] = (mag[bytePos] & 0xFF);
        else digits--;

        // repeatedly divide by 100; each remainder yields two decimal digits
        j = digits;
        // Each pass divides the whole base-2^24 number by 100, starting from its top group. carry
        // << 24 brings in the previous remainder, and 99 * 2^24 + 2^24 - 1 stays below 2^31, so
        // the int cannot overflow. The final carry (0 to 99) indexes the digit tables.
        do
        {
            int digit = 0;
            int carry = 0;
            for (int k = j; k >= 0; k--)
            {
                digit = digitBuffer[k] + (carry << 24);
                int q = digit / 100;
                carry = digit - q * 100;
                digitBuffer[k] = q;
            }
            // Once the top group reaches zero it is dropped, and the loop ends when no group is
            // left.
            if (digitBuffer[j] == 0) j--;

            // 2 digits per iteration
            numIntDigits++;
            // numIntDigits counts every digit written so far, fraction digits included, and the
            // text fills right to left from index 41, so the point goes in once scale digits have
            // been written.
            charBuffer[numDigits--] = DIGIT_ONES[carry];
            if (numIntDigits == scale)
            {
                charBuffer[numDigits--] = '.';
            }
            numIntDigits++;
            charBuffer[numDigits--] = DIGIT_TENS[carry];
            if (numIntDigits == scale)
            {
                charBuffer[numDigits--] = '.';
            }
        }
        while (j >= 0);

        // now insert any necessary zeros.
        if (scale > numIntDigits)
        {
            // Pads zeros up to scale and puts "0." in front, so 5 with scale 3 becomes 0.005.
            while (scale > numIntDigits)
            {
                numIntDigits++;
                charBuffer[numDigits--] = '0';
            }
            charBuffer[numDigits--] = '.';
            charBuffer[numDigits--] = '0';
        }
        else if (scale == numIntDigits)
        {
            // The point already follows the last digit pair, so a single 0 goes before it.
            charBuffer[numDigits--] = '0';
        }
        else if (charBuffer[numDigits + 1] == '0' && charBuffer[numDigits + 2] != '.')
        {
            // For the unscaled 125 with scale 1, the passes write '5', '.', '2', then '1', '0',
            // giving "012.5" from index 37; this step drops the leading '0'.
            numDigits++;
        }
        if (sign == 0) charBuffer[numDigits--] = '-';
        // The text runs from numDigits + 1 through index 41, so a negative 125 with scale 1 yields
        // "-12.5".
        return new String(charBuffer, numDigits + 1, 41 - (numDigits));
    }

    @Override
    public void onData(final TdsTokenReader reader, final byte[] bytes) throws SQLException
    {
        int nullable = 0;
        if ((null != bytes) && (nullable = bytes.length) != 0)
        {
            // The array grows to fit a longer value, then the bytes are copied as given, sign byte
            // first; a null or empty array only marks the value null.
            if (nullable > data.length)
            {
                data = new byte[nullable];
            }
            System.arraycopy(bytes, 0, data, 0, nullable);
            length = nullable;
            isNull = false;
        }
        else
        {
            isNull = true;
        }
    }
}
