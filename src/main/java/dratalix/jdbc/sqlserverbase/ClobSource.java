package dratalix.jdbc.sqlserverbase;

import java.io.Reader;
import java.sql.SQLException;

/**
 * A random-access source of characters behind a Clob, NClob or SQLXML value. Positions are 1-based,
 * as in java.sql.Clob.
 */
public abstract class ClobSource
{
  private static String footprint = "$Revision: #1 $";

  /** Creates and translates the exceptions of this source. */
  protected ExceptionFactory context;

  protected ClobSource(ExceptionFactory context)
  {
    this.context = context;
  }

  /** Copies up to len chars from position pos1 into dst; returns the count copied. */
  public abstract int getChars(char[] dst, int dstOff, long pos1, int len) throws SQLException;

  /** Writes len chars at position pos1; a negative result is the count of a partial write. */
  public abstract int setChars(long pos1, char[] src, int srcOff, int len) throws SQLException;

  /**
   * ClobImpl calls this afresh for every position check. It therefore has to reflect earlier
   * setChars and truncate calls.
   */
  public abstract long length() throws SQLException;

  public abstract boolean isLocatorBased() throws SQLException;

  /** Drops one reference; the last one frees the data. */
  public abstract void release() throws SQLException;

  /** True when the owner may reuse this source once no other reference is left on it. */
  public abstract boolean isReusable() throws SQLException;

  /** Takes one more reference on a reusable source. */
  public abstract void addRef();

  /** Returns the 1-based position of s at or after pos1, or -1. */
  public abstract long findString(String s, long pos1) throws SQLException;

  /**
   * ClobImpl calls this only with len in 0..length().
   */
  public abstract void truncate(long len) throws SQLException;

  /** A reader over the whole content. */
  public abstract Reader getReader() throws SQLException;
}
