package dratalix.jdbc.sqlserverbase;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The implementation-level cursor behind every ResultSet. A cursor either produces rows itself,
 * built on fetchRow(row), the primitive subclasses supply (the base one serves in-memory rows
 * 1..rowCount), or wraps a source cursor set with setSource and passes on whatever it does not
 * change itself. Scrolling methods are here for scrollable cursors; the ResultSet refuses them
 * for forward-only ones. Updates are cached per column and sent by the update hooks of cursors
 * that support them.
 */
public abstract class ColumnMeta {

    private static String footprint = "$Revision: #1 $";

    /** The statement whose result this is; null for cursors made without one. */
    protected ConnectionState connectionState;

    protected AbstractProtocol protocol;

    protected BaseConnection connection;

    protected ExceptionFactory errors;

    /** The warning sink shared with the result set; protocol reads report warnings into it. */
    protected WarningChain command;

    /** The slot of the protocol's cursor pool this cursor returns to, or -1 for none. */
    public int channelIndex = -1;

    public boolean finalizing;

    /** The cursor a wrapper reads from, or null. */
    protected ColumnMeta source;

    protected ColumnList columns;

    /** The current row, counted from 1; 0 before the first row. */
    protected int currentRow;

    /** The number of rows when known, else -1. */
    protected int rowCount = -1;

    protected int maxRows;

    protected int fetchSize;

    private boolean onRow;

    private boolean afterLast;

    public void setStatement(ConnectionState statement) {
        connectionState = statement;
        if (statement != null && statement.connection != null) {
            protocol = statement.connection;
            connection = protocol.connection;
            // Errors come from the connection when there is one, otherwise from the protocol's
            // messages.
            errors = (connection != null) ? connection.getExceptionFactory() : protocol.messages;
        }
    }

    public void setSource(ColumnMeta source) {
        this.source = source;
        // A wrapper without a statement reports its errors through its source's factory.
        if (errors == null) {
            errors = source.errors;
        }
    }

    public void setColumns(ColumnList columns) {
        this.columns = columns;
    }

    public void setWarningChain(WarningChain settings) {
        command = settings;
        // Only a source without a sink gets this one, so a sink set on it earlier stays.
        if (source != null && source.command == null) {
            source.setWarningChain(settings);
        }
    }

    public void setMaxRows(int rows) {
        maxRows = rows;
        if (source != null) {
            source.setMaxRows(rows);
        }
    }

    public void setFetchSize(int rows) {
        fetchSize = rows;
        if (source != null) {
            source.setFetchSize(rows);
        }
    }

    /**
     * Called when a result set starts using the cursor: the cursor and its sources stand before
     * their first row.
     */
    public void markOpen() throws SQLException {
        if (source != null) {
            // Sources are opened first, innermost first, before this cursor resets itself.
            source.markOpen();
        }
        initialize();
    }

    protected void initialize() throws SQLException {
        currentRow = 0;
        onRow = false;
        afterLast = false;
    }

    /**
     * Back to the state of a new cursor, for reuse from the protocol's pool.
     */
    public void reset() {
        currentRow = 0;
        // rowCount returns to unknown. channelIndex and the statement are kept for the pool.
        rowCount = -1;
        onRow = false;
        afterLast = false;
        maxRows = 0;
        fetchSize = 0;
        command = null;
        source = null;
        columns = null;
        finalizing = false;
    }

    /**
     * Releases what the cursor holds without closing anything on the server.
     */
    public void cleanup() throws SQLException {
        onRow = false;
    }

    public void close() throws SQLException {
        if (source != null) {
            source.close();
        }
        cleanup();
    }

    /**
     * True for a wrapper that leaves rows, values and updates to its source; cursors that hold
     * or order rows themselves answer false.
     */
    protected boolean passesThrough() {
        return source != null;
    }

    /**
     * Drops the cursor's ties to a connection that is gone (after failover), without talking to
     * the server.
     */
    public void detach() {
        if (source != null) {
            source.detach();
        }
        source = null;
        connectionState = null;
        onRow = false;
    }

    // ----------------------------------------------------------------- description

