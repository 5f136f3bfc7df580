/*
 * On the first fetchRow it reads every source row once, keeping each row's sort-key values
 * together with its source row number, sorts those arrays and stores the resulting permutation in
 * order. Later fetches map a requested row through that permutation and position the source with
 * absolute, and column reads then go straight to the source. setLockOptions has to come before the
 * first fetch, and initialize drops the permutation so the next fetch sorts again.
 */
package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts the rows of a fully buffered (scrollable) source on the client, by the result columns the
 * lock options list: a positive entry sorts that column ascending, a negative one descending.
 * Nulls sort first; text compares without regard to case.
 */
public class LockColumnMeta extends ColumnMeta {

    private static String footprint = "$Revision: #1 $";

    /**
     * Each entry's absolute value is a result column number; its sign gives the direction.
     */
    private IntArrayCursor sortColumns;

    /** The source row number of each sorted row. */
    private Integer[] order;

    public LockColumnMeta(BaseConnection connection) {
        this.connection = connection;
        this.errors = connection.getExceptionFactory();
    }

    /**
     * Must be called before the first fetchRow, which sorts by these entries.
     */
    public void setLockOptions(IntArrayCursor sortColumns) {
        this.sortColumns = sortColumns;
    }

    @Override
    protected boolean passesThrough() {
        return false;
    }

    @Override
    public int getType() {
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public int getCursorKind() {
        return 2;
    }

    @Override
    protected void initialize() throws SQLException {
        super.initialize();
        // A null order makes the next fetchRow read and sort the source again.
        order = null;
    }

    /**
     * Reads the sort keys of all source rows and orders the row numbers by them.
     */
    private void sort() throws SQLException {
        final int keys = sortColumns.size();
        java.util.ArrayList<Object[]> rows = new java.util.ArrayList<Object[]>();
        // Rewinding first makes the sort see every row, even when the source has already been
        // read.
        source.beforeFirst();
        while (source.next()) {
            Object[] row = new Object[keys + 1];
            for (int k = 0; k < keys; k++) {
                BaseData value = source.getColumnValue(Math.abs(sortColumns.valueAt(k)), 10);
                row[k] = (value == null || value.isNull()) ? null : value.getObject();
            }
            // The last slot holds the 1-based source row number, which order later hands to
            // absolute.
            row[keys] = Integer.valueOf(rows.size() + 1);
            rows.add(row);
        }
        Object[][] all = rows.toArray(new Object[rows.size()][]);
        Arrays.sort(all, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                for (int k = 0; k < keys; k++) {
                    int c = compareValues(a[k], b[k]);
                    if (c != 0) {
                        // For an entry of -2 with values 3 and 5, compareValues gives a negative
                        // result that is negated here, so the row with 5 comes first.
                        return (sortColumns.valueAt(k) < 0) ? -c : c;
                    }
                }
                // Rows equal on every key keep their source order.
                return ((Integer) a[keys]).compareTo((Integer) b[keys]);
            }
        });
        order = new Integer[all.length];
        for (int i = 0; i < all.length; i++) {
            order[i] = (Integer) all[i][keys];
        }
        rowCount = order.length;
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareToIgnoreCase((String) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) { // a bit beside small numbers (getIndexInfo's NON_UNIQUE)
            a = (a instanceof Boolean) ? Integer.valueOf(((Boolean) a) ? 1 : 0) : a;
            b = (b instanceof Boolean) ? Integer.valueOf(((Boolean) b) ? 1 : 0) : b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    protected boolean fetchRow(int row) throws SQLException {
        if (order == null) {
            sort();
        }
        // A row outside 1..rowCount gives false without moving the source.
        return row >= 1 && row <= order.length && source.absolute(order[row - 1].intValue());
    }

    @Override
    public BaseData getColumnValue(int column, int accessType) throws SQLException {
        // fetchRow has already positioned the source on the mapped row.
        return source.getColumnValue(column, accessType);
    }

    @Override
    public boolean moveTo(int column) throws SQLException {
        return source.moveTo(column);
    }
}
