package dratalix.jdbc.sqlserverbase;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A cursor that copies the rows of its source as it reads them, so the result can be scrolled
 * (scroll-insensitive) and stays readable after the source is gone. Subclasses decide where the
 * copies are kept.
 */
public abstract class BufferingColumnMeta extends ColumnMeta {

    private static String footprint = "$Revision: #1 $";

    /** Rows read from the source at a time; 0 or less reads all remaining rows at once. */
    protected int bufferSize;

    /** Rows copied from the source so far. */
    protected int buffered;

    private boolean sourceDone;

    /** Source rows that went by before the first buffered row. */
    private int rowOffset;

    public void setBufferSize(int rows) {
        bufferSize = rows;
    }

    /** Keeps the copy of buffered row number row (from 1). */
    protected abstract void storeRow(int row, BaseData[] values) throws SQLException;

    /** The copy of buffered row number row (from 1). */
    protected abstract BaseData[] loadRow(int row) throws SQLException;

    /** Drops the copies. */
    protected abstract void clearRows();

    @Override
    protected boolean passesThrough() {
        return false;
    }

    @Override
    public int getType() {
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public int getConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getCursorKind() {
        return 2;
    }

    @Override
    protected boolean fetchRow(int row) throws SQLException {
        // Reads from the source only until row is buffered or the source ends.
        while (buffered < row && !sourceDone) {
            fill();
        }
        // Rows below 1 and rows past the end of the result both return false.
        return row >= 1 && row <= buffered;
    }

    /**
     * Copies up to bufferSize more rows from the source; notes the row count at its end.
     */
    private void fill() throws SQLException {
        // With a bufferSize of 0 or less, one call copies every remaining row.
        int todo = (bufferSize > 0) ? bufferSize : Integer.MAX_VALUE;
        for (int i = 0; i < todo; i++) {
            if (!source.next()) {
                sourceDone = true;
                // The row count is known only once the source has run out.
                rowCount = buffered;
                return;
            }
            storeRow(buffered + 1, copyCurrent(1));
            buffered++;
        }
    }

    /**
     * A copy of the source's current row; the columns before first are stored as nulls.
     */
    private BaseData[] copyCurrent(int first) throws SQLException {
        int count = columns.getCount(0);
        BaseData[] values = new BaseData[count];
        for (int i = 1; i <= count; i++) {
            int type = BaseData.mapSqlType(columns.getColumn(i).getSqlTypeCode());
            if (i < first) {
                // Columns before first are not read from the source. They are stored as typed
                // nulls.
                values[i - 1] = protocol.createValue(type, columns.getColumn(i));
                values[i - 1].setNull();
            } else {
                values[i - 1] = source.getColumnValue(i, type).copy();
            }
        }
        return values;
    }

    @Override
    public BaseData getColumnValue(int column, int accessType) throws SQLException {
        // Any position other than state 1 fails with SQLSTATE 24000 (invalid cursor state).
        if (getPositionState() != 1) {
            throw errors.createException(6004, "24000");
        }
        return loadRow(currentRow)[column - 1];
    }

    /**
     * Takes over the source's current row, with the columns after column (kind 1 sources) or all
     * of them, and then every remaining row, so the source is no longer needed.
     */
    @Override
    public boolean moveTo(int column) throws SQLException {
        int state = source.getPositionState();
        if (state == 1) {
            // rowOffset keeps the source's numbering: if the source is on row 5, buffered row 1
            // reports as row 5.
            rowOffset = source.getRowNumber() - 1;
            // For kind 1 sources with column > 0, the columns up to column are not copied from the
            // current row.
            int first = (source.getCursorKind() == 1 && column > 0) ? column + 1 : 1;
            storeRow(1, copyCurrent(first));
            buffered = 1;
        } else if (state == 2) {
            sourceDone = true;
            rowCount = 0;
        }
        // Every remaining row is copied before returning, so the source is no longer read
        // afterwards.
        while (!sourceDone) {
            fill();
        }
        if (state == 1) {
            absolute(1);
        }
        return true;
    }

    @Override
    protected int getRowNumber() throws SQLException {
        int row = super.getRowNumber();
        // Row 0 (no current row) stays 0 and is not shifted by rowOffset.
        return (row == 0) ? 0 : row + rowOffset;
    }

    @Override
    public void reset() {
        // Drops the copies and their spill file before the counters go back to zero.
        clearRows();
        super.reset();
        buffered = 0;
        sourceDone = false;
        rowOffset = 0;
    }

    @Override
    public void close() throws SQLException {
        clearRows();
        super.close();
    }
}
