package dratalix.jdbc.sqlserverbase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A keyset cursor (scroll-sensitive): it first reads the key values of every row from its source,
 * the first keyCount columns, the last of which identifies the row. Each time it moves to a row it
 * selects that row again by its row-id column, so changes made since show; a row that is gone
 * reads as deleted. Columns the new select does not return are read from the stored keys.
 */
public class KeyColumnMeta extends ColumnMeta {

    private static String footprint = "$Revision: #1 $";

    private final String tableReference;

    private final String columnsClause;

    private final String targetTable;

    private final String rowIdColumn;

    private final int keyCount;

    private final ArrayList<BaseData[]> keys = new ArrayList<BaseData[]>();

    private boolean keysRead;

    private PreparedStatement reselect;

    private ResultSet current;

    private boolean deleted;

    public KeyColumnMeta(BaseConnection connection, String tableReference, String columnsClause, String targetTable,
            String rowIdColumn, int keyCount) {
        this.connection = connection;
        this.errors = connection.getExceptionFactory();
        this.tableReference = tableReference;
        this.columnsClause = columnsClause;
        this.targetTable = targetTable;
        this.rowIdColumn = rowIdColumn;
        this.keyCount = keyCount;
    }

    @Override
    protected boolean passesThrough() {
        return false;
    }

    @Override
    public int getType() {
        return ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    @Override
    public int getCursorKind() {
        return 2;
    }

    private void readKeys() throws SQLException {
        if (keysRead) {
            return;
        }
        // The flag is set before reading, so the keys are read once, even if the loop throws
        // partway.
        keysRead = true;
        while (source.next()) {
            BaseData[] row = new BaseData[keyCount];
            for (int i = 1; i <= keyCount; i++) {
                // The column's own type is used when the column list covers this key; otherwise
                // access type 10 is used.
                int type = (columns != null && i <= columns.getCount(0))
                        ? BaseData.mapSqlType(columns.getColumn(i).getSqlTypeCode()) : 10;
                // Each value is copied, so each stored row holds its own value objects.
                row[i - 1] = source.getColumnValue(i, type).copy();
            }
            keys.add(row);
        }
        // The row count becomes known only once every source row has been read.
        rowCount = keys.size();
    }

    @Override
    protected boolean fetchRow(int row) throws SQLException {
        readKeys();
        if (row < 1 || row > keys.size()) {
            return false;
        }
        load(keys.get(row - 1));
        return true;
    }

    /**
     * Selects the row with the given keys again; without a row-id column the stored keys are the
     * row.
     */
    private void load(BaseData[] rowKeys) throws SQLException {
        closeCurrent();
        deleted = false;
        // Without a row-id column, current stays null and every read comes from the stored keys.
        if (rowIdColumn == null) {
            return;
        }
        // The select is prepared on the first load and then reused, with only its parameter
        // changing.
        if (reselect == null) {
            String from = (tableReference != null) ? tableReference : targetTable;
            reselect = connection.prepareStatement("SELECT " + columnsClause + " FROM " + from + " WHERE "
                    + rowIdColumn + " = ?");
        }
        // The row id is the last of the keyCount stored values.
        BaseData rowId = rowKeys[keyCount - 1];
        reselect.setObject(1, rowId.isNull() ? null : rowId.getObject());
        current = reselect.executeQuery();
        // When the select returns no row, the row reads as deleted.
        deleted = !current.next();
    }

    @Override
    public BaseData getColumnValue(int column, int accessType) throws SQLException {
        if (getPositionState() != 1) {
            throw errors.createException(6004, "24000");
        }
        // Columns returned by the reselect come from it. Higher columns fall back to the stored
        // keys, and beyond those, or on a deleted row, a typed NULL is returned.
        if (current instanceof ServerResultSet && !deleted
                && column <= current.getMetaData().getColumnCount()) {
            return ((ServerResultSet) current).cursor.getColumnValue(column, accessType);
        }
        BaseData[] rowKeys = keys.get(currentRow - 1);
        if (column <= rowKeys.length && !deleted) {
            return rowKeys[column - 1];
        }
        BaseData none = connection.protocol.createValue(accessType, TypeCodes.DEFAULT);
        none.setNull();
        return none;
    }

    @Override
    public boolean isDeletedRow() {
        return deleted;
    }

    @Override
    protected void refreshRow() throws SQLException {
        if (getPositionState() == 1) {
            load(keys.get(currentRow - 1));
        }
    }

    /**
     * The rows are all known once the keys are read, so the statement may move on.
     */
    @Override
    public boolean moveTo(int column) throws SQLException {
        readKeys();
        return true;
    }

    private void closeCurrent() throws SQLException {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    @Override
    public void close() throws SQLException {
        // The keys are cleared and super.close runs even when closing a statement fails.
        try {
            closeCurrent();
            if (reselect != null) {
                reselect.close();
                reselect = null;
            }
        } finally {
            keys.clear();
            super.close();
        }
    }
}
