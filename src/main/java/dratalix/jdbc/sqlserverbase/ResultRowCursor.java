/*
 * Cursor over rows already held in a RowBuffer, giving each row out as four columns. currentRow
 * counts from 1, so a row is fetched at currentRow - 1, and rowCount is taken from the buffer
 * once, at construction. Each getColumnValue call builds a new bound value through the protocol.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

public class ResultRowCursor extends ColumnMeta
{
  private static String footprint = "$Revision: #1 $";
  private RowBuffer rows;

  public ResultRowCursor(RowBuffer paramRowBuffer)
  {
    this.rows = paramRowBuffer;
    this.currentRow = 0;
    // Fixed here; rows added to the buffer later are not counted.
    this.rowCount = paramRowBuffer.getSize();
  }

  // Rows are already held in memory, so there is nothing to fetch.
  @Override
  public void markOpen()
    throws SQLException
  {
  }

  @Override
  public int getCursorKind()
  {
    return 2;
  }

  @Override
  public BaseData getColumnValue(int paramInt1, int paramInt2)
    throws SQLException
  {
    // Only valid after the cursor has moved to a row; at the starting value 0 this asks for index
    // -1.
    ResultRow localResultRow = this.rows.getRow(this.currentRow - 1);
    BaseData localColumnValue = null;

    // Columns 1 to 4 map to name, size, type and description; any other index returns null, and
    // the second argument is not used.
    switch (paramInt1)
    {
    case 1:
      localColumnValue = this.protocol.createBoundHandler(10, TypeCodes.DEFAULT, localResultRow.name);

      break;
    case 2:
      localColumnValue = this.protocol.createBoundHandler(4, TypeCodes.DEFAULT, localResultRow.size);

      break;
    case 3:
      localColumnValue = this.protocol.createBoundHandler(10, TypeCodes.DEFAULT, localResultRow.type);

      break;
    case 4:
      localColumnValue = this.protocol.createBoundHandler(10, TypeCodes.DEFAULT, localResultRow.description);
    }

    return localColumnValue;
  }
}
