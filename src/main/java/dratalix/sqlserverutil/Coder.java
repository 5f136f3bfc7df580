/*
 * Abstract decoder that turns bytes from an input buffer into chars in an output buffer;
 * subclasses supply decode.
 */
package dratalix.sqlserverutil;

public abstract class Coder
{
  /**
   * Counters left for subclasses to maintain; this class never sets them.
   */
  protected int bytesConsumed;
  protected int charsWritten;
  
  public abstract int decode(/*IN*/  byte[] buffIn,
                             /*IN*/  int indexIn,
                             /*IN*/  int charsToDecode,
                             /*OUT*/ char[] buffOut,
                             /*IN*/  int indexOut,
                             /*IN*/  int charsDecoded,
                             /*IN*/  boolean finalPart) throws UtilException;

}