    /**
     * The JDBC result set type.
     */
    public int getType() {
        return passesThrough() ? source.getType() : ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() {
        return passesThrough() ? source.getConcurrency() : ResultSet.CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException {
        if (connectionState != null) {
            return connectionState.getHoldability();
        }
        return passesThrough() ? source.getHoldability() : ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public String getCursorName() throws SQLException {
        if (connectionState != null) {
            return connectionState.getCursorName();
        }
        return passesThrough() ? source.getCursorName() : null;
    }

    /**
     * 1 when the values of a row must be read in column order (reading one invalidates the
     * values and streams of the columns before it); 2 when they may be read in any order.
     */
    public int getCursorKind() {
        return passesThrough() ? source.getCursorKind() : 2;
    }

    // ----------------------------------------------------------------- values

    /**
     * The value of a column (from 1) of the current row; accessType is the value type the caller
     * reads it as.
     */
    public BaseData getColumnValue(int column, int accessType) throws SQLException {
        if (passesThrough()) {
            return source.getColumnValue(column, accessType);
        }
        // SQLSTATE 24000: a cursor that holds no rows itself and has no source has no value to
        // give.
        throw errors.createException(6004, "24000");
    }

    public void setColumnValue(int column, BaseData value) throws SQLException {
        if (passesThrough()) {
            source.setColumnValue(column, value);
        } else {
            setCachedValue(column, value);
        }
    }

    // ----------------------------------------------------------------- navigation

    /**
     * Positions on the given row (from 1); false when there is none. The base serves rows
     * 1..rowCount that subclasses hold in memory.
     */
    protected boolean fetchRow(int row) throws SQLException {
        return rowCount >= 0 && row >= 1 && row <= rowCount;
    }

    private boolean moveToRow(int row) throws SQLException {
        if (row < 1) {
            currentRow = 0;
            onRow = false;
            afterLast = false;
            return false;
        }
        // A row beyond the known count or maxRows goes after last without calling fetchRow.
        if ((rowCount >= 0 && row > rowCount) || (maxRows > 0 && row > maxRows)) {
            toAfterLast();
            return false;
        }
        // Taken before the fetch. Only a failed step to the very next row proves the previous row
        // was the last: on row 5, a failed fetch of row 6 sets rowCount to 5.
        boolean sequential = (row == currentRow + 1);
        if (fetchRow(row)) {
            currentRow = row;
            onRow = true;
            afterLast = false;
            return true;
        }
        if (sequential && rowCount < 0) {
            rowCount = row - 1;
        }
        // currentRow keeps the old row number here, but onRow is cleared.
        toAfterLast();
        return false;
    }

    private void toAfterLast() {
        onRow = false;
        afterLast = true;
    }

    /**
     * Reads ahead to learn the number of rows, then goes back to the current row.
     */
    private void ensureRowCount() throws SQLException {
        if (rowCount >= 0) {
            return;
        }
        int row = onRow ? currentRow : 0;
        // The read-ahead never goes past maxRows, so rowCount is then at most maxRows.
        int limit = (maxRows > 0) ? maxRows : Integer.MAX_VALUE;
        while (row < limit && fetchRow(row + 1)) {
            row++;
        }
        rowCount = row;
        if (onRow) {
            // The read-ahead left the cursor on another row, so the current row is fetched again.
            fetchRow(currentRow);
        }
    }

    protected boolean next() throws SQLException {
        if (passesThrough()) {
            return source.next();
        }
        // Once after last, next() stays false and fetches nothing.
        if (afterLast) {
            return false;
        }
        return moveToRow(currentRow + 1);
    }

    protected boolean previous() throws SQLException {
        if (passesThrough()) {
            return source.previous();
        }
        if (afterLast) {
            ensureRowCount();
            // From after last this goes to the last row, capped by maxRows. With no rows it moves
            // to 0, which is before first, and returns false.
            return moveToRow((maxRows > 0 && rowCount > maxRows) ? maxRows : rowCount);
        }
        if (!onRow) {
            return false;
        }
        return moveToRow(currentRow - 1);
    }

    protected boolean first() throws SQLException {
        if (passesThrough()) {
            return source.first();
        }
        return moveToRow(1);
    }

    protected boolean last() throws SQLException {
        if (passesThrough()) {
            return source.last();
        }
        ensureRowCount();
        if (maxRows > 0 && rowCount > maxRows) {
            return moveToRow(maxRows);
        }
        return moveToRow(rowCount);
    }

    /**
     * A negative row counts back from the last row; 0 goes before the first row.
     */
    protected boolean absolute(int row) throws SQLException {
        if (passesThrough()) {
            return source.absolute(row);
        }
        if (row == 0) {
            beforeFirst();
            return false;
        }
        if (row < 0) {
            ensureRowCount();
            int rows = (maxRows > 0 && rowCount > maxRows) ? maxRows : rowCount;
            // Example with 10 rows: -1 gives row 10, -10 gives row 1, and -11 gives 0, which is
            // before first.
            return moveToRow(rows + 1 + row);
        }
        return moveToRow(row);
    }

    /**
     * Moves by rows from the current row, which must exist.
     */
    protected boolean relative(int rows) throws SQLException {
        if (passesThrough()) {
            return source.relative(rows);
        }
        if (!onRow) {
            // SQLSTATE HY109: a relative move needs a current row.
            throw errors.createException(6042, "HY109");
        }
        return moveToRow(currentRow + rows);
    }

    protected void beforeFirst() throws SQLException {
        if (passesThrough()) {
            source.beforeFirst();
            return;
        }
        moveToRow(0);
    }

    protected void afterLast() throws SQLException {
        if (passesThrough()) {
            source.afterLast();
            return;
        }
        ensureRowCount();
        // currentRow is set one past the last row, so previous() and absolute() work from here.
        currentRow = rowCount + 1;
        toAfterLast();
    }

    protected boolean isFirst() throws SQLException {
        if (passesThrough()) {
            return source.isFirst();
        }
        return onRow && currentRow == 1;
    }

    protected boolean isLast() throws SQLException {
        if (passesThrough()) {
            return source.isLast();
        }
        if (!onRow) {
            return false;
        }
        ensureRowCount();
        int rows = (maxRows > 0 && rowCount > maxRows) ? maxRows : rowCount;
        return currentRow == rows;
    }

    protected boolean isAfterLast() throws SQLException {
        if (passesThrough()) {
            return source.isAfterLast();
        }
        // With no rows at all, the cursor is never reported after last or before first.
        return afterLast && rowCount != 0;
    }

    protected boolean isBeforeFirst() throws SQLException {
        if (passesThrough()) {
            return source.isBeforeFirst();
        }
        return !onRow && !afterLast && rowCount != 0;
    }

    /**
     * The current row number, or 0 when the cursor is not on a row.
     */
    protected int getRowNumber() throws SQLException {
        if (passesThrough()) {
            return source.getRowNumber();
        }
        return onRow ? currentRow : 0;
    }

    /**
     * The number of rows the cursor has moved through.
     */
    protected int getRowCount() throws SQLException {
        // Counts by position, not by total: on row 3 of 10 this gives 3.
        return passesThrough() ? source.getRowCount() : currentRow;
    }

    protected boolean hasCurrentRowFlag() throws SQLException {
        return passesThrough() ? source.hasCurrentRowFlag() : onRow;
    }

    /**
     * 0 before the first row, 1 on a row, 2 after the last row.
     */
    public int getPositionState() throws SQLException {
        // This cursor's own row flag comes first. A cursor on a row reports 1 whatever its source
        // says.
        if (hasCurrentRowFlag()) {
            return 1;
        }
        if (passesThrough()) {
            return source.getPositionState();
        }
        return afterLast ? 2 : 0;
    }

    /**
     * Makes the result independent of the statement's connection from the given column of the
     * current row on, so the statement can go on to its next result. True when nothing needs to
     * be done: the rows are already held in memory. Cursors reading the wire answer false and
     * are wrapped in a buffering cursor.
     */
    public boolean moveTo(int column) throws SQLException {
        if (passesThrough()) {
            return source.moveTo(column);
        }
        // A known rowCount means the rows are in memory.
        return rowCount >= 0;
    }

    // ----------------------------------------------------------------- updates

    /**
     * True when the cursor stands on a row, which the getters and updaters need (error 6004).
     */
    public boolean canUpdate() throws SQLException {
        if (passesThrough()) {
            return source.canUpdate();
        }
        return getPositionState() == 1;
    }

    public void updateRow() throws SQLException {
        if (passesThrough()) {
            source.updateRow();
            return;
        }
        // The cached values must be sent before the cache is dropped.
        flushBatch();
        clearCache();
    }

    public void insertRow() throws SQLException {
        if (passesThrough()) {
            source.insertRow();
            return;
        }
        commitBatch();
        clearCache();
    }

    public void deleteRow() throws SQLException {
        if (passesThrough()) {
            source.deleteRow();
            return;
        }
        discardBatch();
    }

    protected void refreshRow() throws SQLException {
        if (passesThrough()) {
            source.refreshRow();
            return;
        }
        clearCache();
        if (onRow) {
            // Drops the pending values, then reloads the current row as stored.
            fetchRow(currentRow);
        }
    }

    public boolean isDeletedRow() throws SQLException {
        return passesThrough() && source.isDeletedRow();
    }

    public void moveToInsertRow() throws SQLException {
        if (passesThrough()) {
            source.moveToInsertRow();
            return;
        }
        disableCache();
    }

    public void moveToCurrentRow() throws SQLException {
        if (passesThrough()) {
            source.moveToCurrentRow();
            return;
        }
        clearCache();
    }

    /**
     * Forgets the column values set since the last update.
     */
    public void discardChanges() throws SQLException {
        if (passesThrough()) {
            source.discardChanges();
            return;
        }
        clearCache();
    }

    /**
     * On the insert row: from now on only values set on it may be read.
     */
    public void disableCache() throws SQLException {
        clearCache();
    }

    /**
     * A hook for cursors that cache updates; the base cursor holds none.
     */
    public void clearCache() {
    }

    public void setCachedValue(int column, BaseData value) throws SQLException {
        // The base cursor is read-only. These update hooks fail with 6003, naming the ResultSet
        // method.
        throw errors.createException(6003, new String[] { "ResultSet.updateXXX" });
    }

    /** Sends the cached values as an update of the current row. */
    public void flushBatch() throws SQLException {
        throw errors.createException(6003, new String[] { "ResultSet.updateRow" });
    }

    /** Deletes the current row. */
    public void discardBatch() throws SQLException {
        throw errors.createException(6003, new String[] { "ResultSet.deleteRow" });
    }

    /** Sends the cached values as a new row. */
    public void commitBatch() throws SQLException {
        throw errors.createException(6003, new String[] { "ResultSet.insertRow" });
    }
}
