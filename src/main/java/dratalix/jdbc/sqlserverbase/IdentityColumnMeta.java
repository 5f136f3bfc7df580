/*
 * Changes are staged in a pending array with one slot per column, and a read of a staged column
 * returns the staged value before falling back to the source row. updateRow and deleteRow build
 * their statement text, add a WHERE clause from appendKey, and pass it to run, which prepares,
 * binds every parameter in order, executes and closes the statement. Moving to or from the insert
 * row, discarding changes and a successful update or insert all drop the staged values; deleted
 * rows are remembered by source row number.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Makes the rows of its source updatable on the client: updates, deletes and inserts are sent as
 * UPDATE, DELETE and INSERT statements on the table, with the values as parameters. A row is found
 * by the row-id column appended as the last column (when rowIdColumn is 0 or more), else by the
 * key columns marked deferred in the column list.
 */
public class IdentityColumnMeta extends ColumnMeta {

    private static String footprint = "$Revision: #1 $";

    /**
     * Appended into the SQL text as given, without identifier quoting.
     */
    private final String table;

    private final String quote;

    /**
     * Only its sign is read: when 0 or more, the key is the last column, whatever its value.
     */
    private final int rowIdColumn;

    /**
     * Slot column-1 holds the staged value; a null slot or a null array means unchanged.
     */
    private BaseData[] pending;

    private boolean onInsertRow;

    /**
     * Filled by deleteRow with source row numbers and checked by isDeletedRow.
     */
    private final HashSet<Integer> deletedRows = new HashSet<Integer>();

    public IdentityColumnMeta(BaseConnection connection, String table, ColumnList columns, String identifierQuote,
            int rowIdColumn) {
        this.connection = connection;
        this.errors = connection.getExceptionFactory();
        this.table = table;
        this.columns = columns;
        // A null quote becomes empty, so column names go into the SQL unquoted.
        this.quote = (identifierQuote == null) ? "" : identifierQuote.trim();
        this.rowIdColumn = rowIdColumn;
    }

    @Override
    public int getConcurrency() {
        return ResultSet.CONCUR_UPDATABLE;
    }

    @Override
    public boolean canUpdate() throws SQLException {
        return getPositionState() == 1;
    }

    private BaseData[] pending() {
        if (pending == null) {
            pending = new BaseData[columns.getCount(0)];
        }
        return pending;
    }

    @Override
    public void setColumnValue(int column, BaseData value) {
        pending()[column - 1] = value;
    }

    @Override
    public BaseData getColumnValue(int column, int accessType) throws SQLException {
        // Staged values win, so a row reads back its own unsaved updates.
        if (pending != null && pending[column - 1] != null) {
            return pending[column - 1];
        }
        // An unset column on the insert row has no source value, so error 6102 names the column.
        if (onInsertRow) {
            throw errors.createException(6102, new String[] { Integer.toString(column) });
        }
        return source.getColumnValue(column, accessType);
    }

    private String name(int column) {
        return quote + columns.getColumn(column).name + quote;
    }

    /**
     * Appends the condition that finds the current row and adds its parameter values.
     */
    private void appendKey(StringBuilder sql, List<Object> params) throws SQLException {
        int count = columns.getCount(0);
        List<Integer> keyColumns = new ArrayList<Integer>();
        // Example: with four columns and rowIdColumn 0 the key is column 4; with rowIdColumn -1
        // and only column 1 deferred it is column 1 alone; with none deferred it is every
        // non-hidden column whose searchable is not 1.
        if (rowIdColumn >= 0) {
            keyColumns.add(Integer.valueOf(count));
        } else {
            for (int i = 1; i <= count; i++) {
                if (columns.getColumn(i).deferred) {
                    keyColumns.add(Integer.valueOf(i));
                }
            }
            if (keyColumns.isEmpty()) {
                for (int i = 1; i <= count; i++) {
                    if (!columns.getColumn(i).hidden && columns.getColumn(i).searchable != 1) {
                        keyColumns.add(Integer.valueOf(i));
                    }
                }
            }
        }
        sql.append(" WHERE ");
        for (int k = 0; k < keyColumns.size(); k++) {
            int column = keyColumns.get(k).intValue();
            // Key values come from the source, not pending, so the WHERE matches the row as
            // fetched even when the update changes a key column.
            BaseData value = source.getColumnValue(column,
                    BaseData.mapSqlType(columns.getColumn(column).getSqlTypeCode()));
            if (k > 0) {
                sql.append(" AND ");
            }
            // A comparison with NULL is never true in SQL, so a null key uses IS NULL and adds no
            // parameter, keeping params aligned with the ? marks.
            if (value == null || value.isNull()) {
                sql.append(name(column)).append(" IS NULL");
            } else {
                sql.append(name(column)).append(" = ?");
                params.add(value.getObject());
            }
        }
    }

    private void run(String sql, List<Object> params, boolean oneRow) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            // params order matches the ? marks in the text: SET values first, key values after.
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            int count = statement.executeUpdate();
            // Fails with state 24000 when the WHERE matched no row; inserts pass false and skip
            // this check.
            if (oneRow && count == 0) {
                throw errors.createException(6089, "24000");
            }
        } finally {
            // Closed even when binding or executing fails.
            statement.close();
        }
    }

    @Override
    public void updateRow() throws SQLException {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> params = new ArrayList<Object>();
        boolean any = false;
        for (int i = 0; pending != null && i < pending.length; i++) {
            if (pending[i] != null) {
                sql.append(any ? ", " : "").append(name(i + 1)).append(" = ?");
                // A staged SQL null is bound as Java null.
                params.add(pending[i].isNull() ? null : pending[i].getObject());
                any = true;
            }
        }
        // Nothing staged: no statement is sent.
        if (!any) {
            return;
        }
        appendKey(sql, params);
        run(sql.toString(), params, true);
        // Cleared only after success, so a failed update keeps its staged values.
        pending = null;
    }

    @Override
    public void deleteRow() throws SQLException {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
        List<Object> params = new ArrayList<Object>();
        appendKey(sql, params);
        run(sql.toString(), params, true);
        // Recorded only after run succeeded.
        deletedRows.add(Integer.valueOf(source.getRowNumber()));
    }

    @Override
    public void insertRow() throws SQLException {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (int i = 0; pending != null && i < pending.length; i++) {
            if (pending[i] != null) {
                names.append(params.isEmpty() ? "" : ", ").append(name(i + 1));
                marks.append(params.isEmpty() ? "?" : ", ?");
                params.add(pending[i].isNull() ? null : pending[i].getObject());
            }
        }
        // Example: values staged for columns 2 and 3 give INSERT INTO t (c2, c3) VALUES (?, ?);
        // none staged gives DEFAULT VALUES.
        String sql = params.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES"
                : "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
        run(sql, params, false);
        pending = null;
    }

    @Override
    public boolean isDeletedRow() throws SQLException {
        // A row deleted here counts as deleted even if the source does not report it.
        return deletedRows.contains(Integer.valueOf(source.getRowNumber())) || source.isDeletedRow();
    }

    @Override
    public void moveToInsertRow() {
        // Clears staged values so edits to the current row do not carry into the insert row.
        onInsertRow = true;
        pending = null;
    }

    @Override
    public void moveToCurrentRow() {
        onInsertRow = false;
        pending = null;
    }

    @Override
    public void discardChanges() {
        pending = null;
    }
}
