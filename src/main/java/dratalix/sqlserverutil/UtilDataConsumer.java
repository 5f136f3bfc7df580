/*
 * Declares no methods, only a revision string constant that is implicitly final.
 */
package dratalix.sqlserverutil;

public abstract interface UtilDataConsumer
{
  public static String footprint = "$Revision: #1 $";
}
