/*
 * Declares a source that fills a range of a caller's byte array, given offset and length, and
 * returns an int; it may throw UtilException.
 */
package dratalix.sqlserverutil;

public abstract interface UtilDataProvider
{
  public static String footprint = "$Revision: #1 $";
  
  public abstract int readBytes(byte[] buffer, int offset, int length)
    throws UtilException;
}
