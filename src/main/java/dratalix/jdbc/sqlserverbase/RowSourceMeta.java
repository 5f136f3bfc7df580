/*
 * Serves type-information rows held in memory as column values, one row at a time, through the
 * cursor fields inherited from ColumnMeta. The constructor sets currentRow to 0 and takes rowCount
 * from the list's size. getColumnValue reads the list entry at currentRow - 1 and wraps the chosen
 * field with one of four helpers, each passing its own fixed type code to
 * protocol.createBoundHandler.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A cursor over type-information rows held in memory, with the eighteen columns of
 * DatabaseMetaData.getTypeInfo in their order.
 */
public class RowSourceMeta extends ColumnMeta {

    private static String footprint = "$Revision: #1 $";

    private final TypeInfoList rows;

    public RowSourceMeta(TypeInfoList rows) {
        this.rows = rows;
        // Starts before the first row, so no row can be read until currentRow is at least 1.
        this.currentRow = 0;
        this.rowCount = rows.size();
    }

    @Override
    public BaseData getColumnValue(int column, int accessType) throws SQLException {
        // Any position state other than 1 fails with SQLSTATE 24000 (invalid cursor state) before
        // the list is read.
        if (getPositionState() != 1) {
            throw errors.createException(6004, "24000");
        }
        // currentRow counts from 1: with currentRow 3 this reads list entry 2.
        TypeInfoRow row = rows.get(currentRow - 1);
        switch (column) {
            case 1:
                return text(row.typeName);
            case 2:
                return small(row.dataType);
            case 3:
                return integer(row.precision);
            case 4:
                return text(row.literalPrefix);
            case 5:
                return text(row.literalSuffix);
            case 6:
                return text(row.createParams);
            case 7:
                return small(row.nullable);
            case 8:
                return bit(row.caseSensitive);
            case 9:
                return small(row.searchable);
            case 10:
                return bit(row.unsigned);
            case 11:
                return bit(row.fixedPrecScale);
            case 12:
                return bit(row.autoIncrement);
            case 13:
                return text(row.localTypeName);
            case 14:
                return small(row.minimumScale);
            case 15:
                return small(row.maximumScale);
            case 16:
            // These two columns are not kept in the row and always yield a null integer.
            case 17:
                return integer(null);
            case 18:
                return integer(row.sqlDataType);
            default:
                // Column numbers outside 1 to 18 fail with SQLSTATE 42S22, and the number itself
                // is passed as the message argument.
                throw errors.createException(6006, new String[] { Integer.toString(column) }, "42S22");
        }
    }

    /**
     * The four helpers differ only in the type code they hand over, and they pass the value on
     * unchanged, null included.
     */
    private BaseData text(String value) throws SQLException {
        return protocol.createBoundHandler(10, TypeCodes.DEFAULT, value);
    }

    private BaseData small(Short value) throws SQLException {
        return protocol.createBoundHandler(3, TypeCodes.DEFAULT, value);
    }

    private BaseData integer(Integer value) throws SQLException {
        return protocol.createBoundHandler(4, TypeCodes.DEFAULT, value);
    }

    private BaseData bit(Boolean value) throws SQLException {
        return protocol.createBoundHandler(9, TypeCodes.DEFAULT, value);
    }
}
