/*
 * Holds one public eight-byte array constant; final fixes only the reference, and the array
 * contents can still be changed.
 */
package dratalix.sqlserverutil;

public class LmConstants
{
  public static final byte[] lmMagic = { 49, 111, 116, 85, 1, 1, 122, 94 };
}
