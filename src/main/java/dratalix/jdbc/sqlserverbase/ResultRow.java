/*
 * Plain holder for one row's four values, read by ResultRowCursor.
 */
package dratalix.jdbc.sqlserverbase;

public class ResultRow
{
  private static String footprint = "$Revision: #1 $";
  public String name;
  public Integer size;
  public String type;
  public String description;
}
