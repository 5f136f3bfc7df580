/*
 * Pairs an array of parameter metadata with a CekTable, both set only at construction and returned
 * as the same references.
 */
package dratalix.jdbc.sqlserver;

import dratalix.jdbc.sqlserver.columnencryption.CekTable;

class ColumnSet {
    private ParameterMetaData2[] columns;
    private CekTable metaData;

    ColumnSet(ParameterMetaData2 [] cols, CekTable md) {
        columns = cols;
        metaData = md;
    }

    public ParameterMetaData2[] getColumns() {
        return columns;
    }

    public CekTable getMetaData() {
        return metaData;
    }
}
