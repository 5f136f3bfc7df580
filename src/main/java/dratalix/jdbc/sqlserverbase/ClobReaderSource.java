package dratalix.jdbc.sqlserverbase;

import java.io.Reader;
import java.sql.SQLException;

/**
 * A ClobSource filled once from a Reader. It is a CharBuffer, so large values page out to a temp
 * file. The Clob built over it is its only owner, so it is not reusable and freeing the Clob frees it.
 */
public class ClobReaderSource extends CharBuffer
{
  private static String footprint = "$Revision: #1 $";

  public ClobReaderSource(ExceptionFactory context, Reader reader) throws SQLException
  {
    // 2048 is the buffer size used when the connection sets none.
    super(2048, context);
    load(reader);
  }

  @Override
  public boolean isReusable()
  {
    // Not reusable, so ClobImpl takes no extra reference, and freeing that Clob drops the only
    // one.
    return false;
  }
}
