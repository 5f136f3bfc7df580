package dratalix.jdbc.sqlserverbase;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * Wraps a character value read as a CLOB (access kind 20) as an NClob or an SQLXML. A column's own
 * character buffer is shared; any other value is copied through its character stream.
 */
public final class LobFactory
{
  private static String footprint = "$Revision: #1 $";

  /**
   * Holds only static factories.
   */
  private LobFactory()
  {
  }

  /** Null for a null value or SQL NULL. */
  public static NClob createNClob(Object value, BaseConnection conn, ExceptionFactory errors) throws SQLException
  {
    ClobSource source = toSource(value, conn, errors);
    return source == null ? null : new NClobValue(source, conn, errors);
  }

  /** Null for a null value or SQL NULL. */
  public static SQLXML createSqlXml(Object value, BaseConnection conn, ExceptionFactory errors) throws SQLException
  {
    ClobSource source = toSource(value, conn, errors);
    return source == null ? null : new SqlXmlImpl(source, conn, errors);
  }

  /**
   * Returns null for null input, SQL NULL or a null reader. A ClobSource is shared, a Clob or
   * Reader is read through, and any other object is read from its toString text.
   */
  private static ClobSource toSource(Object value, BaseConnection conn, ExceptionFactory errors) throws SQLException
  {
    Reader reader;
    if (value instanceof BaseData)
    {
      BaseData data = (BaseData) value;
      if (data.isNull())
        return null;
      // A character column hands out its CharBuffer, which is a ClobSource.
      Object raw = data.getObject();
      if (raw instanceof ClobSource)
        return (ClobSource) raw;
      // -1 asks for the stream without a length limit.
      reader = data.getCharacterStream(-1, conn, errors);
    }
    else if (value instanceof ClobSource)
      return (ClobSource) value;
    else if (value instanceof Clob)
      reader = ((Clob) value).getCharacterStream();
    else if (value instanceof Reader)
      reader = (Reader) value;
    else if (value != null)
      reader = new StringReader(value.toString());
    else
      return null;
    return reader == null ? null : new ClobReaderSource(errors, reader);
  }
}
