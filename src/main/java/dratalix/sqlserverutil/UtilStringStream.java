/*
 * Declares one method that writes a String value using a given ConversionContext charset.
 */
package dratalix.sqlserverutil;

public abstract interface UtilStringStream
{
  public static String footprint = "$Revision: #1 $";
  
  public abstract void writeTo(String value, ConversionContext charset)
    throws Exception;
}
