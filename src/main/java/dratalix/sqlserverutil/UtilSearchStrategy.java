/*
 * Declares an indexOf search for a target inside byte or char data, starting at a given index.
 * Each form returns an int and may throw UtilException.
 */
package dratalix.sqlserverutil;

public abstract interface UtilSearchStrategy
{
  public static String footprint = "$Revision: #1 $";
  
  public abstract int indexOf(byte[] data, byte[] target, int start)
    throws UtilException;
  
  public abstract int indexOf(char[] data, char[] target, int start)
    throws UtilException;
}
