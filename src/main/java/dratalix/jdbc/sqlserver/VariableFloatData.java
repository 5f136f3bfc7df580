/*
 * Holds a nullable floating-point column value whose stored width is four or eight bytes, and
 * keeps it as a double. onStart reads a length byte and then the value, onEnd reads the length
 * byte and skips the value, onData decodes a byte array that has already been extracted, and
 * onRowAt always throws. A zero length, or an empty or null array, marks the value null and resets
 * it to 0.0.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.sqlserverutil.UtilException;

public class VariableFloatData extends dratalix.jdbc.sqlserverbase.BaseDoubleData implements RowVisitor
{
    public VariableFloatData(final BaseConnection connection)
    {
        super(connection, 64);
    }

    @Override
    public void onStart(final TdsTokenReader reader) throws SQLException
    {
        try
        {
            short dataLength = reader.stream.readUnsignedByte();
            if (dataLength == 0)
            {
                isNull = true;
                value = 0.0d;
            }
            else
            {
                isNull = false;
                // Only length 4 is read as a float and widened to double; any other non-zero
                // length is read as a double.
                if (dataLength == 4)
                {
                    value = reader.stream.readFloat();
                }
                else
                {
                    value = reader.stream.readDouble();
                }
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
        try
        {
            final PacketStream stream = reader.stream;
            short dataLength = stream.readUnsignedByte();
            if (dataLength != 0)
            {
                // Skips exactly the announced byte count, so the stream stays aligned while value
                // is left unchanged.
                stream.skip(dataLength);
            }
        }
        catch (final UtilException ex)
        {
            throw connection.getExceptionFactory().translateException(ex);
        }
    }

    @Override
    public void onRowAt(final TdsTokenReader reader, final int valueLength) throws SQLException
    {
        throw new SQLException("It is a development-time error to call 'readVariantData' on this BaseData object.", "HY000"); //$NON-NLS-1$
    }

    @Override
    public void onData(final TdsTokenReader reader, byte[] bytes) throws SQLException
    {
        int nullable = 0;
        if ((null != bytes) && (nullable = bytes.length) != 0)
        {
            isNull = false;
            // The array length selects the width as in onStart: four bytes are read as float bits,
            // and any other length is decoded as the bits of a long.
            if(nullable == 4) value = Float.intBitsToFloat(decodeInt(bytes));
            else value = Double.longBitsToDouble(decodeLong(bytes));
        }
        else
        {
            isNull = true;
            value = 0.0d;
        }
    }
}
