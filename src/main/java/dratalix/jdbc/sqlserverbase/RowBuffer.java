/*
 * A list of ResultRow objects that grows only through addRow; ResultRowCursor reads it by
 * zero-based position.
 */
package dratalix.jdbc.sqlserverbase;

import dratalix.sqlserverutil.ObjectList;

public class RowBuffer
{
  private static String footprint = "$Revision: #1 $";
  ObjectList items = new ObjectList();

  public void addRow(ResultRow paramResultRow)
  {
    this.items.add(paramResultRow);
  }

  public ResultRow getRow(int paramInt)
  {
    return (ResultRow)this.items.get(paramInt);
  }

  public int getSize()
  {
    return this.items.size();
  }
}
