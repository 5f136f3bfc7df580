package dratalix.jdbc.extensions;

import java.sql.SQLException;

/**
 * Driver extension of java.sql.Statement: the size of the cache that holds long data (LOB and
 * long column values) read by a statement.
 */
public interface ExtStatement
{
  public static final String footprint = "$Revision: #1 $";

  /**
   * Sets the size of the cache that holds the LOB and long column values this statement reads.
   */
  public void setLongDataCacheSize(int size) throws SQLException;

  public int getLongDataCacheSize() throws SQLException;
}
