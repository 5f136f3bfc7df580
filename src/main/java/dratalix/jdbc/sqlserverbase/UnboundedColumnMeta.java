/*
 * Rows live in an ArrayList under index row - 1: storeRow replaces a row already held and appends
 * any other, loadRow reads it back, and clearRows drops them all.
 */
package dratalix.jdbc.sqlserverbase;

import java.util.ArrayList;

/**
 * Buffers all rows of its source in memory, without a limit.
 */
public class UnboundedColumnMeta extends BufferingColumnMeta {

    private static String footprint = "$Revision: #1 $";

    private final ArrayList<BaseData[]> rows = new ArrayList<BaseData[]>();

    @Override
    protected void storeRow(int row, BaseData[] values) {
        // No gap is kept: row 7 stored after three rows becomes row 4.
        if (row <= rows.size()) {
            rows.set(row - 1, values);
        } else {
            rows.add(values);
        }
    }

    @Override
    protected BaseData[] loadRow(int row) {
        return rows.get(row - 1);
    }

    @Override
    protected void clearRows() {
        rows.clear();
    }
}
