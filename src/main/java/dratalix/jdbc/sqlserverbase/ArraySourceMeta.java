package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A one-column cursor over a list of strings held in memory (the table types).
 */
public class ArraySourceMeta extends ColumnMeta {

    private static String footprint = "$Revision: #1 $";

    private final TableTypeList rows;

    public ArraySourceMeta(TableTypeList rows) {
        this.rows = rows;
        // Row numbers are 1-based; 0 is before the first row.
        this.currentRow = 0;
        this.rowCount = rows.size();
    }

    @Override
    public BaseData getColumnValue(int column, int accessType) throws SQLException {
        // Only column 1 exists. SQLState 24000 is invalid cursor state.
        if (getPositionState() != 1 || column != 1) {
            throw errors.createException(6004, "24000");
        }
        // currentRow is 1-based and the list 0-based.
        return protocol.createBoundHandler(10, TypeCodes.DEFAULT, rows.get(currentRow - 1));
    }
}
