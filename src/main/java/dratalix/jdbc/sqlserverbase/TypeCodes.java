package dratalix.jdbc.sqlserverbase;

import java.sql.Types;

/**
 * Shared column descriptors for values that are created without a column of their own: DEFAULT
 * has no type information (type code 0), DECIMAL describes a value of type java.sql.Types.DECIMAL
 * with the default sizes of that type.
 */
public final class TypeCodes {
    private static String footprint = "$Revision: #1 $";

    /**
     * One instance each, shared by all values created without a column.
     */
    public static final ColumnMetaData DEFAULT = new ColumnInfo();

    public static final ColumnMetaData DECIMAL = new ColumnInfo(Types.DECIMAL);

    /**
     * Constants only; never instantiated.
     */
    private TypeCodes() {
    }
}
