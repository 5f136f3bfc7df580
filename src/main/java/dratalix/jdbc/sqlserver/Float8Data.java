/*
 * Holds one double column value that is never null: onStart and onRowAt read it from the token
 * reader's stream, onData decodes it from a byte array, and onEnd passes over it without storing
 * it. Read failures from the stream are turned into SQLException by the connection's exception
 * factory.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.sqlserverutil.UtilException;

public class Float8Data extends dratalix.jdbc.sqlserverbase.BaseDoubleData implements RowVisitor
{
    public Float8Data(final BaseConnection connection)
    {
        super(connection, 63);
    }

    @Override
    public void onStart(final TdsTokenReader reader) throws SQLException
    {
        try
        {
            value = reader.stream.readDouble();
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
            // Skips the eight bytes of a double, so the stream moves past the value while value
            // keeps its previous contents.
            reader.stream.skip(8);
        }
        catch (final UtilException ex)
        {
            throw connection.getExceptionFactory().translateException(ex);
        }
    }

    @Override
    public void onRowAt(final TdsTokenReader reader, final int valueLength) throws SQLException
    {
        // valueLength is ignored here; the value is always read as a full double.
        onStart(reader);
    }

    @Override
    public boolean isNull()
    {
        return false;
    }

    @Override
    public double getDouble(final ExceptionFactory errors) throws SQLException
    {
        return value;
    }

    @Override
    public void onData(final TdsTokenReader reader, final byte[] bytes) throws SQLException
    {
        value = Double.longBitsToDouble(decodeLong(bytes));
    }
}
